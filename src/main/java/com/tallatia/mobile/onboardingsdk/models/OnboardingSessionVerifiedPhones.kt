package com.tallatia.mobile.onboardingsdk.models

/**
 * Body of POST /onboarding/session/verifiedphones: the phone verifications done for an application.
 */
class OnboardingSessionVerifiedPhones {
    var application_id: String? = null
    var phone_verification_ids: List<String>? = null
}
