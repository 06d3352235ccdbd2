/*
 * Holds the supervised-journey helpers: launching the authorize screen, reading its callback URLs,
 * and small device utilities for images, liveness timing, window brightness, audio and a shake
 * animation. The launch path runs from showAuthorizeDialog, which makes sure an installation id
 * exists, through setupAuthorizeDialog and launchAuthorizeDialog to continueLaunchAuthorizeDialog.
 * That last step builds a web fragment on the UI thread and sends its success or cancel callbacks
 * to the listener and to analytics. State is shared through SupervisedJourneySessionManager's
 * current session, the OfflineOnboardingStepsController singleton and TallatiaCoreInfo, so a
 * session must be loaded before the launch.
 */
package com.tallatia.mobile.supervisedjourney.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTransaction
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebView
import com.google.gson.JsonObject
import com.tallatia.mobile.R
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.datasdk.core.analytics.ActionData
import com.tallatia.mobile.datasdk.core.analytics.AnalyticsTracker
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils
import com.tallatia.mobile.datasdk.utils.Base64
import com.tallatia.mobile.onboardingsdk.client.TallatiaEventListener
import com.tallatia.mobile.onboardingsdk.dialogs.AuthorizeCallbackCollector
import com.tallatia.mobile.onboardingsdk.models.AuthorizationStatus
import com.tallatia.mobile.onboardingsdk.models.FormDataCollector
import com.tallatia.mobile.onboardingsdk.models.LivenessDetectionAction
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.offline.OfflineOnboardingStepsController
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.ArrayList
import kotlin.jvm.JvmStatic

object SJUtils {
    private val TAG = SJUtils::class.java.name

    val REQUEST_AUTHORIZE = 1234
    val REQUEST_SUPERVISEDJOURNEY = 2345

    fun showAuthorizeDialog(context: FragmentActivity, collector: FormDataCollector,
                            eventListener: TallatiaEventListener) {
        // If no installation id is stored yet, core info is initialised from the activity and read
        // again.
        var instId = TallatiaCoreInfo.getCoreInfo("installation_id")
        if (instId == null) {
            TallatiaCoreInfo.initCoreInfo(context)
            instId = TallatiaCoreInfo.getCoreInfo("installation_id")
        }
        // The !! throws if initialising still left no installation id, so the dialog never
        // launches without one.
        Log.i(TAG, "installation_id:" + instId!!)

        setupAuthorizeDialog(context, collector, eventListener)
    }

    fun isSuccessUrl(callbackUrl: String): Boolean {
        return callbackUrl.contains("tallatia://success") || callbackUrl.contains("com/success")
    }

    fun isCancelUrl(callbackUrl: String): Boolean {
        return callbackUrl.contains("tallatia://cancel") || callbackUrl.contains("com/cancel")
    }

    private fun setupAuthorizeDialog(context: FragmentActivity, collector: FormDataCollector,
                                     eventListener: TallatiaEventListener?) {
        launchAuthorizeDialog(context, collector, eventListener)
    }

    /**
     * A labelRes of 0 means the manifest gave a literal label, so nonLocalizedLabel is used.
     * Otherwise the label is resolved as a string resource in the current locale.
     */
    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    /**
     * Starts the analytics tracker in the "production" environment, then sends one initialization
     * event tagged with the partner script id, the package, the app title, the SDK version string
     * and the application id.
     */
    private fun trackSJSDKInitialization(context: Context, appID: String, psID: String) {
        AnalyticsTracker.getInstance().init(context, appID, "production")
        val actionData = ActionData("android_supervisedjourney_sdk_initialized")
        actionData.setEventProperty("partnerscript_id", psID)
        actionData.setEventProperty("app_package_name", context.packageName)
        actionData.setEventProperty("app_title", SJUtils.getApplicationName(context))
        actionData.setEventProperty("lenddosdk_version", "2.4.3a")
        actionData.setEventProperty("application_id", appID)
        AnalyticsTracker.getInstance().trackEvent(context, actionData, psID)
    }

    private fun launchAuthorizeDialog(activity: FragmentActivity, collector: FormDataCollector,
                                      eventListener: TallatiaEventListener?) {
        // Reads the partner script base URL from the current session, so the session manager must
        // already hold a session with a partner script.
        val patnerScriptUrl = SupervisedJourneySessionManager.getInstance().session.partnerScript.baseUrl
        continueLaunchAuthorizeDialog(activity, collector, eventListener, patnerScriptUrl)
    }

    private fun continueLaunchAuthorizeDialog(activity: FragmentActivity, collector: FormDataCollector,
                                              eventListener: TallatiaEventListener?, url: String) {

        // The UI work is posted to the main thread, because views and fragment transactions must
        // be touched there; this lets the launch be called from any thread.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                Log.d(TAG, "Launching SJ authorize dialog...")
                val inflater = activity.layoutInflater
                val dialogView = inflater.inflate(R.layout.web_authorize, null)
                val webView = dialogView.findViewById<WebView>(R.id.webView)
                val webSettings = webView.settings
                // JavaScript, window opening, DOM storage and database access are enabled for the
                // web content shown in this layout.
                webSettings.javaScriptEnabled = true
                webSettings.javaScriptCanOpenWindowsAutomatically = true
                webSettings.domStorageEnabled = true
                webSettings.databaseEnabled = true
                // Below API 19 a database path must be given explicitly, so it is placed under the
                // app's files directory.
                if (Build.VERSION.SDK_INT < 19) {
                    webSettings.databasePath = activity.filesDir.path + "/databases/"
                }

                val fragmentManager = activity.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                // The session's current step is copied into the offline steps controller, and the
                // controller's current step name then picks the local module folder.
                val step = SupervisedJourneySessionManager.getInstance().session.currentStep

                val onboardingController = OfflineOnboardingStepsController.getInstance(
                        activity.applicationContext)
                onboardingController.steps = step

                val webFragment = SJWebAuthorizeFragment()
                webFragment.setUrl("file://" + activity.filesDir + "/www/" + onboardingController.getCurrentStep()?.name + "/index.html#/module")

                // The success check runs before the cancel check. A URL matching neither is
                // ignored, and only success marks authorization complete in core info.
                val authorizeCallbackCollector = object : AuthorizeCallbackCollector {
                    override fun onCallbackInitiated(successUrl: String) {
                        Log.d(TAG, "callback initiated " + successUrl)
                        if (SJUtils.isSuccessUrl(successUrl)) {
                            // The status carries only the client_id query value from the callback
                            // URL, and this status is stored on the collector before the listener
                            // is told.
                            val status = SJUtils.parseResponseURI(successUrl)
                            collector.setAuthorizationStatus(status)

                            if (eventListener != null) {
                                eventListener.onAuthorizeComplete(collector)
                            }
                            val actionData = ActionData("android_supervisedjourney_sdk_completed")
                            actionData.setEventProperty("application_id", status.getClientId())
                            AnalyticsTracker.getInstance().trackEvent(
                                    activity.getApplicationContext(), actionData, TallatiaCoreInfo.getCoreInfo(
                                    "partner_script_id_onboarding"))
                            TallatiaCoreInfo.setAuthorizeComplete()
                        } else if (SJUtils.isCancelUrl(successUrl)) {
                            val status = SJUtils.parseResponseURI(successUrl)
                            collector.setAuthorizationStatus(status)

                            if (eventListener != null) {
                                eventListener.onAuthorizeCanceled(collector)
                            }
                            val actionData = ActionData("android_supervisedjourney_sdk_cancelled")
                            actionData.setEventProperty("application_id", status.getClientId())
                            AnalyticsTracker.getInstance().trackEvent(
                                    activity.getApplicationContext(), actionData, TallatiaCoreInfo.getCoreInfo(
                                    "partner_script_id_onboarding"))
                        }
                    }

                    override fun onCancel() {
                        if (eventListener != null) {
                            eventListener.onAuthorizeCanceled(collector)
                        }
                        val actionData = ActionData("android_supervisedjourney_sdk_cancelled")
                        // A cancel from the fragment has no callback URL, so the application id
                        // comes from the collector instead of a parsed status.
                        actionData.setEventProperty("application_id", collector.getApplicationId())
                        AnalyticsTracker.getInstance().trackEvent(
                                activity.getApplicationContext(), actionData, TallatiaCoreInfo.getCoreInfo(
                                "partner_script_id_onboarding"))
                    }
                }
                webFragment.setAuthorizeCallbackCollector(authorizeCallbackCollector)

                // The fragment is added over android.R.id.content, so it covers the activity's own
                // content, and it is tagged for later lookup. The commit is queued, so
                // onAuthorizeStarted may fire before the fragment is attached.
                fragmentTransaction.add(android.R.id.content, webFragment, SJWebAuthorizeFragment.TAG).commit()

                if (eventListener != null) {
                    eventListener.onAuthorizeStarted(collector)
                }
            }
        })
    }

    /**
     * Builds the onboarding session request JSON from the partner script id, the application id,
     * the collector's partner data and verification data. Installation and device ids are added
     * only when the Data SDK is enabled.
     */
    private fun generateOnboardingSessionBody(context: Context, collector: FormDataCollector): String {
        val partnerData = JsonObject()
        partnerData.addProperty("partner_script_id", collector.partnerScriptId)
        partnerData.addProperty("application_id", collector.applicationId)
        partnerData.add("partner_data", collector.toJson())
        if (TallatiaCoreInfo.isDataSDKEnabled()) {
            partnerData.addProperty("mobile_installation_id", TallatiaCoreInfo.getCoreInfo(
                    "installation_id"))

            // Fall back to the Android device UID when no device id is stored
            val tallatiaDeviceUID = TallatiaCoreInfo.getCoreInfo("device_id")
            partnerData.addProperty("device_id", if (tallatiaDeviceUID == null || tallatiaDeviceUID.isEmpty())
                AndroidDataUtils.getDeviceUID(
                        context) else
                tallatiaDeviceUID)
        }
        partnerData.add("verification_data", collector.toVerificationDataJson())

        return partnerData.toString()
    }

    internal fun parseResponseURI(uri: String): AuthorizationStatus {
        val tallatiaUri = Uri.parse(uri)

        val clientId = tallatiaUri.getQueryParameter("client_id")
        val result = AuthorizationStatus()
        result.setClientId(clientId)

        return result
    }

    fun base64encode(imgBytes: ByteArray): String {
        return Base64.encodeBytes(imgBytes)
    }

    fun getImage(imageFile: File): String {
        // The buffer is sized from the file length, and the whole file is read in one call through
        // a buffered stream.
        val imgBytes = ByteArray(imageFile.length().toInt())

        var bi: BufferedInputStream? = null
        var fin: FileInputStream? = null
        try {
            fin = FileInputStream(imageFile)
            bi = BufferedInputStream(fin)
            bi.read(imgBytes, 0, imgBytes.size)
        } catch (e: IOException) {
            e.printStackTrace()
            // Nothing was read: empty, as for a missing file, not an encoded all-zero buffer.
            return ""
        } finally {
            try {
                // Closing the buffered stream also closes the FileInputStream under it. If opening
                // the file failed, bi is still null and nothing is closed.
                bi?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return base64encode(imgBytes)
    }

    /**
     * Sums duration_ms over all actions, so [1500, 2000] gives 3500 and an empty list gives 0.
     */
    fun getTotalDuration(actions: ArrayList<LivenessDetectionAction>): Int {
        var totalDuration = 0
        for (a in actions) {
            totalDuration += a.duration_ms
        }
        return totalDuration
    }

    @JvmStatic
    fun setBrightness(activity: FragmentActivity, brightnessValue: Float) {
        val layoutParams = activity.getWindow().attributes
        layoutParams.screenBrightness = brightnessValue
        // The attributes are assigned back to the window because changing the fetched object alone
        // does not apply the new brightness.
        activity.getWindow().attributes = layoutParams
    }

    @JvmStatic
    fun getBrightness(activity: FragmentActivity): Float {
        // Returns the window's own override, which stays negative (follow the system setting)
        // until setBrightness changes it.
        return activity.getWindow().attributes.screenBrightness
    }

    /**
     * The player releases itself when playback completes, so callers keep no reference and need
     * not free it.
     */
    fun playAudio(context: Context, id: Int) {
        val mp = MediaPlayer.create(context, id)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    fun getResourceIdentifier(context: Context, type: String, id: String): Int {
        // Looks up a resource id by name and type in the app's own package; for example type "raw"
        // and id "beep" find R.raw.beep, and an unknown name gives 0.
        return context.resources.getIdentifier(id, type, context.packageName)
    }

    fun shake(context: Context, view: View) {
        // Loads R.anim.shake and plays it once on the given view.
        val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
        view.startAnimation(shake)
    }
}
