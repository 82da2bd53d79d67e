package com.elvavia.approved.models;

import io.realm.RealmObject;

/**
 * A label waiting in the print queue, stored in Realm. It has no primary key, so every queued item
 * is kept as its own object and insertOrUpdate never overwrites an earlier one.
 */
public class Drug_Model extends RealmObject {
    /**
     * Every field is an optional String, and unset fields are stored as null.
     */
    private String text;
    private String caution;
    private String drugName;
    // Name of the dispenser, shown as "Disp By" on the queued label.
    private String displayBy;
    // Holds the patient's phone number, not a pharmacy.
    private String pharm;
    private String patient;

    /**
     * Realm needs this public no-argument constructor to create its managed objects.
     */
    public Drug_Model() {}

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCaution() {
        return caution;
    }

    public void setCaution(String caution) {
        this.caution = caution;
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
    }

    public String getDisplayBy() {
        return displayBy;
    }

    public void setDisplayBy(String displayBy) {
        this.displayBy = displayBy;
    }

    public String getPharm() {
        return pharm;
    }

    public void setPharm(String pharm) {
        this.pharm = pharm;
    }

    public String getPatient() {
        return patient;
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }
}
