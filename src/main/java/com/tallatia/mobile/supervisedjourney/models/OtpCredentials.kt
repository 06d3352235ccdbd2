/*
 * Plain mutable holder, not a Room entity, grouping a phone number, ids and an OTP service.
 */
package com.tallatia.mobile.supervisedjourney.models

class OtpCredentials {

    var phoneNumber: String = ""

    var applicationId: String = ""

    var partnerScriptId: String = ""

    var otpService: String? = null
}
