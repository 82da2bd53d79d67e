/*
 * Sets a new password for an account whose reset code was already accepted. The email and the code
 * arrive as intent extras, and the form checks the new password against its confirmation.
 * PasswordResetViewModel then sends the email, the code and the password to the server together. A
 * successful reply shows an alert that only OK can close, and OK reopens LoginActivity. Any other
 * reply shows an error alert and leaves the form as it was.
 */
package com.elvavia.approved.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import com.elvavia.approved.R
import com.elvavia.approved.viewmodels.PasswordResetViewModel

class PasswordResetActivity : AppCompatActivity() {

    private lateinit var newPasswordInput: EditText
    private lateinit var confirmPasswordInput: EditText
    private lateinit var resetButton: TextView
    private lateinit var backButton: ImageView
    private lateinit var progressBar: LinearLayout

    private lateinit var passwordResetViewModel: PasswordResetViewModel
    /**
     * Missing extras leave the email and code as empty text. The form still submits, and the
     * request then goes out with those empty values.
     */
    private var userEmail: String = ""
    private var otp: String = ""

    companion object {
        // The keys OtpVerificationActivity writes.
        const val EXTRA_EMAIL = "extra_email"
        const val EXTRA_OTP = "extra_otp"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_password_reset)

        passwordResetViewModel = ViewModelProvider(this).get(PasswordResetViewModel::class.java)
        userEmail = intent.getStringExtra(EXTRA_EMAIL) ?: ""
        otp = intent.getStringExtra(EXTRA_OTP) ?: ""

        newPasswordInput = findViewById(R.id.newPasswordInput)
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput)
        resetButton = findViewById(R.id.resetButton)
        backButton = findViewById(R.id.backButton)
        progressBar = findViewById(R.id.progressBar)

        backButton.setOnClickListener { finish() }
        resetButton.setOnClickListener {
            if (validateInputs()) {
                resetPassword()
            }
        }
    }

    /**
     * Stops at the first failing rule, so only one field shows an error at a time. For example,
     * "abc" fails the length rule, and the confirmation is never compared.
     */
    private fun validateInputs(): Boolean {
        // The same rules as the signup form's password fields.
        val password = newPasswordInput.text.toString().trim()
        if (password.isEmpty()) {
            newPasswordInput.error = "Password is required"
            return false
        }
        if (password.length < 6) {
            newPasswordInput.error = "Password must be at least 6 characters"
            return false
        }
        // Both sides are trimmed before comparing, so "newpass1 " and "newpass1" count as a match.
        if (password != confirmPasswordInput.text.toString().trim()) {
            confirmPasswordInput.error = "Passwords do not match"
            return false
        }
        return true
    }

    private fun resetPassword() {
        progressBar.visibility = View.VISIBLE
        // The trimmed text is sent, which is the same text validateInputs judged.
        val newPassword = newPasswordInput.text.toString().trim()

        // A null reply falls into the error branch. There it shows the fallback message, because
        // there is no server message to read.
        passwordResetViewModel.resetPassword(userEmail, otp, newPassword).observe(this) { response ->
            progressBar.visibility = View.GONE
            if (response != null && response.success == true) {
                // This alert cannot be cancelled by Back or by a tap outside it, so the user
                // leaves only through OK and its move to the login screen.
                AlertDialog.Builder(this)
                    .setTitle("Password Reset")
                    .setMessage(response.message ?: "Your password has been reset. Please login with your new password.")
                    .setPositiveButton("OK") { _, _ ->
                        val intent = Intent(this, LoginActivity::class.java)
                        // CLEAR_TOP brings back an existing LoginActivity and closes the
                        // reset-flow screens above it. finish() then closes this screen as well.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }
                    .setCancelable(false)
                    .show()
            } else {
                // Here OK only dismisses the alert, so the user can change the password and try
                // again with the same email and code.
                AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(response?.message ?: "Failed to reset password. Please try again.")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }
}
