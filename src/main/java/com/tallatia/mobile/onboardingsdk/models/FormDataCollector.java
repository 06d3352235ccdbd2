package com.tallatia.mobile.onboardingsdk.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tallatia.mobile.core.models.VerificationData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Collects the host's form data for the onboarding session and, afterwards, the authorization
 * result.
 */
public class FormDataCollector {
    private String partnerScriptId;
    private String applicationId;
    private AuthorizationStatus authorizationStatus;
    private VerificationData verificationData;
    private String dateOfBirth;
    private JsonObject applicationFormData = new JsonObject();

    public String getPartnerScriptId() {
        return partnerScriptId;
    }

    public void setPartnerScriptId(String partnerScriptId) {
        this.partnerScriptId = partnerScriptId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public AuthorizationStatus getAuthorizationStatus() {
        return authorizationStatus;
    }

    public void setAuthorizationStatus(AuthorizationStatus authorizationStatus) {
        this.authorizationStatus = authorizationStatus;
    }

    public void setVerificationData(VerificationData verificationData) {
        this.verificationData = verificationData;
    }

    /**
     * Reads dob in the given pattern and keeps it as yyyy-MM-dd; a date that does not match the
     * pattern is kept as given.
     */
    public void setDateOfBirth(String dob, String pattern) {
        dateOfBirth = dob;
        if (dob == null) return;
        try {
            dateOfBirth = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new SimpleDateFormat(pattern, Locale.US).parse(dob));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setApplicationFormData(JsonObject applicationFormData) {
        this.applicationFormData = applicationFormData;
    }

    /**
     * The partner data: the application form data plus the date of birth when one was set.
     */
    public JsonElement toJson() {
        JsonObject json = applicationFormData.deepCopy();
        if (dateOfBirth != null) json.addProperty("date_of_birth", dateOfBirth);
        return json;
    }

    public JsonElement toVerificationDataJson() {
        return new Gson().toJsonTree(verificationData);
    }
}
