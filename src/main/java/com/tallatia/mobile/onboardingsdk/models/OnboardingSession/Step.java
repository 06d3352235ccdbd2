/*
 * One onboarding step with options and four Boolean flags. The same type appears in both
 * Onboarding.steps and Workflow.steps.
 */
package com.tallatia.mobile.onboardingsdk.models.OnboardingSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Step {

    @SerializedName("name")
    @Expose
    public String name;
    /**
     * Each flag is a wrapper, so an absent key yields null and unboxing it in a condition throws
     * NullPointerException.
     */
    @SerializedName("completed")
    @Expose
    public Boolean completed;
    @SerializedName("forced_step")
    @Expose
    public Boolean forcedStep;
    @SerializedName("options")
    @Expose
    public Options options;
    @SerializedName("can_skip")
    @Expose
    public Boolean canSkip;
    @SerializedName("skipped")
    @Expose
    public Boolean skipped;

}
