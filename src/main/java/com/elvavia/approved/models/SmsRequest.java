package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the sms call: one message to one phone number, sent on behalf of a pharmacy id.
 */
public class SmsRequest {
    /**
     * Default Gson drops null fields from the JSON rather than sending null.
     */
    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("pharmacy")
    @Expose
    private String pharmacy;

    /**
     * The order is phone, message, pharmacy; all are Strings, so a swap still compiles.
     */
    public SmsRequest(String phoneNumber, String message, String pharmacy) {
        this.phoneNumber = phoneNumber;
        this.message = message;
        this.pharmacy = pharmacy;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMessage() {
        return message;
    }

    public String getPharmacy() {
        return pharmacy;
    }
}
