/*
 * Gson fills a Label from one template object, matching each JSON key to a field by its
 * SerializedName, and the timestamps stay raw strings. Only id, title, instruction and caution can
 * be set after creation, so the other fields change only through deserialization.
 */
package com.elvavia.approved.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A drug label template as the server sends it in "templates". The title is the drug name. The id
 * is the server's string id, which need not be numeric.
 */
public class Label {
    @SerializedName("_id")
    @Expose
    private String id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("instruction")
    @Expose
    private String instruction;

    @SerializedName("caution")
    @Expose
    private String caution;

    @SerializedName("strength")
    @Expose
    private String strength;

    @SerializedName("form")
    @Expose
    private String form;

    @SerializedName("direction")
    @Expose
    private String direction;

    @SerializedName("duration")
    @Expose
    private String duration;

    /**
     * Kept as the server's text; no date parsing happens here.
     */
    @SerializedName("createdAt")
    @Expose
    private String createdAt;

    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;

    /**
     * Gson can use this no-arg constructor when it builds instances from JSON.
     */
    public Label() {}

    /**
     * Builds a label locally from its editable parts; strength, form, direction, duration and both
     * timestamps stay null.
     */
    public Label(String title, String instruction, String caution, String id) {
        this.title = title;
        this.instruction = instruction;
        this.caution = caution;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getCaution() {
        return caution;
    }

    public void setCaution(String caution) {
        this.caution = caution;
    }

    /**
     * These read-only values come only from the server's JSON and are null when their key is
     * absent.
     */
    public String getStrength() {
        return strength;
    }

    public String getForm() {
        return form;
    }

    public String getDirection() {
        return direction;
    }

    public String getDuration() {
        return duration;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
