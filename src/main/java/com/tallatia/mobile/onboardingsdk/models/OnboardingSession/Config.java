/*
 * Two optional flags from a partner script's config. As Boolean wrappers they stay null when a key
 * is absent, so unboxing needs a null check.
 */
package com.tallatia.mobile.onboardingsdk.models.OnboardingSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Config {

    @SerializedName("feedback_disabled")
    @Expose
    public Boolean feedbackDisabled;
    @SerializedName("supervised_journey")
    @Expose
    public Boolean supervisedJourney;

}
