package com.tallatia.mobile.datasdk.listeners;

public interface NetworkStatusListener {
    void onConnected();

    void onOffline(Throwable t);

    void onError(int statusCode, String msg);
}
