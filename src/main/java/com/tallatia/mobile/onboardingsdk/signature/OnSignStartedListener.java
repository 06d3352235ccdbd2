/*
 * Callback contract of two argument-less notifications, onClear and onStarted, neither returning a
 * value.
 */
package com.tallatia.mobile.onboardingsdk.signature;

public interface OnSignStartedListener {
    void onClear();

    void onStarted();
}
