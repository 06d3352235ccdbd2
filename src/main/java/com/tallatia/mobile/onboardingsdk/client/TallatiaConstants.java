/*
 * Holds the service base URLs and the SDK version string as static constants.
 */
package com.tallatia.mobile.onboardingsdk.client;

public class TallatiaConstants {
    /**
     * The %s in three of the URLs is a java.util.Formatter slot that must be filled before use.
     * The psychometrics URL has no slot.
     */
    public static String VERIFIME_BASEURL = "https://verification-api%s.onboarding.example";
    public static String AUTHORIZE_DATA_ENDPOINT = "https://authorize-api%s.onboarding.example";
    public static String PSYCHOMETRICS_DATA_ENDPOINT = "https://psychometrics.onboarding.example";
    public static String BINARY_BASEURL = "https://bin-api%s.onboarding.example";
    public static final String ONBOARDING_SDK_VERSION = "2.4.3a";
}
