/*
 * Maps the JSON reply of the SMS send call: a success flag, a message, and a nested data object
 * with the job id, status and msisdn of the message, all read through getters only.
 */
package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsResponse {
    @SerializedName("success")
    @Expose
    private Boolean success;
    
    @SerializedName("message")
    @Expose
    private String message;
    
    @SerializedName("data")
    @Expose
    private SmsData data;

    // Inner class for SMS data
    public static class SmsData {
        @SerializedName("job_id")
        @Expose
        private String jobId;
        
        @SerializedName("status")
        @Expose
        private String status;
        
        @SerializedName("msisdn")
        @Expose
        private String msisdn;

        public String getStatus() {
            return status;
        }

        public String getJobId() {
            return jobId;
        }

        public String getMsisdn() {
            return msisdn;
        }
    }

    // Convenience methods
    public boolean getSuccess() {
        // A missing success field leaves the Boolean null, and this returns false for it instead
        // of failing on unboxing.
        return success != null && success;
    }

    public String getMessage() {
        return message;
    }

    public SmsData getData() {
        return data;
    }
}
