/*
 * Holds onboarding settings for the whole process in one lazily created instance: native Google
 * and Facebook sign-in helpers, kiosk mode, back-dialog texts, theme colours and VerifiMeInfo.
 * Callers change it through getInstance, and each setting is a plain mutable property.
 */
package com.tallatia.mobile.onboardingsdk.utils

class OnboardingConfiguration private constructor() {
    var isNativeGoogle = false
    var isNativeFacebook = false
    var isKioskModeEnable = false
    var googleSignInHelper: SignInHelper? = null
    var fbSignInHelper: SignInHelper? = null

    var backDialogTitle: String? = "Confirm"
    var backDialogMessage: String? = "Are you sure you want to cancel?"
    var backDialogPositiveButtonTitle: String? = "YES"
    var backDialogNegativeButtonTitle: String? = "NO"
    var isShouldPassBackEventToWebWrapper = true

    var theme = OnboardingTheme()

    class OnboardingTheme {
        var primary_dark_color = "#2d5a8e"
        var primary_color = "#3d7ab9"
        var accent_color = "#77dad4"
        var font = ""
    }

    class VerifiMeInfo {
        var applicationCode: String? = null
        var applicationId: String? = null
        var partnerScriptId: String? = null

    }

    var verifiMeInfo = VerifiMeInfo()

    companion object {
        // Created on the first getInstance call and kept for the life of the process.
        private var mInstance: OnboardingConfiguration? = null
        // Synchronized, so two threads making the first call share one instance instead of
        // creating two, but the properties read and written through it get no locking.
        @Synchronized
        fun getInstance(): OnboardingConfiguration {
            if (mInstance == null) {
                mInstance = OnboardingConfiguration()
            }
            return mInstance as OnboardingConfiguration
        }
    }
}
