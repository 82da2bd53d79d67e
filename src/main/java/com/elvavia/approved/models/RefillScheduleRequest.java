/*
 * Carries a refill reminder to the server: a phone number, a frequency, the medicine names, the
 * pharmacy id and the patient name. Gson serializes it with the PascalCase keys, and the getters
 * return the values exactly as stored.
 */
package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of refill/schedule. Unlike the other requests, its JSON keys are PascalCase.
 */
public class RefillScheduleRequest {
    @SerializedName("PhoneNumber")
    @Expose
    private String phoneNumber;

    @SerializedName("Frequency")
    @Expose
    private String frequency;

    /**
     * Each medicine is a plain name string, written as a JSON array.
     */
    @SerializedName("Medicines")
    @Expose
    private List<String> medicines;

    @SerializedName("PharmacyId")
    @Expose
    private String pharmacyId;

    @SerializedName("PatientName")
    @Expose
    private String patientName;

    /**
     * Keeps the caller's list itself, not a copy, so edits to that list before the request is
     * serialized change the body.
     */
    public RefillScheduleRequest(String phoneNumber, String frequency, List<String> medicines,
                                 String pharmacyId, String patientName) {
        this.phoneNumber = phoneNumber;
        this.frequency = frequency;
        this.medicines = medicines;
        this.pharmacyId = pharmacyId;
        this.patientName = patientName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFrequency() {
        return frequency;
    }

    public List<String> getMedicines() {
        return medicines;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getPatientName() {
        return patientName;
    }
}
