/*
 * Wraps calls to the authorize service: each method builds a URL from the region-formatted
 * endpoint plus a path, adds a token Authorization header where the call needs one, and passes the
 * request to an HTTP client. That client is obtained through getInstance on first use unless one
 * was injected. Replies arrive asynchronously in a callback that logs them and then forwards them
 * to the caller's listener, sometimes after parsing them with Gson into a JsonElement, a model
 * class or a string list. The instance keeps shared state: the region, the service token, the base
 * URL and the client. Because the region is read again on every call, setApiRegion affects only
 * requests built after it runs.
 */
package com.tallatia.mobile.core.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.core.listeners.GenericTallatiaQueryCompleteListener;
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener;
import com.tallatia.mobile.core.listeners.TokenListener;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.onboardingsdk.client.TallatiaConstants;
import com.tallatia.mobile.onboardingsdk.listeners.OnAutoCompleteSuccessListener;
import com.tallatia.mobile.onboardingsdk.listeners.OnGetLivenessInstructionListener;
import com.tallatia.mobile.onboardingsdk.listeners.OnUrlObtainedListener;
import com.tallatia.mobile.onboardingsdk.models.AutoCompleteQuery;
import com.tallatia.mobile.onboardingsdk.models.LivenessTestInstructions;
import com.tallatia.mobile.verifime.listeners.OnVerifiMeQueryCompleteListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the authorize endpoints. Every URL except the autocomplete lookup starts from
 * TallatiaConstants.AUTHORIZE_DATA_ENDPOINT with the API region filled in. Most calls read
 * service_token.token, so a token must be set through getOnboardingServiceToken or setServiceToken
 * before them, or they throw a NullPointerException before any request is sent. The calls that
 * skip the token are getAuthorizeUrl, getOnboardingServiceToken, postDataSyncToken,
 * getAutoComplete and postDataSync.
 */
public class AuthV3ApiClient {

    private static final String TAG = "AuthV3ApiClient";
    /**
     * Path suffixes added after the regional endpoint. The suffixes containing %s are filled by
     * String.format before use; for example, PARTNERSCRIPTS with "abc" gives
     * "/partnerscripts/abc".
     */
    private static final String ONBOARDING_ATTACHMENTS = "/onboarding/attachments";
    private static final String VALIDATE_APPLICATION_ID = "/validate/application_id";
    private static final String ONBOARDING_SESSION = "/onboarding/session";
    private static final String ONBOARDING_SESSION_VERIFIEDPHONES = "/onboarding/session/verifiedphones";
    private static final String ONBOARDING_SESSION_COMPLETED = "/onboarding/session/completed";
    private static final String ONBOARDING_UPLOADCOMPLETE = "/onboarding/upload_complete";
    private static final String ONBOARDING_UPLOADSTEPCOMPLETE = "/onboarding/upload_step_complete";
    private static final String VERIFICATIONS_PHONE = "/verifications/phone";
    private static final String ONBOARDING_SESSION_STEPS = "/onboarding/session/steps";
    private static final String ONBOARDING_LIVENESS_TEST_INSTRUCTIONS = "/onboarding/liveness_test_instructions";
    /**
     * Shared by getAuthorizeUrl, getPartnerScriptInfo and getPartnerscripts; only the last two
     * append "?method=token" to it.
     */
    private static final String PARTNERSCRIPTS = "/partnerscripts/%s";
    private static final String PARTNERSCRIPTS_WORKFLOW = "/partnerscripts/workflow/%s";
    private static final String PROFILES_CLIENTOKEN_PROVIDER = "/profiles/client_token/%s";
    private static final String SERVICE_TOKEN = "/service/token";
    private static final String SERVICE_UPLOADTOKEN = "/service/upload_token";
    private static final String SERVICE_DATA_SYNC_TOKEN = "/service/data_sync_token";
    private static final String APPLICATIONS_APPCODE = "/applications/%s";
    private static final String ONBOARDING_WORKFLOWS_WORKFLOWID = "/onboarding/workflows/%s";
    /**
     * Takes two arguments in order, scope then application id; with "s1" and "42" it becomes
     * "/service/checkDuplicateAppId/s1/42".
     */
    private static final String SERVICE_CHECKDUPLICATION = "/service/checkDuplicateAppId/%s/%s";
    private static final String SERVICE_DATA_SYNC = "/service/data_sync";

    // Request method codes passed to TallatiaOkHttp.query()
    private static final int methodGET = 1;
    private static final int methodPOST = 2;
    private static final int methodPUT = 3;


    /**
     * The context is stored only so that getInstance can be called the first time a request needs
     * a client.
     */
    public AuthV3ApiClient(Context context) {
        this.mContext = context;
    }

    /**
     * Used only as the argument to getInstance when no client has been injected yet.
     */
    private Context mContext;
    /**
     * Null until a getAuthorizeUrl reply has been parsed; that callback is the only code that
     * writes it.
     */
    private String base_url;
    /**
     * Created lazily by each request method when still null, so a client passed to setStaticclient
     * before the first call replaces the default one.
     */
    private TallatiaOkHttp staticclient;
    /**
     * Holds the token read by the Authorization header of most calls; it is written by
     * getOnboardingServiceToken's success callback or by setServiceToken.
     */
    private ServiceToken service_token;
    /**
     * An empty string means no region suffix, so the endpoint format receives "".
     */
    private String api_region = "";

    /**
     * Returns null until getAuthorizeUrl has completed successfully at least once.
     */
    public String getBaseUrl() {
        return this.base_url;
    }

    /**
     * Has effect on later requests only; a request already handed to the previous client still
     * completes through that client.
     */
    public void setStaticclient(TallatiaOkHttp staticclient) {
        this.staticclient = staticclient;
    }


    /**
     * partialurl is appended after the regional endpoint and must begin with "/". requestMethod is only
     * used for logging and for the completion wrapper. The request is always sent with POST and
     * authenticated with service_token.
     */
    private void genericPostMethod(String partialurl, final String requestMethod, String queryData, TallatiaHttpOptions options, final OnTallatiaQueryCompleteListener listener) {
        // The URL is only the regional endpoint followed by partialurl, so any query string has to
        // be part of partialurl.
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT) + partialurl;


        Map<String, String> requestProperties = new HashMap<>();
        // Dereferences service_token here, before the client is touched, so a missing token throws
        // on the calling thread.
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);


        Log.d(TAG, "call " + requestMethod);
        // A null options object counts as "show the body", so only an options object with
        // hideRawPostData set keeps the body out of the log.
        if (options == null || !options.hideRawPostData) {
            Log.d(TAG, "Request: " + queryData);
        }
        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        // The null urlParameters argument means no query parameters are added. The wrapper
        // listener receives requestMethod as its label.
        staticclient.query(url, requestProperties, null, queryData, methodPOST, options, new GenericTallatiaQueryCompleteListener(TAG, requestMethod, listener));

    }

    /**
     * Returns the same object this client uses for its headers, so changes made to it through the
     * reference affect later requests.
     */
    public ServiceToken getServiceToken() {
        return this.service_token;
    }

    /**
     * Passing null clears the token, and every call that reads service_token.token will then throw
     * until a new token is set.
     */
    public void setServiceToken(ServiceToken serviceToken) {
        this.service_token = serviceToken;
    }

    /**
     * Authenticates with the token argument rather than the stored service token, so this call can
     * run before any service token exists. On success, base_url is overwritten and then passed to
     * the listener.
     */
    public void getAuthorizeUrl(String partnerscript, String token, final OnUrlObtainedListener listener) {

        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + String.format(PARTNERSCRIPTS, partnerscript);
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }

        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {

            @Override
            public void onComplete(String response) {
                Log.d(TAG, "response = " + response);
                try {
                    // A reply that is not a JSON object, or that lacks "base_url", throws here.
                    // The catch below turns that into onError with code 99 and the exception
                    // message, so a malformed reply never reaches onUrlObtained.
                    JsonObject jso = new JsonParser().parse(response).getAsJsonObject();
                    base_url = jso.get("base_url").getAsString();
                    listener.onUrlObtained(base_url);
                } catch (Exception ex) {
                    listener.onError(99, ex.getMessage());
                }
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getAuthorizeUrl() onError = " + errMsg);
                listener.onError(ec, errMsg);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getAuthorizeUrl() onFailure = " + ex.getMessage());
                listener.onFailure(ex);
            }
        });
    }

    /**
     * Fetches one partner script with the stored service token and passes the reply to the
     * listener as a parsed JsonElement rather than a string.
     */
    public void getPartnerScriptInfo(
            String partnerscript,
            final OnVerifiMeQueryCompleteListener queryCompleteListener) {

        String path = String.format(PARTNERSCRIPTS, partnerscript);
        String pathAndQuery = path + "?method=token";
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + pathAndQuery;
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getPartnerScriptInfo onComplete = " + responseData);
                // This parse is not guarded, so a reply body that is not valid JSON throws inside
                // the callback instead of reaching the listener's onError.
                JsonElement jsonresponse = new JsonParser().parse(responseData);
                queryCompleteListener.onComplete(jsonresponse);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getPartnerScriptInfo() onError = " + errMsg);
                // The error message is also parsed as JSON, so the listener's onError receives a
                // JsonElement. A plain-text message throws here instead of being delivered.
                JsonElement jsonresponse = new JsonParser().parse(errMsg);
                queryCompleteListener.onError(ec, jsonresponse);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getPartnerScriptInfo() onFailure = " + ex.getMessage());
                queryCompleteListener.onFailure(ex);
            }
        });
    }

    /**
     * Works like getPartnerScriptInfo but uses the workflow path; the id fills
     * PARTNERSCRIPTS_WORKFLOW, so "w1" requests "/partnerscripts/workflow/w1?method=token".
     */
    public void getPartnerScriptsWorkflow(
            String workflowid,
            final OnVerifiMeQueryCompleteListener queryCompleteListener) {

        String path = String.format(PARTNERSCRIPTS_WORKFLOW, workflowid);
        String pathAndQuery = path + "?method=token";
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + pathAndQuery;
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                // The log lines in these callbacks carry the getPartnerScriptInfo label, so
                // workflow replies appear under that name in the log.
                Log.d(TAG, "getPartnerScriptInfo onComplete = " + responseData);
                JsonElement jsonresponse = new JsonParser().parse(responseData);
                queryCompleteListener.onComplete(jsonresponse);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getPartnerScriptInfo() onError = " + errMsg);
                JsonElement jsonresponse = new JsonParser().parse(errMsg);
                queryCompleteListener.onError(ec, jsonresponse);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getPartnerScriptInfo() onFailure = " + ex.getMessage());
                queryCompleteListener.onFailure(ex);
            }
        });
    }

    /**
     * The only request that produces a service token. Its header map is left empty, so it goes out
     * without an Authorization header and does not depend on an earlier token.
     */
    public void getOnboardingServiceToken(final TokenListener tokenListener) {
        Log.d(TAG, "call getOnboardingServiceToken()");
        String pathAndQuery = SERVICE_TOKEN + "?method=token";
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT) + pathAndQuery;

        Map<String, String> requestProperties = new HashMap<>();
        if (staticclient == null) {
            staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getOnboardingServiceToken() response received");
                // Gson maps the reply onto ServiceToken; a JSON null body yields null, which is
                // stored and passed on as it is.
                ServiceToken serviceToken = new Gson().fromJson(responseData, ServiceToken.class);
                // The token is stored before the listener runs, so the listener can immediately
                // start calls that read service_token.token.
                service_token = serviceToken;
                tokenListener.onSuccess(serviceToken);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getOnboardingServiceToken() onError = " + errMsg);
                tokenListener.onError(ec, errMsg);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getOnboardingServiceToken() onFailure = " + ex.getMessage());
                tokenListener.onFailure(ex);
            }
        });
    }

    /**
     * The caller's listener may be null, because every callback checks it; the request is still
     * sent and only logged.
     */
    public void getOnboardingSessionSteps(final OnTallatiaQueryCompleteListener listener) {
        Log.d(TAG, "call getOnboardingSessionSteps()");
        String pathAndQuery = ONBOARDING_SESSION_STEPS + "?method=token";
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT) + pathAndQuery;
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getOnboardingSessionSteps() response = " + responseData);
                if (listener != null) {
                    listener.onComplete(responseData);
                }
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getOnboardingSessionSteps() onError = " + errMsg);
                if (listener != null) {
                    listener.onError(ec, errMsg);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getOnboardingSessionSteps() onFailure = " + ex.getMessage());
                if (listener != null) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    /**
     * The partner script code fills the workflow path; "p1" becomes
     * "/onboarding/workflows/p1?method=token". The raw reply string is forwarded, and a null
     * listener is tolerated.
     */
    public void getOnboardingWorkflows(final String partnerScriptCode, final OnTallatiaQueryCompleteListener listener) {
        Log.d(TAG, "call getOnboardingWorkflows()");
        String path = String.format(ONBOARDING_WORKFLOWS_WORKFLOWID, partnerScriptCode);
        String pathAndQuery = path + "?method=token";
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT) + pathAndQuery;
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getOnboardingWorkflows() response = " + responseData);
                if (listener != null) {
                    listener.onComplete(responseData);
                }
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getOnboardingWorkflows() onError = " + errMsg);
                if (listener != null) {
                    listener.onError(ec, errMsg);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getOnboardingWorkflows() onFailure = " + ex.getMessage());
                if (listener != null) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    /**
     * Same partner script path as getPartnerScriptInfo, but the reply is forwarded unparsed as a
     * string and a null listener is allowed.
     */
    public void getPartnerscripts(String partnerScriptCode, final OnTallatiaQueryCompleteListener listener) {
        Log.d(TAG, "call getPartnerscripts()");
        String path = String.format(PARTNERSCRIPTS, partnerScriptCode);
        String pathAndQuery = path + "?method=token";
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT) + pathAndQuery;
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getPartnerscripts() response = " + responseData);
                if (listener != null) {
                    listener.onComplete(responseData);
                }
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getPartnerscripts() onError = " + errMsg);
                if (listener != null) {
                    listener.onError(ec, errMsg);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getPartnerscripts() onFailure = " + ex.getMessage());
                if (listener != null) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    /**
     * Sends the three values as URL parameters, not in a body; index 3 is sent as part_index "3".
     * The listener must be non-null, because the callbacks call it without a check.
     */
    public void getServiceUploadToken(
            String documentTypeId, int index, String meta,
            final OnTallatiaQueryCompleteListener listener) {
        Log.d(TAG, "call getServiceUploadToken()");
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + SERVICE_UPLOADTOKEN;

        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        Map<String, String> urlParameters = new HashMap<>();
        urlParameters.put("document_type_id", documentTypeId);
        urlParameters.put("part_index", String.valueOf(index));
        // The meta value goes into the map unchanged; how a null value is encoded depends on the
        // client's query handling.
        urlParameters.put("meta", meta);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, urlParameters, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getServiceUploadToken() response = " + responseData);
                listener.onComplete(responseData);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getServiceUploadToken() onError = " + errMsg);
                listener.onError(ec, errMsg);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getServiceUploadToken() onFailure = " + ex.getMessage());
                listener.onFailure(ex);
            }
        });
    }

    /**
     * Same path as getServiceUploadToken, but the JSON is sent as a POST body instead of URL
     * parameters. The log lines reuse the getServiceUploadToken label.
     */
    public void postServiceUploadToken(String jsonData, final OnTallatiaQueryCompleteListener listener) {
        Log.d(TAG, "call postServiceUploadToken()");
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + SERVICE_UPLOADTOKEN;

        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, jsonData, methodPOST, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getServiceUploadToken() response = " + responseData);
                listener.onComplete(responseData);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getServiceUploadToken() onError = " + errMsg);
                listener.onError(ec, errMsg);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getServiceUploadToken() onFailure = " + ex.getMessage());
                listener.onFailure(ex);
            }
        });
    }

    /**
     * The null header map means no Authorization header is sent, so this call works without a
     * service token.
     */
    public void postDataSyncToken(String jsonData, final OnTallatiaQueryCompleteListener listener) {
        Log.d(TAG, "call postDataSyncToken()");
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + SERVICE_DATA_SYNC_TOKEN;

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, null, null, jsonData, methodPOST, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "postDataSyncToken() response = " + responseData);
                listener.onComplete(responseData);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "postDataSyncToken() onError = " + errMsg);
                listener.onError(ec, errMsg);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "postDataSyncToken() onFailure = " + ex.getMessage());
                listener.onFailure(ex);
            }
        });
    }

    /**
     * The reply is deserialized with Gson into LivenessTestInstructions before the listener sees
     * it. A body that does not match that shape throws inside the callback.
     */
    public void getOnboardingLivenessTestInstructions(final OnGetLivenessInstructionListener livenessInstructionListener) {
        Log.d(TAG, "call getOnboardingLivenessTestInstructions()");
        String pathAndQuery = ONBOARDING_LIVENESS_TEST_INSTRUCTIONS + "?method=token";
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT) + pathAndQuery;
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getOnboardingLivenessTestInstructions() response = " + responseData);
                LivenessTestInstructions instructions = new Gson().fromJson(responseData, LivenessTestInstructions.class);
                livenessInstructionListener.onComplete(instructions);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getOnboardingLivenessTestInstructions() onError = " + errMsg);
                livenessInstructionListener.onError(ec, errMsg);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getOnboardingLivenessTestInstructions() onFailure = " + ex.getMessage());
                livenessInstructionListener.onFailure(ex);
            }
        });
    }

    /**
     * Builds the path from scope and application id in that order and appends "?method=token". The
     * raw reply string is forwarded to the listener.
     */
    public void getCheckDuplicateAppId(
            @NonNull String scope,
            @NonNull String applicationId,
            @NonNull final OnTallatiaQueryCompleteListener listener) {

        Log.d(TAG, "call getCheckDuplicateAppId()");

        String duplicateApp = String.format(SERVICE_CHECKDUPLICATION, scope, applicationId);
        String duplicateAppId = duplicateApp + "?method=token";
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + duplicateAppId;

        final Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getCheckDuplicateAppId() response = " + responseData);
                listener.onComplete(responseData);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getCheckDuplicateAppId() onError = " + errMsg);
                listener.onError(ec, errMsg);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getCheckDuplicateAppId() onFailure = " + ex.getMessage());
                listener.onFailure(ex);
            }
        });
    }

    /**
     * Unlike most GET calls here, this URL gets no "?method=token" suffix; only the Authorization
     * header carries the token. Both the reply and the error message are parsed to JsonElement
     * before the listener sees them.
     */
    public void getApplications(
            @NonNull final String applicationId,
            @NonNull final OnVerifiMeQueryCompleteListener listener) {

        Log.d(TAG, "call getApplications()");

        String applicationsAppCode = String.format(APPLICATIONS_APPCODE, applicationId);
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + applicationsAppCode;

        final Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "getApplications() response = " + responseData);
                listener.onComplete(new JsonParser().parse(responseData));
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getApplications() onError = " + errMsg);
                // If errMsg is not JSON, this parse throws and the listener's onError is never
                // called.
                listener.onError(ec, new JsonParser().parse(errMsg));
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getApplications() onFailure = " + ex.getMessage());
                listener.onFailure(ex);
            }
        });
    }

    /**
     * Same URL as getApplications, with the query string supplied to the client as the single
     * parameter "q". For example, query "abc" is sent as q=abc, with encoding left to the client.
     */
    public void getApplicationsWithQuery(
            @NonNull final String applicationId,
            @NonNull final String query,
            @NonNull final OnVerifiMeQueryCompleteListener listener) {

        Log.d(TAG, "call getApplicationsWithQuery()");

        String applicationsAppCode = String.format(APPLICATIONS_APPCODE, applicationId);
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + applicationsAppCode;

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("q", query);

        final Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, queryParams, null, methodGET, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                // The query text is included in every log line here, so each search term appears
                // in the log.
                Log.d(TAG, "getApplicationsWithQuery(" + query + ") response = " + responseData);
                listener.onComplete(new JsonParser().parse(responseData));
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getApplicationsWithQuery(" + query + ") onError = " + errMsg);
                listener.onError(ec, new JsonParser().parse(errMsg));
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getApplicationsWithQuery(" + query + ") onFailure = " + ex.getMessage());
                listener.onFailure(ex);
            }
        });


    }

    /**
     * Forwards to the two-argument overload; the requestMethod argument is not used.
     */
    @Deprecated
    public void postOnboardingSession(String jsonData, String requestMethod, OnTallatiaQueryCompleteListener listener) {
        postOnboardingSession(jsonData, listener);
    }

    /**
     * Passes a path relative to the endpoint, because genericPostMethod adds the regional prefix
     * and the token header itself.
     */
    public void postOnboardingSession(String jsonData, OnTallatiaQueryCompleteListener listener) {
        String url = ONBOARDING_SESSION;

        genericPostMethod(url, "postOnboardingSession()", jsonData, null, listener);
    }

    /**
     * Same POST path as the other session calls. The label passed here is what the wrapper
     * listener and the request log show.
     */
    public void postOnboardingSessionCompleted(String jsonData, OnTallatiaQueryCompleteListener listener) {
        String url = ONBOARDING_SESSION_COMPLETED;
        genericPostMethod(url, "postOnboardingSessionCompleted()", jsonData, null, listener);
    }


    /**
     * POSTs the upload-complete body through genericPostMethod with default options, so the body
     * is logged.
     */
    public void postOnboardingUploadComplete(String jsonData, OnTallatiaQueryCompleteListener listener) {
        String url = ONBOARDING_UPLOADCOMPLETE;
        genericPostMethod(url, "postOnboardingUploadComplete()", jsonData, null, listener);

    }

    /**
     * Builds its own request instead of using genericPostMethod, because there is no caller body
     * to send: the body is an empty string. A null listener is allowed, unlike in
     * genericPostMethod callers.
     */
    public void postOnboardingUploadStepComplete(final OnTallatiaQueryCompleteListener listener) {
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + ONBOARDING_UPLOADSTEPCOMPLETE;

        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        // Logs an empty request label, because this call has no body to print.
        Log.d(TAG, "Request: ");
        staticclient.query(url, requestProperties, null, "", methodPOST, null, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "postOnboardingUploadStepCompletefinal() response = " + responseData);
                if (listener != null) {
                    listener.onComplete(responseData);
                }
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "postOnboardingUploadStepCompletefinal() onError = " + errMsg);
                if (listener != null) {
                    listener.onError(ec, errMsg);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "postOnboardingUploadStepCompletefinal() onFailure = " + ex.getMessage());
                if (listener != null) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    /**
     * Sets hideRawPostData, so genericPostMethod skips logging this body. The partner script code
     * fills the path first; "p1" becomes "/profiles/client_token/p1".
     */
    public void postProfilesClientToken(String partnerScriptCode, String jsonData, OnTallatiaQueryCompleteListener listener) {
        String url = String.format(PROFILES_CLIENTOKEN_PROVIDER, partnerScriptCode);

        TallatiaHttpOptions options = new TallatiaHttpOptions();
        options.hideRawPostData = true;

        genericPostMethod(url, "postProfilesClientToken()", jsonData, options, listener);

    }

    /**
     * Removes every character outside A–Z, a–z and 0–9; "eu-west_1" becomes "euwest1". A null or
     * empty region returns "". Because the result is logged each time, every URL build logs it as
     * well.
     */
    public String getApiRegion() {
        String region = "";
        String rawRegion = api_region;
        if (rawRegion != null && !rawRegion.isEmpty()) {
            region = rawRegion.replaceAll("[^A-Za-z0-9]", "");
        }
        Log.d(TAG, "API REGION: " + region);
        return region;
    }

    /**
     * Stores the raw value and leaves it unsanitized; cleaning happens on each read through
     * getApiRegion, so null is accepted here.
     */
    public void setApiRegion(String region) {
        api_region = region;
    }

    /**
     * Adds a dash before a non-empty region and substitutes it into the format's placeholder. With
     * region "eu", "auth%s" becomes "auth-eu"; with no region it becomes "auth". A format without
     * %s ignores the region, since extra format arguments are unused.
     */
    public String getAuthorizeUrlWithRegion(String format) {
        String region = getApiRegion();
        if (!region.isEmpty()) {
            region = "-" + region;
        }
        return String.format(format, region);
    }

    /**
     * The only call that does not use the regional endpoint. The URL is built by plain
     * concatenation from the query's region, collection, version and text, so each must already be
     * in URL-ready form. The request has no Authorization header.
     */
    public void getAutoComplete(AutoCompleteQuery autoCompleteQuery, final OnAutoCompleteSuccessListener listener) {

        String autocompleteUrl = "https://lookup.example";
        String region = autoCompleteQuery.getRegion();
        String collection = autoCompleteQuery.getCollection();
        String version = autoCompleteQuery.getVersion();
        String q = autoCompleteQuery.getQuery();
        String url = autocompleteUrl + "/autocomplete/" + region + "/" +
                collection + "/" + version + "?q=" + q;

        Map<String, String> requestProperties = new HashMap<>();

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        staticclient.query(url, requestProperties, null, null, methodGET, null, new OnTallatiaQueryCompleteListener() {

            @Override
            public void onComplete(String responseData) {
                Log.d(TAG, "response = " + responseData);
                // An empty list is the default, so a null or empty reply reaches the listener as
                // an empty list rather than null.
                ArrayList<String> data = new ArrayList<>();
                Type type = new TypeToken<List<String>>() {
                }.getType();
                if (responseData != null && !responseData.isEmpty()) {
                    // Parses the reply as a JSON array of strings; a reply of another shape throws
                    // inside this callback.
                    data = new Gson().fromJson(responseData, type);
                }
                listener.onAutoCompleteSuccess(data);
            }

            @Override
            public void onError(int ec, String errMsg) {
                Log.e(TAG, "getAutoComplete() onError = " + errMsg);
                listener.onAutoCompleteError(ec, errMsg);
            }

            @Override
            public void onFailure(Throwable ex) {
                Log.e(TAG, "getAutoComplete() onFailure = " + ex.getMessage());
                listener.onAutoCompleteFailure(ex);
            }
        });

    }

    /**
     * The requestMethod argument is ignored; the fixed label is what genericPostMethod logs.
     */
    public void postOnboardingAttachments(String jsonData, String requestMethod, OnTallatiaQueryCompleteListener listener) {
        String url = ONBOARDING_ATTACHMENTS;
        genericPostMethod(url, "postOnboardingAttachments()", jsonData, null, listener);

    }

    /**
     * Sends the caller's JSON through genericPostMethod to the validate path, with logging and the
     * token header applied there.
     */
    public void postValidateApplicationId(String jsonData, OnTallatiaQueryCompleteListener listener) {
        String url = VALIDATE_APPLICATION_ID;
        genericPostMethod(url, "postValidateApplicationId()", jsonData, null, listener);

    }

    /**
     * POSTs the verified-phone data to the session path through genericPostMethod.
     */
    public void postOnboardingSessionVerifiedphones(String jsonData, OnTallatiaQueryCompleteListener listener) {
        String url = ONBOARDING_SESSION_VERIFIEDPHONES;
        genericPostMethod(url, "postOnboardingSessionVerifiedphones()", jsonData, null, listener);

    }

    /**
     * Uses the same path as putVerificationsPhone; only the HTTP method differs, POST here.
     */
    public void postVerificationsPhone(String jsonData, OnTallatiaQueryCompleteListener listener) {
        String url = VERIFICATIONS_PHONE;
        genericPostMethod(url, "postVerificationsPhone()", jsonData, null, listener);

    }

    /**
     * Repeats genericPostMethod's steps but sends with the PUT code, because genericPostMethod
     * always sends POST. The body is always logged, since no options are used.
     */
    public void putVerificationsPhone(String jsonData, final OnTallatiaQueryCompleteListener listener) {
        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + VERIFICATIONS_PHONE;

        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Authorization", "X-QUERY-DIGEST method=token&token=" + this.service_token.token);

        final String requestMethod = "putVerificationsPhone()";

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }
        Log.d(TAG, "Request: " + jsonData);
        staticclient.query(url, requestProperties, null, jsonData, methodPUT, null,
                new GenericTallatiaQueryCompleteListener(TAG, requestMethod, listener));

    }

    /**
     * Sends without a header map, so no token is needed. The caller's listener is passed straight
     * to the client without the logging wrapper, so no reply is logged here.
     */
    public void postDataSync(String jsonData, final OnTallatiaQueryCompleteListener listener) {

        String url = getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT)
                + SERVICE_DATA_SYNC;

        if (this.staticclient == null) {
            this.staticclient = TallatiaOkHttp.getInstance(this.mContext);
        }

        Log.d(TAG, "Request: " + jsonData);
        staticclient.query(url, null, null, jsonData, methodPOST, null, listener);
    }


}
