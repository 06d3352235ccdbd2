package com.tallatia.mobile.datasdk.listeners;

import com.google.gson.JsonObject;

public interface NetworkCallResponseListener {
    void onSuccess(String tag, JsonObject response);

    void onError(String tag, int statusCode, String response);

    void onFailure(Throwable t);
}
