package com.tallatia.mobile.datasdk.listeners;

import com.google.gson.JsonObject;

public interface AndroidDataResponseListener {
    void onSuccess(String tag, JsonObject response, int detailsCount);

    void onError(String tag, int statusCode, String response, int detailsCount);

    void onFailure(Throwable t, int detailsCount);
}
