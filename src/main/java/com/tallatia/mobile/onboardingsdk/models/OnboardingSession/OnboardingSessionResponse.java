/*
 * Top-level shape of the onboarding session reply, which Gson fills by matching each
 * @SerializedName key. It links the application id, the partner script with its workflow and
 * config, the onboarding progress, and verification data. A key missing from the JSON leaves its
 * field null.
 */
package com.tallatia.mobile.onboardingsdk.models.OnboardingSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tallatia.mobile.core.models.VerificationData;

public class OnboardingSessionResponse {

    @SerializedName("application")
    @Expose
    public Application application;
    @SerializedName("partner_name")
    @Expose
    public String partnerName;
    @SerializedName("partner_script")
    @Expose
    public PartnerScript partnerScript;
    @SerializedName("onboarding")
    @Expose
    public Onboarding onboarding;
    @SerializedName("verification_data")
    @Expose
    public VerificationData verificationData;

}
