/*
 * Lazily created singleton that wraps VerifiMeApiClient, manages its service token and forwards
 * VerifiMe query calls. A token from requestVerifiMeServiceToken has its lifetime re-based onto
 * the device clock, is set on the client and is persisted through TallatiaCoreInfo. isTokenExpired
 * prefers the client's in-memory token, falls back to the persisted one and reinstalls it on the
 * client. Each query method checks expiry but only logs a failure, then calls the client and
 * relays success, error and failure to the caller's listener, which may be null.
 */
package com.tallatia.mobile.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tallatia.mobile.core.http.VerifiMeApiClient;
import com.tallatia.mobile.core.listeners.TokenListener;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.verifime.listeners.OnVerifiMeQueryCompleteListener;
import com.tallatia.mobile.verifime.models.ApplicationsResponse;

public class VerifiMeApiManager {
    private static final String TAG = VerifiMeApiManager.class.getSimpleName();

    private VerifiMeApiClient client;
    private static VerifiMeApiManager instance;

    private VerifiMeApiManager() {
    }

    /**
     * The instance is created under the class lock, so concurrent first calls build only one. The
     * client gets the application context so no activity is held, and later calls ignore the
     * context argument.
     */
    public static VerifiMeApiManager getInstance(Context context) {
        synchronized (VerifiMeApiManager.class) {
            if (instance == null) {
                instance = new VerifiMeApiManager();
                instance.client = new VerifiMeApiClient(context.getApplicationContext());
            }
        }
        return instance;
    }

    public void setApiRegion(String apiRegion) {
        client.setApiRegion(apiRegion);
    }

    public void setServiceToken(ServiceToken token) {
        client.setServiceToken(token);
    }

    public ServiceToken getServiceToken() {
        return client.getServiceToken();
    }


    public void requestVerifiMeServiceToken(final Context context, final TokenListener listener) {
        client.getVerifiMeServiceToken(new TokenListener() {
            @Override
            public void onSuccess(@NonNull ServiceToken token) {
                // get TTL in seconds and subtract 5 minutes
                long ttl = token.expiration_time - token.timestamp;
                // Only the difference between the server's two values is kept, and it is added to
                // the local clock in seconds, so clock skew between device and server does not
                // matter. For example, timestamp 1000 and expiration 4600 give a TTL of 3600; at
                // local time 50000 the stored expiration is 53300.
                token.expiration_time = System.currentTimeMillis()/1000 + ttl - 300;
                // The token object is changed in place before it is cached and handed on, so the
                // listener sees the adjusted expiration.
                client.setServiceToken(token);
                // Persisted as two strings so isTokenExpired can restore the token when the client
                // holds none.
                TallatiaCoreInfo.setCoreInfo("verifime_service_token", token.token);
                TallatiaCoreInfo.setCoreInfo("verifime_service_token_expiration", String.valueOf(token.expiration_time));
                if (listener != null)
                    listener.onSuccess(token);
                Log.d(TAG, "requestVerifiMeServiceToken() Success!");
            }

            @Override
            public void onError(int statusCode, String response) {
                Log.e(TAG, "requestVerifiMeServiceToken() Error! code:" + statusCode + " response:" + response);
                if (listener != null)
                    listener.onError(statusCode, response);
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                Log.e(TAG, "requestVerifiMeServiceToken() Failure! message:" + t.getMessage());
                if (listener != null)
                    listener.onFailure(t);
            }
        });
    }


    /**
     * WILL RETURN TRUE IF THERE IS NO EXISTING TOKEN ALREADY
     *
     */
    public boolean isTokenExpired() {
        // The in-memory token is checked first and the stored one second.
        ServiceToken storedToken = client.getServiceToken();
        if(storedToken == null)
            storedToken = TallatiaCoreInfo.getStoredVerifiMeToken();

        // a stored token that has not expired is still valid
        if (storedToken != null && storedToken.token != null) {
            Log.d(TAG, "Stored expiration time: " + storedToken.expiration_time);
            Log.d(TAG, "Current timestamp:      " + System.currentTimeMillis()/1000);
            // The found token is reinstalled on the client even when expired, so after this call
            // the client carries the latest known token.
            client.setServiceToken(storedToken);
            // Compared in seconds; a token whose expiration equals the current second counts as
            // expired.
            if (storedToken.expiration_time > System.currentTimeMillis()/1000) {
                return false;
            }
        }
        return true;
    }


    /**
     * VERIFI-ME QUERY API CALLS
     *
     */

    public void getApplications(final Context context, String fullQuery, final OnVerifiMeQueryCompleteListener listener) {
        // The expiry result only produces a log line; the request is sent anyway with whatever
        // token the client holds.
        if (isTokenExpired()) {
            Log.e(TAG, "VerifiMe service token not valid!");
        }
        client.getApplications(fullQuery, new OnVerifiMeQueryCompleteListener() {
            @Override
            public void onComplete(JsonElement json) {
                Log.d(TAG, "getApplications() Success! " + json);
               // The caller is notified before the partner script id is saved, so its onComplete
               // cannot yet read the new id from TallatiaCoreInfo.
               if (listener != null)
                   listener.onComplete(json);
                if (json != null) {
                    // Only a non-null partner_script_id overwrites the stored value, so a response
                    // without one keeps the previous id.
                    ApplicationsResponse appsResponse = new Gson().fromJson(json, ApplicationsResponse.class);
                    if (appsResponse != null && appsResponse.partner_script_id != null) {
                        TallatiaCoreInfo.setCoreInfo("partner_script_id_verifime", appsResponse.partner_script_id);
                    }
                }
            }

            @Override
            public void onError(int statusCode, JsonElement json) {
                // Error responses carry the status code and the body as JSON, and both are passed
                // on unchanged.
                Log.e(TAG, "getApplications() Error! code:" + statusCode + " response:" + json);
                if (listener != null)
                    listener.onError(statusCode, json);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getApplications() Failure! message:" + t.getMessage());
                if (listener != null)
                    listener.onFailure(t);
            }
        });
    }


    public void getApplicationsThemes(final Context context, String fullQuery, final OnVerifiMeQueryCompleteListener listener) {
        if (isTokenExpired()) {
            Log.e(TAG, "VerifiMe service token not valid!");
        }
        client.getApplicationsThemes(fullQuery, new OnVerifiMeQueryCompleteListener() {
            @Override
            public void onComplete(JsonElement json) {
                Log.d(TAG, "getApplicationsThemes() Success! " + json);
                // Theme results are relayed as raw JSON; unlike getApplications, nothing from them
                // is persisted.
                if (listener != null)
                    listener.onComplete(json);
            }

            @Override
            public void onError(int statusCode, JsonElement json) {
                Log.e(TAG, "getApplicationsThemes() Error! code:" + statusCode + " response:" + json);
                if (listener != null)
                    listener.onError(statusCode, json);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getApplicationsThemes() Failure! message:" + t.getMessage());
                if (listener != null)
                    listener.onFailure(t);
            }
        });
    }

    public void getApplicationsFields(final Context context, String fullQuery, final OnVerifiMeQueryCompleteListener listener) {
        if (isTokenExpired()) {
            Log.e(TAG, "VerifiMe service token not valid!");
        }
        client.getApplicationsFields(fullQuery, new OnVerifiMeQueryCompleteListener() {
            @Override
            public void onComplete(JsonElement json) {
                Log.d(TAG, "getApplicationsFields() Success! " + json);
                // Field results are likewise relayed as raw JSON with nothing stored.
                if (listener != null)
                    listener.onComplete(json);
            }

            @Override
            public void onError(int statusCode, JsonElement json) {
                Log.e(TAG, "getApplicationsFields() Error! code:" + statusCode + " response:" + json);
                if (listener != null)
                    listener.onError(statusCode, json);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getApplicationsFields() Failure! message:" + t.getMessage());
                if (listener != null)
                    listener.onFailure(t);
            }
        });
    }

    public void getApplicationsAttachments(final Context context, String fullQuery, final OnVerifiMeQueryCompleteListener listener) {
        if (isTokenExpired()) {
            Log.e(TAG, "VerifiMe service token not valid!");
        }
        client.getApplicationsAttachments(fullQuery, new OnVerifiMeQueryCompleteListener() {
            @Override
            public void onComplete(JsonElement json) {
                Log.d(TAG, "getApplicationsAttachments() Success! " + json);
                // Attachment results are relayed unchanged; with a null listener the response is
                // only logged.
                if (listener != null)
                    listener.onComplete(json);
            }

            @Override
            public void onError(int statusCode, JsonElement json) {
                Log.e(TAG, "getApplicationsAttachments() Error! code:" + statusCode + " response:" + json);
                if (listener != null)
                    listener.onError(statusCode, json);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getApplicationsAttachments() Failure! message:" + t.getMessage());
                // Transport failures reach the caller as the original Throwable.
                if (listener != null)
                    listener.onFailure(t);
            }
        });
    }

}
