/*
 * Runs a pharmacy signup screen: it checks the form locally, sends the registration through
 * PharmacySignupViewModel, and on success logs in with the same email and password through
 * LoginViewModel. The login waits one second on a main-thread handler, and a successful login
 * saves the session with TokenManager and opens MainActivity as the only screen in a new task. The
 * progress overlay and submit button are shared state across these steps: both are set busy on
 * submit, and every outcome turns the overlay off. A failed registration re-enables submit and
 * shows an error dialog; a failed login after registration shows a dialog that closes this screen.
 */
package com.elvavia.approved.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import com.elvavia.approved.R
import com.elvavia.approved.utils.TokenManager
import com.elvavia.approved.viewmodels.LoginViewModel
import com.elvavia.approved.viewmodels.PharmacySignupViewModel
import com.elvavia.approved.viewmodels.SignupViewModel

/**
 * Drives one signup at a time from form to either MainActivity or a closing dialog; the two
 * view-model results are observed as lifecycle-bound LiveData.
 */
class SignupActivity : AppCompatActivity() {

    /**
     * The form and control fields are lateinit and are bound in initializeViews, so nothing may
     * touch them before onCreate reaches that call.
     */
    private lateinit var fullNameInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var passwordConfirmationInput: EditText
    private lateinit var phoneInput: EditText
    private lateinit var pharmacyNameInput: EditText
    private lateinit var submitButton: TextView
    /**
     * A loading overlay, shown on submit and hidden on every success or failure branch by
     * switching its visibility.
     */
    internal lateinit var progressBar: LinearLayout

    private lateinit var signupViewModel: SignupViewModel
    /**
     * Produces the registration LiveData; only its success flag and message are read here.
     */
    private lateinit var pharmacySignupViewModel: PharmacySignupViewModel
    /**
     * Produces the login LiveData used by the auto-login step after a successful registration.
     */
    private lateinit var loginViewModel: LoginViewModel
    /** Runs the delayed auto-login; whatever is still pending is dropped in onDestroy. */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // Log tag shared by every debug and error line in this screen.
        private const val TAG = "SignupActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the app-wide night mode to off on each creation; it runs before super.onCreate so
        // the delegate already has it when this activity is set up.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        // ViewModelProvider(this) scopes each view model to this activity, so the same instances
        // are returned after a configuration change.
        signupViewModel = ViewModelProvider(this).get(SignupViewModel::class.java)
        pharmacySignupViewModel = ViewModelProvider(this).get(PharmacySignupViewModel::class.java)
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)

        // Views must be bound before the click listener is set, because the listener and
        // validation read the lateinit fields.
        initializeViews()
        setupSubmitButton()
    }

    private fun initializeViews() {
        fullNameInput = findViewById(R.id.fullNameInput)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        passwordConfirmationInput = findViewById(R.id.passwordConfirmationInput)
        phoneInput = findViewById(R.id.phoneInput)
        pharmacyNameInput = findViewById(R.id.pharmacyNameInput)

        submitButton = findViewById(R.id.submitButton)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupSubmitButton() {
        submitButton.setOnClickListener {
            // Nothing is sent unless every field passes; a failing form leaves the button enabled
            // and the errors shown on the fields.
            if (validateInputs()) {
                submitSignup()
            }
        }
    }

    private fun submitSignup() {
        progressBar.visibility = View.VISIBLE
        // Disabled while the request is pending, so a second tap cannot send another signup.
        submitButton.isEnabled = false

        // Each value is trimmed the same way validation trimmed it, so the checked text is the
        // text that is sent; email and password are also reused as-is for auto-login.
        val fullName = fullNameInput.text.toString().trim()
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        val passwordConfirmation = passwordConfirmationInput.text.toString().trim()
        val phone = phoneInput.text.toString().trim()
        val pharmacyName = pharmacyNameInput.text.toString().trim()

        // Log all the data being sent
        android.util.Log.d(TAG, "=== PHARMACY SIGNUP REQUEST DATA ===")
        android.util.Log.d(TAG, "Full Name: $fullName")
        android.util.Log.d(TAG, "Email: $email")
        android.util.Log.d(TAG, "Phone: $phone")
        android.util.Log.d(TAG, "Password: ${if (password.isNotEmpty()) "[HIDDEN]" else "[EMPTY]"}")
        android.util.Log.d(TAG, "Pharmacy Name: $pharmacyName")
        android.util.Log.d(TAG, "==========================")

        // Argument order here is name, email, phone, password, pharmacy name, which differs from
        // the order the fields are read above.
        val signupData = pharmacySignupViewModel.pharmacySignup(
            fullName, email, phone, password, pharmacyName
        )

        // The observer is tied to this activity's lifecycle. Submit stays disabled until a
        // failed signup, so one request and one observer are pending at a time.
        signupData.observe(this) { response ->
            // Log the server response in detail
            android.util.Log.d(TAG, "=== SERVER RESPONSE ===")
            if (response != null) {
                android.util.Log.d(TAG, "Response received: $response")
                android.util.Log.d(TAG, "Success: ${response?.success}")
                android.util.Log.d(TAG, "Message: ${response?.message}")

                try {
                    android.util.Log.d(TAG, "Response toString: ${response.toString()}")
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Error converting response to string: ${e.message}")
                }
            } else {
                android.util.Log.e(TAG, "Response is NULL")
            }
            android.util.Log.d(TAG, "=====================")

            // A null response, a null success flag and false all count as failure; only an
            // explicit true leads to auto-login.
            val isRegistrationSuccessful = response?.success == true

            if (isRegistrationSuccessful) {
                android.util.Log.d(TAG, "Registration successful! Now attempting auto-login...")
                android.util.Log.d(TAG, "Success detected via: success field")

                // Auto-login after successful registration
                autoLogin(email, password)

            } else {
                // On failure the overlay is hidden and submit re-enabled, so the user can retry
                // after closing the error dialog.
                progressBar.visibility = View.GONE
                submitButton.isEnabled = true
                // The server message is preferred, a generic text covers a response without one,
                // and a null response is reported as a network problem.
                val errorMessage = when {
                    response != null -> response.message ?: "Registration failed. Please try again."
                    else -> "Network error. Please check your connection and try again."
                }
                android.util.Log.e(TAG, "Registration failed: $errorMessage")
                showError(errorMessage)
            }
        }
    }

    private fun autoLogin(email: String, password: String) {
        android.util.Log.d(TAG, "=== AUTO-LOGIN STARTED ===")
        android.util.Log.d(TAG, "Login Email: $email")
        android.util.Log.d(TAG, "Password: [HIDDEN FOR SECURITY]")

        // Login starts one second after the signup result. The flow treats registration as done
        // only once the success response arrives, and the delay comes before the login request.
        // The handler runs on the main looper and is cleared in onDestroy, so a login still
        // waiting when the screen goes away is not started.
        handler.postDelayed({
            performLogin(email, password)
        }, 1000) // 1 second delay
    }

    private fun performLogin(email: String, password: String) {
        android.util.Log.d(TAG, "Performing login request...")

        // The same trimmed credentials that were just registered are used, so login should match
        // the new account.
        val loginData = loginViewModel.login(email, password)

        // Every path through this observer hides the overlay, whether it ends in navigation, a
        // dialog, or a caught exception.
        loginData.observe(this) { loginResponse ->
            android.util.Log.d(TAG, "=== AUTO-LOGIN RESPONSE ===")

            if (loginResponse != null) {
                android.util.Log.d(TAG, "Login response received")
                android.util.Log.d(TAG, "Success: ${loginResponse.success}")
                android.util.Log.d(TAG, "Access Token: ${if (loginResponse.access_token != null) "[TOKEN RECEIVED]" else "[NO TOKEN]"}")
                android.util.Log.d(TAG, "User Data: ${if (loginResponse.user != null) "[USER DATA RECEIVED]" else "[NO USER DATA]"}")

                if (loginResponse.user != null) {
                    android.util.Log.d(TAG, "User Email: ${loginResponse.user?.email}")
                }

                try {
                    // Check login success
                    if (loginResponse.success == true && loginResponse.access_token != null) {
                        android.util.Log.d(TAG, "Auto-login successful! Processing user data...")

                        // Use the static TokenManager class to save user session
                        val saved = TokenManager.saveUserSession(
                            this,
                            loginResponse.access_token,
                            loginResponse.user?.id ?: "",
                            loginResponse.user?.email ?: email,
                            loginResponse.user?.fullName ?: "",
                            loginResponse.user?.phone ?: "",
                            loginResponse.user?.company ?: "",
                            loginResponse.user?.company ?: "",
                            "",
                            ""
                        )

                        if (saved) {
                            android.util.Log.d(TAG, "User session saved successfully using TokenManager")

                            progressBar.visibility = View.GONE

                            // Show success message
                            Toast.makeText(this, "Registration and login successful!", Toast.LENGTH_SHORT).show()

                            android.util.Log.d(TAG, "Navigating to MainActivity...")

                            // Navigate to main app
                            val intent = Intent(this@SignupActivity, MainActivity::class.java)
                            // Clearing the task makes MainActivity the root, so Back from it does
                            // not return to this signup screen.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            // Finishing right after startActivity removes this screen even though
                            // the cleared task would also drop it.
                            finish()

                            android.util.Log.d(TAG, "Navigation completed successfully")

                        } else {
                            android.util.Log.e(TAG, "Failed to save user session using TokenManager")
                            progressBar.visibility = View.GONE
                            // Registration already succeeded, so this dialog tells the user to log
                            // in manually rather than retry signup.
                            showLoginError("Failed to save login session. Please login manually.")
                        }

                    } else {
                        android.util.Log.e(TAG, "Auto-login failed - success: ${loginResponse.success}, token: ${if (loginResponse.access_token != null) "[TOKEN RECEIVED]" else "null"}")
                        progressBar.visibility = View.GONE
                        showLoginError("Auto-login failed. Success flag: ${loginResponse.success}")
                    }
                } catch (e: Exception) {
                    // Any exception thrown while saving the session or starting navigation lands
                    // here and is shown through the same login-failure dialog.
                    android.util.Log.e(TAG, "Exception during auto-login processing: ${e.message}", e)
                    progressBar.visibility = View.GONE
                    showLoginError("Error processing login response: ${e.message}")
                }

            } else {
                android.util.Log.e(TAG, "Login response is NULL - network or server error")
                progressBar.visibility = View.GONE
                showLoginError("No response received from login server")
            }

            android.util.Log.d(TAG, "============================")
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message of this handler, which drops a
        // login still waiting on its delay.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The dialog cannot be cancelled, so its single button is the only way out, and that button
     * closes this screen.
     */
    internal fun showLoginError(detailMessage: String?) {
        android.util.Log.e(TAG, "Showing login error dialog: $detailMessage")

        AlertDialog.Builder(this)
            .setTitle("Registration Successful")
            .setMessage("Your account has been created successfully, but there was an issue logging you in automatically. Please login manually.\n\nError: $detailMessage")
            .setPositiveButton("Go to Login") { _, _ ->
                android.util.Log.d(TAG, "User chose to go to login screen")
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Every check runs with no early return, so all invalid fields get their error at once; the
     * result is false if any one failed.
     */
    private fun validateInputs(): Boolean {
        var isValid = true

        // Basic Information validation
        if (fullNameInput.text.toString().trim().isEmpty()) {
            fullNameInput.error = "Full name is required"
            isValid = false
        }

        if (emailInput.text.toString().trim().isEmpty()) {
            emailInput.error = "Email is required"
            isValid = false
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.text.toString()).matches()) {
            emailInput.error = "Invalid email format"
            isValid = false
        }

        if (passwordInput.text.toString().trim().isEmpty()) {
            passwordInput.error = "Password is required"
            isValid = false
        } else if (passwordInput.text.toString().trim().length < 6) {
            passwordInput.error = "Password must be at least 6 characters"
            isValid = false
        }

        if (passwordConfirmationInput.text.toString().trim().isEmpty()) {
            passwordConfirmationInput.error = "Password confirmation is required"
            isValid = false
        } else if (passwordInput.text.toString().trim() != passwordConfirmationInput.text.toString().trim()) {
            passwordConfirmationInput.error = "Passwords do not match"
            isValid = false
        }

        if (phoneInput.text.toString().trim().isEmpty()) {
            phoneInput.error = "Phone number is required"
            isValid = false
        }

        // Pharmacy Information validation
        if (pharmacyNameInput.text.toString().trim().isEmpty()) {
            pharmacyNameInput.error = "Pharmacy name is required"
            isValid = false
        }

        return isValid
    }

    /**
     * This dialog can be dismissed with Back, which leaves the screen open with submit re-enabled;
     * pressing OK closes the screen instead.
     */
    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK") { _, _ ->
                // Closes the signup screen
                finish()
            }
            .show()
    }
}
