/*
 * Gives one shared entry point to the onboarding and VerifiMe backend. Most requests go through an
 * auth client, while file uploads and their completion calls go through a binary client.
 * requestAuthorizeV3ServiceToken fetches a service token, moves its expiry onto the device clock
 * with a five-minute margin, and saves it both in the auth client and in TallatiaCoreInfo.
 * isTokenExpired can then restore that token after a restart. Binary file posts read the token
 * from the auth client, so a token must be held there before they run. Most request methods wrap
 * the caller's listener so each outcome is logged before it is passed on, and a null listener is
 * allowed.
 */
package com.tallatia.mobile.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tallatia.mobile.core.http.AuthV3ApiClient;
import com.tallatia.mobile.core.http.BinaryApiClient;
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener;
import com.tallatia.mobile.core.listeners.TokenListener;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.onboardingsdk.listeners.OnAutoCompleteSuccessListener;
import com.tallatia.mobile.onboardingsdk.listeners.OnGetLivenessInstructionListener;
import com.tallatia.mobile.onboardingsdk.listeners.OnUrlObtainedListener;
import com.tallatia.mobile.onboardingsdk.models.AutoCompleteQuery;
import com.tallatia.mobile.onboardingsdk.models.Chunk;
import com.tallatia.mobile.onboardingsdk.models.DataSync;
import com.tallatia.mobile.onboardingsdk.models.DataSyncToken;
import com.tallatia.mobile.onboardingsdk.models.OnboardingSessionVerifiedPhones;
import com.tallatia.mobile.onboardingsdk.models.ServiceUploadToken;
import com.tallatia.mobile.onboardingsdk.models.ValidateApplicationId;
import com.tallatia.mobile.onboardingsdk.models.VerificationPhone;
import com.tallatia.mobile.onboardingsdk.models.VerificationsPhone;
import com.tallatia.mobile.onboardingsdk.utils.FileUtils;
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration;
import com.tallatia.mobile.verifime.listeners.OnVerifiMeQueryCompleteListener;

import java.util.ArrayList;

public class AuthV3ApiManager {
    private static final String TAG = AuthV3ApiManager.class.getSimpleName();

    /**
     * Lazily created single instance. getInstance assigns it under the class lock.
     */
    private static AuthV3ApiManager instance = null;

    // API clients
    private AuthV3ApiClient authClient;
    private BinaryApiClient binClient;

    /**
     * Private, so the only way to get an instance is getInstance, which is also where both clients
     * are created.
     */
    private AuthV3ApiManager() {}

    /**
     * Only the first call builds the instance and its two clients. Later calls return the same
     * object and ignore their context. Both clients receive the application context rather than
     * the context passed in.
     */
    public static AuthV3ApiManager getInstance(final Context context) {
        synchronized (AuthV3ApiManager.class) {
            if (instance == null) {
                instance = new AuthV3ApiManager();
                instance.authClient = new AuthV3ApiClient(context.getApplicationContext());
                instance.binClient = new BinaryApiClient(context.getApplicationContext());
            }
        }
        // Read after leaving the synchronized block. The reference is set only once, so every
        // caller gets the same object.
        return instance;
    }

    /**
     * Replaces the auth client. Every later request, token check and region change then goes to
     * the new client.
     */
    public void setAuthClient(final AuthV3ApiClient authClient) {
        this.authClient = authClient;
    }

    /**
     * Replaces the binary client used for file posts and completion calls.
     */
    public void setBinaryApiClient(final BinaryApiClient binClient) {
        this.binClient = binClient;
    }

    /**
     * Asks the auth client for a new onboarding service token. On success the token is rebased and
     * saved before the caller hears about it. Errors and failures are only logged and forwarded.
     */
    public void requestAuthorizeV3ServiceToken(final TokenListener listener) {
        authClient.getOnboardingServiceToken(new TokenListener() {
            @Override
            public void onSuccess(@NonNull ServiceToken serviceToken) {
                // Calculate expiration and update current service token, minus five minutes (300 seconds).
                long tokenDuration = serviceToken.expiration_time - serviceToken.timestamp;
                // The server's lifetime is added to the device's current time, so any offset
                // between server and device clocks does not matter. Example: timestamp 1000 and
                // expiration 4600 give a duration of 3600; with the device at 50000 seconds, the
                // new expiration is 50000 + 3600 − 300 = 53300.
                serviceToken.expiration_time = (System.currentTimeMillis() / 1000) + tokenDuration - 300;
                // From here on, getServiceToken and the binary posts use this token with its
                // rewritten expiration in seconds.
                authClient.setServiceToken(serviceToken);

                // Store the token and its expiration for future use.
                TallatiaCoreInfo.setCoreInfo("authv3_service_token", serviceToken.token);
                // Saved as a decimal string. isTokenExpired reads it back through
                // getStoredAuthv3Token when the auth client holds no token.
                TallatiaCoreInfo.setCoreInfo("authv3_service_token_expiration", String.valueOf(serviceToken.expiration_time));

                // The token is stored even when no listener was given, so a caller can request it
                // without a callback.
                if (listener != null) {
                    listener.onSuccess(serviceToken);
                }
            }

            @Override
            public void onError(int statusCode, String response) {
                // The error is forwarded unchanged, and the auth client keeps whatever token it
                // already had.
                Log.e(TAG, "requestAuthorizeV3ServiceToken() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
                Log.e(TAG, "requestAuthorizeV3ServiceToken() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * Check if current token is expired/invalid, falling back to the stored token if none is set.
     * @return true if the token is missing or has expired.
     */
    public boolean isTokenExpired() {
        // Starts as true, so a missing token, or one whose token string is null, reports as
        // expired.
        boolean expired = true;
        ServiceToken token = authClient.getServiceToken();
        long currentTimestamp = System.currentTimeMillis() / 1000L;

        // If token doesn't exist, try to retrieve the stored one
        if (token == null) {
            // After a process restart the auth client is empty, and this fallback reloads the
            // token saved by requestAuthorizeV3ServiceToken.
            token = TallatiaCoreInfo.getStoredAuthv3Token();
        }

        if (token != null && token.token != null) {
            Log.d(TAG, "Stored expiration time: " + token.expiration_time);
            Log.d(TAG, "Current timestamp:      " + currentTimestamp);

            // Update the AuthV3Client service token and then compare the remaining seconds to the current timestamp
            authClient.setServiceToken(token);
            // Both values are in seconds. The strict comparison means an expiration of 53300
            // counts as valid at 53299 and as expired at 53300.
            if (token.expiration_time > currentTimestamp) {
                expired = false;
            }
        }

        return expired;
    }

    public void postProfilesClientToken(final String token,
                                        final String embedUrl,
                                        final String data,
                                        final OnTallatiaQueryCompleteListener listener) {
        authClient.postProfilesClientToken(token, data, listener);
    }

    /**
     * Can be null when no token has been fetched or restored yet.
     */
    public ServiceToken getServiceToken() {
        return authClient.getServiceToken();
    }

    public String getBaseUrl() {
        return authClient.getBaseUrl();
    }

    public String getApiRegion() {
        return authClient.getApiRegion();
    }

    /**
     * Sets both clients to the same region, so auth requests and binary uploads go to one region.
     */
    public void setApiRegion(String apiRegion) {
        authClient.setApiRegion(apiRegion);
        binClient.setApiRegion(apiRegion);
    }

    public void getAuthorizeUrl(String region, String codeChallenge, final OnUrlObtainedListener listener) {
        authClient.getAuthorizeUrl(region, codeChallenge, listener);
    }

    public String getAuthorizeUrlWithRegion(String region) {
        return authClient.getAuthorizeUrlWithRegion(region);
    }

    public void getAutoComplete(final AutoCompleteQuery autoCompleteQuery,
                                final OnAutoCompleteSuccessListener listener) {
        authClient.getAutoComplete(autoCompleteQuery, listener);
    }

    /**
     * Passes the token and application id to the auth client and wraps the listener. Each of its
     * three outcomes is logged and then forwarded only when a listener exists.
     */
    public void getCheckDuplicateAppId(final Context context,
                                       @NonNull final String tallatiaToken,
                                       @NonNull String payloadApplicationId,
                                       final OnTallatiaQueryCompleteListener listener) {
        // The same wrap-log-forward pattern is used by the token, data sync and VerifiMe query
        // methods below. The wrapper never changes the response.
        authClient.getCheckDuplicateAppId(tallatiaToken, payloadApplicationId, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String response) {
                Log.d(TAG, "getCheckDuplicateAppId() Complete! response: " + response);
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int statusCode, String response) {
                Log.e(TAG, "getCheckDuplicateAppId() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "getCheckDuplicateAppId() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }


    public void getOnboardingLivenessTestInstructions(OnGetLivenessInstructionListener onGetLivenessInstructionListener) {
        authClient.getOnboardingLivenessTestInstructions(onGetLivenessInstructionListener);
    }

    /**
     * Requests an upload token for the given document type and purpose, using the service token
     * passed in by the caller rather than the stored one.
     */
    public void getServiceUploadToken(
            String serviceToken,
            int docTypeId,
            String serviceUploadPurpose,
            final OnTallatiaQueryCompleteListener listener
    ) {
        authClient.getServiceUploadToken(serviceToken, docTypeId, serviceUploadPurpose, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String response) {
                Log.d(TAG, "getServiceUploadToken() Complete! response: " + response);
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int statusCode, String response) {
                Log.e(TAG, "getServiceUploadToken() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "getServiceUploadToken() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * FileUtils turns the model into the request body string before the auth client posts it.
     */
    public void postServiceUploadToken(ServiceUploadToken serviceUploadToken, final OnTallatiaQueryCompleteListener listener) {
        String strServiceUploadToken = FileUtils.getInstance().generateServiceUploadTokenBody(serviceUploadToken);
        authClient.postServiceUploadToken(strServiceUploadToken, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String response) {
                Log.d(TAG, "postServiceUploadToken() Complete! response: " + response);
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int statusCode, String response) {
                Log.e(TAG, "postServiceUploadToken() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "postServiceUploadToken() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * Builds the request body from the data sync model through FileUtils, then posts it through
     * the auth client with a logging wrapper.
     */
    public void postDataSyncToken(DataSyncToken dataSyncToken, final OnTallatiaQueryCompleteListener listener) {
        String strDataSyncToken = FileUtils.getInstance().generateDataSyncTokenBody(dataSyncToken);
        authClient.postDataSyncToken(strDataSyncToken, new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String response) {
                Log.d(TAG, "postDataSyncToken() Complete! response: " + response);
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int statusCode, String response) {
                Log.e(TAG, "postDataSyncToken() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "postDataSyncToken() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * The response arrives as a Gson JsonElement, not a string, so this uses the VerifiMe listener
     * type.
     */
    public void getApplications(final Context context,
                                @NonNull final String tallatiaToken,
                                final OnVerifiMeQueryCompleteListener listener) {
        authClient.getApplications(tallatiaToken, new OnVerifiMeQueryCompleteListener() {
            @Override
            public void onComplete(JsonElement response) {
                Log.d(TAG, "getApplications() Complete! response: " + response);
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int statusCode, JsonElement response) {
                Log.e(TAG, "getApplications() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "getApplications() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * Fetches partner script information with the given token and forwards the JSON result.
     */
    public void getPartnerScriptInfo(@NonNull final String tallatiaToken,
                                     final OnVerifiMeQueryCompleteListener listener) {
        authClient.getPartnerScriptInfo(tallatiaToken, new OnVerifiMeQueryCompleteListener() {
            @Override
            public void onComplete(JsonElement response) {
                Log.d(TAG, "getPartnerScriptInfo() Complete! response: " + response);
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int statusCode, JsonElement response) {
                Log.e(TAG, "getPartnerScriptInfo() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "getPartnerScriptInfo() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * Fetches the partner script workflow with the given token. Its three outcomes are logged and
     * forwarded like the other query methods.
     */
    public void getPartnerScriptsWorkflow(@NonNull final String tallatiaToken,
                                          final OnVerifiMeQueryCompleteListener listener) {
        authClient.getPartnerScriptsWorkflow(tallatiaToken, new OnVerifiMeQueryCompleteListener() {
            @Override
            public void onComplete(JsonElement response) {
                Log.d(TAG, "getPartnerScriptInfo() Complete! response: " + response);
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int statusCode, JsonElement response) {
                Log.e(TAG, "getPartnerScriptInfo() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "getPartnerScriptInfo() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * Sends the query string along with the token, and the result is forwarded as JSON.
     */
    public void getApplicationsWithQuery(final Context context,
                                         @NonNull final String tallatiaToken,
                                         @NonNull final String query,
                                         final OnVerifiMeQueryCompleteListener listener) {
        authClient.getApplicationsWithQuery(tallatiaToken, query, new OnVerifiMeQueryCompleteListener() {

            @Override
            public void onComplete(JsonElement response) {
                Log.d(TAG, "getApplicationsWithQuery() Complete! response: " + response.toString());
                if (listener != null) {
                    listener.onComplete(response);
                }
            }

            @Override
            public void onError(int statusCode, JsonElement response) {
                Log.e(TAG, "getApplicationsWithQuery() Error! code:" + statusCode + " response:" + response);
                if (listener != null) {
                    listener.onError(statusCode, response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "getApplicationsWithQuery() Failure! message:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    public void postOnboardingUploadComplete(String uploadToken,
                                             final OnTallatiaQueryCompleteListener listener) {
        // The upload token is placed verbatim between quotes to form the JSON body. For example,
        // abc gives {"upload_token":"abc"}.
        String body = "{\"upload_token\":\"" + uploadToken + "\"}";
        authClient.postOnboardingUploadComplete(body, listener);
    }

    public void postBinaryUploadComplete(String uploadToken,
                                         final OnTallatiaQueryCompleteListener listener) {
        String body = "{\"upload_token\":\"" + uploadToken + "\"}";
        // Sends the service token the auth client currently holds, so a token must have been
        // fetched or restored first.
        binClient.postComplete(authClient.getServiceToken().token, body, listener);
    }

    public void postBinaryDataSyncComplete(String uploadToken,
                                           final OnTallatiaQueryCompleteListener listener) {
        // Same body format as the other completion calls.
        String body = "{\"upload_token\":\"" + uploadToken + "\"}";
        // Data sync uploads are completed without a service token
        binClient.postComplete(null, body, listener);
    }

    public void postBinaryApiFiles(String fileToken,
                                   String fileName,
                                   String fileHash,
                                   String mimeType,
                                   final OnTallatiaQueryCompleteListener listener) {
        // The short form sends empty strings for the origin application id, the origin partner
        // script id and the user id.
        postBinaryApiFiles(fileToken, fileName, fileHash, mimeType, "", "", "", listener);
    }

    public void postBinaryApiFiles(String fileToken,
                                   String fileName,
                                   String fileHash,
                                   String mimeType,
                                   String upUserId,
                                   final OnTallatiaQueryCompleteListener listener) {
        // Passes the user id through, but the origin application id and origin partner script id
        // are sent as empty strings.
        postBinaryApiFiles(fileToken, fileName, fileHash, mimeType, "", "", upUserId, listener);
    }

    public void postBinaryApiFiles(String fileToken,
                                   String fileName,
                                   String fileHash,
                                   String mimeType,
                                   String originApplicationId,
                                   String originAppPartnerScriptId,
                                   String upUserId,
                                   final OnTallatiaQueryCompleteListener listener) {
        // This configuration object is shared. The defaults written below stay on it, so later
        // uploads reuse them instead of reading TallatiaCoreInfo again.
        OnboardingConfiguration.VerifiMeInfo verifiMeInfo = OnboardingConfiguration.Companion.getInstance().getVerifiMeInfo();

        // Fill in missing values: an empty application code, the rest from TallatiaCoreInfo
        if (verifiMeInfo.getApplicationCode() == null) {
            // Only the application code falls back to an empty string. The partner script id and
            // application id come from stored core info, which may itself be null.
            verifiMeInfo.setApplicationCode("");
        }
        if (verifiMeInfo.getPartnerScriptId() == null) {
            verifiMeInfo.setPartnerScriptId(TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding"));
        }
        if (verifiMeInfo.getApplicationId() == null) {
            verifiMeInfo.setApplicationId(TallatiaCoreInfo.getCoreInfo("application_id"));
        }

        // The request timestamp is in milliseconds, whereas the token times above are in seconds.
        String ts = Long.toString(System.currentTimeMillis());
        String body = FileUtils.getInstance().generateBinaryFilesBody(
                verifiMeInfo.getApplicationCode(),
                verifiMeInfo.getPartnerScriptId(),
                verifiMeInfo.getApplicationId(),
                fileToken,
                fileName,
                fileHash,
                mimeType,
                ts,
                originApplicationId,
                originAppPartnerScriptId,
                upUserId
        );
        // Posted with the service token currently held by the auth client.
        binClient.postBinaryFiles(authClient.getServiceToken().token, body, listener);
    }

    public void postBinaryApiFilesChunk(String fileToken,
                                        String fileName,
                                        String fileHash,
                                        String mimeType,
                                        String fileHashStrategy,
                                        String numOfParts,
                                        String partSize,
                                        ArrayList<Chunk> chunks,
                                        final OnTallatiaQueryCompleteListener listener) {
        // Origin ids and user id are sent as empty strings. The hash strategy and part values
        // follow the origin ids in the full overload.
        postBinaryApiFilesChunk(fileToken, fileName, fileHash, mimeType, "", "", fileHashStrategy,
                numOfParts, partSize, "", chunks, listener);
    }

    public void postBinaryApiFilesChunk(String fileToken,
                                        String fileName,
                                        String fileHash,
                                        String mimeType,
                                        String fileHashStrategy,
                                        String numOfParts,
                                        String partSize,
                                        String upUserId,
                                        ArrayList<Chunk> chunks,
                                        final OnTallatiaQueryCompleteListener listener) {
        // Like the short form, but passes the caller's user id through.
        postBinaryApiFilesChunk(fileToken, fileName, fileHash, mimeType, "", "", fileHashStrategy,
                numOfParts, partSize, upUserId, chunks, listener);
    }

    public void postBinaryApiFilesChunk(String fileToken,
                                        String fileName,
                                        String fileHash,
                                        String mimeType,
                                        String originApplicationId,
                                        String originAppPartnerScriptId,
                                        String fileHashStrategy,
                                        String numOfParts,
                                        String partSize,
                                        String upUserId,
                                        ArrayList<Chunk> chunks,
                                        final OnTallatiaQueryCompleteListener listener) {
        // Fills the same shared defaults as postBinaryApiFiles, so either method can be called
        // first.
        OnboardingConfiguration.VerifiMeInfo verifiMeInfo = OnboardingConfiguration.Companion.getInstance().getVerifiMeInfo();

        // Fill in missing values: an empty application code, the rest from TallatiaCoreInfo
        if (verifiMeInfo.getApplicationCode() == null) {
            verifiMeInfo.setApplicationCode("");
        }
        if (verifiMeInfo.getPartnerScriptId() == null) {
            verifiMeInfo.setPartnerScriptId(TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding"));
        }
        if (verifiMeInfo.getApplicationId() == null) {
            verifiMeInfo.setApplicationId(TallatiaCoreInfo.getCoreInfo("application_id"));
        }

        // Millisecond timestamp added to the chunk manifest body.
        String ts = Long.toString(System.currentTimeMillis());
        String body = FileUtils.getInstance().generateBinaryFilesChunkBody(
                verifiMeInfo.getApplicationCode(),
                verifiMeInfo.getPartnerScriptId(),
                verifiMeInfo.getApplicationId(),
                fileToken,
                fileName,
                fileHash,
                mimeType,
                ts,
                originApplicationId,
                originAppPartnerScriptId,
                fileHashStrategy,
                numOfParts,
                partSize,
                upUserId,
                chunks
        );
        // Sends the manifest with the number of parts, part size and chunk list, signed with the
        // auth client's current token.
        binClient.postBinaryFilesChunk(authClient.getServiceToken().token, body, listener);
    }

    /**
     * Builds a chunk manifest for a data sync upload. The caller passes in an application code and
     * partner script id, and the shared configuration fills in its own three identifiers. No
     * origin ids are sent.
     */
    public void postBinaryApiDataSyncChunk(String fileToken,
                                           String fileName,
                                           String fileHash,
                                           String mimeType,
                                           String fileHashStrategy,
                                           String numOfParts,
                                           String partSize,
                                           String applicationCode,
                                           String partnerScriptId,
                                           String upUserId,
                                           ArrayList<Chunk> chunks,
                                           final OnTallatiaQueryCompleteListener listener) {
        // Also writes the shared defaults, which later file uploads will then see.
        OnboardingConfiguration.VerifiMeInfo verifiMeInfo = OnboardingConfiguration.Companion.getInstance().getVerifiMeInfo();

        // Fill in missing values: an empty application code, the rest from TallatiaCoreInfo
        if (verifiMeInfo.getApplicationCode() == null) {
            verifiMeInfo.setApplicationCode("");
        }
        if (verifiMeInfo.getPartnerScriptId() == null) {
            verifiMeInfo.setPartnerScriptId(TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding"));
        }
        if (verifiMeInfo.getApplicationId() == null) {
            verifiMeInfo.setApplicationId(TallatiaCoreInfo.getCoreInfo("application_id"));
        }

        // Timestamp in milliseconds, as in the file upload bodies.
        String ts = Long.toString(System.currentTimeMillis());
        String body = FileUtils.getInstance().generateBinaryFilesChunkBody(
                verifiMeInfo.getApplicationCode(),
                verifiMeInfo.getPartnerScriptId(),
                verifiMeInfo.getApplicationId(),
                fileToken,
                fileName,
                fileHash,
                mimeType,
                ts,
                fileHashStrategy,
                numOfParts,
                partSize,
                applicationCode,
                partnerScriptId,
                upUserId,
                chunks
        );
        // Data sync chunks are posted without a service token
        binClient.postBinaryDataSyncChunk(null, body, listener);
    }

    public void postValidateApplicationId(ValidateApplicationId validateAppId, final OnTallatiaQueryCompleteListener listener) {
        // Gson serializes the model's fields into the JSON request body.
        Gson g = new Gson();
        String strValidateAppId = g.toJson(validateAppId);
        authClient.postValidateApplicationId(strValidateAppId, listener);
    }

    /**
     * The session body is already a string and is passed through without change.
     */
    public void postOnboardingSession(String onboardingSession, final OnTallatiaQueryCompleteListener listener) {
        authClient.postOnboardingSession(onboardingSession, listener);
    }

    /**
     * Serializes the verified-phone model with Gson and posts it through the auth client.
     */
    public void postOnboardingSessionVerifiedphones(OnboardingSessionVerifiedPhones verifiedPhones, final OnTallatiaQueryCompleteListener listener) {
        Gson g = new Gson();
        String body = g.toJson(verifiedPhones);
        authClient.postOnboardingSessionVerifiedphones(body, listener);
    }

    /**
     * The phone verification request body is the Gson serialization of the model.
     */
    public void postVerificationsPhone(VerificationsPhone verificationsPhone, final OnTallatiaQueryCompleteListener listener) {
        Gson g = new Gson();
        String body = g.toJson(verificationsPhone);
        authClient.postVerificationsPhone(body, listener);
    }

    /**
     * The same serialization as the post above, but sent through the client's put call.
     */
    public void putVerificationsPhone(VerificationPhone verificationPhone, final OnTallatiaQueryCompleteListener listener) {
        Gson g = new Gson();
        String body = g.toJson(verificationPhone);
        authClient.putVerificationsPhone(body, listener);
    }

    /**
     * Takes no body. The auth client builds the whole request.
     */
    public void postOnboardingUploadStepComplete(final OnTallatiaQueryCompleteListener listener) {
        authClient.postOnboardingUploadStepComplete(listener);
    }

    /**
     * Serializes the data sync model with Gson before posting it.
     */
    public void postDataSync(DataSync dataSync, final OnTallatiaQueryCompleteListener listener) {
        Gson g = new Gson();
        String body = g.toJson(dataSync);
        authClient.postDataSync(body, listener);
    }
}
