/*
 * Small device helpers: chunked debug logging, a permission check against the app's own manifest,
 * a device hash built from the Android id and build fields, and SHA-256 hex and base64 encoding.
 * The time zone and JSON checks pass straight through to TallatiaCoreUtils. getDeviceUID feeds its
 * joined text to sha256, so the device id has the same 64-character hex form.
 */
package com.tallatia.mobile.datasdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.core.TallatiaCoreUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class AndroidDataUtils {

    private static final int LOG_CHUNK = 4000;

    /** Logs text longer than one log line in pieces. */
    public static void logExtended(String tag, String msg) {
        // Steps by LOG_CHUNK characters, so a 9000-character message logs as pieces 0–4000,
        // 4000–8000 and 8000–9000, and an empty message logs nothing.
        for (int i = 0; i < msg.length(); i += LOG_CHUNK) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + LOG_CHUNK)));
        }
    }

    public static String getTimeZone() {
        return TallatiaCoreUtils.getTimeZone();
    }

    public static boolean isJSONValid(String json) {
        return TallatiaCoreUtils.isJSONValid(json);
    }

    /** True when the app's manifest requests the permission. */
    public static boolean hasPermissionInManifest(Context context, String permission) {
        if (context == null) return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none, which counts as not
            // present here.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A hash of the Android id and the device model, the same on each call on one device. */
    public static String getDeviceUID(Context context) {
        // A null Android id is concatenated as the text "null", so a hash is still produced.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return sha256(androidId + ":" + Build.MANUFACTURER + ":" + Build.MODEL);
    }

    public static String base64encode(byte[] data) {
        return Base64.encodeBytes(data);
    }

    /** SHA-256 of the UTF-8 text, as lower-case hex. */
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x on a byte gives two lower-case digits, 0x0a as "0a" and -1 as "ff", so the
            // 32-byte digest becomes 64 characters.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
