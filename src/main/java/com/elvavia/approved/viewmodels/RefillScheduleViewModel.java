/*
 * Builds a refill schedule request from patient and pharmacy details and a medicine list, then
 * submits it through a new RefillScheduleRepository. The resulting LiveData is stored and
 * returned.
 */
package com.elvavia.approved.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.models.RefillScheduleRequest;
import com.elvavia.approved.repositories.RefillScheduleRepository;
import com.elvavia.approved.response.RefillScheduleResponse;

import java.util.List;

public class RefillScheduleViewModel extends AndroidViewModel {

    private RefillScheduleRepository refillScheduleRepository;
    private LiveData<RefillScheduleResponse> refillScheduleResponseLiveData;

    public RefillScheduleViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<RefillScheduleResponse> scheduleRefill(
            String patientMobile,
            String frequency,
            List<String> medicines,
            String pharmacyId,
            String patientName) {

        // A new repository is made for each scheduling call.
        refillScheduleRepository = new RefillScheduleRepository();
        // Arguments are packed in constructor order. patientName comes last even though it sits
        // beside patientMobile in meaning, and swapping any two strings would compile unnoticed.
        RefillScheduleRequest request = new RefillScheduleRequest(patientMobile, frequency, medicines, pharmacyId, patientName);
        // Replaces any earlier result, so only the latest scheduling LiveData is held.
        refillScheduleResponseLiveData = refillScheduleRepository.scheduleRefill(request);
        return refillScheduleResponseLiveData;
    }
}
