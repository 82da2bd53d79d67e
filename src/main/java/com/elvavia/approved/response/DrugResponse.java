package com.elvavia.approved.response;

import com.elvavia.approved.models.Label;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of the drugs and label-search calls: one page of labels in "templates", and the paging
 * totals in "data".
 */
public class DrugResponse {
    /**
     * Boxed so that a missing key can be told apart from false.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * Null, not empty, when the key is missing.
     */
    @SerializedName("templates")
    @Expose
    private List<Label> templates;

    /**
     * May be absent, in which case getData returns null.
     */
    @SerializedName("data")
    @Expose
    private PageData data;

    /**
     * Missing totals parse as 0, the primitive default.
     */
    public static class PageData {
        @SerializedName("totalPages")
        @Expose
        private int totalPages;

        @SerializedName("totalDocs")
        @Expose
        private int totalDocs;

        public int getTotalPages() {
            return totalPages;
        }

        public int getTotalDocs() {
            return totalDocs;
        }
    }

    public boolean getSuccess() {
        // A missing "success" key reads as false.
        return success != null && success;
    }

    public String getMessage() {
        return message;
    }

    public List<Label> getTemplates() {
        return templates;
    }

    public PageData getData() {
        return data;
    }
}
