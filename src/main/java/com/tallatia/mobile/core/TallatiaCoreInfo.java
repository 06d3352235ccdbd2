package com.tallatia.mobile.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.datasdk.DataManager;
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Process-wide key/value store. Values are kept in memory and, once initCoreInfo has given a
 * Context, written through to the user preferences (TallatiaCoreUtils.getUserSharedPreferences).
 */
public class TallatiaCoreInfo {

    private static final String CHARACTER_SET = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final Random rnd = new Random();
    private static final Map<String, Object> values = new HashMap<>();
    private static SharedPreferences prefs;
    private static boolean initialized = false;

    /**
     * Loads the stored values (those set before keep their value) and makes the installation and
     * device ids when none is stored.
     */
    public static synchronized void initCoreInfo(Context context) {
        if (initialized) return;
        prefs = TallatiaCoreUtils.getUserSharedPreferences(context.getApplicationContext());
        Map<String, Object> pending = new HashMap<>(values);
        values.putAll(prefs.getAll());
        for (Map.Entry<String, Object> entry : pending.entrySet()) put(entry.getKey(), entry.getValue());
        if (values.get("installation_id") == null) put("installation_id", UUID.randomUUID().toString());
        if (values.get("device_id") == null) put("device_id", AndroidDataUtils.getDeviceUID(context));
        initialized = true;
    }

    /** With false, the next initCoreInfo reloads from the preferences and makes new ids. */
    public static synchronized void setIsTallatiaCoreInfoInitialized(boolean value) {
        initialized = value;
        if (!value) values.clear();
    }

    private static synchronized void put(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) editor.remove(key);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, value.toString());
        editor.commit();
    }

    public static synchronized String getCoreInfo(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public static void setCoreInfo(String key, String value) {
        put(key, value);
    }

    public static synchronized boolean getCoreInfoBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public static void setCoreInfoBoolean(String key, boolean value) {
        put(key, value);
    }

    public static ServiceToken getStoredAuthv3Token() {
        return storedToken("authv3_service_token");
    }

    public static ServiceToken getStoredVerifiMeToken() {
        return storedToken("verifime_service_token");
    }

    private static ServiceToken storedToken(String key) {
        String token = getCoreInfo(key);
        String expiration = getCoreInfo(key + "_expiration");
        if (token == null) return null;
        ServiceToken serviceToken = new ServiceToken();
        serviceToken.token = token;
        serviceToken.expiration_time = expiration == null ? 0 : Long.parseLong(expiration);
        return serviceToken;
    }

    public static void setDataPartnerScriptId(String psId) {
        setCoreInfo("partner_script_id_data", psId);
    }

    public static void setOnboardingPartnerScriptId(String psId) {
        setCoreInfo("partner_script_id_onboarding", psId);
    }

    public static void setVerifiMePartnerScriptId(String psId) {
        setCoreInfo("partner_script_id_verifime", psId);
    }

    /** The data SDK is on when it runs or a data partner script id is set. */
    public static boolean isDataSDKEnabled() {
        String psId = getCoreInfo("partner_script_id_data");
        return DataManager.isRunning || (psId != null && !psId.isEmpty());
    }

    public static void setAuthorizeComplete() {
        setCoreInfoBoolean("authorize_complete", true);
    }

    public static String generateApplicationId(String prefix, int length) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < length; i++) sb.append(CHARACTER_SET.charAt(rnd.nextInt(CHARACTER_SET.length())));
        return sb.toString();
    }
}
