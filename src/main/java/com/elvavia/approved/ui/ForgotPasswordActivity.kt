/*
 * Checks an email address on the device, sends a password reset request through the view model,
 * and turns the reply into a dialog. onCreate forces light mode, loads the layout, gets the view
 * model and binds the views before any listener is attached. A tap on the send button runs
 * validation first. Only if it passes does the code show the loading row and observe the LiveData
 * that the view model returns. Each reply hides the loading row and opens either a success dialog
 * or an error dialog. The success dialog's button opens OTP verification with the email and closes
 * this screen.
 */
package com.elvavia.approved.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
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
import com.elvavia.approved.response.ForgotPasswordResponse
import com.elvavia.approved.viewmodels.ForgotPasswordViewModel

class ForgotPasswordActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ForgotPasswordActivity"
    }

    // UI Components
    private lateinit var emailInput: EditText
    private lateinit var sendResetButton: TextView
    private lateinit var backToLoginLink: TextView
    private lateinit var backButton: ImageView
    /**
     * A layout container used as the loading indicator: it is set to VISIBLE when a request starts
     * and to GONE when a reply arrives.
     */
    private lateinit var progressBar: LinearLayout

    // ViewModel
    private lateinit var forgotPasswordViewModel: ForgotPasswordViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Explicitly set the app to always use light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_forgot_password)

        // Initialize ViewModel
        forgotPasswordViewModel = ViewModelProvider(this).get(ForgotPasswordViewModel::class.java)

        // Must run before setupClickListeners, because the listeners are attached to these
        // lateinit fields; reversing the two calls would throw
        // UninitializedPropertyAccessException.
        initializeViews()
        setupClickListeners()
    }

    private fun initializeViews() {
        emailInput = findViewById(R.id.emailInput)
        sendResetButton = findViewById(R.id.sendResetButton)
        backToLoginLink = findViewById(R.id.backToLoginLink)
        backButton = findViewById(R.id.backButton)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupClickListeners() {
        sendResetButton.setOnClickListener {
            if (validateEmail()) {
                sendPasswordResetRequest()
            }
        }

        backToLoginLink.setOnClickListener {
            finish() // Go back to login
        }

        backButton.setOnClickListener {
            finish() // Go back to login
        }
    }

    /**
     * The input is trimmed, then checked in order. The first check that fails sets an error on the
     * field, moves focus to it and returns false. For example, "   " trims to empty and shows
     * "Email is required". Only input that passes every branch reaches the final true.
     */
    private fun validateEmail(): Boolean {
        val email = emailInput.text.toString().trim()

        when {
            email.isEmpty() -> {
                emailInput.error = "Email is required"
                emailInput.requestFocus()
                return false
            }

            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                emailInput.error = "Please enter a valid email address"
                emailInput.requestFocus()
                return false
            }

            !email.contains("@") || !email.contains(".") -> {
                emailInput.error = "Please enter a valid email address"
                emailInput.requestFocus()
                return false
            }
        }

        return true
    }

    private fun sendPasswordResetRequest() {
        // The field is read and trimmed again. This gives the same value that validateEmail just
        // accepted, since nothing runs in between.
        val email = emailInput.text.toString().trim()

        Log.d(TAG, "=== FORGOT PASSWORD REQUEST ===")
        Log.d(TAG, "Email: $email")
        Log.d(TAG, "Sending password reset request to pharmacy-users/auth/forgot-password...")

        // Show loading
        progressBar.visibility = View.VISIBLE

        // Make the API call
        val forgotPasswordLiveData = forgotPasswordViewModel.requestPasswordReset(email)

        // Observe the response
        forgotPasswordLiveData.observe(this) { response: ForgotPasswordResponse? ->
            // Hide loading
            progressBar.visibility = View.GONE

            Log.d(TAG, "=== FORGOT PASSWORD RESPONSE ===")
            // A null reply is treated as a network failure and shows the connection error dialog.
            if (response != null) {
                Log.d(TAG, "Response received")
                Log.d(TAG, "Success: ${response.success}")
                Log.d(TAG, "Message: ${response.message}")

                // An "OTP sent" message counts as success regardless of the success flag
                if (response.message?.contains("OTP sent successfully", true) == true) {
                    // The match ignores case. For example, success=false with the message "otp
                    // SENT successfully" still shows the success dialog, with its fixed SMS text
                    // rather than the server's message.
                    Log.d(TAG, "Password reset request successful - OTP sent")
                    showSuccessDialog("OTP has been sent to your phone number. Please check your SMS and enter the verification code.", email)
                } else if (response.success == true) {
                    // Successful password reset request
                    Log.d(TAG, "Password reset request successful")
                    // The dialog is still titled "OTP Sent" on this path. For example,
                    // success=true with a null message shows "Password reset link sent to your
                    // email".
                    showSuccessDialog(response.message ?: "Password reset link sent to your email", email)
                } else {
                    // Handle error responses
                    Log.e(TAG, "Password reset request failed: ${response.message}")
                    // A success flag that is false or null reaches this branch, because the check
                    // above compares with true.
                    showErrorDialog(response.message ?: "Failed to send password reset email. Please try again.")
                }
            } else {
                // Handle null response
                Log.e(TAG, "No response received")
                showErrorDialog("Network error. Please check your connection and try again.")
            }
            Log.d(TAG, "================================")
        }
    }

    private fun showSuccessDialog(message: String, email: String) {
        AlertDialog.Builder(this)
            .setTitle("OTP Sent")
            .setMessage(message)
            .setPositiveButton("Verify OTP") { _, _ ->
                // Navigate to OTP verification screen with the user's email
                val intent = Intent(this, OtpVerificationActivity::class.java)
                // The email is the one the request was sent for, whatever the field holds now. The
                // dialog cannot be cancelled, so tapping this button is the only way out of it.
                intent.putExtra("extra_email", email)
                startActivity(intent)
                // Finishing here removes this screen, so going back from OTP verification skips
                // it.
                finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun showErrorDialog(message: String) {
        // This dialog can be cancelled, and its OK button only dismisses it. The user stays on
        // this screen with the input kept and can send again.
        AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
}
