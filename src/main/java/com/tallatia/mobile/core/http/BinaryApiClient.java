/*
 * Talks to a binary-files service over HTTP. Every request method builds its URL at call time from
 * TallatiaConstants.BINARY_BASEURL, formatted with the stored region, and appends a path. It then
 * sends the request through a TallatiaOkHttp instance that is fetched lazily and shared by all
 * methods of this object. The region must be set before a request is issued, because it is read
 * while the URL is built. getBinaryServiceToken stores the parsed token in service_token, but the
 * POST methods take their access token as a parameter instead. Results are logged and, where a
 * listener is supplied, forwarded to it unchanged.
 */
package com.tallatia.mobile.core.http;

import android.content.Context;

import com.google.gson.Gson;
import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener;
import com.tallatia.mobile.core.listeners.TokenListener;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.onboardingsdk.client.TallatiaConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Handles HTTP communication with API
 */
@SuppressWarnings("unused")
public class BinaryApiClient {
    private static final String TAG = BinaryApiClient.class.getSimpleName();
    /**
     * Path suffixes appended after the region-formatted base URL; the token and healthcheck
     * requests also add the query "?method=token".
     */
    private static final String BINARY_SERVICE_TOKEN = "/service/token";
    private static final String BINARY_FILES = "/files";
    private static final String BINARY_HEALTHCHECK = "/healthcheck";
    private static final String COMPLETE = "/complete";
    /**
     * Obtained lazily from TallatiaOkHttp.getInstance by whichever request method runs first. Every
     * request method checks it for null before use.
     */
    private TallatiaOkHttp staticclient = null;
    /**
     * Set either by setServiceToken or by a successful getBinaryServiceToken; none of the request
     * methods here read it back.
     */
    private ServiceToken service_token;
    private String base_url;
    private Context mContext;
    /**
     * Starts as an empty string, so URLs get no region suffix until setApiRegion is called.
     */
    private String api_region = "";

    public BinaryApiClient(Context context) {
        this.mContext = context;
    }

    public String getBaseUrl() {
        return this.base_url;
    }

    public ServiceToken getServiceToken() {
        return this.service_token;
    }

    public void setServiceToken(ServiceToken token) {
        this.service_token = token;
    }


    /**
     * Sends a GET with an empty header map and no body. On success the JSON is parsed into a
     * ServiceToken, which is stored in service_token before callback.onSuccess receives the same
     * object. Errors and failures are passed through with their original status code, message or
     * throwable. The callback is used without a null check, so it must be non-null.
     */
    public void getBinaryServiceToken(final TokenListener callback) {
        Log.d(TAG, "call getBinaryServiceToken()");
        String url = getBinaryUrlWithRegion(TallatiaConstants.BINARY_BASEURL) + BINARY_SERVICE_TOKEN + "?method=token";
        HashMap<String, String> headers = new HashMap<>();

        if(staticclient == null){
            staticclient = TallatiaOkHttp.getInstance(mContext);
        }

        staticclient.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, new OnTallatiaQueryCompleteListener() {

            @Override
            public void onComplete(String responseString) {
                // The response carries the service token, so its body is not logged
                Log.d(TAG, "getBinaryServiceToken() response received");

                Gson gson = new Gson();
                // Gson throws JsonSyntaxException on a malformed body, before service_token is
                // updated or the callback runs.
                ServiceToken token = gson.fromJson(responseString, ServiceToken.class);
                service_token = token;

                callback.onSuccess(token);
            }


            @Override
            public void onError(int statusCode, String errorMessage) {
                Log.e(TAG, "getBinaryServiceToken() onError = " + errorMessage);

                callback.onError(statusCode, errorMessage);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "getBinaryServiceToken() onFailure = " + throwable.getMessage());

                callback.onFailure(throwable);
            }
        });

    }

    /**
     * Sanitises the stored region on every read: null or empty gives "", and otherwise every
     * character outside A-Z, a-z and 0-9 is dropped. For example, "eu-west 1" becomes "euwest1".
     * The result is logged on each call.
     */
    public String getApiRegion() {
        String region = this.api_region;
        if(region == null || region.isEmpty()) {
            //Region not yet set
            region = "";
        }
        else {
            //Remove all characters except A-Z, a-z or 0-9
            region = region.replaceAll("[^A-Za-z0-9]", "");
        }
        Log.d(TAG, "API REGION: " + region);
        return region;
    }

    /**
     * Stores the value exactly as given, including null; filtering happens in getApiRegion, so
     * every URL build sees the cleaned form.
     */
    public void setApiRegion(String region) {
        this.api_region = region;
    }


    public String getBinaryUrlWithRegion(String url) {
        String region = this.getApiRegion();
        if(!region.isEmpty()) {
            //We have the api region, append it to the url
            region = "-" + region;
        }
        return String.format(url, region);
    }

    /**
     * Issues a GET with no caller callback; success, error and failure are only written to the
     * log.
     */
    public void getHealthcheck() {
        String url = getBinaryUrlWithRegion(TallatiaConstants.BINARY_BASEURL) + BINARY_HEALTHCHECK + "?method=token";
        HashMap<String, String> headers = new HashMap<>();

        if(staticclient == null){
            staticclient = TallatiaOkHttp.getInstance(mContext);
        }

        staticclient.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, new OnTallatiaQueryCompleteListener() {

            @Override
            public void onComplete(String responseString) {
                Log.d(TAG, "getHealthcheck() response = " + responseString);
            }


            @Override
            public void onError(int statusCode, String errorMessage) {
                Log.e(TAG, "getHealthcheck() onError = " + errorMessage);


            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "getHealthcheck() onFailure = " + throwable.getMessage());


            }
        });

    }


    /**
     * POSTs postData to /files, with the access token embedded in the Authorization header. The
     * listener may be null, in which case outcomes are only logged; otherwise each outcome is
     * forwarded unchanged.
     */
    public void postBinaryFiles(String accessToken, String postData, final OnTallatiaQueryCompleteListener listener) {
        String url = getBinaryUrlWithRegion(TallatiaConstants.BINARY_BASEURL) + BINARY_FILES;
        HashMap<String, String> headers = new HashMap<>();
        // String concatenation turns a null accessToken into the literal text "null" in this
        // header.
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + accessToken);

        if(staticclient == null){
            staticclient = TallatiaOkHttp.getInstance(mContext);
        }

        TallatiaHttpOptions tallatiaHttpOptions = new TallatiaHttpOptions();
        // Both flags are read inside TallatiaOkHttp.query; postData itself is passed on unchanged.
        tallatiaHttpOptions.hideRawPostData = true;
        tallatiaHttpOptions.isEventTracking = true;

        staticclient.query(url, headers, null, postData, TallatiaOkHttp.HTTP_POST,tallatiaHttpOptions, new OnTallatiaQueryCompleteListener() {

            @Override
            public void onComplete(String responseString) {
                Log.d(TAG, "postBinaryFiles response = " + responseString);

                if(listener !=null){
                    listener.onComplete(responseString);
                }

            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                Log.e(TAG, "postBinaryFiles() onError = " + errorMessage);
                if(listener !=null){
                    listener.onError(statusCode, errorMessage);
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "postBinaryFiles() onFailure = " + throwable.getMessage());
                if(listener !=null){
                    listener.onFailure(throwable);
                }

            }
        });

    }

    /**
     * Sends the same request as postBinaryFiles: the same URL, Authorization header, options and
     * listener forwarding. Only the log labels differ.
     */
    public void postBinaryFilesChunk(String accessToken, String postData, final OnTallatiaQueryCompleteListener listener) {
        String url = getBinaryUrlWithRegion(TallatiaConstants.BINARY_BASEURL) + BINARY_FILES;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + accessToken);

        if(staticclient == null){
            staticclient = TallatiaOkHttp.getInstance(mContext);
        }

        TallatiaHttpOptions tallatiaHttpOptions = new TallatiaHttpOptions();
        tallatiaHttpOptions.hideRawPostData = true;
        tallatiaHttpOptions.isEventTracking = true;
        staticclient.query(url, headers, null, postData, TallatiaOkHttp.HTTP_POST, tallatiaHttpOptions , new OnTallatiaQueryCompleteListener() {

            @Override
            public void onComplete(String responseString) {
                Log.d(TAG, "postBinaryFilesChunkHash response = " + responseString);

                if(listener !=null){
                    listener.onComplete(responseString);
                }

            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                Log.e(TAG, "postBinaryFilesChunkHash() onError = " + errorMessage);

                if(listener !=null){
                    listener.onError(statusCode, errorMessage);
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "postBinaryFilesChunkHash() onFailure = " + throwable.getMessage());

                if(listener !=null){
                    listener.onFailure(throwable);
                }

            }
        });

    }

    /**
     * Posts to the same /files URL with the same options, but passes null rather than a header
     * map, so no Authorization header is added by this method.
     */
    public void postBinaryDataSyncChunk(String authString, String postData, final OnTallatiaQueryCompleteListener listener){
        String url = getBinaryUrlWithRegion(TallatiaConstants.BINARY_BASEURL) + BINARY_FILES;
        if(staticclient == null){
            staticclient = TallatiaOkHttp.getInstance(mContext);
        }

        TallatiaHttpOptions tallatiaHttpOptions = new TallatiaHttpOptions();
        tallatiaHttpOptions.hideRawPostData = true;
        tallatiaHttpOptions.isEventTracking = true;

        staticclient.query(url, null, null, postData, TallatiaOkHttp.HTTP_POST, tallatiaHttpOptions ,new OnTallatiaQueryCompleteListener() {

            @Override
            public void onComplete(String responseString) {
                Log.d(TAG, "postBinaryFilesChunkHash response = " + responseString);

                if(listener !=null){
                    listener.onComplete(responseString);
                }

            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                Log.e(TAG, "postBinaryFilesChunkHash() onError = " + errorMessage);

                if(listener !=null){
                    listener.onError(statusCode, errorMessage);
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "postBinaryFilesChunkHash() onFailure = " + throwable.getMessage());

                if(listener !=null){
                    listener.onFailure(throwable);
                }

            }
        });
    }



    /**
     * Overwrites the file with content; an IOException is logged and not rethrown, so the caller
     * gets no failure signal.
     */
    private void writeStringAsFileToExternalStorage(String content, File fileWithPath){
        Log.e(TAG, "Writing file to external storage: " + fileWithPath.getAbsolutePath());
        try {
            FileWriter out = new FileWriter(fileWithPath);
            out.write(content);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * POSTs postData to /complete, with the same Authorization header and options as the /files
     * uploads. Outcomes are forwarded to the listener when it is non-null and are logged either
     * way.
     */
    public void postComplete(final String accessToken, String postData, final OnTallatiaQueryCompleteListener listener) {
        String url = getBinaryUrlWithRegion(TallatiaConstants.BINARY_BASEURL) + COMPLETE;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + accessToken);

        if(staticclient == null){
            staticclient = TallatiaOkHttp.getInstance(mContext);
        }

        TallatiaHttpOptions tallatiaHttpOptions = new TallatiaHttpOptions();
        tallatiaHttpOptions.hideRawPostData = true;
        tallatiaHttpOptions.isEventTracking = true;

        staticclient.query(url, headers, null, postData, TallatiaOkHttp.HTTP_POST, tallatiaHttpOptions ,new OnTallatiaQueryCompleteListener() {

            @Override
            public void onComplete(String responseString) {
                Log.d(TAG, "postComplete response = " + responseString);

                if(listener !=null){
                    listener.onComplete(responseString);
                }
            }


            @Override
            public void onError(int statusCode, String errorMessage) {
                Log.e(TAG, "postComplete() onError = " + errorMessage);

                if(listener !=null){
                    listener.onError(statusCode, errorMessage);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "postComplete() onFailure = " + throwable.getMessage());

                if(listener !=null){
                    listener.onFailure(throwable);
                }
            }
        });
    }



}
