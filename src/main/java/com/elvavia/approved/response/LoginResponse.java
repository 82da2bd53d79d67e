package com.elvavia.approved.response;

import com.elvavia.approved.models.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of the sign-in call: the session token and the signed-in user. An empty instance
 * (everything null) stands for a refused sign-in.
 */
public class LoginResponse {
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * Key "access_token" holds the session token.
     */
    @SerializedName("access_token")
    @Expose
    private String access_token;

    @SerializedName("user")
    @Expose
    private User user;

    public LoginResponse() {}

    /**
     * Returns the boxed value, so callers must handle null, as in the empty instance.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getAccess_token() {
        return access_token;
    }

    /**
     * Null in the empty instance.
     */
    public User getUser() {
        return user;
    }
}
