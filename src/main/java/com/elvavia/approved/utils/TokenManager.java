package com.elvavia.approved.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * Static access to the login session kept in the "approved_prefs" preference file. The session
 * expires 30 days after it was saved or last refreshed.
 */
public class TokenManager {

    private static final String TAG = "TokenManager";
    private static final String PREF_NAME = "approved_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKEN_TIMESTAMP = "token_timestamp";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FULL_NAME = "fullname";
    private static final String KEY_PHARMACY_NAME = "pharmacy_name";
    private static final String KEY_PHARMACY_ADDRESS = "pharmacy_address";
    private static final String KEY_PHARMACY_CONTACT = "pharmacy_contact";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone_number";
    private static final String KEY_COMPANY = "company";

    /**
     * Example: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. The L suffixes keep the product in
     * long; int would overflow past about 24.8 days.
     */
    private static final long TOKEN_EXPIRATION_TIME = 30L * 24L * 60L * 60L * 1000L; // 30 days in milliseconds

    /**
     * Save user session with validation
     * @param context Application context
     * @param token Authentication token
     * @param userId User ID
     * @param email User email
     * @param fullName User full name
     * @param phone User phone number
     * @param company User's company
     * @param pharmacyName Pharmacy name
     * @param pharmacyAddress Pharmacy address
     * @param pharmacyContact Pharmacy contact number
     * @return true if session saved successfully, false otherwise
     */
    public static boolean saveUserSession(Context context, String token, String userId,
                                         String email, String fullName, String phone, String company,
                                         String pharmacyName, String pharmacyAddress, String pharmacyContact) {
        try {
            // Writes are batched in a single editor, so a rejected token stores nothing at all.
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Validate token before saving
            if (!isValidTokenFormat(token)) {
                Log.e(TAG, "Cannot save invalid token format");
                return false;
            }

            // Save the token
            editor.putString(KEY_TOKEN, token);
            Log.d(TAG, "Token saved successfully");

            // Save the timestamp
            editor.putLong(KEY_TOKEN_TIMESTAMP, System.currentTimeMillis());

            // Save other user details if provided
            if (!TextUtils.isEmpty(userId)) {
                editor.putString(KEY_USER_ID, userId);
            }

            if (!TextUtils.isEmpty(email)) {
                editor.putString(KEY_EMAIL, email);
            }

            if (!TextUtils.isEmpty(fullName)) {
                editor.putString(KEY_FULL_NAME, fullName);
            }

            if (!TextUtils.isEmpty(phone)) {
                editor.putString(KEY_PHONE, phone);
            }

            if (!TextUtils.isEmpty(company)) {
                editor.putString(KEY_COMPANY, company);
            }

            if (!TextUtils.isEmpty(pharmacyName)) {
                editor.putString(KEY_PHARMACY_NAME, pharmacyName);
            }

            if (!TextUtils.isEmpty(pharmacyAddress)) {
                editor.putString(KEY_PHARMACY_ADDRESS, pharmacyAddress);
            }

            if (!TextUtils.isEmpty(pharmacyContact)) {
                editor.putString(KEY_PHARMACY_CONTACT, pharmacyContact);
            }

            // Use commit() instead of apply() to ensure synchronous write
            boolean success = editor.commit();

            Log.d(TAG, "User session saved: " + success);
            return success;

        } catch (Exception e) {
            Log.e(TAG, "Error saving user session: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Get the stored authentication token
     * @param context Application context
     * @return The stored token or empty string if not found/expired
     */
    public static String getToken(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, "");

            if (TextUtils.isEmpty(token)) {
                Log.d(TAG, "No token found in SharedPreferences");
                return "";
            }

            // Check if token is expired
            if (isTokenExpired(context)) {
                Log.w(TAG, "Token has expired, clearing session");
                clearUserSession(context);
                return "";
            }

            Log.d(TAG, "Token retrieved successfully");
            return token;

        } catch (Exception e) {
            Log.e(TAG, "Error retrieving token: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Check if the token is expired
     * @param context Application context
     * @return true if token is expired, false otherwise
     */
    public static boolean isTokenExpired(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            long tokenTimestamp = prefs.getLong(KEY_TOKEN_TIMESTAMP, 0);

            // 0 is the default for a missing key, so a token without a timestamp is treated as
            // expired.
            if (tokenTimestamp == 0) {
                Log.w(TAG, "No token timestamp found, considering token expired");
                return true;
            }

            long currentTime = System.currentTimeMillis();
            long tokenAge = currentTime - tokenTimestamp;

            // If the clock is moved back, tokenAge goes negative and the token stays valid until
            // the clock passes the saved time again.
            boolean isExpired = tokenAge > TOKEN_EXPIRATION_TIME;

            // Integer division drops the fraction, so an age of 29.9 days is logged as 29.
            Log.d(TAG, "Token age: " + (tokenAge / (24 * 60 * 60 * 1000)) + " days");
            Log.d(TAG, "Token expired: " + isExpired);

            return isExpired;

        } catch (Exception e) {
            Log.e(TAG, "Error checking token expiration: " + e.getMessage(), e);
            return true; // Assume expired on error
        }
    }

    /**
     * Check if user is logged in (has valid token)
     * @param context Application context
     * @return true if user is logged in with valid token
     */
    public static boolean isLoggedIn(Context context) {
        // This goes through getToken, so checking login on an expired session also clears it.
        String token = getToken(context);
        return !TextUtils.isEmpty(token);
    }

    /**
     * Clear all user session data
     * @param context Application context
     * @return true if cleared successfully
     */
    public static boolean clearUserSession(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // clear empties the entire approved_prefs file, not only the keys defined here.
            editor.clear();
            boolean success = editor.commit();

            Log.d(TAG, "User session cleared: " + success);
            return success;

        } catch (Exception e) {
            Log.e(TAG, "Error clearing user session: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Get user email from preferences
     * @param context Application context
     * @return User email or empty string
     */
    public static String getUserEmail(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_EMAIL, "");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving user email: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Get user full name from preferences
     * @param context Application context
     * @return User full name or empty string
     */
    public static String getUserFullName(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_FULL_NAME, "");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving user full name: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Get pharmacy name from preferences
     * @param context Application context
     * @return Pharmacy name or empty string
     */
    public static String getPharmacyName(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_PHARMACY_NAME, "");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving pharmacy name: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Get pharmacy address from preferences
     * @param context Application context
     * @return Pharmacy address or empty string
     */
    public static String getPharmacyAddress(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_PHARMACY_ADDRESS, "");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving pharmacy address: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Get pharmacy contact from preferences
     * @param context Application context
     * @return Pharmacy contact or empty string
     */
    public static String getPharmacyContact(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_PHARMACY_CONTACT, "");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving pharmacy contact: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Get user ID from preferences
     * @param context Application context
     * @return User ID or empty string
     */
    public static String getUserId(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_USER_ID, "");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving user ID: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Get user phone number from preferences
     * @param context Application context
     * @return User phone number or empty string
     */
    public static String getUserPhone(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_PHONE, "");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving user phone: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Validate that the token has a proper format
     * @param token Token to validate
     * @return true if token format is valid
     */
    public static boolean isValidTokenFormat(String token) {
        if (TextUtils.isEmpty(token)) {
            return false;
        }

        // Basic validation - token should not be null/empty and have reasonable length
        if (token.length() < 10) {
            return false;
        }

        // Reject tokens made only of whitespace
        return !token.trim().isEmpty();
    }

    /**
     * Update the token timestamp to extend the session
     * @param context Application context
     * @return true if updated successfully
     */
    public static boolean refreshTokenTimestamp(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putLong(KEY_TOKEN_TIMESTAMP, System.currentTimeMillis());
            boolean success = editor.commit();

            Log.d(TAG, "Token timestamp refreshed: " + success);
            return success;

        } catch (Exception e) {
            Log.e(TAG, "Error refreshing token timestamp: " + e.getMessage(), e);
            return false;
        }
    }
}
