package com.tallatia.mobile.datasdk.listeners;

public interface OnRegistrationCompleteListener {
    void onSuccess(String serviceToken);

    void onError(int statusCode, String msg);

    void onFailure(Throwable t);
}
