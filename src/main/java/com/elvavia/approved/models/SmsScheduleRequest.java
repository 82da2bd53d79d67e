/*
 * Describes one scheduled reminder: who receives it, which drug it names, when it starts, how
 * often it repeats and for how many days. Values are fixed at construction; Gson writes them under
 * snake_case keys and the getters return them unchanged.
 */
package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of sms/schedule: a medication reminder for a patient. time is "HH:mm", scheduleDate is
 * "yyyy-MM-dd", and webId is the pharmacy id.
 */
public class SmsScheduleRequest {
    @SerializedName("patient_name")
    @Expose
    private String patientName;

    @SerializedName("patient_phone")
    @Expose
    private String patientPhone;

    @SerializedName("drug_name")
    @Expose
    private String drugName;

    @SerializedName("web_id")
    @Expose
    private String webId;

    /**
     * No format check happens here; a value such as "8:30" is sent as it is.
     */
    @SerializedName("time")
    @Expose
    private String time;

    @SerializedName("schedule_date")
    @Expose
    private String scheduleDate;

    /**
     * Free text passed straight through; this class enforces no set of allowed values.
     */
    @SerializedName("frequency")
    @Expose
    private String frequency;

    /**
     * A primitive int, so the key is always present and 0 is sent as 0 rather than left out.
     */
    @SerializedName("number_of_days")
    @Expose
    private int numberOfDays;

    public SmsScheduleRequest(String patientName, String patientPhone, String drugName, String webId,
                              String time, String scheduleDate, String frequency, int numberOfDays) {
        this.patientName = patientName;
        this.patientPhone = patientPhone;
        this.drugName = drugName;
        this.webId = webId;
        this.time = time;
        this.scheduleDate = scheduleDate;
        this.frequency = frequency;
        this.numberOfDays = numberOfDays;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public String getDrugName() {
        return drugName;
    }

    public String getWebId() {
        return webId;
    }

    public String getTime() {
        return time;
    }

    public String getScheduleDate() {
        return scheduleDate;
    }

    public String getFrequency() {
        return frequency;
    }

    public int getNumberOfDays() {
        return numberOfDays;
    }
}
