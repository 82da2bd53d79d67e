package com.elvavia.approved.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A drug kept in Room for offline use, in the table "OfflineDrug". The id is set by the caller
 * (from the server id, or a time-based one for a new template), so inserting a row with the same
 * id replaces it. The String columns may be null.
 */
@Entity
public class OfflineDrug {
    /**
     * Without autoGenerate, an id left unset stays 0, so every such row shares key 0 and a REPLACE
     * insert overwrites the previous one.
     */
    @PrimaryKey
    private int id;
    private String drugName;
    private String instruction;
    private String caution;
    private String strength;
    private String dosageForm;
    /**
     * Primitive ints default to 0 rather than null, so a missing quantity or company id reads as
     * 0.
     */
    private int quantityToBeTaken;
    private String direction;
    private String duration;
    /**
     * Both timestamps are stored as plain text columns with no type converter.
     */
    private String createdAt;
    private String updatedAt;
    private int companyId;

    /**
     * Room creates rows through this constructor and then fills the fields with the setters.
     */
    public OfflineDrug() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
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

    public String getStrength() {
        return strength;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }

    public String getDosageForm() {
        return dosageForm;
    }

    public void setDosageForm(String dosageForm) {
        this.dosageForm = dosageForm;
    }

    public int getQuantityToBeTaken() {
        return quantityToBeTaken;
    }

    public void setQuantityToBeTaken(int quantityToBeTaken) {
        this.quantityToBeTaken = quantityToBeTaken;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }
}
