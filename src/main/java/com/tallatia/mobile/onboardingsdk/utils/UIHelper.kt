/*
 * Wraps a host Activity. It opens the onboarding authorization dialog, turns its activity result
 * into listener callbacks and analytics events, and sends back presses to that dialog. One
 * FormDataCollector per helper is passed to the listener and the dialog on each event. The
 * configuration methods write into the shared OnboardingConfiguration singleton, so they affect
 * every helper in the process. Results and back presses reach this code only when the host
 * Activity forwards them to onActivityResult and onBackPressed.
 */
package com.tallatia.mobile.onboardingsdk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.datasdk.core.analytics.ActionData
import com.tallatia.mobile.datasdk.core.analytics.AnalyticsTracker
import com.tallatia.mobile.onboardingsdk.client.TallatiaConstants
import com.tallatia.mobile.onboardingsdk.client.TallatiaEventListener
import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment
import com.tallatia.mobile.onboardingsdk.models.AuthorizationStatus
import com.tallatia.mobile.onboardingsdk.models.FormDataCollector

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

open class UIHelper(private val activity: Activity, val eventListener: TallatiaEventListener) {
    var isFbRedirect = false

    /**
     * Replaced fields on this object, such as authorizationStatus on each result, are what the
     * listener sees in later callbacks.
     */
    val collector: FormDataCollector = FormDataCollector()

    init {
        Log.i(TAG, "Onboarding SDK UIHelper v${TallatiaConstants.ONBOARDING_SDK_VERSION} Initialized ...")
        // The partner script id is seeded at construction, and showAuthorize and
        // startOfflineWorkflow check it again before opening the dialog.
        collector.partnerScriptId = TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding")
    }

    companion object {
        private val TAG = UIHelper::class.java.name

        @Deprecated("", ReplaceWith("helper.showAuthorize()"))
        fun showAuthorize(activity: Activity, helper: UIHelper) {
            helper.showAuthorize()
        }


        /**
         * Fetching FB KeyHash
         */
        fun getFacebookKeyHash(context: Context): String {
            // Each pass overwrites hash, so only the last signature's digest is returned. If the
            // package lookup or the digest algorithm fails, the initial value is returned.
            var hash = ""
            try {
                val info = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
                for (signature in info.signatures) {
                    // A new digest per signature keeps each hash separate. Base64.DEFAULT also
                    // appends a line terminator to the encoded text.
                    val md = MessageDigest.getInstance("SHA")
                    md.update(signature.toByteArray())
                    hash = android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT)
                    Log.d("FB KeyHash:", hash)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return hash
        }
    }

    /**
     * Nothing is stored here: reads and writes go to the AuthV3ApiManager instance for the
     * application context, so the value is shared with every user of that manager.
     */
    var apiRegion: String
        get() {
            return AuthV3ApiManager.getInstance(activity.applicationContext).apiRegion
        }
        set(api_region) {
            AuthV3ApiManager.getInstance(activity.applicationContext).apiRegion = api_region
        }

    /**
     * Only Utils.REQUEST_AUTHORIZE is handled. RESULT_OK with null data and any other result code
     * are ignored. Each handled branch stores a fresh AuthorizationStatus on the collector,
     * notifies the listener, then tracks an analytics event under the data partner script id.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult $requestCode resultCode: $resultCode")
        if (requestCode == Utils.REQUEST_AUTHORIZE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val status = AuthorizationStatus()
                status.clientId = data.getStringExtra("client_id")
                collector.authorizationStatus = status
                // The listener is notified before the analytics event is sent.
                eventListener.onAuthorizeComplete(collector)

                val actionData = ActionData("android_onboarding_sdk_completed")
                actionData.setEventProperty("application_id", status.clientId)
                AnalyticsTracker.getInstance().trackEvent(activity.applicationContext, actionData, TallatiaCoreInfo.getCoreInfo("partner_script_id_data"))

            } else if (resultCode == Activity.RESULT_CANCELED) {
                val status = AuthorizationStatus()
                // A cancel (the user backing out) may come with no result intent, hence no client_id.
                status.clientId = data?.getStringExtra("client_id")
                collector.authorizationStatus = status
                eventListener.onAuthorizeCanceled(collector)

                val actionData = ActionData("android_onboarding_sdk_cancelled")
                actionData.setEventProperty("application_id", status.clientId)
                AnalyticsTracker.getInstance().trackEvent(activity.applicationContext, actionData, TallatiaCoreInfo.getCoreInfo("partner_script_id_data"))

            }
        }
    }

    /**
     * Returns false when back was passed to a WebAuthorizeFragment found under the tag
     * authorizeTallatiaDialog in the platform fragmentManager. Otherwise it returns true, leaving
     * the host to handle the press.
     */
    fun onBackPressed(): Boolean {
        var shouldExit = true
        val manager = activity.fragmentManager
        if (manager != null) {
            val fragment = manager.findFragmentByTag("authorizeTallatiaDialog")
            if (fragment != null && fragment is WebAuthorizeFragment) {
                fragment.onBackPressed()
                shouldExit = false
            }
        }

        return shouldExit
    }

    /**
     * Same steps as showAuthorize. If onButtonClicked returns false, nothing opens. If the
     * collector has no partner id, it is refilled from core info; if it has one (say "X"), core
     * info's onboarding id is set to "X" before the dialog opens.
     */
    fun startOfflineWorkflow() {
        if (eventListener.onButtonClicked(collector)) {
            val partner_script_id = collector.partnerScriptId
            if (partner_script_id == null || partner_script_id.isEmpty()) {
                collector.partnerScriptId = TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding")
            } else {
                TallatiaCoreInfo.setOnboardingPartnerScriptId(collector.partnerScriptId)
            }
            Utils.showAuthorizeDialog(activity, collector, eventListener)
        }
    }

    fun showAuthorize() {
        if (eventListener.onButtonClicked(collector)) {
            val partner_script_id = collector.partnerScriptId
            if (partner_script_id == null || partner_script_id.isEmpty()) {
                collector.partnerScriptId = TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding")
            } else {
                TallatiaCoreInfo.setOnboardingPartnerScriptId(collector.partnerScriptId)
            }
            Utils.showAuthorizeDialog(activity, collector, eventListener)
        }
    }

    /**
     * Writes go to the singleton, so every helper in the process shares them, and back-event
     * passing is switched on whatever its earlier value.
     */
    fun customizeBackPopup(title: String, message: String, yes: String, no: String) {
        OnboardingConfiguration.getInstance().backDialogTitle = title
        OnboardingConfiguration.getInstance().backDialogMessage = message
        OnboardingConfiguration.getInstance().backDialogPositiveButtonTitle = yes
        OnboardingConfiguration.getInstance().backDialogNegativeButtonTitle = no

        setShouldPassBackEventToWebWrapper(true)
    }

    /**
     * The flag and the helper are set together, so the flag never appears without a helper.
     */
    fun addGoogleSignIn(googleSignInHelper: SignInHelper) {
        OnboardingConfiguration.getInstance().isNativeGoogle = true
        OnboardingConfiguration.getInstance().googleSignInHelper = googleSignInHelper
    }

    fun addFacebookSignIn(facebookSignInHelper: SignInHelper) {
        OnboardingConfiguration.getInstance().isNativeFacebook = true
        OnboardingConfiguration.getInstance().fbSignInHelper = facebookSignInHelper
    }

    /**
     * A global setting; customizeBackPopup also sets it to true.
     */
    fun setShouldPassBackEventToWebWrapper(shouldPassBackEvent: Boolean) {
        OnboardingConfiguration.getInstance().isShouldPassBackEventToWebWrapper = shouldPassBackEvent
    }

    /**
     * Stores the given object by reference, so later changes to it are seen through the
     * configuration.
     */
    fun setOnboardingTheme(theme: OnboardingConfiguration.OnboardingTheme) {
        OnboardingConfiguration.getInstance().theme = theme
    }

    fun setVerifiMeInfo(info: OnboardingConfiguration.VerifiMeInfo) {
        OnboardingConfiguration.getInstance().verifiMeInfo = info
    }

    /**
     * Nothing in this class sets kiosk mode back to false.
     */
    fun enableKioskMode() {
        OnboardingConfiguration.getInstance().isKioskModeEnable = true
    }

}
