package com.tallatia.mobile.datasdk.models;

import com.tallatia.mobile.R;
import com.tallatia.mobile.datasdk.client.TallatiaClient2;

/**
 * Settings of the data SDK: what it collects, its screens, and how it sends.
 */
public class ClientOptions {
    private String forcedLocale = "";
    /** Layouts of the permission screens: intro, rationale, host activity, thank-you. */
    private int[] customMPermissionLayout = {R.layout.mpermission_intro, R.layout.mpermission_rationale,
            R.layout.mpermission_activity, R.layout.mpermission_thankyou};
    private boolean enableAccountsInfo = true;
    private boolean enableGmailLabelsInfo = true;
    private boolean enableSMS = true;
    private boolean enableContact = true;
    private boolean enableLocation = true;
    private boolean enableCalendarEvent = true;
    private boolean enableGalleryMetaData = true;
    private boolean enableMediaMetaData = true;
    private boolean wifiOnly = false;
    private boolean periodicalDataGathering = true;
    private String themeColor;
    private String apiGatewayUrl = TallatiaClient2.Companion.getBASE_URL();

    public String getForcedLocale() {
        return forcedLocale;
    }

    public int[] getCustomMPermissionLayout() {
        return customMPermissionLayout;
    }

    public boolean isEnableAccountsInfo() {
        return enableAccountsInfo;
    }

    public boolean isEnableGmailLabelsInfo() {
        return enableGmailLabelsInfo;
    }

    public boolean isEnableSMS() {
        return enableSMS;
    }

    public boolean isEnableContact() {
        return enableContact;
    }

    public boolean isEnableLocation() {
        return enableLocation;
    }

    public boolean isEnableCalendarEvent() {
        return enableCalendarEvent;
    }

    public boolean isEnableGalleryMetaData() {
        return enableGalleryMetaData;
    }

    public boolean isEnableMediaMetaData() {
        return enableMediaMetaData;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public boolean isPeriodicalDataGathering() {
        return periodicalDataGathering;
    }

    public void disablePeriodicalDataGathering() {
        periodicalDataGathering = false;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public String getApiGatewayUrl() {
        return apiGatewayUrl;
    }

    /** The gateway that TallatiaClient2 sends to from now on. */
    public void setApiGatewayUrl(String apiGatewayUrl) {
        this.apiGatewayUrl = apiGatewayUrl;
        TallatiaClient2.Companion.setBASE_URL(apiGatewayUrl);
    }
}
