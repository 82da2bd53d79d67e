/*
 * Sends a password-reset request for one email address and hands the outcome back through a
 * LiveData that starts empty and is filled once the asynchronous call finishes.
 * requestPasswordReset builds the request body, creates the API proxy from the shared Retrofit
 * instance, enqueues the call and returns at once, so the callback decides what the observer sees.
 * A 2xx reply passes its body through, after forcing its success flag on when the message says the
 * OTP was sent. A non-2xx reply becomes a locally built failure object, and a transport failure
 * becomes null.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvavia.approved.models.ForgotPasswordRequest;
import com.elvavia.approved.response.ForgotPasswordResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordRepository {
    private static final String TAG = "ForgotPasswordRepo";

    /**
     * Each call returns its own LiveData, so observers of an earlier request are not told about
     * later ones. Callers must observe the returned instance rather than expect a value right
     * after the method returns.
     */
    public LiveData<ForgotPasswordResponse> requestPasswordReset(String email) {
        Log.d(TAG, "=== FORGOT PASSWORD API CALL ===");
        Log.d(TAG, "Email: " + email);
        
        final MutableLiveData<ForgotPasswordResponse> data = new MutableLiveData<>();
        
        ForgotPasswordRequest request = new ForgotPasswordRequest(email);
        ApiRequest apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
        Call<ForgotPasswordResponse> call = apiRequest.forgotPassword(request);
        
        Log.d(TAG, "Making API call to: pharmacy-users/auth/forgot-password");
        Log.d(TAG, "Request body: {\"email\": \"" + email + "\"}");
        
        call.enqueue(new Callback<ForgotPasswordResponse>() {
            // Retrofit invokes either this method or onFailure for the enqueued call, so the
            // LiveData receives one value. setValue requires this callback to run on the main
            // thread.
            @Override
            public void onResponse(Call<ForgotPasswordResponse> call, Response<ForgotPasswordResponse> response) {
                Log.d(TAG, "=== API RESPONSE ===");
                Log.d(TAG, "Response code: " + response.code());
                Log.d(TAG, "Is successful: " + response.isSuccessful());
                
                if (response.isSuccessful()) {
                    ForgotPasswordResponse responseBody = response.body();
                    if (responseBody != null) {
                        Log.d(TAG, "Response body received");
                        Log.d(TAG, "Success: " + responseBody.getSuccess());
                        Log.d(TAG, "Message: " + responseBody.getMessage());
                        
                        // Check if this is actually a success case based on the message
                        // This handles cases where the API returns success=false but message indicates success
                        if (responseBody.getMessage() != null && responseBody.getMessage().contains("OTP sent successfully")) {
                            Log.d(TAG, "OTP sent successfully detected");
                            // The check is a case-sensitive substring test. A message such as "OTP
                            // sent successfully to your inbox" turns success on whatever flag the
                            // server sent, while a differently cased wording leaves the flag as
                            // received.
                            responseBody.setSuccess(true);
                        }
                        
                        Log.d(TAG, "Reset token: " + (responseBody.getResetToken() != null ? "received" : "null"));
                        Log.d(TAG, "Email: " + responseBody.getEmail());
                        Log.d(TAG, "Expires in: " + responseBody.getExpiresIn());
                        Log.d(TAG, "Errors: " + responseBody.getErrors());
                    } else {
                        Log.w(TAG, "Response body is null");
                    }
                    // A 2xx reply with no body also reaches here. Observers then get null both for
                    // an empty body and for a network failure, and cannot tell the two apart from
                    // the value alone.
                    data.setValue(responseBody);
                } else {
                    Log.e(TAG, "Request failed with code: " + response.code());
                    try {
                        // The error body is a stream that can be read once, so it is consumed here
                        // for the log. Any exception while reading it is only logged, so the
                        // failure object below is still posted.
                        String errorBody = response.errorBody() != null ? 
                            response.errorBody().string() : "Unknown error";
                        Log.e(TAG, "Error body: " + errorBody);
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading error body: " + e.getMessage());
                    }
                    
                    // Return a failed response object
                    ForgotPasswordResponse failedResponse = new ForgotPasswordResponse();
                    failedResponse.setSuccess(false);
                    failedResponse.setMessage("Failed to send password reset email. Please try again.");
                    data.setValue(failedResponse);
                }
                Log.d(TAG, "========================");
            }

            @Override
            public void onFailure(Call<ForgotPasswordResponse> call, Throwable t) {
                Log.e(TAG, "=== API FAILURE ===");
                Log.e(TAG, "Network error: " + t.getMessage());
                t.printStackTrace();
                
                // Return null for network failures
                data.setValue(null);
                Log.d(TAG, "===================");
            }
        });
        
        return data;
    }
}
