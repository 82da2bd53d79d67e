package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of verify-otp and resend-otp: {"email": ..., "otp": ...}. Resend sends an empty otp.
 */
public class OtpVerificationRequest {
    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("otp")
    @Expose
    private String otp;

    /**
     * A null otp is dropped from the JSON, unlike the empty one resend sends.
     */
    public OtpVerificationRequest(String email, String otp) {
        this.email = email;
        this.otp = otp;
    }
}
