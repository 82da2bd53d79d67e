/*
 * Gson-filled reply to a pharmacy signup, holding a success flag and a message.
 */
package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of pharmacy-users/signup.
 */
public class PharmacySignupResponse {
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * Returns the boxed flag as stored, so it is null when the key is absent, and unboxing it
     * without a check throws.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
