/*
 * Immutable email-and-password body that Gson serializes into the sign-in request; it has no
 * getters because only Gson reads its fields.
 */
package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the sign-in call.
 */
public class LoginRequest {
    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("password")
    @Expose
    private String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
