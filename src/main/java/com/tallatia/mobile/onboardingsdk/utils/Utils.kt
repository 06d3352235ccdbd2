/*
 * Drives the authorize flow and holds small screen, media, file and resource helpers used by the
 * onboarding screens. The flow runs in this order: showAuthorizeDialog ensures an installation id
 * exists, and setupAuthorizeDialog either reuses the unexpired service token or requests a new
 * one. launchAuthorizeDialog then records an analytics event, fetches the authorize URL and posts
 * the onboarding session. Only when that post completes does continueLaunchAuthorizeDialog add the
 * web authorize fragment on the UI thread. Every error or failure callback in this chain hops to
 * the UI thread before it reaches the TallatiaEventListener, and the steps share the
 * AuthV3ApiManager singleton's token and TallatiaCoreInfo values.
 */
package com.tallatia.mobile.onboardingsdk.utils

import android.app.Activity
import android.app.FragmentTransaction
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebView
import android.view.animation.AnimationUtils

import com.google.gson.JsonObject
import com.tallatia.mobile.R
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.core.listeners.TokenListener
import com.tallatia.mobile.core.models.ServiceToken
import com.tallatia.mobile.datasdk.DataManager
import com.tallatia.mobile.datasdk.core.analytics.ActionData
import com.tallatia.mobile.datasdk.core.analytics.AnalyticsTracker
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils
import com.tallatia.mobile.datasdk.utils.Base64
import com.tallatia.mobile.onboardingsdk.client.TallatiaConstants
import com.tallatia.mobile.onboardingsdk.client.TallatiaEventListener
import com.tallatia.mobile.onboardingsdk.dialogs.AuthorizeCallbackCollector
import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment
import com.tallatia.mobile.onboardingsdk.listeners.OnUrlObtainedListener
import com.tallatia.mobile.onboardingsdk.models.AuthorizationStatus
import com.tallatia.mobile.onboardingsdk.models.FormDataCollector
import com.tallatia.mobile.onboardingsdk.models.LivenessDetectionAction

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

import kotlin.jvm.JvmStatic

object Utils {

    private val TAG = Utils::class.java.name

    /**
     * Readable anywhere but assignable only inside this object; nothing in this object reads it.
     */
    var REQUEST_AUTHORIZE = 1234
        private set

    /**
     * screenBrightness is a 0..1 override for this window only. Writing the params back through
     * window.attributes is what makes the window apply the change, so editing the returned object
     * alone has no effect.
     */
    @JvmStatic
    fun setBrightness(activity: Activity, brightnessLevel: Float) {
        val window = activity.window
        val layoutParams = window.attributes
        layoutParams.screenBrightness = brightnessLevel
        window.attributes = layoutParams
    }

    /**
     * Returns the window override, not the system level; it stays at the default of -1 (no
     * override) until setBrightness has been called on this window.
     */
    @JvmStatic
    fun getBrightness(activity: Activity): Float {
        return activity.window.attributes.screenBrightness
    }

    /**
     * Entry point of the authorize flow. If core info has not been loaded yet, it is initialized
     * from the activity and the id is read again. If it is still null, the !! throws
     * NullPointerException before any token work starts.
     */
    fun showAuthorizeDialog(context: Activity, collector: FormDataCollector, eventListener: TallatiaEventListener) {
        var installationId = TallatiaCoreInfo.getCoreInfo("installation_id")
        if (installationId == null) {
            TallatiaCoreInfo.initCoreInfo(context)
            installationId = TallatiaCoreInfo.getCoreInfo("installation_id")
        }

        Log.i(TAG, "installation_id:" + installationId!!)


        setupAuthorizeDialog(context, collector, eventListener)
    }

    fun isSuccessUrl(callbackUrl: String): Boolean {
        return callbackUrl.contains("tallatia://success") ||
                callbackUrl.contains("com/success")
    }

    /**
     * Same substring rule as isSuccessUrl. A URL matching both is treated as success by the
     * callback, because success is checked first.
     */
    fun isCancelUrl(callbackUrl: String): Boolean {
        return callbackUrl.contains("tallatia://cancel") ||
                callbackUrl.contains("com/cancel")
    }

    /**
     * Picks the token source. A stored token that is not expired is passed straight on. Otherwise
     * a new one is requested, and on success launchAuthorizeDialog runs on whichever thread the
     * TokenListener calls back on. Error and failure are reposted to the UI thread for the
     * listener.
     */
    private fun setupAuthorizeDialog(context: Activity, collector: FormDataCollector, eventListener: TallatiaEventListener) {

        // V3 API tokens
        val authManager = AuthV3ApiManager.getInstance(context.applicationContext)
        if (!authManager.isTokenExpired()) {
            val apiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(context)
            val serviceToken = apiManager.serviceToken.token
            Log.d(TAG, "Auth-v3 Service token already exists. Using existing token.")
            launchAuthorizeDialog(context, collector, eventListener, serviceToken)
            return
        }
        Log.d(TAG, "Auth-v3 Service token was already expired. Requesting new service token.")
        // continue with getting a new token
        val apiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(context)
        apiManager.requestAuthorizeV3ServiceToken(object : TokenListener {
            override fun onSuccess(token: ServiceToken) {
                Log.d(TAG, "New token obtained.")
                launchAuthorizeDialog(context, collector, eventListener, token.token)
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                context.runOnUiThread {
                    Log.e(TAG, "getOnboardingServiceToken() Error code:$statusCode response:$rawResponse")
                    eventListener.onAuthorizeError(statusCode, rawResponse)
                }
            }

            override fun onFailure(t: Throwable) {
                context.runOnUiThread {
                    Log.e(TAG, "getOnboardingServiceToken() failure:" + t.message)
                    eventListener.onAuthorizeFailure(t)
                }
            }
        })
    }

    /**
     * A labelRes of 0 means the manifest label is a literal string rather than a resource, so
     * nonLocalizedLabel is used. Otherwise the label resource is resolved in the current locale.
     */
    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    /**
     * Runs on every launch. The tracker is initialized with the "production" environment and given
     * a DataManager before the "initialized" event is sent, so trackEvent has both in place.
     */
    private fun trackOnboardingSDKInitialization(
            context: Context,
            applicationId: String,
            partnerScriptId: String) {

        AnalyticsTracker.getInstance().init(context, applicationId, "production")
        val dataManager = DataManager.getInstance(context)
        AnalyticsTracker.getInstance().setDataManager(dataManager)

        val actionData = ActionData("android_onboarding_sdk_initialized")
        actionData.setEventProperty("partnerscript_id", partnerScriptId)
        actionData.setEventProperty("app_package_name", context.packageName)
        actionData.setEventProperty("app_title", Utils.getApplicationName(context))
        actionData.setEventProperty("lenddosdk_version", TallatiaConstants.ONBOARDING_SDK_VERSION)
        actionData.setEventProperty("application_id", applicationId)

        AnalyticsTracker.getInstance().trackEvent(context, actionData, partnerScriptId)
    }


     /**
      * Chains two async calls. The authorize URL is fetched with the given token, then the
      * onboarding session body is posted, and only its onComplete opens the dialog. The session
      * response text is ignored. The listener may be null here, in which case errors are only
      * logged.
      */
     fun launchAuthorizeDialog(activity: Activity, collector: FormDataCollector, eventListener: TallatiaEventListener?, servicetoken: String) {
        val context: Context = activity
        val applicationId = collector.applicationId
        val partnerScriptId = collector.partnerScriptId
        // initialize analytics
        trackOnboardingSDKInitialization(context, applicationId, partnerScriptId)

        val apiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(context)

        apiManager.getAuthorizeUrl(collector.partnerScriptId, servicetoken, object : OnUrlObtainedListener {
            override fun onUrlObtained(url: String) {
                val apiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(activity.applicationContext)
                apiManager.postOnboardingSession(generateOnboardingSessionBody(activity, collector), object : OnTallatiaQueryCompleteListener {
                    override fun onComplete(rawResponse: String) {
                        // Passes along the URL from the outer callback, not the session response.
                        continueLaunchAuthorizeDialog(activity, collector, eventListener, url)
                    }

                    override fun onError(statusCode: Int, rawResponse: String) {
                        activity.runOnUiThread(Runnable {
                            Log.e(TAG, "postOnboardingSession() onError statusCode:$statusCode rawResponse:$rawResponse")
                            if (eventListener != null) {
                                eventListener.onAuthorizeError(statusCode, rawResponse)
                            }
                        })
                    }

                    override fun onFailure(throwable: Throwable) {
                        activity.runOnUiThread(Runnable {
                            Log.e(TAG,
                                    "postOnboardingSession() onFailure:" + throwable.message)
                            eventListener?.onAuthorizeFailure(throwable)
                        })
                    }
                })
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                activity.runOnUiThread(Runnable {
                    Log.e(TAG, "launchAuthorizeDialog() onError statusCode:$statusCode rawResponse:$rawResponse")
                    eventListener?.onAuthorizeError(statusCode, rawResponse)
                })
            }

            override fun onFailure(throwable: Throwable) {
                activity.runOnUiThread(Runnable {
                    Log.e(TAG, "launchAuthorizeDialog() onFailure:" + throwable.message)
                    eventListener?.onAuthorizeFailure(throwable)
                })
            }
        })
    }

    private fun continueLaunchAuthorizeDialog(activity: Activity, collector: FormDataCollector,
                                              eventListener: TallatiaEventListener?, url: String) {

        activity.runOnUiThread(Runnable {
            Log.d(TAG, "Launching authorize dialog...")
            val view = activity.layoutInflater.inflate(R.layout.web_authorize, null)
            val webView: WebView = view.findViewById(R.id.webView)
            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            webSettings.domStorageEnabled = true
            webSettings.databaseEnabled = true
            // Before KitKat a WebView database path must be set for databaseEnabled to take
            // effect; from KitKat on, the platform manages it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webSettings.setDatabasePath(activity.filesDir.path + "/databases/")
            }
            val fragmentManager = activity.fragmentManager
            val ft = fragmentManager.beginTransaction()
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            val authManager = AuthV3ApiManager.getInstance(activity.applicationContext)
            // The region becomes a query suffix only when non-empty. For example, region "r" gives
            // "&api=r", while "" adds nothing.
            var api = authManager.apiRegion
            api = if (api.isNotEmpty()) "&api=$api" else api
            val authFragment = WebAuthorizeFragment()
            // existing api token
            authFragment.setUrl("$url/init/" + authManager.serviceToken.token + "?pf=andr" + api, "")
            authFragment.setAuthorizeCallbackCollector(object : AuthorizeCallbackCollector {

                // Called with each callback URL from the fragment. A success URL stores the parsed
                // status on the collector, notifies the listener, records a completed event with
                // the client_id, and marks authorization complete in core info. A cancel URL does
                // the same without the completion mark. Any other URL is ignored.
                override fun onCallbackInitiated(url: String) {
                    Log.d(TAG, "callback initiated $url")
                    if (isSuccessUrl(url)) {
                        val authStatus = parseResponseURI(url)
                        // collector data
                        collector.setAuthorizationStatus(authStatus)
                        eventListener?.onAuthorizeComplete(collector)

                        var data = ActionData("android_onboarding_sdk_completed")
                        data.setEventProperty("application_id", authStatus.clientId)
                        AnalyticsTracker.getInstance().trackEvent(activity.applicationContext, data,
                                TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding"))
                        TallatiaCoreInfo.setAuthorizeComplete()

                    } else if (isCancelUrl(url)) {
                        val authStatus = parseResponseURI(url)
                        // collector data
                        collector.setAuthorizationStatus(authStatus)
                        eventListener?.onAuthorizeCanceled(collector)

                        var data = ActionData("android_onboarding_sdk_cancelled")
                        data.setEventProperty("application_id", authStatus.clientId)
                        AnalyticsTracker.getInstance().trackEvent(activity.applicationContext, data,
                                TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding"))
                    }
                }

                // Cancellation that comes without a callback URL. No AuthorizationStatus is set on
                // the collector, so the analytics event uses the collector's own applicationId.
                override fun onCancel() {
                    eventListener?.onAuthorizeCanceled(collector)

                    var data = ActionData("android_onboarding_sdk_cancelled")

                    val applicationId = collector.applicationId
                    data.setEventProperty("application_id",applicationId)
                    AnalyticsTracker.getInstance().trackEvent(activity.applicationContext, data,
                            TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding"))
                }
            })
            // The fragment is laid over the activity's content root under a fixed tag. commit()
            // only schedules the transaction, so onAuthorizeStarted can fire before the fragment
            // is attached.
            ft.add(android.R.id.content, authFragment, "authorizeTallatiaDialog").commit()
            eventListener?.onAuthorizeStarted(collector)
        })
    }

    /**
     * Serializes the session request with Gson: partner_script_id, application_id, partner_data
     * and verification_data are always present. mobile_installation_id and device_id are included
     * only when the data SDK is enabled.
     */
    private fun generateOnboardingSessionBody(context: Context , collector: FormDataCollector): String {

        val json = JsonObject()
        json.addProperty("partner_script_id", collector.partnerScriptId)
        json.addProperty("application_id", collector.applicationId)
        json.add("partner_data", collector.toJson())
        if(TallatiaCoreInfo.isDataSDKEnabled()){
            json.addProperty("mobile_installation_id",TallatiaCoreInfo.getCoreInfo("installation_id"))
            var deviceId = TallatiaCoreInfo.getCoreInfo("device_id")
            // A null or empty stored device_id falls back to an id computed from the device.
            deviceId = if(deviceId.isNullOrEmpty()) AndroidDataUtils.getDeviceUID(context) else deviceId
            json.addProperty("device_id",deviceId)
        }

        json.add("verification_data", collector.toVerificationDataJson())

        return json.toString()
    }

    private fun parseResponseURI(url: String): AuthorizationStatus {
        val uri = Uri.parse(url)
        val authorizationStatus = AuthorizationStatus()
        authorizationStatus.clientId = uri.getQueryParameter("client_id")
        return authorizationStatus
    }

    /**
     * Delegates to the SDK's bundled Base64 encoder.
     */
    fun base64encode(data : ByteArray) : String {
        return Base64.encodeBytes(data)
    }

    fun getImage(imageFile: File): String {
        // The buffer is sized to the file length, and the length is narrowed to Int. If reading
        // throws, the exception is printed and the result is empty, as for a missing file.
        val buf = ByteArray(imageFile.length().toInt())
        // Nullable so that finally can close only a stream that was actually opened.
        var stream : BufferedInputStream? = null
        try {
            stream = BufferedInputStream(FileInputStream(imageFile))
            stream.read(buf, 0, buf.size)
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }finally {
            // A close error is caught separately and only printed, so bytes already read are still
            // encoded and returned.
            try {
                stream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return base64encode(buf)
    }

    /**
     * Adds up duration_ms over the list in milliseconds. For example, actions of 1500 and 2000
     * give 3500, and an empty list gives 0.
     */
    fun getTotalDuration(actionList : ArrayList<LivenessDetectionAction>) : Int {
        var duration = 0
        for (action in actionList)
            duration += action.duration_ms
        return duration
    }

    /**
     * file is a resource id. Each call creates its own player, and the completion listener
     * releases it once playback ends, so overlapping calls play independently.
     */
    fun playAudio(context : Context, file : Int){
        val mediaPlayer = MediaPlayer.create(context, file)
        mediaPlayer.setOnCompletionListener { it.release() }
        mediaPlayer.start()
    }

    /**
     * Looks up an id by name within this app's package. For example, type "drawable" with name
     * "icon" returns that drawable's id, or 0 when no such resource exists.
     */
    fun getResourceIdentifier(context: Context, resourceType: String, resourceName : String): Int{
        return context.resources.getIdentifier(resourceName, resourceType, context.packageName)
    }

    /**
     * Loads the shake animation resource and starts it on the given view; any view works, not only
     * an ImageView.
     */
    fun shake(context : Context, imageView: View) {
        val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
        imageView.startAnimation(shake)
    }
}
