/*
 * Starts the demo screen in a native-graphics Robolectric run, presses its button and checks
 * pixels of the bitmap the image view shows, measured from the bitmap's centre. Three red circles
 * must sit 400 px apart in a row, each with black caption text above it, joined by thin blue lines
 * at their midpoints.
 */
package com.elvavia.approved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elvavia.approved.ui.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 22: the demo figure, drawn about the centre of its image, on a screen wide enough for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1100dp-h800dp-mdpi")
public class TestActivityTest {

    @Test
    public void buttonDrawsThreeCaptionedCirclesJoinedByTwoLines() {
        Activity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        screen.findViewById(R.id.button).performClick();
        Bitmap figure = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        // Integer division: a 1000 px wide bitmap gives cx 500.
        int cx = figure.getWidth() / 2, cy = figure.getHeight() / 2;
        // dx takes the values -400, 0 and 400, the three circle centres.
        for (int dx = -400; dx <= 400; dx += 400) {
            assertEquals(Color.RED, figure.getPixel(cx + dx, cy));
            // Red at 95 px below the centre but transparent (0) at 105 px puts each circle's lower
            // edge between those distances.
            assertEquals(Color.RED, figure.getPixel(cx + dx, cy + 95));
            assertEquals(0, figure.getPixel(cx + dx, cy + 105));
            int black = 0;
            // A 120 × 30 px box ending 120 px above each centre must hold more than 20 black
            // pixels of caption.
            for (int x = cx + dx - 60; x < cx + dx + 60; x++) {
                for (int y = cy - 150; y < cy - 120; y++) {
                    black += figure.getPixel(x, y) == Color.BLACK ? 1 : 0;
                }
            }
            assertTrue("caption over circle " + dx, black > 20);
        }
        // Blue halfway between neighbouring centres shows that the lines join the circles.
        assertEquals(Color.BLUE, figure.getPixel(cx - 200, cy));
        assertEquals(Color.BLUE, figure.getPixel(cx + 200, cy));
        // Transparent 10 px above the line keeps the line thin.
        assertEquals(0, figure.getPixel(cx - 200, cy - 10));
    }
}
