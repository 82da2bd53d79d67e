/*
 * Signs a user in. The login button first checks that neither field is blank, then sends both
 * values through LoginViewModel. A reply marked successful that carries a token is stored with
 * TokenManager, a preference flag is set, and MainActivity opens in a fresh task. Any other reply,
 * a null one included, shows an alert and leaves the form in place. Two links open the
 * forgot-password and signup screens, and a toggle switches the password field between masked and
 * plain text.
 */
package com.elvavia.approved.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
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
import com.elvavia.approved.utils.TokenManager
import com.elvavia.approved.viewmodels.LoginViewModel

class LoginActivity : AppCompatActivity() {

    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var passwordToggle: ImageView
    private lateinit var loginButton: TextView
    private lateinit var forgotPassword: TextView
    private lateinit var signUpLink: TextView
    private lateinit var progressBar: LinearLayout

    private lateinit var loginViewModel: LoginViewModel
    /**
     * Starts false to match the field's initial masked state. togglePasswordVisibility flips it on
     * each tap, so an even number of taps always returns the field to masked.
     */
    private var passwordVisible = false

    companion object {
        private const val TAG = "LoginActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The mode is set before super.onCreate so this screen is built in light mode from the
        // start. The setting is process-wide, so later activities get it too.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_login)

        // ViewModelProvider scopes the view model to this activity, so the same instance is reused
        // across a configuration change instead of being created again.
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)

        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        passwordToggle = findViewById(R.id.passwordToggle)
        loginButton = findViewById(R.id.loginButton)
        forgotPassword = findViewById(R.id.forgotPassword)
        signUpLink = findViewById(R.id.signUpLink)
        progressBar = findViewById(R.id.progressBar)

        loginButton.setOnClickListener {
            if (validateInputs()) {
                // Both values are trimmed, so the text that passed validateInputs is the text
                // sent. A password typed with surrounding spaces is sent without them.
                performLogin(emailInput.text.toString().trim(), passwordInput.text.toString().trim())
            }
        }
        passwordToggle.setOnClickListener { togglePasswordVisibility() }
        forgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        signUpLink.setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
        }
    }

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        if (passwordVisible) {
            passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            passwordToggle.setImageResource(R.drawable.baseline_visibility_24)
        } else {
            passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordToggle.setImageResource(R.drawable.baseline_visibility_off_24)
        }
        // Keeps the cursor at the end after the transformation redraws the text.
        passwordInput.setSelection(passwordInput.text.length)
    }

    /**
     * Checks every field before returning instead of stopping at the first failure, so an empty
     * form shows both errors at once. Text made only of spaces counts as empty.
     */
    private fun validateInputs(): Boolean {
        var isValid = true
        if (emailInput.text.toString().trim().isEmpty()) {
            emailInput.error = "Email is required"
            isValid = false
        }
        if (passwordInput.text.toString().trim().isEmpty()) {
            passwordInput.error = "Password is required"
            isValid = false
        }
        return isValid
    }

    private fun performLogin(email: String, password: String) {
        // The overlay stays visible until the observer below runs, and that observer hides it
        // first on every reply, success or failure.
        progressBar.visibility = View.VISIBLE

        // Each tap observes the LiveData that login returns, tied to this activity's lifecycle. A
        // reply that arrives while the screen is stopped is delivered once the screen is active
        // again.
        loginViewModel.login(email, password).observe(this) { loginResponse ->
            progressBar.visibility = View.GONE
            // A null reply is treated as a failure to reach the server, not as a refusal, so the
            // user sees the connection message instead of the credentials message.
            if (loginResponse == null) {
                android.util.Log.e(TAG, "Login response is NULL - network or server error")
                showError("Network error. Please check your connection and try again.")
            } else if (loginResponse.success == true && loginResponse.access_token != null) {
                // The session is saved as SignupActivity saves it after its auto-login.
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
                // saveUserSession reports whether the session was stored, and only then does the
                // app move on. Missing user fields are stored as empty text, except the email,
                // which falls back to the address that was typed.
                if (saved) {
                    // HomeFragment syncs the catalogue on its next resume after a login.
                    getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
                        .edit().putBoolean("should_sync_on_resume", true).apply()
                    val intent = Intent(this, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK drops this screen and every screen below it, so
                    // Back from MainActivity leaves the app instead of returning to the login
                    // form.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                } else {
                    showError("Failed to save login session. Please try again.")
                }
            } else {
                // A refused login shows the server's message, or this fallback when the reply
                // carries none.
                showError(loginResponse.message ?: "Invalid email or password.")
            }
        }
    }

    /**
     * The OK button has no handler, so it only dismisses the alert and the user stays on the form
     * with the typed values kept.
     */
    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Login Failed")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
}
