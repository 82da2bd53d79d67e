/*
 * Collects user signup fields into a SignupRequest and submits it through a repository created
 * once with the view model. The result comes back as LiveData and is also kept in a field.
 */
package com.elvavia.approved.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.models.SignupRequest;
import com.elvavia.approved.repositories.SignupRepository;
import com.elvavia.approved.response.SignupResponse;

public class SignupViewModel extends AndroidViewModel {

    private SignupRepository signupRepository;
    private LiveData<SignupResponse> signupResponseLiveData;

    public SignupViewModel(@NonNull Application application) {
        super(application);
        signupRepository = new SignupRepository();
    }

    public LiveData<SignupResponse> signup(String firstname, String lastname, String email,
                                         String password, String password_confirmation,
                                         String address, String phone_number,
                                         String company, int user_group_id, String branch_name) {
        // Ten values go into the request in constructor order, with user_group_id as the only int.
        // No field is checked here, and the password is not compared with password_confirmation;
        // both are forwarded as given.
        SignupRequest signupData = new SignupRequest(
                firstname, lastname, email, password, password_confirmation,
                address, phone_number, company, user_group_id, branch_name
        );
        // Overwritten on each call, so only the latest signup's LiveData is held.
        signupResponseLiveData = signupRepository.signup(signupData);
        return signupResponseLiveData;
    }
}
