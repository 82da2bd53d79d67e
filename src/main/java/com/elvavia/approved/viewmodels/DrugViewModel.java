/*
 * Gives screens LiveData results for drug label work: listing, searching, syncing, paging, adding
 * and updating labels, and sending an SMS. Each method builds a fresh DrugRepository, hands the
 * call to it, stores the returned LiveData in a field and returns that same object. The methods
 * that take an access token add the "Bearer " scheme before delegating.
 */
package com.elvavia.approved.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.models.SmsRequest;
import com.elvavia.approved.repositories.DrugRepository;
import com.elvavia.approved.response.DrugResponse;
import com.elvavia.approved.response.GenericResponse;
import com.elvavia.approved.response.SmsResponse;

public class DrugViewModel extends AndroidViewModel {

    /**
     * Reassigned on every call instead of once in the constructor, so no repository instance is
     * reused between calls.
     */
    private DrugRepository drugRepository;
    /**
     * Holds only the latest drug result, because all five DrugResponse methods overwrite it.
     * Observers must attach to the value each call returns, not to this field.
     */
    private LiveData<DrugResponse> drugResponseLiveData;

    /**
     * Shared by updateLabel and addLabel, so whichever ran last wins.
     */
    private LiveData<GenericResponse> genericResponseLiveData;

    private LiveData<SmsResponse> smsResponseLiveData;

    private String token;

    public DrugViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<DrugResponse> getDrugResponseLiveData(String accessToken) {
        drugRepository = new DrugRepository();
        // Callers pass the bare token. For example, "abc" is sent as "Bearer abc", and a token
        // that already carries the prefix would end up with it twice.
        drugResponseLiveData = drugRepository.getLabels("Bearer " + accessToken);
        return drugResponseLiveData;
    }

    public LiveData<DrugResponse> getDrugResponseLiveDataSearch(String accessToken, String search_query) {
        drugRepository = new DrugRepository();
        drugResponseLiveData = drugRepository.getLabelsSearch("Bearer " + accessToken, search_query);
        return drugResponseLiveData;
    }

    public LiveData<DrugResponse> searchDrugs(String accessToken, String query) {
        drugRepository = new DrugRepository();
        drugResponseLiveData = drugRepository.searchDrugs("Bearer " + accessToken, query);
        return drugResponseLiveData;
    }


    public LiveData<DrugResponse> sync(String accessToken) {
        drugRepository = new DrugRepository();
        drugResponseLiveData = drugRepository.getSync("Bearer " + accessToken);
        return drugResponseLiveData;
    }

    public LiveData<DrugResponse> getDrugsPaginated(String accessToken, int page, int size) {
        drugRepository = new DrugRepository();
        // Page and size are passed through unchanged, with no range check here.
        drugResponseLiveData = drugRepository.getDrugsPaginated("Bearer " + accessToken, page, size);
        return drugResponseLiveData;
    }

    public LiveData<GenericResponse> updateLabel(String accessToken, String caution, String instruction, String drug_name, String id) {
        drugRepository = new DrugRepository();
        genericResponseLiveData = drugRepository.updateLabel("Bearer " + accessToken, caution, instruction, drug_name, id);
        return genericResponseLiveData;
    }

    public LiveData<GenericResponse> addLabel(String accessToken, String caution, String instruction, String drug_name) {
        drugRepository = new DrugRepository();
        genericResponseLiveData = drugRepository.addLabel("Bearer " + accessToken, caution, instruction, drug_name);
        return genericResponseLiveData;
    }

    /**
     * Takes no access token and adds no prefix; the SmsRequest goes to the repository unchanged.
     */
    public LiveData<SmsResponse> sendSms(SmsRequest smsRequest) {
        drugRepository = new DrugRepository();
        smsResponseLiveData = drugRepository.sendSms(smsRequest);
        return smsResponseLiveData;
    }

}
