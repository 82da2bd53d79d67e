package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elvavia.approved.models.Pharmacy;
import com.elvavia.approved.models.User;

/**
 * Response for both verify-otp and resend-otp. It has no success field of its own, and success is
 * read from the message text.
 */
public class OtpVerificationResponse {
    @SerializedName("message")
    @Expose
    private String message;
    
    @SerializedName("data")
    @Expose
    private OtpVerificationData data;

    // Default constructor
    public OtpVerificationResponse() {}

    // Constructor with message
    public OtpVerificationResponse(String message) {
        this.message = message;
    }

    // Getters and setters
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public OtpVerificationData getData() {
        return data;
    }

    public void setData(OtpVerificationData data) {
        this.data = data;
    }

    // Helper method to get success status
    public Boolean getSuccess() {
        // The check matches text, not a flag. Any message containing "success" in any case counts,
        // except one that says "unsuccessful". A null message returns false. The earlier checks
        // are covered by the last case-insensitive one.
        return message != null && !message.toLowerCase().contains("unsuccessful") && (message.contains("Successfully logged in") || 
                                 message.contains("OTP verified") || 
                                 message.contains("OTP verification successful") ||
                                 message.contains("successful") ||
                                 message.toLowerCase().contains("success"));
    }

    /**
     * Kept so callers written against other responses still compile. Calling it changes nothing.
     */
    public void setSuccess(Boolean success) {
        // Success is derived from the message, so nothing is stored here
    }

    // Helper method to get user
    public User getUser() {
        // Returns null both when "data" is absent and when it has no user. Callers cannot tell
        // these cases apart.
        return data != null ? data.getUser() : null;
    }

    // Helper method to get pharmacy
    public Pharmacy getPharmacy() {
        return data != null ? data.getPharmacy() : null;
    }

    // Inner class for data object
    public static class OtpVerificationData {
        @SerializedName("user")
        @Expose
        private User user;
        
        @SerializedName("pharmacy")
        @Expose
        private Pharmacy pharmacy;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public Pharmacy getPharmacy() {
            return pharmacy;
        }

        public void setPharmacy(Pharmacy pharmacy) {
            this.pharmacy = pharmacy;
        }
    }
}
