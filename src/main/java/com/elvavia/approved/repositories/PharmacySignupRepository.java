/*
 * Registers a new pharmacy account by posting a signup request and exposing the result as a
 * LiveData filled once by an asynchronous call. The constructor builds the API proxy and a Gson
 * instance. Gson only measures the outgoing payload and dumps the reply into the log; it does not
 * build or parse what is sent. pharmacySignup enqueues the request and returns at once. The
 * observer receives the parsed body on a 2xx reply and null in every other case, including HTTP
 * errors and network failures.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.elvavia.approved.models.PharmacySignupRequest;
import com.elvavia.approved.response.PharmacySignupResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PharmacySignupRepository {

    private static final String TAG = "PharmacySignupRepository";
    
    /**
     * Both fields are created once in the constructor and shared by every signup made through this
     * instance.
     */
    private ApiRequest apiRequest;
    private Gson gson;

    public PharmacySignupRepository() {
        apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
        gson = new Gson();
    }

    public LiveData<PharmacySignupResponse> pharmacySignup(PharmacySignupRequest request) {

        final MutableLiveData<PharmacySignupResponse> signupResponseLiveData = new MutableLiveData<>();
        
        Log.d(TAG, "=== MAKING PHARMACY SIGNUP API CALL ===");
        Log.d(TAG, "Endpoint: POST /api/pharmacy-users/signup");
        
        // Log the size of the JSON payload that will be sent to the API
        try {
            // This serialization is separate from what Retrofit sends, and only its length reaches
            // the log. A serialization error is logged without stopping the call.
            String jsonPayload = gson.toJson(request);
            Log.d(TAG, "JSON Payload length: " + jsonPayload.length());
        } catch (Exception e) {
            Log.e(TAG, "Error serializing request to JSON: " + e.getMessage());
        }

        apiRequest.pharmacySignup(request).enqueue(new Callback<PharmacySignupResponse>() {
            // Headers and the full reply JSON are logged before the value is posted. A failure
            // while serializing the reply for the log is caught, so it cannot prevent the post.
            @Override
            public void onResponse(Call<PharmacySignupResponse> call, Response<PharmacySignupResponse> response) {
                Log.d(TAG, "=== API RESPONSE RECEIVED ===");
                Log.d(TAG, "HTTP Status Code: " + response.code());
                Log.d(TAG, "HTTP Status Message: " + response.message());
                Log.d(TAG, "Is Successful: " + response.isSuccessful());
                Log.d(TAG, "Response Headers: " + response.headers().toString());
                
                if (response.isSuccessful()) {
                    PharmacySignupResponse responseBody = response.body();
                    if (responseBody != null) {
                        Log.d(TAG, "Response Body Success: " + responseBody.getSuccess());
                        Log.d(TAG, "Response Body Message: " + responseBody.getMessage());
                        
                        // Log the complete response JSON
                        try {
                            String responseJson = gson.toJson(responseBody);
                            Log.d(TAG, "Full Response JSON: " + responseJson);
                        } catch (Exception e) {
                            Log.e(TAG, "Error serializing response to JSON: " + e.getMessage());
                        }
                    } else {
                        Log.w(TAG, "Response body is null despite successful HTTP response");
                    }
                    // A 2xx reply with no body posts null, the same value as an HTTP error or a
                    // network failure. The observer cannot tell these cases apart and has to treat
                    // null as a failed signup.
                    signupResponseLiveData.setValue(responseBody);
                } else {
                    Log.e(TAG, "HTTP Error Response");
                    // The error body is read once as text for the log only; its contents are not
                    // passed to the observer.
                    try {
                        String errorBody = response.errorBody() != null ? 
                            response.errorBody().string() : "No error body";
                        Log.e(TAG, "Error Body: " + errorBody);
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading error body: " + e.getMessage());
                    }
                    signupResponseLiveData.setValue(null);
                }
                Log.d(TAG, "=============================");
            }

            // Logs the throwable with its stack trace, its type name and its cause's message, then
            // posts null.
            @Override
            public void onFailure(Call<PharmacySignupResponse> call, Throwable t) {
                Log.e(TAG, "=== API CALL FAILED ===");
                Log.e(TAG, "Network Error: " + t.getMessage(), t);
                Log.e(TAG, "Error Type: " + t.getClass().getSimpleName());
                if (t.getCause() != null) {
                    Log.e(TAG, "Root Cause: " + t.getCause().getMessage());
                }
                Log.e(TAG, "=======================");
                signupResponseLiveData.setValue(null);
            }
        });

        return signupResponseLiveData;
    }

}
