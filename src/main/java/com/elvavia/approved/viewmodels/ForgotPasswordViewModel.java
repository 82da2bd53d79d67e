/*
 * Sends a password-reset request for an email through one repository created with the view model,
 * and returns the repository's LiveData directly without storing it.
 */
package com.elvavia.approved.viewmodels;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.elvavia.approved.repositories.ForgotPasswordRepository;
import com.elvavia.approved.response.ForgotPasswordResponse;

public class ForgotPasswordViewModel extends ViewModel {
    private static final String TAG = "ForgotPasswordViewModel";

    private ForgotPasswordRepository forgotPasswordRepository;

    public ForgotPasswordViewModel() {
        forgotPasswordRepository = new ForgotPasswordRepository();
    }

    public LiveData<ForgotPasswordResponse> requestPasswordReset(String email) {
        // Writes the email to the debug log on every request.
        Log.d(TAG, "ViewModel: Requesting password reset for email: " + email);
        return forgotPasswordRepository.requestPasswordReset(email);
    }
}
