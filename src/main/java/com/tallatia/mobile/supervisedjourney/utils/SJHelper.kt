/*
 * Wraps a host FragmentActivity to run an authorization flow. It keeps one FormDataCollector
 * seeded with the onboarding partner script id and opens the authorize dialog through SJUtils once
 * the listener accepts a button click. It then turns the activity result back into listener
 * callbacks and analytics events. The host must forward onActivityResult and onBackPressed here
 * for this to work. The remaining setters write into the object returned by
 * OnboardingConfiguration.getInstance() rather than into this helper.
 */
package com.tallatia.mobile.supervisedjourney.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.FragmentActivity
import android.util.Base64

import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.datasdk.core.analytics.ActionData
import com.tallatia.mobile.datasdk.core.analytics.AnalyticsTracker
import com.tallatia.mobile.onboardingsdk.client.TallatiaEventListener
import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment
import com.tallatia.mobile.onboardingsdk.models.AuthorizationStatus
import com.tallatia.mobile.onboardingsdk.models.FormDataCollector
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

open class SJHelper(private val activity: FragmentActivity, val eventListener: TallatiaEventListener) {

    /**
     * The same collector is passed to every listener callback; its authorizationStatus is replaced
     * on each handled result.
     */
    val collector : FormDataCollector

    init {
        Log.i(TAG, "Supervised Journey SDK Helper v2.4.3a Initialized ...")
        collector = FormDataCollector()
        collector.partnerScriptId = TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding")
    }

    /**
     * Nothing is stored here: each get and set goes straight to the AuthV3ApiManager instance for
     * the application context.
     */
    var apiRegion: String
        get() = AuthV3ApiManager.getInstance(activity.applicationContext).apiRegion
        set(value) {
            AuthV3ApiManager.getInstance(activity.applicationContext).setApiRegion(value)
        }


    companion object {
        private val TAG = SJHelper::class.java.name

        // Logs the hash of every signing signature and returns the last one
        fun getFacebookKeyHash(context: Context): String {
            // Stays empty when the package lookup fails, the digest algorithm is unavailable or
            // there are no signatures; with several signatures only the last hash is returned.
            var keyHash = ""
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                for (signature in info.signatures) {
                    // A fresh digest per signature keeps the hashes separate; Base64.DEFAULT
                    // output ends with a newline, which is part of the returned string.
                    val md = MessageDigest.getInstance("SHA")
                    md.update(signature.toByteArray())
                    keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT)
                    Log.d("FB KeyHash:", keyHash)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return keyHash
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult $requestCode resultCode: $resultCode")
        // Results for any other request code are ignored.
        if (requestCode == SJUtils.REQUEST_AUTHORIZE) {
            // RESULT_OK with a null intent matches neither branch, so no callback or event is
            // sent.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val authorizationStatus = AuthorizationStatus()
                authorizationStatus.clientId = data.getStringExtra("client_id")
                collector.authorizationStatus = authorizationStatus
                eventListener.onAuthorizeComplete(collector)
                // generated event
                val sjEventData = ActionData("android_supervisedjourney_sdk_completed")
                sjEventData.setEventProperty("application_id" , authorizationStatus.clientId)
                AnalyticsTracker.getInstance().trackEvent(activity.applicationContext, sjEventData, TallatiaCoreInfo.getCoreInfo("partner_script_id_data"))
            } else if (resultCode == Activity.RESULT_CANCELED) {
                val authorizationStatus = AuthorizationStatus()
                // Unlike the OK branch, a cancel is reported even without data, and clientId is
                // then null.
                authorizationStatus.clientId = data?.getStringExtra("client_id")
                collector.authorizationStatus = authorizationStatus
                eventListener.onAuthorizeCanceled(collector)
                // generated event
                val sjEventData = ActionData("android_supervisedjourney_sdk_cancelled")
                sjEventData.setEventProperty("application_id" , authorizationStatus.clientId)
                AnalyticsTracker.getInstance().trackEvent(activity.applicationContext, sjEventData, TallatiaCoreInfo.getCoreInfo("partner_script_id_data"))
            }

        }
    }

    /**
     * Returns false when the web authorize fragment took the back press, and true when the host
     * should handle back itself.
     */
    fun onBackPressed(): Boolean {
        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager != null) {
            val fragment = fragmentManager.findFragmentByTag(SJWebAuthorizeFragment.TAG)
            // Only a fragment with this tag that is also an SJWebAuthorizeFragment receives the
            // back press.
            if (fragment != null && fragment is SJWebAuthorizeFragment) {
                fragment.onBackPressed()
                return false
            }
        }
        return true
    }


    fun startOfflineWorkflow() {
        // The listener can veto the flow by returning false, in which case nothing else happens.
        if (this.eventListener.onButtonClicked(collector)) {
            // An empty collector id is refilled from core info; a non-empty one is pushed into
            // core info so both hold the same value.
            if (collector.partnerScriptId.isNullOrEmpty()) {
                collector.partnerScriptId = TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding")
            } else {
                TallatiaCoreInfo.setOnboardingPartnerScriptId(collector.partnerScriptId)
            }
            SJUtils.showAuthorizeDialog(activity, collector, eventListener)
        }
    }

    /**
     * Does the same steps as startOfflineWorkflow.
     */
    fun showAuthorize() {
        if (this.eventListener.onButtonClicked(collector)) {
            if (collector.partnerScriptId.isNullOrEmpty()) {
                collector.partnerScriptId = TallatiaCoreInfo.getCoreInfo("partner_script_id_onboarding")
            } else {
                TallatiaCoreInfo.setOnboardingPartnerScriptId(collector.partnerScriptId)
            }
            SJUtils.showAuthorizeDialog(activity, collector, eventListener)
        }
    }

    /**
     * The four texts are shared configuration, so they apply to the back popup of any flow that
     * reads it.
     */
    fun customizeBackPopup(title: String, message: String, yes: String, no: String) {
        OnboardingConfiguration.getInstance().backDialogTitle = title;
        OnboardingConfiguration.getInstance().backDialogMessage = message;
        OnboardingConfiguration.getInstance().backDialogPositiveButtonTitle = yes;
        OnboardingConfiguration.getInstance().backDialogNegativeButtonTitle = no;
        // Customizing the popup also turns on passing back events to the web wrapper.
        setShouldPassBackEventToWebWrapper(true);
    }
    
    fun setShouldPassBackEventToWebWrapper(shouldPassBackEvent : Boolean){
        // Only stores the flag; the code that reads it decides how back events are routed.
        OnboardingConfiguration.getInstance().isShouldPassBackEventToWebWrapper = shouldPassBackEvent
    }

    fun setOnboardingTheme(theme: OnboardingConfiguration.OnboardingTheme) {
        OnboardingConfiguration.getInstance().theme = theme
    }
    
    fun setVerifiMeInfo(info: OnboardingConfiguration.VerifiMeInfo) {
        OnboardingConfiguration.getInstance().verifiMeInfo = info
    }
}
