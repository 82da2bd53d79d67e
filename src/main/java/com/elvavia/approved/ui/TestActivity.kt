/*
 * Draws a sample diagram when the button is pressed: three red circles spaced along the horizontal
 * middle of a bitmap the size of the image view, a caption centred above each, and blue lines
 * joining neighbouring circles, then shows the bitmap in the image view. Each press creates a new
 * bitmap and new paints, replacing the previous image.
 */
package com.elvavia.approved.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.elvavia.approved.R

class TestActivity : AppCompatActivity() {
    private lateinit var imageView: ImageView
    private lateinit var button: Button
    private lateinit var bitmap: Bitmap
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        imageView = findViewById(R.id.image_view)
        button = findViewById(R.id.button)
        button.setOnClickListener {
            // Create a bitmap the size of the image view to draw on
            bitmap = Bitmap.createBitmap(
                imageView.width,
                imageView.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)

            val circlePaint = Paint().apply {
                color = Color.RED
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            val linePaint = Paint().apply {
                color = Color.BLUE
                style = Paint.Style.STROKE
                strokeWidth = 10f
                isAntiAlias = true
            }

            val textPaint = Paint().apply {
                color = Color.BLACK
                textSize = 30f
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
            }


            // Define positions for circles
            val centerX = bitmap.width / 2f
            val centerY = bitmap.height / 2f
            val radius = 100f
            val spacing = 400f

            // Draw circles
            // Circle 1 and description
            canvas.drawCircle(centerX - spacing, centerY, radius, circlePaint)
            // The baseline is set 20 px above each circle's top, at centerY − 120, and textAlign
            // CENTER centres the caption on the circle's x.
            canvas.drawText("Take two tablets daily", centerX - spacing, centerY - radius - 20f, textPaint)

            // Circle 2 and description
            canvas.drawCircle(centerX, centerY, radius, circlePaint)
            canvas.drawText("Circle 2", centerX, centerY - radius - 20f, textPaint)

            // Circle 3 and description
            canvas.drawCircle(centerX + spacing, centerY, radius, circlePaint)
            canvas.drawText("Circle 3", centerX + spacing, centerY - radius - 20f, textPaint)

            // Draw lines connecting circles
            canvas.drawLine(centerX - spacing + radius, centerY, centerX - spacing + radius + spacing / 2, centerY, linePaint)
            canvas.drawLine(centerX + spacing - radius - spacing / 2, centerY, centerX + spacing - radius, centerY, linePaint)

            imageView.setImageBitmap(bitmap)
        }
    }

}
