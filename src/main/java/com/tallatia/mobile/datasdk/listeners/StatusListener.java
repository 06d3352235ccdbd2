package com.tallatia.mobile.datasdk.listeners;

public interface StatusListener {
    void onSuccess(long timestamp);

    void onError(int statusCode, String msg);

    void onFailure(Throwable t);
}
