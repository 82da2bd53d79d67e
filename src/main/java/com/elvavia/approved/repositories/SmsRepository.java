/*
 * Schedules an SMS through ApiRequest and reports the outcome as LiveData that is returned
 * immediately and set when the call ends. Every request field is logged first, so a null request
 * throws here before any call is made. The callback posts the body only for a 2xx reply with a
 * parsed body. It posts null for error statuses, empty bodies and transport failures, with the
 * details kept in the log.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvavia.approved.models.SmsScheduleRequest;
import com.elvavia.approved.response.SmsScheduleResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmsRepository {
    private static final String TAG = SmsRepository.class.getSimpleName();
    /**
     * Created per repository from the Retrofit instance that RetrofitRequest returns.
     */
    private ApiRequest apiRequest;

    public SmsRepository() {
        apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
    }

    public LiveData<SmsScheduleResponse> scheduleSms(SmsScheduleRequest request) {
        final MutableLiveData<SmsScheduleResponse> data = new MutableLiveData<>();

        Log.d(TAG, "=== SCHEDULE SMS REQUEST ===");
        Log.d(TAG, "Patient Name: " + request.getPatientName());
        Log.d(TAG, "Patient Phone: " + request.getPatientPhone());
        Log.d(TAG, "Drug Name: " + request.getDrugName());
        Log.d(TAG, "Web ID: " + request.getWebId());
        Log.d(TAG, "Time: " + request.getTime());
        Log.d(TAG, "Schedule Date: " + request.getScheduleDate());
        Log.d(TAG, "Frequency: " + request.getFrequency());
        Log.d(TAG, "Number of Days: " + request.getNumberOfDays());

        apiRequest.scheduleSms(request).enqueue(new Callback<SmsScheduleResponse>() {
            @Override
            public void onResponse(@NonNull Call<SmsScheduleResponse> call, @NonNull Response<SmsScheduleResponse> response) {
                Log.d(TAG, "=== SCHEDULE SMS RESPONSE ===");
                Log.d(TAG, "Response code: " + response.code());
                Log.d(TAG, "Response message: " + response.message());
                // body() is logged before the success check, so for error statuses this prints
                // null and the error is described by the lines below instead.
                Log.d(TAG, "Response body: " + response.body());
                Log.d(TAG, "Request URL: " + call.request().url());

                // Both conditions are needed because a 2xx reply with no content also has a null
                // body; either case falls through to null.
                if (response.isSuccessful() && response.body() != null) {
                    SmsScheduleResponse smsResponse = response.body();
                    Log.d(TAG, "Success: " + smsResponse.getSuccess());
                    Log.d(TAG, "Message: " + smsResponse.getMessage());
                    data.setValue(response.body());
                } else {
                    Log.e(TAG, "Response not successful or body is null");
                    Log.e(TAG, "Error body: " + response.errorBody());
                    data.setValue(null);
                }
                Log.d(TAG, "================================");
            }

            @Override
            public void onFailure(@NonNull Call<SmsScheduleResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "=== SCHEDULE SMS FAILURE ===");
                Log.e(TAG, "Request URL: " + call.request().url());
                Log.e(TAG, "Error: " + t.getMessage());
                // The Throwable argument makes Log append the stack trace after the short message
                // line above.
                Log.e(TAG, "Error details: ", t);
                Log.e(TAG, "==============================");
                data.setValue(null);
            }
        });

        return data;
    }
}
