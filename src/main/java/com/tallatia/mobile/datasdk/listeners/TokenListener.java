package com.tallatia.mobile.datasdk.listeners;

public interface TokenListener {
    void onSuccess(String token, long ttl);

    void onError(int statusCode, String msg);

    void onFailure(Throwable t);
}
