package com.tallatia.mobile.onboardingsdk.dialogs;

/**
 * Carries the web flow's result back to the host: the success or cancel URL, or a confirmed back
 * press.
 */
public interface AuthorizeCallbackCollector {
    void onCallbackInitiated(String url);

    void onCancel();
}
