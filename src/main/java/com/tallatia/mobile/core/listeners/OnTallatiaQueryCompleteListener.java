package com.tallatia.mobile.core.listeners;

public interface OnTallatiaQueryCompleteListener {
    void onComplete(String response);

    void onError(int statusCode, String response);

    void onFailure(Throwable t);
}
