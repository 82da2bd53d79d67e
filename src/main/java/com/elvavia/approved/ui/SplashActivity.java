/*
 * Decides at app start whether to open the main screen or the login screen, based on network state
 * and the session that TokenManager has stored. When online, a missing token goes straight to
 * login, and a token with a stored user id and email goes straight to the main screen. A token
 * without that user data is checked against the server through TokenVerificationViewModel, while a
 * Handler timeout opens login if no answer comes first. When offline, the token, user id and email
 * must all be stored to reach the main screen. onDestroy cancels any pending timeout so it cannot
 * fire after the activity is gone.
 */
package com.elvavia.approved.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.elvavia.approved.R;
import com.elvavia.approved.utils.TokenManager;
import com.elvavia.approved.viewmodels.TokenVerificationViewModel;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    private static final int SPLASH_DELAY = 2000; // 2 seconds
    /**
     * Milliseconds handed to postDelayed in validateToken; if the verification LiveData has not
     * emitted within 10000 ms, the timeout runnable opens the login screen.
     */
    private static final int TOKEN_VALIDATION_TIMEOUT = 10000; // 10 seconds
    /** Holds validateToken's pending timeout, dropped in onDestroy. */
    private android.os.Handler timeoutHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Online and offline take different rules: online routing can fall back to a server check,
        // while checkOfflineUserData decides from stored values alone.
        Log.d(TAG, "=== SPLASH ACTIVITY STARTED ===");
        
        // Check network connectivity first
        if (isOnline()) {
            Log.d(TAG, "Device is online, checking for saved token...");
            // Start token validation process
            checkSavedToken();
        } else {
            Log.d(TAG, "Device is offline, checking for saved user data...");
            // Check if we have saved user data for offline use
            checkOfflineUserData();
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so all three stored values must be non-empty.
     * Example: token present, id present, email null gives login.
     */
    private void checkOfflineUserData() {
        String token = TokenManager.getToken(this);
        String userId = TokenManager.getUserId(this);
        String userEmail = TokenManager.getUserEmail(this);
        
        Log.d(TAG, "=== OFFLINE USER DATA CHECK ===");
        Log.d(TAG, "Token: " + (TextUtils.isEmpty(token) ? "EMPTY" : "PRESENT"));
        Log.d(TAG, "User ID: " + (userId != null ? userId : "NULL"));
        Log.d(TAG, "User Email: " + (userEmail != null ? userEmail : "NULL"));
        
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userEmail)) {
            Log.d(TAG, "User data found offline, proceeding to MainActivity");
            proceedToMainActivity();
        } else {
            Log.d(TAG, "No user data found offline, proceeding to LoginActivity");
            proceedToLoginActivity();
        }
    }

    /**
     * The server is contacted only when a token exists but the stored user id or email is empty;
     * the other two outcomes navigate at once.
     */
    private void checkSavedToken() {
        // Check if user is already logged in by looking for saved token
        String token = TokenManager.getToken(this);
        
        Log.d(TAG, "=== TOKEN CHECK ===");
        Log.d(TAG, "Saved token: " + (TextUtils.isEmpty(token) ? "EMPTY" : "PRESENT"));
        Log.d(TAG, "Token length: " + (token != null ? token.length() : "0"));
        
        if (TextUtils.isEmpty(token)) {
            Log.d(TAG, "No saved token found, proceeding to LoginActivity");
            proceedToLoginActivity();
            return;
        }

        // Check if user data exists
        String userId = TokenManager.getUserId(this);
        String userEmail = TokenManager.getUserEmail(this);
        
        Log.d(TAG, "User ID: " + (userId != null ? userId : "NULL"));
        Log.d(TAG, "User Email: " + (userEmail != null ? userEmail : "NULL"));
        
        // On this path the token itself is never sent to the server, so any non-empty stored token
        // paired with stored id and email reaches the main screen.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userEmail)) {
            // We have a token and user data
            Log.d(TAG, "User data found, proceeding to MainActivity");
            proceedToMainActivity();
            return;
        }

        // User data is missing, so verify the token with the server
        Log.d(TAG, "Validating saved token...");
        validateToken(token);
    }

    /**
     * The timeout is armed before subscribing, so login still opens after TOKEN_VALIDATION_TIMEOUT
     * even if the LiveData never emits. The observer is tied to this activity's lifecycle.
     */
    private void validateToken(String token) {
        TokenVerificationViewModel tokenVerificationViewModel = 
                ViewModelProviders.of(this).get(TokenVerificationViewModel.class);

        // Add timeout handler
        timeoutHandler = new android.os.Handler();
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "Token validation timed out, proceeding to LoginActivity");
                // If timeout occurs, proceed to login without clearing the token
                proceedToLoginActivity();
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, TOKEN_VALIDATION_TIMEOUT);

        Log.d(TAG, "Calling token verification endpoint: /api/pharmacy-users/me");
        // The stored token is sent with a "Bearer " prefix. The first emission of any value, null
        // included, cancels the timeout before it is examined.
        tokenVerificationViewModel.verifyToken("Bearer " + token).observe(this, verificationResponse -> {
            // Remove timeout handler since we got a response
            timeoutHandler.removeCallbacks(timeoutRunnable);
            
            Log.d(TAG, "=== TOKEN VERIFICATION RESPONSE ===");
            Log.d(TAG, "Verification response: " + (verificationResponse != null ? "RECEIVED" : "NULL"));
            
            if (verificationResponse != null) {
                Log.d(TAG, "Response message: " + verificationResponse.getMessage());
                Log.d(TAG, "User data: " + (verificationResponse.getData() != null && verificationResponse.getData().getUser() != null ? "PRESENT" : "NULL"));
                
                // A message alone does not count as success; both the data object and its user
                // must be present.
                if (verificationResponse.getData() != null && verificationResponse.getData().getUser() != null) {
                    // Token is valid, proceed to main activity
                    Log.d(TAG, "Token is valid, proceeding to MainActivity");
                    Log.d(TAG, "User ID: " + verificationResponse.getData().getUser().getId());
                    Log.d(TAG, "User Name: " + verificationResponse.getData().getUser().getFullName());
                    
                    // Ensure the user data is properly saved
                    TokenManager.saveUserSession(
                        this,
                        verificationResponse.getData().getUser().getToken(),
                        verificationResponse.getData().getUser().getId(),
                        verificationResponse.getData().getUser().getEmail(),
                        verificationResponse.getData().getUser().getFullName(),
                        verificationResponse.getData().getUser().getPhone(),
                        "",
                        "",
                        "",
                        ""
                    );
                    // The session saved above takes its token from the returned user object, not
                    // the one sent. When the returned id and email are non-empty, later online
                    // starts pass the check in checkSavedToken without a server call.
                    proceedToMainActivity();
                } else {
                    // Token is invalid, clear it and proceed to login
                    Log.d(TAG, "Token validation failed - invalid user data, proceeding to LoginActivity");
                    // An answer without a user, or a null answer, wipes the stored session, unlike
                    // the timeout, which leaves it in place.
                    clearInvalidToken();
                    proceedToLoginActivity();
                }
            } else {
                // No response, clear token and proceed to login
                Log.d(TAG, "Verification response is null, proceeding to LoginActivity");
                clearInvalidToken();
                proceedToLoginActivity();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A timeout still pending must not open the login screen from a destroyed splash screen
        if (timeoutHandler != null) {
            // Passing null removes every callback and message queued on this handler, not only the
            // timeout runnable.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void clearInvalidToken() {
        Log.d(TAG, "Clearing invalid token using TokenManager");
        // Clears the whole stored session, not only the token, so both online and offline checks
        // on the next start will route to login.
        TokenManager.clearUserSession(this);
    }

    private void proceedToMainActivity() {
        Log.d(TAG, "Navigating to MainActivity");
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // finish() takes the splash screen off the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    private void proceedToLoginActivity() {
        Log.d(TAG, "Navigating to LoginActivity");
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Reports whether the active default network is connected. A null NetworkInfo, meaning no
     * active network, counts as offline. It does not test whether the server can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (networkInfo != null && networkInfo.isConnected());
        
        Log.d(TAG, "Network connectivity: " + (isConnected ? "ONLINE" : "OFFLINE"));
        
        return isConnected;
    }
}
