package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A signed-up account as the server returns it. token is the session token when the user comes
 * from pharmacy-users/me, and is absent elsewhere.
 */
public class User {
    /**
     * Every field is set only by Gson; there are no setters or constructor arguments.
     */
    @SerializedName("_id")
    @Expose
    private String id;

    @SerializedName("full_name")
    @Expose
    private String fullName;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("company")
    @Expose
    private String company;

    @SerializedName("token")
    @Expose
    private String token;

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Check for null before use: users from other responses carry no token.
     */
    public String getToken() {
        return token;
    }
}
