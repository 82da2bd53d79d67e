/*
 * Holds the JSON reply of the forgot-password call, which Gson fills by the serialized names
 * below. The reset token, email, expiry and errors come only from parsing, because only success
 * and message have setters. The message constructor also sets success to true.
 */
package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForgotPasswordResponse {
    @SerializedName("success")
    @Expose
    private Boolean success;
    
    @SerializedName("message")
    @Expose
    private String message;
    
    @SerializedName("reset_token")
    @Expose
    private String resetToken;
    
    @SerializedName("email")
    @Expose
    private String email;
    
    @SerializedName("expires_in")
    @Expose
    private String expiresIn;
    
    @SerializedName("errors")
    @Expose
    private Object errors;

    // Default constructor
    public ForgotPasswordResponse() {}

    // Constructor with message
    public ForgotPasswordResponse(String message) {
        this.message = message;
        this.success = true;
    }

    // Getters and setters
    public Boolean getSuccess() {
        // Returns the boxed value as stored, so it is null when the reply had no success field and
        // no setter or constructor set it.
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getResetToken() {
        return resetToken;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public Object getErrors() {
        return errors;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
