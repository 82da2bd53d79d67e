/*
 * Handles the two OTP steps of sign-in: checking a code the user typed and asking the server to
 * send a new one. verifyOtp and resendOtp follow the same pattern. Each builds a request, creates
 * the API proxy from the shared Retrofit instance, enqueues the call and returns a fresh LiveData
 * that the callback fills once. Each posts the body of a 2xx reply, forcing its success flag on
 * when the message contains a known phrase. A non-2xx reply becomes a locally built failure
 * object, and a call that does not complete posts null; both methods share the same request and
 * response types.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvavia.approved.models.OtpVerificationRequest;
import com.elvavia.approved.response.OtpVerificationResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OtpVerificationRepository {
    private static final String TAG = "OtpVerificationRepo";

    /**
     * The OTP goes only into the request body, and the logs show a placeholder in its place. The
     * returned LiveData holds nothing until the response arrives.
     */
    public LiveData<OtpVerificationResponse> verifyOtp(String email, String otp) {
        Log.d(TAG, "=== OTP VERIFICATION API CALL ===");
        Log.d(TAG, "Email: " + email);
        Log.d(TAG, "OTP: [HIDDEN]");
        
        final MutableLiveData<OtpVerificationResponse> data = new MutableLiveData<>();
        
        OtpVerificationRequest request = new OtpVerificationRequest(email, otp);
        ApiRequest apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
        Call<OtpVerificationResponse> call = apiRequest.verifyOtp(request);
        
        Log.d(TAG, "Making API call to: pharmacy-users/auth/verify-otp");
        Log.d(TAG, "Request body: {\"email\": \"" + email + "\", \"otp\": \"[HIDDEN]\"}");
        
        call.enqueue(new Callback<OtpVerificationResponse>() {
            // On a 2xx reply the body is posted even when it is null. Observers therefore see null
            // both for an empty successful reply and for a network failure.
            @Override
            public void onResponse(Call<OtpVerificationResponse> call, Response<OtpVerificationResponse> response) {
                Log.d(TAG, "=== API RESPONSE ===");
                Log.d(TAG, "Response code: " + response.code());
                Log.d(TAG, "Is successful: " + response.isSuccessful());
                
                if (response.isSuccessful()) {
                    OtpVerificationResponse responseBody = response.body();
                    if (responseBody != null) {
                        Log.d(TAG, "Response body received");
                        Log.d(TAG, "Success: " + responseBody.getSuccess());
                        Log.d(TAG, "Message: " + responseBody.getMessage());
                        
                        // Check if this is actually a success case based on the message
                        if (responseBody.getMessage() != null && responseBody.getMessage().contains("Successfully logged in")) {
                            // The test is a case-sensitive substring match. "Successfully logged
                            // in" anywhere in the message sets success to true regardless of the
                            // server's own flag, so callers that branch on getSuccess accept the
                            // reply.
                            Log.d(TAG, "Login successful detected");
                            responseBody.setSuccess(true);
                        }
                        
                        // The user and pharmacy fields are only logged here, and their presence
                        // does not change what is posted. Each nested getter is guarded, so a
                        // missing data, user or pharmacy block skips its log lines instead of
                        // throwing.
                        Log.d(TAG, "User data: " + (responseBody.getData() != null ? "present" : "null"));
                        if (responseBody.getData() != null && responseBody.getData().getUser() != null) {
                            Log.d(TAG, "User ID: " + responseBody.getData().getUser().getId());
                            Log.d(TAG, "User Name: " + responseBody.getData().getUser().getFullName());
                            Log.d(TAG, "User Email: " + responseBody.getData().getUser().getEmail());
                            Log.d(TAG, "User Phone: " + responseBody.getData().getUser().getPhone());
                        }
                        if (responseBody.getData() != null && responseBody.getData().getPharmacy() != null) {
                            Log.d(TAG, "Pharmacy Name: " + responseBody.getData().getPharmacy().getName());
                            Log.d(TAG, "Pharmacy Address: " + responseBody.getData().getPharmacy().getAddress());
                        }
                    } else {
                        Log.w(TAG, "Response body is null");
                    }
                    data.setValue(responseBody);
                } else {
                    Log.e(TAG, "Request failed with code: " + response.code());
                    // The error body stream can be read once. Any exception while reading it is
                    // logged and swallowed, so the failure object below is still posted.
                    try {
                        String errorBody = response.errorBody() != null ? 
                            response.errorBody().string() : "Unknown error";
                        Log.e(TAG, "Error body: " + errorBody);
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading error body: " + e.getMessage());
                    }
                    
                    // Return a failed response object
                    OtpVerificationResponse failedResponse = new OtpVerificationResponse();
                    failedResponse.setSuccess(false);
                    // The message is fixed whatever the HTTP code, so a server error reaches the
                    // user the same way as a wrong code.
                    failedResponse.setMessage("Invalid OTP. Please try again.");
                    data.setValue(failedResponse);
                }
                Log.d(TAG, "========================");
            }

            // Posting null keeps a network failure distinct from an HTTP error, which posts a
            // non-null object with success false.
            @Override
            public void onFailure(Call<OtpVerificationResponse> call, Throwable t) {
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

    /**
     * Sends the email to the resend endpoint using the same request type as verifyOtp, with the
     * OTP field left empty. The reply is parsed as an OtpVerificationResponse.
     */
    public LiveData<OtpVerificationResponse> resendOtp(String email) {
        Log.d(TAG, "=== RESEND OTP API CALL ===");
        Log.d(TAG, "Email: " + email);
        
        final MutableLiveData<OtpVerificationResponse> data = new MutableLiveData<>();
        
        OtpVerificationRequest request = new OtpVerificationRequest(email, "");
        ApiRequest apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
        Call<OtpVerificationResponse> call = apiRequest.resendOtp(request);
        
        Log.d(TAG, "Making API call to: pharmacy-users/auth/resend-otp");
        Log.d(TAG, "Request body: {\"email\": \"" + email + "\"}");
        
        call.enqueue(new Callback<OtpVerificationResponse>() {
            @Override
            public void onResponse(Call<OtpVerificationResponse> call, Response<OtpVerificationResponse> response) {
                Log.d(TAG, "=== RESEND OTP API RESPONSE ===");
                Log.d(TAG, "Response code: " + response.code());
                Log.d(TAG, "Is successful: " + response.isSuccessful());
                
                if (response.isSuccessful()) {
                    OtpVerificationResponse responseBody = response.body();
                    if (responseBody != null) {
                        Log.d(TAG, "Response body received");
                        Log.d(TAG, "Success: " + responseBody.getSuccess());
                        Log.d(TAG, "Message: " + responseBody.getMessage());
                        
                        // Check if this is actually a success case based on the message
                        if (responseBody.getMessage() != null && responseBody.getMessage().contains("OTP sent successfully")) {
                            Log.d(TAG, "OTP resent successfully detected");
                            // The phrase checked here is "OTP sent successfully", the same one the
                            // forgot-password flow looks for, not the login phrase used in
                            // verifyOtp.
                            responseBody.setSuccess(true);
                        }
                    } else {
                        Log.w(TAG, "Response body is null");
                    }
                    // As in verifyOtp, a 2xx reply with no body posts null.
                    data.setValue(responseBody);
                } else {
                    Log.e(TAG, "Request failed with code: " + response.code());
                    try {
                        String errorBody = response.errorBody() != null ? 
                            response.errorBody().string() : "Unknown error";
                        Log.e(TAG, "Error body: " + errorBody);
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading error body: " + e.getMessage());
                    }
                    
                    // Return a failed response object
                    OtpVerificationResponse failedResponse = new OtpVerificationResponse();
                    failedResponse.setSuccess(false);
                    // Observers get success false with this text for any non-2xx code, whatever
                    // the server returned in its error body.
                    failedResponse.setMessage("Failed to resend OTP. Please try again.");
                    data.setValue(failedResponse);
                }
                Log.d(TAG, "========================");
            }

            // Posts null so callers can tell a transport failure apart from a rejected resend,
            // which posts a non-null object.
            @Override
            public void onFailure(Call<OtpVerificationResponse> call, Throwable t) {
                Log.e(TAG, "=== RESEND OTP API FAILURE ===");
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
