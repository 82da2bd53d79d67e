/*
 * Immutable request body carrying only an email; Gson writes the field under its SerializedName
 * key.
 */
package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the forgot-password call: {"email": ...}.
 */
public class ForgotPasswordRequest {
    @SerializedName("email")
    @Expose
    private String email;

    public ForgotPasswordRequest(String email) {
        this.email = email;
    }
}
