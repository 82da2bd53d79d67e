package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The pharmacy an account belongs to, as sent with a verified OTP.
 */
public class Pharmacy {
    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("address")
    @Expose
    private String address;

    /**
     * Both fields are set only by Gson and are null when their key is absent.
     */
    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
