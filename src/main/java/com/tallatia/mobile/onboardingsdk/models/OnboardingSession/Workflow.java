/*
 * Workflow nested in PartnerScript: an id, a description and its own Step list, each parsed by key
 * name.
 */
package com.tallatia.mobile.onboardingsdk.models.OnboardingSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Workflow {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("desc")
    @Expose
    public String desc;
    @SerializedName("steps")
    @Expose
    public List<Step> steps;

}
