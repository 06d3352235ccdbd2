package com.tallatia.mobile.datasdk.core.analytics;

import android.content.Context;

import com.google.gson.JsonObject;
import com.tallatia.mobile.datasdk.DataManager;
import com.tallatia.mobile.datasdk.client.TallatiaClient2;

/**
 * Sends analytics events with the visitor's data (application, environment, device) to the
 * gateway's /services/Stats.
 */
public class AnalyticsTracker {

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    private String applicationId;
    private String environment;
    private DataManager dataManager;

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void init(Context context, String applicationId, String environment) {
        this.applicationId = applicationId;
        this.environment = environment;
    }

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The event's name and data, with the visitor data and, when given, the partner script id. */
    public void trackEvent(Context context, ActionData actionData, String partnerScriptId) {
        VisitorData visitorData = new VisitorData(context, applicationId, environment);
        if (partnerScriptId != null) visitorData.setPartnerScriptIdValue(partnerScriptId);
        JsonObject payload = actionData.getVisitorDataJSON().deepCopy();
        payload.add("visitor_data", visitorData.getVisitorDataJSON());
        TallatiaClient2 client = dataManager != null ? dataManager.getClient() : new TallatiaClient2(context);
        client.sendAnalyticsData(actionData.getName(), payload, null);
    }
}
