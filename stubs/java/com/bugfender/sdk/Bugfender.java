// Stand-in for the Bugfender SDK (not served here): device keys that tag the log, written with android.util.Log.
package com.bugfender.sdk;

import android.util.Log;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Bugfender {
    private static final Map<String, String> deviceStrings = new ConcurrentHashMap<>();

    private Bugfender() {}

    public static void setDeviceString(String key, String value) {
        if (value == null) deviceStrings.remove(key);
        else deviceStrings.put(key, value);
        Log.i("Bugfender", "device " + key + "=" + value + " " + deviceStrings);
    }

    public static void removeDeviceKey(String key) {
        deviceStrings.remove(key);
        Log.i("Bugfender", "device key " + key + " removed " + deviceStrings);
    }
}
