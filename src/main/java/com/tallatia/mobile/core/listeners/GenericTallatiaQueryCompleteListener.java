package com.tallatia.mobile.core.listeners;

import com.tallatia.mobile.core.Log;

/**
 * Logs each result of a request under the given tag and passes it on to the listener, if any.
 */
public class GenericTallatiaQueryCompleteListener implements OnTallatiaQueryCompleteListener {

    private final String tag;
    private final String requestMethod;
    private final OnTallatiaQueryCompleteListener listener;

    public GenericTallatiaQueryCompleteListener(String tag, String requestMethod, OnTallatiaQueryCompleteListener listener) {
        this.tag = tag;
        this.requestMethod = requestMethod;
        this.listener = listener;
    }

    @Override
    public void onComplete(String response) {
        Log.d(tag, requestMethod + " response: " + response);
        if (listener != null) listener.onComplete(response);
    }

    @Override
    public void onError(int statusCode, String response) {
        Log.e(tag, requestMethod + " onError: " + statusCode + " " + response);
        if (listener != null) listener.onError(statusCode, response);
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e(tag, requestMethod + " onFailure: " + t);
        if (listener != null) listener.onFailure(t);
    }
}
