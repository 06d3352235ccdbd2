/*
 * Static helpers that write and read string and boolean values in one SharedPreferences file,
 * reopened in MODE_MULTI_PROCESS on every call. Setters commit before returning, and getters fall
 * back to a default when the key is absent.
 */
package com.tallatia.mobile.supervisedjourney.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class SJCoreInfo {

    public static final String TAG = "SJCoreInfo";
    public static final String SJCOREINFO_LAST_SESSION_ID = "last_session_id";

    /**
     * All four accessors share this file name, so renaming it leaves values stored under the old
     * name unreachable.
     */
    private static final String SJ_PREFERENCES = "com.lenddoefl.sj_preferences";
    private static final String CHARACTER_SET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static Random rnd = new Random();

    public static void setCoreInfo(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SJ_PREFERENCES, Context.MODE_MULTI_PROCESS);
        // commit() writes to disk before returning, so a call on the main thread waits for that
        // I/O.
        sharedPreferences.edit()
                .putString(key, value)
                .commit();
    }

    public static void setCoreInfoBoolean(Context context, String key, Boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SJ_PREFERENCES, Context.MODE_MULTI_PROCESS);
        // A null Boolean throws NullPointerException on unboxing, so nothing is stored.
        sharedPreferences.edit()
                .putBoolean(key, value)
                .commit();
    }

    public static String getCoreInfo(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SJ_PREFERENCES, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(key, null);
    }

    public static Boolean getCoreInfoBoolean(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SJ_PREFERENCES, Context.MODE_MULTI_PROCESS);
        // An absent key and a stored false both read as false, and a key that holds a string makes
        // getBoolean throw ClassCastException.
        return sharedPreferences.getBoolean(key, false);
    }
}
