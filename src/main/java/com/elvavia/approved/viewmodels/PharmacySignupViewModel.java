/*
 * Turns pharmacy signup form fields into a PharmacySignupRequest and submits it through a
 * repository. The result comes back as LiveData and is also kept in a field.
 */
package com.elvavia.approved.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.models.PharmacySignupRequest;
import com.elvavia.approved.repositories.PharmacySignupRepository;
import com.elvavia.approved.response.PharmacySignupResponse;

public class PharmacySignupViewModel extends AndroidViewModel {

    private PharmacySignupRepository pharmacySignupRepository;
    private LiveData<PharmacySignupResponse> signupResponseLiveData;

    public PharmacySignupViewModel(@NonNull Application application) {
        super(application);
        // Created once here and reused by every pharmacySignup call for the life of the view
        // model.
        pharmacySignupRepository = new PharmacySignupRepository();
    }

    public LiveData<PharmacySignupResponse> pharmacySignup(String fullName, String email, String phone,
                                                           String password, String pharmacyName) {
        // The five strings go unchecked into the request in constructor order, and a mix-up
        // between them would still compile.
        PharmacySignupRequest signupData = new PharmacySignupRequest(
                fullName, email, phone, password, pharmacyName
        );
        // Overwritten on each call, so only the latest signup's LiveData is held.
        signupResponseLiveData = pharmacySignupRepository.pharmacySignup(signupData);
        return signupResponseLiveData;
    }
}
