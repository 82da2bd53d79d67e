package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of sms/schedule.
 */
public class SmsScheduleResponse {
    /**
     * Boxed so a missing key stays null until getSuccess maps it to false.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("message")
    @Expose
    private String message;

    public boolean getSuccess() {
        // A missing "success" key reads as false.
        return success != null && success;
    }

    public String getMessage() {
        return message;
    }
}
