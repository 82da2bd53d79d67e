/*
 * Submits an SMS scheduling request through an SmsRepository and returns the resulting LiveData,
 * also storing it.
 */
package com.elvavia.approved.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.models.SmsScheduleRequest;
import com.elvavia.approved.repositories.SmsRepository;
import com.elvavia.approved.response.SmsScheduleResponse;

public class SmsViewModel extends AndroidViewModel {
    private SmsRepository smsRepository;
    private LiveData<SmsScheduleResponse> smsResponseLiveData;

    public SmsViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<SmsScheduleResponse> scheduleSms(SmsScheduleRequest smsScheduleRequest) {
        smsRepository = new SmsRepository();
        // Each call builds a new repository and replaces the stored LiveData, and the request is
        // passed on unchanged.
        smsResponseLiveData = smsRepository.scheduleSms(smsScheduleRequest);
        return smsResponseLiveData;
    }
}
