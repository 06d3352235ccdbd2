package com.tallatia.mobile.core;

/**
 * Wraps android.util.Log. Debug, info and verbose lines print only when display-log is on
 * (ConfigurationManager.enableDebugLogs); warnings and errors always print.
 */
public class Log {

    private static boolean displayLog = false;

    public static void setDisplayLog(boolean display) {
        displayLog = display;
    }

    public static void d(String tag, String msg) {
        if (displayLog) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (displayLog) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (displayLog) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
