/*
 * Sends one refill-scheduling request and exposes its outcome as LiveData that is returned empty
 * and set once the call completes. The request is logged before enqueueing. The callback then logs
 * the HTTP status and the actual request URL, method and headers, and reads the schedule id,
 * status and next reminder from a successful body. Only a 2xx reply with a parsed body reaches
 * observers as a value. Error statuses, empty bodies and transport failures all post null, so a
 * null value carries no reason and the details exist only in the log.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvavia.approved.models.RefillScheduleRequest;
import com.elvavia.approved.response.RefillScheduleResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RefillScheduleRepository {
    private static final String TAG = RefillScheduleRepository.class.getSimpleName();
    private ApiRequest apiRequest;

    public RefillScheduleRepository() {
        apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
    }

    public LiveData<RefillScheduleResponse> scheduleRefill(RefillScheduleRequest request) {
        final MutableLiveData<RefillScheduleResponse> data = new MutableLiveData<>();

        // Request fields are read before the call, so a request with null getters only logs "null"
        // here; a null request throws at the first getter. The patient's phone, medicines and name are
        // kept out of the log.
        Log.d(TAG, "=== SCHEDULE REFILL REQUEST ===");
        Log.d(TAG, "Phone Number: [HIDDEN]");
        Log.d(TAG, "Frequency: " + request.getFrequency());
        Log.d(TAG, "Medicines: [HIDDEN]");
        Log.d(TAG, "Pharmacy ID: " + request.getPharmacyId());
        Log.d(TAG, "Patient Name: [HIDDEN]");
        // This URL is assembled by hand for the log and is not what Retrofit sends; the URL
        // actually requested is logged in onResponse from call.request().
        Log.d(TAG, "API URL: " + RetrofitRequest.getRetrofitInstance().baseUrl() + "refill/schedule");
        Log.d(TAG, "Making API call to schedule refill...");

        apiRequest.scheduleRefill(request).enqueue(new Callback<RefillScheduleResponse>() {
            @Override
            public void onResponse(@NonNull Call<RefillScheduleResponse> call, @NonNull Response<RefillScheduleResponse> response) {
                Log.d(TAG, "=== SCHEDULE REFILL RESPONSE ===");
                Log.d(TAG, "Response code: " + response.code());
                Log.d(TAG, "Response message: " + response.message());
                Log.d(TAG, "Response body: " + response.body());
                Log.d(TAG, "Request URL: " + call.request().url());
                Log.d(TAG, "Request method: " + call.request().method());
                Log.d(TAG, "Request headers: " + call.request().headers());

                // Unlike ProfileRepository, an HTTP error here posts null instead of an empty
                // object, so callers treat null as any kind of failure.
                if (response.isSuccessful() && response.body() != null) {
                    RefillScheduleResponse refillResponse = response.body();
                    Log.d(TAG, "Message: " + refillResponse.getMessage());
                    // The nested data object may be absent in a successful reply; the check keeps
                    // the three getters from throwing before setValue runs, which would leave the
                    // LiveData unset.
                    if (refillResponse.getData() != null) {
                        Log.d(TAG, "Schedule ID: " + refillResponse.getData().getId());
                        Log.d(TAG, "Status: " + refillResponse.getData().getStatus());
                        Log.d(TAG, "Next Reminder: " + refillResponse.getData().getNextReminderDate());
                    }
                    data.setValue(response.body());
                } else {
                    Log.e(TAG, "Response not successful or body is null");
                    Log.e(TAG, "Error body: " + response.errorBody());
                    data.setValue(null);
                }
                Log.d(TAG, "=====================================");
            }

            @Override
            public void onFailure(@NonNull Call<RefillScheduleResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "=== SCHEDULE REFILL FAILURE ===");
                Log.e(TAG, "Request URL: " + call.request().url());
                Log.e(TAG, "Error: " + t.getMessage());
                // Passing t as the third argument makes Log print the full stack trace, unlike the
                // message-only line above.
                Log.e(TAG, "Error details: ", t);
                Log.e(TAG, "=====================================");
                data.setValue(null);
            }
        });

        return data;
    }
}
