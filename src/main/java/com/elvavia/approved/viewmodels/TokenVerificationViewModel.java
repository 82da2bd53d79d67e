/*
 * Checks a token through a repository created once with the view model, and returns the
 * verification result as LiveData.
 */
package com.elvavia.approved.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.repositories.TokenVerificationRepository;
import com.elvavia.approved.response.TokenVerificationResponse;

public class TokenVerificationViewModel extends AndroidViewModel {

    private TokenVerificationRepository tokenVerificationRepository;
    private LiveData<TokenVerificationResponse> verificationResponseLiveData;

    public TokenVerificationViewModel(@NonNull Application application) {
        super(application);
        tokenVerificationRepository = new TokenVerificationRepository();
    }

    public LiveData<TokenVerificationResponse> verifyToken(String token) {
        // The token goes to the repository as given, with no "Bearer " prefix added here. Each
        // call replaces the stored LiveData.
        verificationResponseLiveData = tokenVerificationRepository.verifyToken(token);
        return verificationResponseLiveData;
    }
}
