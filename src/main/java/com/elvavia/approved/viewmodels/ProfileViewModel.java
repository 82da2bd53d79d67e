/*
 * Reads and updates a user's profile and saves label-printing settings through a
 * ProfileRepository. Each method creates a new repository and adds "Bearer " to the access token,
 * for example "abc" becomes "Bearer abc". The returned LiveData is kept in one of two fields:
 * profile reads and updates share one, and settings use the other.
 */
package com.elvavia.approved.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.repositories.ProfileRepository;
import com.elvavia.approved.response.GenericResponse;
import com.elvavia.approved.response.ProfileResponse;

public class ProfileViewModel extends AndroidViewModel {

    private ProfileRepository profileRepository;
    /**
     * Shared by getProfileResponseLiveData and updateProfile, so it holds whichever profile call
     * ran last.
     */
    private LiveData<ProfileResponse> profileResponseLiveData;

    /**
     * Holds the result of the latest updateSettings call only.
     */
    private LiveData<GenericResponse> settingsResponseLiveData;

    private String token;

    public ProfileViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Fetches the profile, prefixing the token with "Bearer ".
     */
    public LiveData<ProfileResponse> getProfileResponseLiveData(String accessToken) {
        profileRepository = new ProfileRepository();
        profileResponseLiveData = profileRepository.getProfile("Bearer " + accessToken);
        return profileResponseLiveData;
    }

    public LiveData<ProfileResponse> updateProfile(String accessToken,String company_name,
                                                    String address, String phone_number,String firstname, String lastname) {
        profileRepository = new ProfileRepository();
        // The five profile fields are strings passed in this exact order, so swapping them
        // compiles but stores wrong values.
        profileResponseLiveData = profileRepository.updateProfile("Bearer " + accessToken ,
                company_name, address, phone_number, firstname, lastname);
        return profileResponseLiveData;
    }

    public LiveData<GenericResponse> updateSettings(String accessToken,String paper_type,
                                                    String space_at_top_number_of_labels, String label_layout) {
        profileRepository = new ProfileRepository();
        // The label count and spacing value travel as a string and are not parsed or checked here.
        settingsResponseLiveData = profileRepository.updateSettings("Bearer " + accessToken ,
                paper_type, space_at_top_number_of_labels, label_layout);
        return settingsResponseLiveData;
    }
}
