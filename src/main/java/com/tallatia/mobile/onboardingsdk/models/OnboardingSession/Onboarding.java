/*
 * Onboarding progress that Gson fills by key name: a state string, the step list, a document id,
 * raw client data and profile ids, each left null when its key is missing.
 */
package com.tallatia.mobile.onboardingsdk.models.OnboardingSession;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Onboarding {

    @SerializedName("state")
    @Expose
    public String state;
    @SerializedName("steps")
    @Expose
    public List<Step> steps = null;
    @SerializedName("application_document_id")
    @Expose
    public String applicationDocumentId;
    /**
     * An untyped JsonElement accepts any JSON shape (object, array or primitive) without a model
     * class.
     */
    @SerializedName("client_data")
    @Expose
    public JsonElement clientData;
    @SerializedName("profile_ids")
    @Expose
    public List<Object> profileIds = null;

}
