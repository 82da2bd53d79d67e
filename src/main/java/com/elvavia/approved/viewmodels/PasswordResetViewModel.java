/*
 * Packs an email, an OTP and a new password into a PasswordResetRequest and sends it through a
 * repository made once per view model.
 */
package com.elvavia.approved.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.elvavia.approved.models.PasswordResetRequest;
import com.elvavia.approved.repositories.PasswordResetRepository;
import com.elvavia.approved.response.GenericResponse;

public class PasswordResetViewModel extends ViewModel {
    private PasswordResetRepository repository;

    public PasswordResetViewModel() {
        repository = new PasswordResetRepository();
    }

    public LiveData<GenericResponse> resetPassword(String email, String otp, String newPassword) {
        // All three arguments are strings given in constructor order, so swapping two of them
        // still compiles but sends wrong data.
        PasswordResetRequest request = new PasswordResetRequest(email, otp, newPassword);
        return repository.resetPassword(request);
    }
}
