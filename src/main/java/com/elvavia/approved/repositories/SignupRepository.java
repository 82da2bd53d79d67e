/*
 * Submits a signup request and returns LiveData that the asynchronous reply fills later. Before
 * enqueueing, the request is turned into a Gson JSON tree with its two password keys removed and
 * written to the log, followed by fixed sample lines for a command-line comparison. The callback
 * logs the status, headers and either the body or the raw error text. It posts the body on any 2xx
 * reply, and null on an error status or a transport failure, so a null value can also mean a 2xx
 * reply with no body.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.elvavia.approved.models.SignupRequest;
import com.elvavia.approved.response.SignupResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupRepository {
    private static final String TAG = "SignupRepository";
    private ApiRequest apiRequest;
    /**
     * Used only for logging: to build the redacted request tree and to echo the parsed response as
     * JSON.
     */
    private Gson gson;

    public SignupRepository() {
        apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
        gson = new Gson();
    }

    public LiveData<SignupResponse> signup(SignupRequest request) {
        MutableLiveData<SignupResponse> signupResponseLiveData = new MutableLiveData<>();

        // Log the API endpoint and request details
        android.util.Log.d(TAG, "=== MAKING SIGNUP API CALL ===");
        android.util.Log.d(TAG, "Endpoint: POST /api/auth/register");
        // The endpoint and full URL are fixed text for the log; the address actually used comes
        // from ApiRequest and the Retrofit base URL.
        android.util.Log.d(TAG, "Full URL: https://api.service.example/api/auth/register");

        // Log the request payload as JSON, without the passwords
        try {
            // Serializing to a tree instead of a string lets keys be removed before printing; the
            // tree is a separate object, so the request sent below still carries the passwords.
            JsonElement payload = gson.toJsonTree(request);
            if (payload.isJsonObject()) {
                // Removal matches the serialized key names, so these strings must track the JSON
                // names SignupRequest produces; a null request yields JsonNull, skips this block
                // and logs null.
                payload.getAsJsonObject().remove("password");
                payload.getAsJsonObject().remove("password_confirmation");
            }
            String jsonPayload = gson.toJson(payload);
            android.util.Log.d(TAG, "JSON Payload: " + jsonPayload);
        } catch (Exception e) {
            // A serialization error is only logged, so a logging problem never prevents the signup
            // call from being enqueued.
            android.util.Log.e(TAG, "Error serializing request to JSON: " + e.getMessage());
        }

        // Log equivalent curl command for comparison
        android.util.Log.d(TAG, "Working curl command:");
        // The sample command is constant text with placeholder values, not built from the request
        // being sent.
        android.util.Log.d(TAG, "curl -X POST https://api.service.example/api/auth/register \\");
        android.util.Log.d(TAG, "  -H \"Content-Type: application/json\" \\");
        android.util.Log.d(TAG, "  -H \"Accept: application/json\" \\");
        android.util.Log.d(TAG, "  -d '{\"firstname\":\"John\",\"lastname\":\"Doe\",\"email\":\"john.doe@test.com\",\"password\":\"123456\",\"password_confirmation\":\"123456\",\"address\":\"123 Test Street\",\"phone_number\":\"1234567890\",\"company\":\"Test Pharmacy\",\"user_group_id\":3,\"branch_name\":\"Main Branch\"}'");

        apiRequest.signup(request).enqueue(new Callback<SignupResponse>() {
            @Override
            public void onResponse(@NonNull Call<SignupResponse> call, @NonNull Response<SignupResponse> response) {
                android.util.Log.d(TAG, "=== API RESPONSE RECEIVED ===");
                android.util.Log.d(TAG, "HTTP Status Code: " + response.code());
                android.util.Log.d(TAG, "HTTP Status Message: " + response.message());
                android.util.Log.d(TAG, "Is Successful: " + response.isSuccessful());
                android.util.Log.d(TAG, "Response Headers: " + response.headers().toString());

                if (response.isSuccessful()) {
                    SignupResponse signupResponse = response.body();

                    if (signupResponse != null) {
                        android.util.Log.d(TAG, "Response Body Status: " + signupResponse.getStatus());
                        android.util.Log.d(TAG, "Response Body Message: " + signupResponse.getMessage());
                        // Log the full response JSON for debugging
                        try {
                            String responseJson = gson.toJson(signupResponse);
                            android.util.Log.d(TAG, "Full Response JSON: " + responseJson);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Error serializing response to JSON: " + e.getMessage());
                        }
                    } else {
                        android.util.Log.w(TAG, "Response body is null despite successful HTTP response");
                    }
                    // Posted even when the body is null, so observers of a 2xx reply without
                    // content receive null just as they would for an error.
                    signupResponseLiveData.setValue(signupResponse);
                } else {
                    android.util.Log.e(TAG, "HTTP Error Response");
                    try {
                        // string() reads and consumes the error body, so it can be read only once;
                        // an I/O error while reading is caught and logged so that null is still
                        // posted below.
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "No error body";
                        android.util.Log.e(TAG, "Error Body: " + errorBody);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Error reading error body: " + e.getMessage());
                    }
                    signupResponseLiveData.setValue(null);
                }
                android.util.Log.d(TAG, "=============================");
            }

            @Override
            public void onFailure(@NonNull Call<SignupResponse> call, @NonNull Throwable t) {
                android.util.Log.e(TAG, "=== API CALL FAILED ===");
                android.util.Log.e(TAG, "Network Error: " + t.getMessage(), t);
                android.util.Log.e(TAG, "Error Type: " + t.getClass().getSimpleName());
                if (t.getCause() != null) {
                    android.util.Log.e(TAG, "Root Cause: " + t.getCause().getMessage());
                }
                android.util.Log.e(TAG, "=======================");
                signupResponseLiveData.setValue(null);
            }
        });

        return signupResponseLiveData;
    }
}
