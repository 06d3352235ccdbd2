/*
 * Mutable holder whose public fields callers set and read directly, plus a decoder for the current
 * application's steps. getCurrentStep turns the stored steps JSON string into Step objects on each
 * call.
 */
package com.tallatia.mobile.supervisedjourney.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallatia.mobile.onboardingsdk.models.OnboardingSession.PartnerScript;
import com.tallatia.mobile.onboardingsdk.models.OnboardingSession.Step;
import com.tallatia.mobile.supervisedjourney.models.Applications;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Class mostly responsible for containing session of supervised journey
 */
public class SupervisedJourneySession {

    public String appCode;
    public Applications currentApplication;
    public String staffId;
    public PartnerScript partnerScript;
    public String logo_url;
    public String themes;
    public String mobilePhone;
    public Boolean isWifiOnly = false;

    public ArrayList<Step> getCurrentStep() {
        // A null application or an empty steps string yields an empty list; getSteps() must not be
        // null, because isEmpty() is called on it.
        if (currentApplication != null && !currentApplication.getSteps().isEmpty()) {
            // The anonymous TypeToken subclass keeps the ArrayList<Step> type, which erasure would
            // drop from a plain class literal.
            Type stepListType = new TypeToken<ArrayList<Step>>() {}.getType();
            // The string is parsed again on every call, so edits to the returned list never reach
            // currentApplication.
            return new Gson().fromJson(currentApplication.getSteps(), stepListType);
        } else {
            return new ArrayList<>();
        }
    }
}
