package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of the profile calls. data holds the fields updateProfile sends, plus the email; name
 * is the company (pharmacy) name.
 */
public class ProfileResponse {
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * Null when the server sends no "data", including in the empty error instance.
     */
    @SerializedName("data")
    @Expose
    private Data data;

    /**
     * Builds the empty instance; its getters return null and getSuccess returns false.
     */
    public ProfileResponse() {}

    /**
     * Each field is null when its key is absent.
     */
    public static class Data {
        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("address")
        @Expose
        private String address;

        /**
         * The key is snake_case "phone_number".
         */
        @SerializedName("phone_number")
        @Expose
        private String phoneNumber;

        @SerializedName("firstname")
        @Expose
        private String firstname;

        @SerializedName("lastname")
        @Expose
        private String lastname;

        @SerializedName("email")
        @Expose
        private String email;

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public String getEmail() {
            return email;
        }
    }

    public boolean getSuccess() {
        // A missing "success" key, as in the empty instance made for an HTTP error, reads as false.
        return success != null && success;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }
}
