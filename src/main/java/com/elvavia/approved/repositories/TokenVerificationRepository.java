/*
 * Checks an auth token by calling the verification endpoint of ApiRequest, and returns LiveData
 * that the reply fills later. The token itself is never written to the log, only whether one was
 * given, and a null token is still sent. The callback logs the status and URL and echoes a parsed
 * body as JSON via Gson. It posts the body on any 2xx reply, null on an error status after logging
 * the error text, and null on a transport failure. Observers thus see null both for a rejected
 * token and for a 2xx reply with no body.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.elvavia.approved.response.TokenVerificationResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TokenVerificationRepository {
    private static final String TAG = "TokenVerificationRepository";
    private ApiRequest apiRequest;
    private Gson gson;

    public TokenVerificationRepository() {
        apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
        gson = new Gson();
    }

    public LiveData<TokenVerificationResponse> verifyToken(String token) {
        MutableLiveData<TokenVerificationResponse> verificationResponseLiveData = new MutableLiveData<>();

        // Log the API endpoint and request details
        android.util.Log.d(TAG, "=== TOKEN VERIFICATION REQUEST ===");
        // The endpoint path here is fixed log text; the request URL actually sent is logged in the
        // callback.
        android.util.Log.d(TAG, "Endpoint: GET /api/pharmacy-users/me");
        android.util.Log.d(TAG, "Token: " + (token != null ? "[TOKEN PROVIDED]" : "NULL"));

        apiRequest.verifyToken(token).enqueue(new Callback<TokenVerificationResponse>() {
            @Override
            public void onResponse(@NonNull Call<TokenVerificationResponse> call, @NonNull Response<TokenVerificationResponse> response) {
                android.util.Log.d(TAG, "=== TOKEN VERIFICATION RESPONSE ===");
                android.util.Log.d(TAG, "HTTP Status Code: " + response.code());
                android.util.Log.d(TAG, "HTTP Status Message: " + response.message());
                android.util.Log.d(TAG, "Is Successful: " + response.isSuccessful());
                android.util.Log.d(TAG, "Request URL: " + call.request().url());

                if (response.isSuccessful()) {
                    TokenVerificationResponse verificationResponse = response.body();

                    if (verificationResponse != null) {
                        android.util.Log.d(TAG, "Response Body Message: " + verificationResponse.getMessage());
                        // getData() is tested before getUser() so that a reply without a data
                        // object logs NULL rather than throwing inside the callback.
                        android.util.Log.d(TAG, "User Data: " + (verificationResponse.getData() != null && verificationResponse.getData().getUser() != null ? "RECEIVED" : "NULL"));

                        // Log the full response JSON for debugging
                        try {
                            String responseJson = gson.toJson(verificationResponse);
                            android.util.Log.d(TAG, "Full Response JSON: " + responseJson);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Error serializing response to JSON: " + e.getMessage());
                        }
                    } else {
                        android.util.Log.w(TAG, "Response body is null despite successful HTTP response");
                    }

                    // Only the 2xx status decides this branch, so a non-null value does not
                    // guarantee user data; callers must still check getData() and getUser().
                    verificationResponseLiveData.setValue(verificationResponse);
                } else {
                    android.util.Log.e(TAG, "HTTP Error Response");
                    try {
                        // string() consumes the error body, so it is read once here; a read error
                        // is caught so that the null value below is still posted.
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "No error body";
                        android.util.Log.e(TAG, "Error Body: " + errorBody);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Error reading error body: " + e.getMessage());
                    }

                    verificationResponseLiveData.setValue(null);
                }
                android.util.Log.d(TAG, "=============================");
            }

            @Override
            public void onFailure(@NonNull Call<TokenVerificationResponse> call, @NonNull Throwable t) {
                android.util.Log.e(TAG, "=== TOKEN VERIFICATION FAILED ===");
                // Passing t as the last argument logs the stack trace; the cause line below adds
                // the wrapped exception's message when there is one.
                android.util.Log.e(TAG, "Network Error: " + t.getMessage(), t);
                android.util.Log.e(TAG, "Error Type: " + t.getClass().getSimpleName());
                if (t.getCause() != null) {
                    android.util.Log.e(TAG, "Root Cause: " + t.getCause().getMessage());
                }
                android.util.Log.e(TAG, "Request URL: " + call.request().url());
                android.util.Log.e(TAG, "=======================");

                verificationResponseLiveData.setValue(null);
            }
        });

        return verificationResponseLiveData;
    }
}
