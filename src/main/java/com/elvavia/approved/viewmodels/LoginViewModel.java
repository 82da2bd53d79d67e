/*
 * Runs a login with an email and password through a LoginRepository and returns the resulting
 * LiveData.
 */
package com.elvavia.approved.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.repositories.LoginRepository;
import com.elvavia.approved.response.LoginResponse;

public class LoginViewModel extends AndroidViewModel {

    private LoginRepository loginRepository;
    private LiveData<LoginResponse> loginResponseLiveData;

    private String token;

    public LoginViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<LoginResponse> login(String email, String password) {
        loginRepository = new LoginRepository();
        // Each call creates a new repository and replaces the stored LiveData, so observers should
        // attach to the value returned by the latest call.
        loginResponseLiveData = loginRepository.login(email, password);
        return loginResponseLiveData;
    }
}
