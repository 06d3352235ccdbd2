/*
 * Callback contract that delivers a URL or reports a failure or an error code.
 */
package com.tallatia.mobile.onboardingsdk.listeners;

public interface OnUrlObtainedListener {
    void onUrlObtained(String url);
    void onFailure(Throwable t);
    void onError(int code, String message);
}
