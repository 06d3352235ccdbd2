/*
 * Gson target for the "application" object of the session response, holding only its identifier
 * string.
 */
package com.tallatia.mobile.onboardingsdk.models.OnboardingSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Application {

    @SerializedName("application_id")
    @Expose
    public String applicationId;
}
