/*
 * Holds a phone verification result. otp_response starts as a fresh non-null OtpResponse whose
 * flags default to false, counters to zero and strings to null.
 */
package com.tallatia.mobile.onboardingsdk.models

class VerificationsPhoneResponse {
    var phone_verification_id: String? = null
    var mobile_device_id: String? = null
    var phone_number: String? = null
    var otp_response: OtpResponse = OtpResponse()

    class OtpResponse {
        var is_sent: Boolean = false
        var is_mobile: Boolean = false
        var verify_attempts: Int = 0
        var expires_in_seconds: Int = 0
        // This is a Long, unlike the Int expires_in_seconds, so it can hold a point in time rather
        // than a duration.
        var expires_in_time: Long = 0
        var request_count: Int = 0
        var locale: String? = null
        var otp_source: String? = null
        var phone_number: String? = null
        var token: String? = null
        var message: String? = null
    }
}
