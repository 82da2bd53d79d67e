/*
 * Holds the ten registration fields that Gson writes as the auth/register body; it has no getters,
 * so the constructor is the only way values get in.
 */
package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of auth/register. The keys are those of the curl example in SignupRepository.
 */
public class SignupRequest {
    @SerializedName("firstname")
    @Expose
    private String firstname;

    @SerializedName("lastname")
    @Expose
    private String lastname;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("password")
    @Expose
    private String password;

    /**
     * Sent exactly as passed; nothing here compares it with password.
     */
    @SerializedName("password_confirmation")
    @Expose
    private String passwordConfirmation;

    @SerializedName("address")
    @Expose
    private String address;

    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    @SerializedName("company")
    @Expose
    private String company;

    /**
     * A primitive, so it is always written, as 0 when 0 is passed, while null strings are left out
     * by a default Gson.
     */
    @SerializedName("user_group_id")
    @Expose
    private int userGroupId;

    @SerializedName("branch_name")
    @Expose
    private String branchName;

    /**
     * All String parameters share one type, so arguments must follow the field order exactly, for
     * example address, then phoneNumber, then company.
     */
    public SignupRequest(String firstname, String lastname, String email, String password,
                         String passwordConfirmation, String address, String phoneNumber,
                         String company, int userGroupId, String branchName) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.company = company;
        this.userGroupId = userGroupId;
        this.branchName = branchName;
    }
}
