/*
 * Builds URLs and request bodies for a set of partner-service endpoints and sends each one through
 * a single HTTP handler obtained from the context. Every public method follows the same path. It
 * appends a path constant to the companion's base address and fills a JSON body or a parameter
 * map. It then calls query with a method constant and passes the handler's onComplete, onError and
 * onFailure callbacks on to the caller's listener, which may be null. Some success callbacks parse
 * the response as a JSON object and read one named field before notifying. The instance keeps no
 * per-call state beyond the handler.
 */
package com.tallatia.mobile.datasdk.client

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.http.TallatiaHttpOptions
import com.tallatia.mobile.core.http.TallatiaOkHttp
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.datasdk.listeners.AndroidDataResponseListener
import com.tallatia.mobile.datasdk.listeners.NetworkCallResponseListener
import com.tallatia.mobile.datasdk.listeners.OnPartnerTokenRegistrationComplete
import com.tallatia.mobile.datasdk.listeners.OnRegistrationCompleteListener
import com.tallatia.mobile.datasdk.listeners.StatusListener
import com.tallatia.mobile.datasdk.listeners.TokenListener
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils

/**
 * Each method builds a URL and body, hands them to the shared TallatiaOkHttp instance, and forwards
 * its three outcomes to the optional listener.
 */
class TallatiaClient2(context: Context) {
    /**
     * Obtained once per client from the handler's getInstance factory; every method of this
     * instance sends through it.
     */
    private val httpHandler: TallatiaOkHttp = TallatiaOkHttp.getInstance(context)

    /**
     * Posts a partner token to the partner-token path with the service token in the query string.
     * The body always carries provider, token_scheme, access_token and expiration_timestamp.
     * provider_id is added only when non-empty, and extra_data only when non-null, shaped by the
     * branches below.
     */
    fun registerPartnerToken(token: String, partnerToken: String, provider: String, providerId: String, scheme: String, extra_data: Any?, expirationTimeStamp: Long, listener: OnPartnerTokenRegistrationComplete?) {
        val url = "$BASE_URL$PARTNER_TOKEN?service_token=$token"
        val jsonObject = JsonObject()
        jsonObject.addProperty("provider", provider)
        // TextUtils.isEmpty is true for an empty string, so an empty provider id leaves the key
        // out rather than sending "".
        if (!TextUtils.isEmpty(providerId)) jsonObject.addProperty("provider_id", providerId)
        jsonObject.addProperty("token_scheme", scheme)
        jsonObject.addProperty("access_token", partnerToken)
        jsonObject.addProperty("expiration_timestamp", expirationTimeStamp)
        // extra_data takes three shapes. A string holding a JSON object is embedded as that
        // object. Any other string becomes a one-key object under the same name. A non-string
        // value is serialized with Gson.
        if (extra_data != null) {
            if (extra_data is String) {
                // Only non-empty strings that the utility accepts as JSON are parsed. An empty
                // string falls to the else branch, so "" is sent as {"extra_data": {"extra_data":
                // ""}}.
                if (extra_data.isNotEmpty() && AndroidDataUtils.isJSONValid(extra_data)) {
                    try {
                        val parsedObject = JsonParser().parse(extra_data)
                        // asJsonObject throws IllegalStateException when the parsed value is not
                        // an object, which sends a number, boolean, quoted string, array or null
                        // to the catch below.
                        val parsed = parsedObject.asJsonObject
                        jsonObject.add("extra_data", parsed)
                    } catch (exception: java.lang.IllegalStateException) {
                        // Valid JSON that is not an object: wrap the value
                        if (extra_data.isNotEmpty()) {
                            val wrapper = JsonObject()
                            // The string is parsed again because parsedObject is scoped to the try
                            // block. For "[1,2]" the body gets {"extra_data": {"extra_data":
                            // [1,2]}}.
                            val parsedValue = JsonParser().parse(extra_data)
                            wrapper.add("extra_data", parsedValue)
                            jsonObject.add("extra_data", wrapper)
                        }
                    }

                } else {
                    val wrapper = JsonObject()
                    // The raw string is sent as a JSON string primitive, so any quotes or braces
                    // inside it stay text rather than becoming structure.
                    wrapper.add("extra_data", JsonPrimitive(extra_data))
                    jsonObject.add("extra_data", wrapper)
                }
            } else {
                // Gson serializes the value by reflection: a Map becomes a JSON object and a List
                // an array. The result sits directly under extra_data, without the wrapper used
                // for strings.
                jsonObject.add("extra_data", Gson().toJsonTree(extra_data))
            }
        }

        // An empty header map; this client adds no headers of its own to any request.
        val headers = HashMap<String, String>()

        // The body travels as a string in the fourth argument, while the data map and options are
        // null, so the handler's defaults apply. On success the raw response text is passed on
        // unparsed.
        httpHandler.query(url, headers, null, jsonObject.toString(), TallatiaOkHttp.HTTP_POST, null, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                Log.d(TAG, "response = $rawResponse")
                listener?.onSuccess(rawResponse)
            }

            // The status code and raw body are forwarded unchanged, with no parsing on the error
            // path.
            override fun onError(statusCode: Int, rawResponse: String) {
                listener?.onError(statusCode, rawResponse)
            }

            override fun onFailure(throwable: Throwable) {
                listener?.onFailure(throwable)
            }
        })

    }

    /**
     * Registers an installation, tagging the body with platform "android". On success it hands the
     * listener only the service_token string from the response, the same query-parameter name the
     * other posting methods take.
     */
    fun verifymeInstallation(partnerScriptId: String, installationId: String,
                             deviceId: String, applicationId: String, listener: OnRegistrationCompleteListener?) {
        val url = BASE_URL + VERIFYME_INSTALLATION

        // Create Json Object
        val jsonObject = JsonObject()
        jsonObject.addProperty("installation_id", installationId)
        jsonObject.addProperty("application_id", applicationId)
        jsonObject.addProperty("device_id", deviceId)
        jsonObject.addProperty("partner_script_id", partnerScriptId)
        jsonObject.addProperty("platform", "android")

        val headers = HashMap<String, String>()
        httpHandler.query(url, headers, null, jsonObject.toString(), TallatiaOkHttp.HTTP_POST, null, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                val parser = JsonParser()
                val element = parser.parse(rawResponse)
                // The success path expects a JSON object with a service_token field. If the body
                // is not an object, or the field is absent, the lookup throws inside this callback
                // and the listener's onSuccess is never reached.
                val response = element.asJsonObject
                listener?.onSuccess(response.get("service_token").asString)
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                listener?.onError(statusCode, rawResponse)
            }

            override fun onFailure(throwable: Throwable) {
                listener?.onFailure(throwable)
            }
        })
    }

    /**
     * Requests a single-use token with GET. The script id is placed in the path by String.format,
     * so "abc" gives the suffix SingleUseTokenForInstallation/abc. The installation id travels in
     * the data map rather than in a body.
     */
    fun getToken(partnerScriptId: String, installationId: String, tokenListener: TokenListener?) {
        val url = BASE_URL + String.format(TOKEN, partnerScriptId)
        val data = HashMap<String, String>()
        data["installation_id"] = installationId
        val headers = HashMap<String, String>()
        httpHandler.query(url, headers, data, null, TallatiaOkHttp.HTTP_GET, null, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                Log.d(TAG, "getToken() response received")

                val parser = JsonParser()
                val element = parser.parse(rawResponse)
                val response = element.asJsonObject

                // Both token and ttl must be present, or the callback throws before notifying. ttl
                // is read with asLong, which accepts a JSON number or a numeric string.
                tokenListener?.onSuccess(response.get("token").asString, response.get("ttl").asLong)
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                Log.e(TAG, "getToken() error code:$statusCode response:$rawResponse")
                tokenListener?.onError(statusCode, rawResponse)
            }

            override fun onFailure(throwable: Throwable) {
                Log.e(TAG, "getToken() failed:" + throwable.message)
                tokenListener?.onFailure(throwable)
            }
        })

    }

    /**
     * Fetches the service status with no parameters or body and reports only the timestamp field
     * of the response, as a long.
     */
    fun getStatus(statusListener: StatusListener?) {
        val url = BASE_URL + STATUS

        val headers = HashMap<String, String>()

        httpHandler.query(url, headers, null, null, TallatiaOkHttp.HTTP_GET, null, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {

                val parser = JsonParser()
                val element = parser.parse(rawResponse)
                val response = element.asJsonObject
                statusListener?.onSuccess(response.get("timestamp").asLong)
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                statusListener?.onError(statusCode, rawResponse)
            }

            override fun onFailure(throwable: Throwable) {
                statusListener?.onFailure(throwable)
            }
        })

    }

    /**
     * Posts device data. The payload object is changed in place, so the caller's JsonObject gains,
     * or has overwritten, the version and tz fields once this returns.
     */
    fun sendAndroidData(tag: String, serviceToken: String, payload: JsonObject, listener: AndroidDataResponseListener?) {
        val detailsNode = payload.get("details")
        // The count is taken here and reported with every outcome, so a listener can tell how many
        // detail entries the request carried. Three array elements give 3; a missing details key
        // or a non-array value gives 0.
        val detailsCount = if (detailsNode is JsonArray) detailsNode.size() else 0
        val url = BASE_URL + ANDROID_DATA + "?service_token=" + serviceToken
        val headers = HashMap<String, String>()
        payload.addProperty("version", "2.4.3a")
        payload.addProperty("tz", AndroidDataUtils.getTimeZone())
        httpHandler.query(url, headers, null, payload.toString(), TallatiaOkHttp.HTTP_POST, null, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                Log.d(TAG, "response = $rawResponse")

                // With no listener the response is never parsed, so a non-object response throws
                // only when someone is listening.
                if (listener != null) {
                    val parser = JsonParser()
                    val element = parser.parse(rawResponse)
                    val response = element.asJsonObject
                    listener.onSuccess(tag, response, detailsCount)
                }
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                if (listener != null) {
                    listener.onError(tag, statusCode, rawResponse, detailsCount)
                }
            }

            override fun onFailure(throwable: Throwable) {
                if (listener != null) {
                    // The failure path passes the count but not the tag, unlike onSuccess and
                    // onError.
                    listener.onFailure(throwable, detailsCount)
                }
            }
        })

    }

    /**
     * Uses the same data path as sendAndroidData but stamps type as formfilling_analytics,
     * replacing any type the caller set. Like that method, it changes the caller's payload.
     */
    fun sendFormFillingAnalyticsData(tag: String, serviceToken: String, payload: JsonObject, listener: NetworkCallResponseListener?) {
        val url = BASE_URL + ANDROID_DATA + "?service_token=" + serviceToken
        val headers = HashMap<String, String>()
        payload.addProperty("type", "formfilling_analytics")
        payload.addProperty("version", "2.4.3a")
        payload.addProperty("tz", AndroidDataUtils.getTimeZone())
        httpHandler.query(url, headers, null, payload.toString(), TallatiaOkHttp.HTTP_POST, null, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                Log.d(TAG, "response = $rawResponse")

                if (listener != null) {
                    // The response text is not parsed. It is wrapped as {"response": "<raw text>"}
                    // so the listener gets a JsonObject whatever format the body has.
                    val response = JsonObject()
                    response.addProperty("response", rawResponse)
                    listener.onSuccess(tag, response)
                }
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                if (listener != null) {
                    listener.onError(tag, statusCode, rawResponse)
                }
            }

            override fun onFailure(throwable: Throwable) {
                if (listener != null) {
                    listener.onFailure(throwable)
                }
            }
        })

    }

    /**
     * Posts to the Stats path without a service token. It is the only method here that sets
     * isAsyncCall and isEventTracking on its options, and the event name takes the place of the
     * tag in listener calls.
     */
    fun sendAnalyticsData(eventname: String, payload: JsonObject, listener: NetworkCallResponseListener?) {
        val url = BASE_URL + "/services/Stats"
        val headers = HashMap<String, String>()
        val options = TallatiaHttpOptions()
        options.isAsyncCall = false
        options.hideRawPostData = true
        options.isEventTracking = true
        httpHandler.query(url, headers, null, payload.toString(), TallatiaOkHttp.HTTP_POST, options, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                Log.d(TAG, "response = $rawResponse")

                if (listener != null) {
                    val response = JsonObject()
                    response.addProperty("response", rawResponse)
                    listener.onSuccess(eventname, response)
                }
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                if (listener != null) {
                    listener.onError(eventname, statusCode, rawResponse)
                }
            }

            override fun onFailure(throwable: Throwable) {
                if (listener != null) {
                    listener.onFailure(throwable)
                }
            }
        })

    }

    /**
     * Posts the caller's string body exactly as given, with no added fields, and sets
     * hideRawPostData on the options.
     */
    fun sendPartnerData(tag: String, serviceToken: String, payload: String, listener: NetworkCallResponseListener?) {
        val url = BASE_URL + PARTNER_DATA + "?service_token=" + serviceToken
        val headers = HashMap<String, String>()
        val options = TallatiaHttpOptions()
        options.hideRawPostData = true
        httpHandler.query(url, headers, null, payload, TallatiaOkHttp.HTTP_POST, options, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                Log.d(TAG, "response = $rawResponse")

                if (listener != null) {
                    val response = JsonObject()
                    response.addProperty("response", rawResponse)
                    listener.onSuccess(tag, response)
                }
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                if (listener != null) {
                    listener.onError(tag, statusCode, rawResponse)
                }
            }

            override fun onFailure(throwable: Throwable) {
                if (listener != null) {
                    listener.onFailure(throwable)
                }
            }
        })

    }

    /**
     * Sends a PUT with the fixed body {"status": "complete"}. application_id "42" gives the path
     * /application/Partner/42, followed by the service_token query.
     */
    fun sendPartnerDataApplicationID(tag: String, serviceToken: String, application_id: String, listener: NetworkCallResponseListener?) {
        val url = BASE_URL + PARTNER_DATA + "/" + application_id + "?service_token=" + serviceToken
        val headers = HashMap<String, String>()
        val options = TallatiaHttpOptions()
        options.hideRawPostData = true
        httpHandler.query(url, headers, null, "{\n" +
                "  \"status\": \"complete\"\n" +
                "}", TallatiaOkHttp.HTTP_PUT, options, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                Log.d(TAG, "response = $rawResponse")

                if (listener != null) {
                    val response = JsonObject()
                    response.addProperty("response", rawResponse)
                    listener.onSuccess(tag, response)
                }
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                if (listener != null) {
                    listener.onError(tag, statusCode, rawResponse)
                }
            }

            override fun onFailure(throwable: Throwable) {
                if (listener != null) {
                    listener.onFailure(throwable)
                }
            }
        })

    }


    /**
     * Path constants are appended to BASE_URL at call time, so changing BASE_URL changes the host
     * for every later request from any instance.
     */
    companion object {

        private val TAG = TallatiaClient2::class.java.simpleName

        var BASE_URL = "https://gateway.partner-service.link"

        private val PARTNER_TOKEN = "/mobile/PartnerToken"
        private val REGISTER_INSTALLATION = "/service_token/RegisterInstallation"
        private val VERIFYME_INSTALLATION = "/service_token/VerifymeInstallation"
        /**
         * The %s is the slot that getToken fills with the partner script id.
         */
        private val TOKEN = "/service_token/SingleUseTokenForInstallation/%s"
        private val ANDROID_DATA = "/mobile/Data"
        private val STATUS = "/Status"
        private val PARTNER_DATA = "/application/Partner"
    }

}
