package com.elvavia.approved.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A success flag and a message, for calls that return no data.
 */
public class GenericResponse {
    /**
     * Boxed so an absent key stays null; getSuccess maps that to false.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * A public constructor and setters let callers build a response without the server.
     */
    public GenericResponse() {}

    public boolean getSuccess() {
        // A missing "success" key reads as false.
        return success != null && success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
