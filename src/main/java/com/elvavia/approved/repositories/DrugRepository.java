/*
 * Each public method asks the shared ApiRequest for a Retrofit Call and hands it to enqueue, which
 * starts the request asynchronously and returns a LiveData right away. The value arrives later on
 * the main thread, because RetrofitRequest posts callbacks through a main-looper Handler. Every
 * call except sendSms takes the authorization string and forwards it unchanged.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvavia.approved.models.SmsRequest;
import com.elvavia.approved.response.DrugResponse;
import com.elvavia.approved.response.GenericResponse;
import com.elvavia.approved.response.SmsResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wraps the drug, label and SMS endpoints, one ApiRequest call per method. Each call returns a
 * fresh LiveData that gets the response body once, or null when the server refused the request or
 * could not be reached; callers test for null before use.
 */
public class DrugRepository {
    private static final String TAG = DrugRepository.class.getSimpleName();
    // searchDrugs asks for the first page of matches only.
    private static final int SEARCH_LIMIT = 50;
    /**
     * Paired with SEARCH_LIMIT, searchDrugs("t", "para") requests limit 50 and page 1; later pages
     * cannot be reached through this method.
     */
    private static final int SEARCH_PAGE = 1;
    /**
     * Built once per repository from the Retrofit that RetrofitRequest holds at construction, so a
     * later base-URL change does not reach this instance.
     */
    private ApiRequest apiRequest;

    public DrugRepository() {
        apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
    }

    public LiveData<DrugResponse> getLabels(String authorization) {
        return enqueue(apiRequest.getLabels(authorization));
    }

    public LiveData<DrugResponse> getLabelsSearch(String authorization, String search) {
        return enqueue(apiRequest.getLabelsSearch(authorization, search));
    }

    public LiveData<DrugResponse> searchDrugs(String authorization, String query) {
        return enqueue(apiRequest.searchDrugs(authorization, SEARCH_LIMIT, SEARCH_PAGE, query));
    }

    public LiveData<DrugResponse> getSync(String authorization) {
        return enqueue(apiRequest.sync(authorization));
    }

    public LiveData<DrugResponse> getDrugsPaginated(String authorization, int page, int size) {
        return enqueue(apiRequest.getDrugsPaginated(authorization, page, size));
    }

    public LiveData<GenericResponse> updateLabel(String authorization, String caution, String instruction, String drug_name, String id) {
        return enqueue(apiRequest.updateLabel(authorization, caution, instruction, drug_name, id));
    }

    public LiveData<GenericResponse> addLabel(String authorization, String caution, String instruction, String drug_name) {
        return enqueue(apiRequest.addLabel(authorization, caution, instruction, drug_name));
    }

    public LiveData<SmsResponse> sendSms(SmsRequest smsRequest) {
        return enqueue(apiRequest.sendSms(smsRequest));
    }

    /**
     * Generic, so every endpoint shares one success test and one failure path; T is the body type
     * the Call was declared with.
     */
    private <T> LiveData<T> enqueue(Call<T> call) {
        final MutableLiveData<T> data = new MutableLiveData<>();

        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                Log.d(TAG, "onResponse " + call.request().url() + " :: " + response.code() + " " + response.message());
                // A 2xx reply with an empty body also yields null, so a null value does not tell
                // an HTTP error apart from a missing body.
                if (response.isSuccessful() && response.body() != null) {
                    data.setValue(response.body());
                } else data.setValue(null);
            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                Log.e(TAG, "onFailure " + call.request().url() + " :: " + t.getMessage());
                // Network errors and response-conversion failures both land here and look the same
                // as an HTTP error to the observer.
                data.setValue(null);
            }
        });

        // Returned before the request finishes, so an observer sees no value until a callback sets
        // one.
        return data;
    }
}
