/*
 * Partner-level settings for a session: identity, base URL, image, brand, language and country
 * strings plus the nested Workflow and Config. Gson fills it by key name. Every field is a
 * reference type, so an absent key stays null rather than taking a default.
 */
package com.tallatia.mobile.onboardingsdk.models.OnboardingSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PartnerScript {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("workflow_id")
    @Expose
    public String workflowId;
    @SerializedName("application_name")
    @Expose
    public String applicationName;
    @SerializedName("base_url")
    @Expose
    public String baseUrl;
    @SerializedName("image")
    @Expose
    public String image;
    @SerializedName("brand")
    @Expose
    public String brand;
    @SerializedName("language")
    @Expose
    public String language;
    @SerializedName("workflow")
    @Expose
    public Workflow workflow;
    @SerializedName("config")
    @Expose
    public Config config;
    @SerializedName("country")
    @Expose
    public String country;
    /**
     * Has three states: true, false, or null when the key is missing.
     */
    @SerializedName("session_management_extension")
    @Expose
    public Boolean sessionManagementExtension;
    @SerializedName("supported_countries")
    @Expose
    public List<String> supportedCountries = null;
    @SerializedName("languages")
    @Expose
    public List<String> languages = null;
    /**
     * Elements are untyped, so Gson turns JSON objects here into maps and numbers into doubles.
     */
    @SerializedName("custom_contents")
    @Expose
    public List<Object> customContents = null;

}
