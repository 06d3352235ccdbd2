package com.tallatia.mobile.onboardingsdk.models

/**
 * Body of PUT /verifications/phone: the OTP code the user entered for a phone verification.
 */
class VerificationPhone {
    var phone_verification_id: String? = null
    var verification_code: String? = null
}
