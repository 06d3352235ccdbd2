/*
 * Lets JavaScript in a web page drive the offline supervised journey: the page reports events, and
 * a completed module advances the session's steps, adds the module's JSON to the current
 * application's observations, saves the application, then either loads the next module or marks
 * the application finished and closes. Progress lives in the SupervisedJourneySessionManager
 * singleton, which is shared with the hosting fragment.
 */
package com.tallatia.mobile.supervisedjourney.offline

import android.webkit.JavascriptInterface
import android.widget.Toast
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.models.ApplicationStatus
import com.tallatia.mobile.supervisedjourney.utils.SJWebAuthorizeFragment

class SJWebAppInterface(
        private val webAuthorizeFragment: SJWebAuthorizeFragment
) {
    val TAG = javaClass.simpleName

    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(webAuthorizeFragment.activity, toast, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun broadcastMobileEvent(eventName: String, jsonData: String) {
        Log.d(TAG, "broadcastModuleEvent() $eventName $jsonData")

        // Only MODULE_COMPLETE does any work; the other three known events are ignored, and
        // unknown names are printed to standard output rather than the log.
        when (eventName) {
            "MODULE_COMPLETE" -> {
                moduleComplete(eventName, jsonData)
            }
            "EVENT_CANCEL" -> {}
            "EVENT_INITIALIZE" -> {}
            "SEND_PSYCHOMETRICS_DATA" -> {}
            else -> print("Unhandled event: $eventName")
        }
    }

    private fun moduleComplete(eventName: String, jsonData: String) {
        Log.d(TAG, "MODULE_COMPLETE")

        val offlineOnboardingSteps = OfflineOnboardingStepsController.getInstance(webAuthorizeFragment.context!!)
        val steps = SupervisedJourneySessionManager.getInstance().session.currentStep
        // The session's steps are loaded first so that completeCurrentStep advances this session's
        // progress, which is then copied back to the application as stepsString.
        offlineOnboardingSteps.steps = steps
        offlineOnboardingSteps.completeCurrentStep()
        SupervisedJourneySessionManager.getInstance().session.currentApplication.steps = offlineOnboardingSteps.stepsString

        // Append to existing observations, or start them with this module's data
        if (SupervisedJourneySessionManager.getInstance().session.currentApplication.observationsData.length > 3) {
            // Example: a stored value of 3 characters or fewer is replaced by jsonData, while
            // "{\"a\":1}" (7 characters) becomes "{\"a\":1}," followed by jsonData.
            SupervisedJourneySessionManager.getInstance().session.currentApplication.observationsData =
                    SupervisedJourneySessionManager.getInstance().session.currentApplication.observationsData + "," + jsonData
        } else {
            SupervisedJourneySessionManager.getInstance().session.currentApplication.observationsData = jsonData
        }

        // Update application
        webAuthorizeFragment.applicationsViewModel.updateApplication(SupervisedJourneySessionManager.getInstance().session.currentApplication)

        // Get next step in the onboarding journey
        val nextStep = offlineOnboardingSteps.getCurrentStep()
        if (nextStep != null) {
            webAuthorizeFragment.loadOfflinePsychometricModule(nextStep.name)
        } else {
            // This runs before the session's current application is cleared, while its
            // applicationId can still be read.
            webAuthorizeFragment.applicationsViewModel.updateApplicationMetaStatus(ApplicationStatus.FINISHED, SupervisedJourneySessionManager.getInstance().session.currentApplication.applicationId)
            SupervisedJourneySessionManager.getInstance().clearSessionCurrentApplication()
            webAuthorizeFragment.removeFragment()
        }
    }
}
