/*
 * Signs a user in with email and password and returns the result as a LiveData filled by an
 * asynchronous Retrofit call. The API proxy is built once in the constructor and reused for every
 * login on this instance. login enqueues the request and returns immediately. The callback then
 * posts the body of a 2xx reply that has one, a blank LoginResponse for any other reply, or null
 * when the call could not complete.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvavia.approved.models.LoginRequest;
import com.elvavia.approved.response.LoginResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginRepository {

    private static final String TAG = "LoginRepository";
    
    /**
     * Created from the shared Retrofit instance when the repository is built, so every login call
     * on this object goes through the same proxy.
     */
    private ApiRequest apiRequest;

    public LoginRepository() {
        apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
    }


    /**
     * A new LiveData is made for each call and receives one value from the callback. The password
     * is only placed in the request body and is never written to the log.
     */
    public LiveData<LoginResponse> login(String email, String password) {

        final MutableLiveData<LoginResponse> data = new MutableLiveData<>();
        
        Log.d(TAG, "=== LOGIN API REQUEST ===");
        Log.d(TAG, "Email: " + email);
        Log.d(TAG, "Password: [HIDDEN FOR SECURITY]");
        Log.d(TAG, "Making login API call...");
        
        // Create the request body
        LoginRequest loginRequest = new LoginRequest(email, password);
        
        // Make the actual API call
        apiRequest.login(loginRequest).enqueue(new Callback<LoginResponse>() {
            // Three outcomes reach the observer. The first is a body with whatever success, token
            // and user fields the server filled. The second is an empty LoginResponse whose fields
            // keep their defaults. The third is null from onFailure, so observers must check for
            // null before reading fields.
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                Log.d(TAG, "=== LOGIN API RESPONSE ===");
                Log.d(TAG, "HTTP Status Code: " + response.code());
                Log.d(TAG, "HTTP Status Message: " + response.message());
                Log.d(TAG, "Is Successful: " + response.isSuccessful());
                
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    Log.d(TAG, "Response body received");
                    Log.d(TAG, "Message: " + loginResponse.getMessage());
                    Log.d(TAG, "Success: " + loginResponse.getSuccess());
                    Log.d(TAG, "Access Token: " + (loginResponse.getAccess_token() != null ? "[TOKEN PRESENT]" : "[NO TOKEN]"));
                    Log.d(TAG, "User Data: " + (loginResponse.getUser() != null ? "[USER DATA PRESENT]" : "[NO USER DATA]"));
                    
                    if (loginResponse.getUser() != null) {
                        Log.d(TAG, "User Email: " + loginResponse.getUser().getEmail());
                        Log.d(TAG, "User Full Name: " + loginResponse.getUser().getFullName());
                    }
                    
                    data.setValue(loginResponse);
                    Log.d(TAG, "Login response set successfully");
                } else {
                    Log.e(TAG, "Login failed - HTTP error or empty body");
                    
                    // Try to get error body for more details
                    if (!response.isSuccessful()) {
                        try {
                            String errorBody = response.errorBody() != null ? 
                                response.errorBody().string() : "No error body";
                            Log.e(TAG, "Error Body: " + errorBody);
                        } catch (Exception e) {
                            Log.e(TAG, "Error reading error body: " + e.getMessage());
                        }
                    }
                    
                    // Return empty response on error
                    LoginResponse emptyResponse = new LoginResponse();
                    // Posting an empty object rather than null lets observers tell a rejected or
                    // empty reply apart from a network failure, which posts null.
                    data.setValue(emptyResponse);
                }
                Log.d(TAG, "========================");
            }

            // Logs the throwable with its stack trace, its type name and its cause's message
            // before posting null.
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Log.e(TAG, "=== LOGIN API FAILURE ===");
                Log.e(TAG, "Network Error: " + t.getMessage(), t);
                Log.e(TAG, "Error Type: " + t.getClass().getSimpleName());
                
                if (t.getCause() != null) {
                    Log.e(TAG, "Root Cause: " + t.getCause().getMessage());
                }
                
                Log.e(TAG, "Setting login response to null due to network failure");
                data.setValue(null);
                Log.e(TAG, "=========================");
            }
        });

        return data;
    }

}
