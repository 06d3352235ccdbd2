package com.tallatia.mobile.datasdk.listeners;

public interface OnPartnerTokenRegistrationComplete {
    void onSuccess(String response);

    void onError(int statusCode, String msg);

    void onFailure(Throwable t);
}
