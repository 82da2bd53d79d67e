/*
 * Wraps three profile calls of ApiRequest (fetch profile, update settings, update profile) so that
 * each returns LiveData at once and fills it when the asynchronous call ends. Every method creates
 * a fresh MutableLiveData, enqueues the call and returns the holder before any reply arrives, so
 * observers see nothing until setValue runs. All three map results the same way: a parsed body is
 * posted as is, a missing body becomes a new empty response object, and a transport failure
 * becomes null. This lets callers tell the three cases apart.
 */
package com.elvavia.approved.repositories;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvavia.approved.response.GenericResponse;
import com.elvavia.approved.response.ProfileResponse;
import com.elvavia.approved.retrofit.ApiRequest;
import com.elvavia.approved.retrofit.RetrofitRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileRepository {
    private static final String TAG = ProfileRepository.class.getSimpleName();
    /**
     * Built once in the constructor from the Retrofit instance that RetrofitRequest provides, and
     * reused by every call of this repository.
     */
    private ApiRequest apiRequest;

    public ProfileRepository() {
        apiRequest = RetrofitRequest.getRetrofitInstance().create(ApiRequest.class);
    }

    public LiveData<ProfileResponse> getProfile(String token) {

        final MutableLiveData<ProfileResponse> data = new MutableLiveData<>();

        apiRequest.getProfile(token).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProfileResponse> call, @NonNull Response<ProfileResponse> response) {

                Log.d(TAG, "onResponse response:: " + response.body() + response.message());
                // Retrofit leaves body() null for non-2xx replies and for replies with no content,
                // so an HTTP error lands in the else branch and posts an empty ProfileResponse
                // rather than null.
                if (response.body()!= null) {
                    data.setValue(response.body());
                    Log.d(TAG, "articles total result:: " + response.body());
                } else data.setValue(new ProfileResponse());
            }

            @Override
            public void onFailure(@NonNull Call<ProfileResponse> call, @NonNull Throwable t) {

                // Null is kept for network or parsing failures only, so observers must null-check
                // before reading fields.
                data.setValue(null);
            }
        });

        return data;
    }

    public LiveData<GenericResponse> updateSettings(String token, String paper_type, String space_at_top, String label_layout) {

        final MutableLiveData<GenericResponse> data = new MutableLiveData<>();

        apiRequest.updateSettings(token, paper_type, space_at_top, label_layout).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(@NonNull Call<GenericResponse> call, @NonNull Response<GenericResponse> response) {

                Log.d(TAG, "onResponse response:: " + response.body() + response.message());
                // Same mapping as getProfile: an error status yields an empty GenericResponse, not
                // null.
                if (response.body()!= null) {
                    data.setValue(response.body());
                    Log.d(TAG, "articles total result:: " + response.body());
                } else data.setValue(new GenericResponse());
            }

            @Override
            public void onFailure(@NonNull Call<GenericResponse> call, @NonNull Throwable t) {

                data.setValue(null);
            }
        });

        return data;
    }

    public LiveData<ProfileResponse> updateProfile(String token, String name, String address, String phone_number, String firstname, String lastname) {

        final MutableLiveData<ProfileResponse> data = new MutableLiveData<>();

        apiRequest.updateProfile(token, name, address, phone_number, firstname, lastname).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProfileResponse> call, @NonNull Response<ProfileResponse> response) {

                Log.d(TAG, "onResponse response:: " + response.body() + response.message());
                if (response.body()!= null) {
                    data.setValue(response.body());
                    Log.d(TAG, "articles total result:: " + response.body());
                } else data.setValue(new ProfileResponse());
            }

            @Override
            public void onFailure(@NonNull Call<ProfileResponse> call, @NonNull Throwable t) {

                data.setValue(null);
            }
        });

        return data;
    }
}
