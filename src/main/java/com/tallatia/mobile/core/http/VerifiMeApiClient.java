/*
 * Builds request URLs for a remote service, adds a token-based Authorization header where needed,
 * and sends asynchronous GET and POST calls through one lazily obtained shared HTTP client,
 * passing results on to listeners the caller supplies. The HTTP client, the region and the service
 * token all live in static fields, so every instance reads and writes the same values. Calls are
 * expected in this order: optionally set a region, then fetch or set the service token, then call
 * the application or file methods, which read the stored token as they build their headers.
 * Application responses are parsed into Gson JSON trees before they reach the listener, while file
 * and token responses arrive as a raw string or a deserialised object.
 */
package com.tallatia.mobile.core.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener;
import com.tallatia.mobile.core.listeners.TokenListener;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.onboardingsdk.client.TallatiaConstants;
import com.tallatia.mobile.verifime.listeners.OnVerifiMeQueryCompleteListener;

import java.util.HashMap;

/**
 * Each request method repeats the same steps: build the URL from the region-adjusted base, build
 * the headers, make sure the shared client exists, then query with a callback that logs and
 * forwards the outcome.
 */
public class VerifiMeApiClient {
    private static final String TAG = "VerifiMeApiClient";
    /**
     * Used only when a request finds the shared client not yet created.
     */
    private Context mContext;
    /**
     * Static, so it is created by the first request from any instance and then reused by all later
     * requests from every instance.
     */
    private static TallatiaOkHttp staticclient;
    private static String base_url;

    public String getBaseUrl() {
        return base_url;
    }

    // api-region string
    private static String api_region = "";

    /**
     * Shared by all instances; it is written on a successful token fetch and by setServiceToken,
     * and read by every authorised request when it builds its header.
     */
    private static ServiceToken service_token;

    /**
     * These paths are appended to the region-adjusted base URL; the ones with %s receive the
     * application id, e.g. "/applications/%s/fields" with "abc" gives "/applications/abc/fields".
     */
    private static final String VERIFIME_SERVICE_TOKEN = "/service/token";
    private static final String VERIFIME_FILES = "/files";
    private static final String VERIFIME_HEALTHCHECK = "/healthcheck";
    /**
     * Ends in a slash because getApplications concatenates the id directly after it.
     */
    private static final String VERIFIME_APPLICATIONS = "/applications/";
    private static final String VERIFIME_APPLICATIONS_FIELDS = "/applications/%s/fields";
    private static final String VERIFIME_APPLICATIONS_ATTACHMENTS = "/applications/%s/attachments";
    private static final String VERIFIME_APPLICATIONS_THEMES = "/applications/%s/themes";

    /**
     * The context is used only to obtain the shared TallatiaOkHttp instance.
     */
    public VerifiMeApiClient(Context context) {
        this.mContext = context;
    }

    public ServiceToken getServiceToken() {
        return service_token;
    }

    /**
     * Replaces the token for every instance, since the field is static, so a token obtained
     * earlier can be reused without a new fetch.
     */
    public void setServiceToken(ServiceToken token) {
        service_token = token;
    }

    /**
     * Requests a token with an empty header map, so no Authorization header is sent, and
     * deserialises the body with Gson into a ServiceToken.
     */
    public void getVerifiMeServiceToken(final TokenListener tokenListener) {
        Log.d(TAG, "call getVerifiMeServiceToken()");
        String url = getVerifimeUrlWithRegion(TallatiaConstants.VERIFIME_BASEURL) + VERIFIME_SERVICE_TOKEN + "?method=token";
        HashMap<String, String> headers = new HashMap();
        // Lazy creation of the shared client, repeated in every request method so that whichever
        // method runs first creates it.
        if (VerifiMeApiClient.staticclient == null) {
            VerifiMeApiClient.staticclient = TallatiaOkHttp.getInstance(mContext);
        }
        staticclient.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(final String response) {

                Log.d(TAG, "getVerifiMeServiceToken() response received");
                ServiceToken token = new Gson().fromJson(response, ServiceToken.class);

                // set token
                service_token = token;

                // The token is stored before the listener is told, so requests started from inside
                // onSuccess already use the new token.
                tokenListener.onSuccess(token);
            }

            @Override
            public void onError(int code, String response) {
                // Errors and failures are passed through unchanged, and the previously stored
                // token is kept.
                Log.e(TAG, "getVerifiMeServiceToken() onError = " + response);
                tokenListener.onError(code, response);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getVerifiMeServiceToken() onFailure = " + t.getMessage());
                tokenListener.onFailure(t);
            }
        });
    }

    /**
     * Removes every character outside A-Z, a-z and 0-9, so a stored region "eu_1" is returned as
     * "eu1"; a null or empty region returns an empty string.
     */
    public String getApiRegion()
    {
        String region = "";
        if (api_region != null && !api_region.isEmpty()) {
            region = api_region.replaceAll("[^A-Za-z0-9]", "");
        }

        Log.d(TAG, "API REGION: " + region);
        return region;
    }

    /**
     * Stored exactly as given; cleaning happens on each read in getApiRegion, so null is accepted
     * here and read back as no region.
     */
    public void setApiRegion(String region)
    {
        api_region = region;
    }

    /**
     * Treats baseUrl as a format pattern and fills its placeholder with "-" plus the cleaned
     * region, e.g. region "eu1" gives "-eu1"; with no region the placeholder gets an empty string.
     */
    public String getVerifimeUrlWithRegion(String baseUrl) {
        String region = getApiRegion();
        String regionSuffix = "";
        if (!region.isEmpty()) {
            regionSuffix = "-" + region;
        }
        else {
            regionSuffix = region;
        }

        return String.format(baseUrl, regionSuffix);
    }

    /**
     * Sends a GET with no Authorization header and only logs the outcome; with no listener, the
     * caller gets no result back.
     */
    public void getHealthcheck() {

        String url = getVerifimeUrlWithRegion(TallatiaConstants.VERIFIME_BASEURL) + VERIFIME_HEALTHCHECK + "?method=token";
        HashMap<String, String> headers = new HashMap();
        if (VerifiMeApiClient.staticclient == null) {
            VerifiMeApiClient.staticclient = TallatiaOkHttp.getInstance(mContext);
        }
        staticclient.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(final String response) {

                Log.d(TAG, "getHealthcheck() response = " + response);

            }

            @Override
            public void onError(int code, String response) {
                Log.e(TAG, "getHealthcheck() onError = " + response);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getHealthcheck() onFailure = " + t.getMessage());
            }
        });
    }

    /**
     * Fetches one application by id, appending the id as-is after "/applications/". The service
     * token must already be stored, because its token field is read here for the log and the
     * header.
     */
    public void getApplications(String application_id, final OnVerifiMeQueryCompleteListener listener) {
        String url = getVerifimeUrlWithRegion(TallatiaConstants.VERIFIME_BASEURL) +VERIFIME_APPLICATIONS + application_id + "?method=token";
        Log.d(TAG, "GET "+ url);
        Log.d(TAG, "service_token present=" + (service_token.token != null));
        final HashMap headers = new HashMap();
        // The header value is built from the stored token at call time, so replacing the token
        // later leaves requests already sent unaffected.
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + service_token.token);

        if (VerifiMeApiClient.staticclient == null) {
            VerifiMeApiClient.staticclient = TallatiaOkHttp.getInstance(mContext);
        }
        staticclient.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(final String response) {
                Log.d(TAG, "getApplications() response = " + response);
                // A null listener is allowed; the response is then only logged.
                if (listener != null) {
                    // The body is parsed into a JsonElement so the listener receives structured
                    // JSON; error bodies are parsed the same way below.
                    listener.onComplete(new JsonParser().parse(response));
                }
            }

            @Override
            public void onError(int code, String response) {
                Log.e(TAG, "getApplications() onError = " + response);
                if (listener != null) {
                    listener.onError(code, new JsonParser().parse(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Transport failures carry no body, so the Throwable is forwarded without parsing.
                Log.e(TAG, "getApplications() onFailure = " + t.getMessage());
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    /**
     * Follows the same flow as getApplications, except that the id is formatted into the fields
     * path.
     */
    public void getApplicationsFields(String application_id, final OnVerifiMeQueryCompleteListener listener) {
        String url = getVerifimeUrlWithRegion(TallatiaConstants.VERIFIME_BASEURL) +String.format(VERIFIME_APPLICATIONS_FIELDS, application_id) + "?method=token";
        Log.d(TAG, "GET "+ url);
        Log.d(TAG, "service_token present=" + (service_token.token != null));
        final HashMap headers = new HashMap();
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + service_token.token);

        if (VerifiMeApiClient.staticclient == null) {
            VerifiMeApiClient.staticclient = TallatiaOkHttp.getInstance(mContext);
        }
        staticclient.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(final String response) {
                Log.d(TAG, "getApplicationsFields() response = " + response);
                if (listener != null) {
                    listener.onComplete(new JsonParser().parse(response));
                }
            }

            @Override
            public void onError(int code, String response) {
                Log.e(TAG, "getApplicationsFields() onError = " + response);
                if (listener != null) {
                    listener.onError(code, new JsonParser().parse(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getApplicationsFields() onFailure = " + t.getMessage());
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    /**
     * Follows the same flow as getApplications, except that the id is formatted into the
     * attachments path.
     */
    public void getApplicationsAttachments(String application_id, final OnVerifiMeQueryCompleteListener listener) {
        String url = getVerifimeUrlWithRegion(TallatiaConstants.VERIFIME_BASEURL) +String.format(VERIFIME_APPLICATIONS_ATTACHMENTS, application_id) + "?method=token";
        Log.d(TAG, "GET "+ url);
        Log.d(TAG, "service_token present=" + (service_token.token != null));
        final HashMap headers = new HashMap();
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + service_token.token);

        if (VerifiMeApiClient.staticclient == null) {
            VerifiMeApiClient.staticclient = TallatiaOkHttp.getInstance(mContext);
        }
        staticclient.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(final String response) {
                Log.d(TAG, "getApplicationsAttachments() response = " + response);
                if (listener != null) {
                    listener.onComplete(new JsonParser().parse(response));
                }
            }

            @Override
            public void onError(int code, String response) {
                Log.e(TAG, "getApplicationsAttachments() onError = " + response);
                if (listener != null) {
                    listener.onError(code, new JsonParser().parse(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getApplicationsAttachments() onFailure = " + t.getMessage());
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    /**
     * Follows the same flow as getApplications, except that the id is formatted into the themes
     * path.
     */
    public void getApplicationsThemes(String application_id, final OnVerifiMeQueryCompleteListener listener) {
        String url = getVerifimeUrlWithRegion(TallatiaConstants.VERIFIME_BASEURL) +String.format(VERIFIME_APPLICATIONS_THEMES, application_id) + "?method=token";
        Log.d(TAG, "GET "+ url);
        Log.d(TAG, "service_token present=" + (service_token.token != null));
        final HashMap headers = new HashMap();
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + service_token.token);

        if (VerifiMeApiClient.staticclient == null) {
            VerifiMeApiClient.staticclient = TallatiaOkHttp.getInstance(mContext);
        }
        staticclient.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(final String response) {
                Log.d(TAG, "getApplicationsThemes() response = " + response);
                if (listener != null) {
                    listener.onComplete(new JsonParser().parse(response));
                }
            }

            @Override
            public void onError(int code, String response) {
                Log.e(TAG, "getApplicationsThemes() onError = " + response);
                if (listener != null) {
                    listener.onError(code, new JsonParser().parse(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "getApplicationsThemes() onFailure = " + t.getMessage());
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    /**
     * POSTs the request string as the body to the files path with the token header; unlike the GET
     * methods, it appends no "?method=token" query. The response goes to the listener as a raw
     * string, not parsed.
     */
    public void postVerifiMeFiles(String request, final OnTallatiaQueryCompleteListener listener){
        String url = getVerifimeUrlWithRegion(TallatiaConstants.VERIFIME_BASEURL) + VERIFIME_FILES;
        final HashMap headers = new HashMap();
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + service_token.token);

        if (VerifiMeApiClient.staticclient == null) {
            VerifiMeApiClient.staticclient = TallatiaOkHttp.getInstance(mContext);
        }
        Log.d(TAG, "call postVerifiMeFiles()");
        // Only this request passes options, with hideRawPostData enabled; every other method here
        // passes null options.
        TallatiaHttpOptions options = new TallatiaHttpOptions();
        options.hideRawPostData = true;
        staticclient.query(url, headers, null, request, TallatiaOkHttp.HTTP_POST, options, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(final String response) {
                Log.d(TAG, "response = " + response);
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int code, String response) {
                Log.e(TAG, "postVerifiMeFiles() onError = " + response);
                if (listener != null) {
                    // The error code and body are forwarded as received, with no JSON parsing.
                    listener.onError(code, response);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "postVerifiMeFiles() onFailure = " + t.getMessage());
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }
}
