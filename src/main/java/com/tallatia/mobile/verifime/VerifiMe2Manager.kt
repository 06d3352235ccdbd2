/*
 * Wraps the shared AuthV3ApiManager for the verification flow and holds settings that other
 * screens read, such as the theme style used by WebViewActivity. Each query method gives
 * AuthV3ApiManager its own listener, which logs the outcome and then forwards it unchanged to the
 * caller's listener. Callers therefore see the same success, error and failure paths the API
 * reports. onActivityResult turns the result of an activity started with START_VERIFICATION into
 * calls on a VerifiMeCallback. Callers reach the instance through the companion's
 * getInstance(context) rather than the private constructor.
 */
package com.tallatia.mobile.verifime

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import com.google.gson.JsonElement
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.SingletonHolder
import com.tallatia.mobile.verifime.callbacks.VerifiMeCallback
import com.tallatia.mobile.verifime.listeners.OnVerifiMeQueryCompleteListener
import com.tallatia.mobile.verifime.models.ApplicationsThemesResponse
import com.tallatia.mobile.verifime.models.DocumentConfiguration

class VerifiMe2Manager private constructor(context: Context) {

    private val context: Context

    private var alert_dialog: Dialog? = null

    var enableDataCollection = false

    /**
     * Theme colours read by WebViewActivity: primary_dark_color colours the status bar and
     * primary_color is parsed as a colour string for the toolbar. Both must therefore be set
     * before that screen opens.
     */
    var style = ApplicationsThemesResponse.Style()
    var documentConfiguration = DocumentConfiguration()

    var applicationId = ""
    var applicationCode = ""
    var partnerScriptId = ""
    var dataCollectionPartnerScriptId: String? = ""

    /**
     * The private constructor is handed to SingletonHolder, so instances come only through
     * getInstance(context), and the Context given there is kept for every later API call.
     */
    companion object: SingletonHolder<VerifiMe2Manager, Context>(::VerifiMe2Manager) {
        private val TAG = VerifiMe2Manager::class.java.simpleName

        /**
         * Callers must use this request code when they start the verification activity.
         * onActivityResult ignores results that carry any other code.
         */
        const val START_VERIFICATION = 20155
    }

    init {
        this.context = context
    }

     fun getVerifiMeApplications (applicationCode: String, listener: OnVerifiMeQueryCompleteListener) {
        // The caller's listener is wrapped so each outcome is logged under TAG before it is passed
        // on with the same arguments. Nothing is parsed or stored here.
        AuthV3ApiManager.getInstance(context).getApplications(context, applicationCode, object: OnVerifiMeQueryCompleteListener {
            override fun onComplete(raw_response: JsonElement?) {
                Log.d(TAG, "getVerifiMeApplications() Success: $raw_response")

                listener.onComplete(raw_response)
            }

            override fun onError(status_code: Int, raw_response: JsonElement?) {
                Log.e(TAG, "getVerifiMeApplications() Error: $status_code $raw_response")

                listener.onError(status_code, raw_response)
            }

            override fun onFailure(t: Throwable) {
                Log.e(TAG, "getVerifiMeApplications() Failure: ${t.message}")

                listener.onFailure(t)
            }
        })
    }

     fun getApplicationsWithQuery (applicationCode: String, queryParam: String, listener: OnVerifiMeQueryCompleteListener) {
        // This uses the same wrapping as getVerifiMeApplications, with queryParam forwarded to the
        // API and included in every log line.
        AuthV3ApiManager.getInstance(context).getApplicationsWithQuery(context, applicationCode, queryParam, object: OnVerifiMeQueryCompleteListener {
            override fun onComplete(raw_response: JsonElement?) {
                Log.d(TAG, "getApplicationsWithQuery($queryParam) Success: $raw_response")

                listener.onComplete(raw_response)
            }

            override fun onError(status_code: Int, raw_response: JsonElement?) {
                Log.e(TAG, "getApplicationsWithQuery($queryParam) Error: $status_code $raw_response")

                listener.onError(status_code, raw_response)
            }

            override fun onFailure(t: Throwable) {
                Log.e(TAG, "getApplicationsWithQuery($queryParam) Failure: ${t.message}")

                listener.onFailure(t)
            }
        })
    }

    fun getPartnerScriptInfo (partnerScriptId: String, listener: OnVerifiMeQueryCompleteListener) {
        // Unlike the application queries, the partner-script calls pass no Context to
        // AuthV3ApiManager, only the script id and the wrapping listener.
        AuthV3ApiManager.getInstance(context).getPartnerScriptInfo(partnerScriptId, object: OnVerifiMeQueryCompleteListener {
            override fun onComplete(raw_response: JsonElement?) {
                Log.d(TAG, "getPartnerScriptInfo Success: $raw_response")

                listener.onComplete(raw_response)
            }

            override fun onError(status_code: Int, raw_response: JsonElement?) {
                Log.e(TAG, "getPartnerScriptInfo Error: $status_code $raw_response")

                listener.onError(status_code, raw_response)
            }

            override fun onFailure(t: Throwable) {
                Log.e(TAG, "getPartnerScriptInfo Failure: ${t.message}")

                listener.onFailure(t)
            }
        })
    }

    fun getPartnerScriptsWorkflow (partnerScriptId: String, listener: OnVerifiMeQueryCompleteListener) {
        AuthV3ApiManager.getInstance(context).getPartnerScriptsWorkflow(partnerScriptId, object: OnVerifiMeQueryCompleteListener {
            override fun onComplete(raw_response: JsonElement?) {
                Log.d(TAG, "getPartnerScriptsWorkflow Success: $raw_response")

                listener.onComplete(raw_response)
            }

            override fun onError(status_code: Int, raw_response: JsonElement?) {
                Log.e(TAG, "getPartnerScriptsWorkflow Error: $status_code $raw_response")

                listener.onError(status_code, raw_response)
            }

            override fun onFailure(t: Throwable) {
                Log.e(TAG, "getPartnerScriptsWorkflow Failure: ${t.message}")

                listener.onFailure(t)
            }
        })
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED reach the callback. Any other result code, or a different
     * request code, returns without calling verifiMeCallback, so the caller gets no notification.
     */
    fun onActivityResult (requestCode: Int, resultCode: Int, data: Intent?, verifiMeCallback: VerifiMeCallback) {
        if (requestCode == VerifiMe2Manager.START_VERIFICATION) {
            if (resultCode == Activity.RESULT_OK) {
                // The result intent may be null, and getStringExtra returns null when
                // "application_id" is absent, so onSuccess can receive null.
                verifiMeCallback.onSuccess(data?.getStringExtra("application_id"))
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                verifiMeCallback.onCanceled()
            }
        }
    }

    fun clearDocuments() {
    }

}
