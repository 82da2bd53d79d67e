/*
 * Gson-filled reply that nests the token's user one level down, under data.user, beside a message.
 */
package com.elvavia.approved.response;

import com.elvavia.approved.models.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of pharmacy-users/me: the user the token belongs to, with that token.
 */
public class TokenVerificationResponse {
    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("data")
    @Expose
    private TokenData data;

    public static class TokenData {
        @SerializedName("user")
        @Expose
        private User user;

        public User getUser() {
            return user;
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null when data is absent, so reaching the user takes two checks: getData() first, then
     * getUser().
     */
    public TokenData getData() {
        return data;
    }
}
