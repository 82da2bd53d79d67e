/*
 * Runs the screen where a user types a one-time code, checks it locally, and asks
 * OtpVerificationViewModel to verify or resend it. onCreate reads the email and phone extras,
 * binds the views, then wires the buttons and the text watcher, in that order, because the
 * listeners use the bound views. Manual taps and a six-character entry both go through validateOtp
 * before verifyOtp. verifyOtp shows the progress bar and observes the LiveData the view model
 * returns. Success opens PasswordResetActivity with the email and code and closes this screen,
 * while a failed or null reply shows an error dialog.
 */
package com.elvavia.approved.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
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
import com.elvavia.approved.viewmodels.OtpVerificationViewModel

class OtpVerificationActivity : AppCompatActivity() {

    private lateinit var otpInput: EditText
    private lateinit var verifyButton: TextView
    private lateinit var resendButton: TextView
    private lateinit var backButton: ImageView
    private lateinit var progressBar: LinearLayout
    private lateinit var emailText: TextView

    private lateinit var otpVerificationViewModel: OtpVerificationViewModel
    /**
     * Both stay empty until onCreate reads the extras. Only userEmail is sent to the view model,
     * and phoneNumber is used just for the label.
     */
    private var userEmail: String = ""
    private var phoneNumber: String = ""

    companion object {
        /**
         * Intent extra keys that callers use to pass the account email and phone into this screen.
         */
        const val EXTRA_EMAIL = "extra_email"
        const val EXTRA_PHONE = "extra_phone"
        private const val TAG = "OtpVerificationActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so AppCompat applies the forced light mode before the
        // layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_otp_verification)

        // Scoped to this activity, so the same view model instance is returned after a
        // configuration change.
        otpVerificationViewModel = ViewModelProvider(this).get(OtpVerificationViewModel::class.java)


        // Get data from intent
        userEmail = intent.getStringExtra(EXTRA_EMAIL) ?: ""
        // A missing extra becomes an empty string, so the label code below can test emptiness
        // instead of null.
        phoneNumber = intent.getStringExtra(EXTRA_PHONE) ?: ""

        initializeViews()
        setupClickListeners()
        setupOtpInput()
    }

    private fun initializeViews() {
        otpInput = findViewById(R.id.otpInput)
        verifyButton = findViewById(R.id.verifyButton)
        resendButton = findViewById(R.id.resendButton)
        backButton = findViewById(R.id.backButton)
        progressBar = findViewById(R.id.progressBar)
        emailText = findViewById(R.id.emailText)

        // Show phone number if available, otherwise show email
        val displayText = if (phoneNumber.isNotEmpty()) {
            "OTP sent to: $phoneNumber"
        } else {
            "OTP sent to: $userEmail"
        }
        emailText.text = displayText
    }

    private fun setupClickListeners() {
        verifyButton.setOnClickListener {
            if (validateOtp()) {
                verifyOtp()
            }
        }

        resendButton.setOnClickListener {
            resendOtp()
        }

        backButton.setOnClickListener {
            finish()
        }
    }

    private fun setupOtpInput() {
        otpInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Auto-verify when OTP length is 6
                if (s?.length == 6 && validateOtp()) {
                    verifyOtp()
                }
            }
        })
    }

    /**
     * Runs the checks in order and stops at the first failure. That failure sets the field error
     * and focuses the field. There is no upper length limit here, so a code of eight digits
     * passes.
     */
    private fun validateOtp(): Boolean {
        val otp = otpInput.text.toString().trim()

        if (otp.isEmpty()) {
            otpInput.error = "Please enter the OTP"
            otpInput.requestFocus()
            return false
        }

        // For example, "123" fails here, while "12a4" passes this check and fails the digit check
        // below.
        if (otp.length < 4) {
            otpInput.error = "OTP must be at least 4 digits"
            otpInput.requestFocus()
            return false
        }

        // The pattern needs one or more ASCII digits and nothing else, so spaces or signs inside
        // the code fail.
        if (!otp.matches(Regex("^[0-9]+$"))) {
            otpInput.error = "OTP must contain only numbers"
            otpInput.requestFocus()
            return false
        }

        return true
    }

    private fun verifyOtp() {
        val otp = otpInput.text.toString().trim()

        Log.d(TAG, "=== OTP VERIFICATION REQUEST ===")
        Log.d(TAG, "Email: $userEmail")
        Log.d(TAG, "Phone: $phoneNumber")
        Log.d(TAG, "OTP length: ${otp.length}")
        Log.d(TAG, "Verifying OTP...")

        // Show loading state
        progressBar.visibility = View.VISIBLE
        // Verify is disabled until the reply, so a tap while an auto-verify is pending sends no
        // second request.
        verifyButton.isEnabled = false

        // Each call returns a fresh LiveData and adds a new observer bound to this activity, so
        // re-entered codes each get their own response handling and dialog.
        val verifyData = otpVerificationViewModel.verifyOtp(userEmail, otp)

        verifyData.observe(this) { response ->
            // Hide loading state
            progressBar.visibility = View.GONE
            // Verify is re-enabled for every reply, whether it succeeds or fails, so the user can
            // try again.
            verifyButton.isEnabled = true

            Log.d(TAG, "=== OTP VERIFICATION RESPONSE ===")
            if (response != null) {
                Log.d(TAG, "Response received")
                Log.d(TAG, "Success: ${response.success}")
                Log.d(TAG, "Message: ${response.message}")

                // success is compared with true, so a null success field is treated as a failure.
                if (response.success == true) {
                    Log.d(TAG, "OTP verification successful")
                    // Navigate to password reset page
                    navigateToPasswordReset()
                } else {
                    Log.e(TAG, "OTP verification failed: ${response.message}")
                    showErrorDialog(response.message ?: "Invalid OTP. Please try again.")
                }
            } else {
                Log.e(TAG, "No response received")
                showErrorDialog("Network error. Please check your connection and try again.")
            }
            Log.d(TAG, "================================")
        }
    }

    private fun resendOtp() {
        Log.d(TAG, "=== RESEND OTP REQUEST ===")
        Log.d(TAG, "Email: $userEmail")
        Log.d(TAG, "Resending OTP...")

        // Show loading state
        progressBar.visibility = View.VISIBLE

        // Only the email goes to the view model. The progress bar is hidden again by the first
        // reply the observer receives.
        val resendData = otpVerificationViewModel.resendOtp(userEmail)

        resendData.observe(this) { response ->
            // Hide loading state
            progressBar.visibility = View.GONE

            Log.d(TAG, "=== RESEND OTP RESPONSE ===")
            if (response != null) {
                Log.d(TAG, "Response received")
                Log.d(TAG, "Success: ${response.success}")
                Log.d(TAG, "Message: ${response.message}")

                if (response.success == true) {
                    Log.d(TAG, "OTP resent successfully")
                    showSuccessDialog("OTP has been resent to your phone number.")
                } else {
                    Log.e(TAG, "OTP resend failed: ${response.message}")
                    showErrorDialog(response.message ?: "Failed to resend OTP. Please try again.")
                }
            } else {
                Log.e(TAG, "No response received")
                showErrorDialog("Network error. Please check your connection and try again.")
            }
            Log.d(TAG, "================================")
        }
    }

    private fun navigateToPasswordReset() {
        // Navigate to password reset activity with email and OTP
        val intent = Intent(this, PasswordResetActivity::class.java)
        // This key is the same string as EXTRA_EMAIL.
        intent.putExtra("extra_email", userEmail)
        // The code is read from the field again and trimmed the same way as in verifyOtp, so the
        // value passed on matches the one that was verified.
        intent.putExtra("extra_otp", otpInput.text.toString().trim())
        startActivity(intent)
        // Finishing here takes this screen off the back stack, so pressing back from the reset
        // screen does not return to code entry.
        finish() // Close current activity
    }

    /**
     * Passing a null listener means OK only dismisses the dialog, and the code stays in the field
     * for editing.
     */
    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showSuccessDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Success")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
}
