/*
 * Submits a new password, together with the email and OTP held in the request object, and reports
 * the result through a LiveData filled once by an asynchronous call. Every outcome posts a
 * non-null GenericResponse. That value is the server's body on a 2xx reply with a body, or
 * otherwise a locally built failure object carrying its own message.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvavia.approved.models.PasswordResetRequest;
import com.elvavia.approved.response.GenericResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordResetRepository {
    
    private static final String TAG = "PasswordResetRepository";
    
    
    /**
     * request must not be null, because its email is read for logging before the call is made. The
     * password and OTP are never written to the log.
     */
    public LiveData<GenericResponse> resetPassword(PasswordResetRequest request) {
        MutableLiveData<GenericResponse> data = new MutableLiveData<>();
        
        Log.d(TAG, "=== PASSWORD RESET REPOSITORY ===");
        Log.d(TAG, "Email: " + request.getEmail());
        Log.d(TAG, "OTP: [HIDDEN]");
        Log.d(TAG, "New Password: ***");
        Log.d(TAG, "Calling API...");
        
        // Make API call to reset password
        ApiRequest apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
        Call<GenericResponse> call = apiRequest.resetPassword(request);
        
        call.enqueue(new Callback<GenericResponse>() {
            // A 2xx reply without a body falls into the else branch. It is reported as a failure
            // rather than posted as null.
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                Log.d(TAG, "=== PASSWORD RESET API RESPONSE ===");
                Log.d(TAG, "Response code: " + response.code());
                Log.d(TAG, "Response body: " + (response.body() != null ? response.body().toString() : "null"));
                
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "API call successful");
                    data.setValue(response.body());
                } else {
                    Log.e(TAG, "API call failed - Response not successful");
                    Log.e(TAG, "Error body: " + (response.errorBody() != null ? response.errorBody().toString() : "null"));
                    
                    // Create error response
                    GenericResponse errorResponse = new GenericResponse();
                    errorResponse.setSuccess(false);
                    errorResponse.setMessage("Failed to reset password. Please try again.");
                    data.setValue(errorResponse);
                }
                Log.d(TAG, "================================");
            }

            // A network failure also produces a success-false object with its own message.
            // Observers can therefore read getSuccess and getMessage without a null check.
            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                Log.e(TAG, "=== PASSWORD RESET API FAILURE ===");
                Log.e(TAG, "Error: " + t.getMessage());
                Log.e(TAG, "Stack trace: ", t);
                
                // Create error response
                GenericResponse errorResponse = new GenericResponse();
                errorResponse.setSuccess(false);
                errorResponse.setMessage("Network error. Please check your connection and try again.");
                data.setValue(errorResponse);
                Log.d(TAG, "================================");
            }
        });

        return data;
    }
}
