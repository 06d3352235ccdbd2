/*
 * Per-step options that hold only the string read from react_module_uri, null when that key is
 * absent.
 */
package com.tallatia.mobile.onboardingsdk.models.OnboardingSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Options {

    @SerializedName("react_module_uri")
    @Expose
    public String reactModuleUri;
}
