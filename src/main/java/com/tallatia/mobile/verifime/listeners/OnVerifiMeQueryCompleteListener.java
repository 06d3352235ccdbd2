package com.tallatia.mobile.verifime.listeners;

import com.google.gson.JsonElement;

/**
 * Result of a VerifiMe query: the parsed body on success, the status code and parsed body on an
 * error reply, or the throwable when no reply came.
 */
public interface OnVerifiMeQueryCompleteListener {
    void onComplete(JsonElement response);

    void onError(int statusCode, JsonElement response);

    void onFailure(Throwable t);
}
