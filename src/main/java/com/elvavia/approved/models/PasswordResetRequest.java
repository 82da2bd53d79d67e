package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of reset-password: the email, the OTP it was sent, and the new password.
 */
public class PasswordResetRequest {
    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("otp")
    @Expose
    private String otp;

    @SerializedName("new_password")
    @Expose
    private String newPassword;

    /**
     * All three arguments are Strings, so swapped arguments still compile.
     */
    public PasswordResetRequest(String email, String otp, String newPassword) {
        this.email = email;
        this.otp = otp;
        this.newPassword = newPassword;
    }

    /**
     * Only the email can be read back; otp and newPassword have no getters.
     */
    public String getEmail() {
        return email;
    }
}
