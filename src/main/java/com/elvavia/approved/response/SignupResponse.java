/*
 * Gson-filled registration reply whose outcome is a status string rather than a boolean.
 */
package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of auth/register. status is "success" or "error".
 */
public class SignupResponse {
    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * Null when the key is missing, so compare with the constant first, as in
     * "success".equals(status).
     */
    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
