/*
 * Mutable holder for phone verification data. It has application and device identifiers, the phone
 * number, the platform, and an optional nested Options that names the OTP service.
 */
package com.tallatia.mobile.onboardingsdk.models

class VerificationsPhone {
    var application_id: String? = null
    var partner_script_id: String? = null
    var hashed_id: String? = null
    var mobile_installation_id: String? = null
    var phone_number: String? = null
    var device_id: String? = null
    var platform: String? = null
    var options: Options? = null

    class Options {
        var otp_service: String? = null
    }
}
