/*
 * Request body for a pharmacy account signup. It is filled once through the constructor and read
 * only by Gson, which writes each field under its snake_case key.
 */
package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of pharmacy-users/signup.
 */
public class PharmacySignupRequest {
    @SerializedName("full_name")
    @Expose
    private String fullName;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("pharmacy_name")
    @Expose
    private String pharmacyName;

    /**
     * Takes five strings in the order full name, email, phone, password, pharmacy name; swapping
     * two of them still compiles, so order matters.
     */
    public PharmacySignupRequest(String fullName, String email, String phone, String password,
                                 String pharmacyName) {
        this.fullName = fullName;
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.pharmacyName = pharmacyName;
    }
}
