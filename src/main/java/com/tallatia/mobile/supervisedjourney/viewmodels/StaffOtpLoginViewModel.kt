/*
 * Entry point for staff OTP login that forwards to the OtpHelper singleton. sendOtp starts
 * authorization and reports through the authorization callback. login verifies the entered code
 * against a verification id and reports through the verification callback. resendOtp repeats the
 * send with the same arguments.
 */
package com.tallatia.mobile.supervisedjourney.viewmodels

import android.arch.lifecycle.ViewModel
import android.content.Context

import com.tallatia.mobile.supervisedjourney.models.OtpCredentials
import com.tallatia.mobile.supervisedjourney.utils.OtpHelper

class StaffOtpLoginViewModel : ViewModel() {

    fun sendOtp(context: Context, credentials: OtpCredentials, otpAuthorizationCallback: OtpHelper.OtpAuthorizationCallback) {
        OtpHelper.getInstance().beginOtpAuthorization(context, credentials, otpAuthorizationCallback)
    }

    fun login(context: Context, phoneVerificationId: String, verificationCode: String, otpVerificationCallback: OtpHelper.OtpVerificationCallback) {
        OtpHelper.getInstance().beginOtpVerification(context, phoneVerificationId, verificationCode, otpVerificationCallback)
    }

    fun resendOtp(context: Context, credentials: OtpCredentials, otpAuthorizationCallback: OtpHelper.OtpAuthorizationCallback) {
        sendOtp(context, credentials, otpAuthorizationCallback)
    }

}
