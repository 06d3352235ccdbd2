/*
 * Holds the applicant's four base answers as strings and turns them into two request shapes.
 * getPartnerData always writes all four values, blank or not. getAsVerificationData copies only
 * the non-blank ones.
 */
package com.tallatia.mobile.verifime.models;

import com.google.gson.JsonObject;
import com.tallatia.mobile.core.models.VerificationData;

/**
 * The applicant's name and date of birth (yyyy-MM-dd); forms extend it with their own fields and
 * payloads.
 */
public class ApplicationFormData {
    /**
     * All four values start as "", so the trim calls below only meet null if a setter was given
     * null.
     */
    private String nameFirst = "";
    private String nameMiddle = "";
    private String nameLast = "";
    private String dateOfBirth = "";

    public String getNameFirst() { return nameFirst; }
    public void setNameFirst(String nameFirst) { this.nameFirst = nameFirst; }
    public String getNameMiddle() { return nameMiddle; }
    public void setNameMiddle(String nameMiddle) { this.nameMiddle = nameMiddle; }
    public String getNameLast() { return nameLast; }
    public void setNameLast(String nameLast) { this.nameLast = nameLast; }
    public String getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }

    /** The partner payload: name and date_of_birth. */
    public JsonObject getPartnerData() {
        // For example, it yields
        // {"name":{"first":"Ana","last":"Cruz","middle":""},"date_of_birth":"1990-01-31"}, where
        // an empty middle name is still sent.
        JsonObject name = new JsonObject();
        name.addProperty("first", nameFirst);
        name.addProperty("last", nameLast);
        name.addProperty("middle", nameMiddle);
        JsonObject json = new JsonObject();
        json.add("name", name);
        json.addProperty("date_of_birth", dateOfBirth);
        return json;
    }

    /** Only non-blank values are copied. */
    public VerificationData getAsVerificationData() {
        VerificationData data = new VerificationData();
        // A blank value such as " " is skipped, but a kept value is copied untrimmed, so " Ana"
        // stays " Ana".
        if (!nameFirst.trim().isEmpty()) data.name.first = nameFirst;
        if (!nameMiddle.trim().isEmpty()) data.name.middle = nameMiddle;
        if (!nameLast.trim().isEmpty()) data.name.last = nameLast;
        if (!dateOfBirth.trim().isEmpty()) data.date_of_birth = dateOfBirth;
        return data;
    }
}
