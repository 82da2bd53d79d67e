/*
 * Reply to a refill schedule request, holding a message and, when the schedule was created, its
 * id, status and next reminder date. It has no success flag, so whether data is null is the only
 * outcome signal this class gives.
 */
package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of refill/schedule. data, the stored schedule, is present only when it was made.
 */
public class RefillScheduleResponse {
    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("data")
    @Expose
    private RefillData data;

    public static class RefillData {
        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("status")
        @Expose
        private String status;

        /**
         * Kept as the server's text; nothing here parses it as a date.
         */
        @SerializedName("nextReminderDate")
        @Expose
        private String nextReminderDate;

        public String getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getNextReminderDate() {
            return nextReminderDate;
        }
    }

    public String getMessage() {
        return message;
    }

    public RefillData getData() {
        return data;
    }
}
