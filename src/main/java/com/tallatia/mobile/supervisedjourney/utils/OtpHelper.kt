/*
 * Runs phone OTP in two stages through AuthV3ApiManager. Authorization requests a code, and
 * verification submits the code the user entered. Authorization first asks for a service token,
 * and only when the token succeeds does requestOTP build a VerificationsPhone body and post it.
 * The JSON reply is then parsed with Gson into a VerificationsPhoneResponse. Verification needs
 * the phone_verification_id from that reply and the user's code, puts them as a VerificationPhone,
 * and returns the raw reply string. Every failure path reaches the caller's error callback with a
 * status code, or -1 when a throwable arrived instead.
 */
package com.tallatia.mobile.supervisedjourney.utils

import android.content.Context

import com.google.gson.Gson
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.core.listeners.TokenListener
import com.tallatia.mobile.core.models.ServiceToken
import com.tallatia.mobile.onboardingsdk.models.VerificationPhone
import com.tallatia.mobile.onboardingsdk.models.VerificationsPhone
import com.tallatia.mobile.onboardingsdk.models.VerificationsPhoneResponse
import com.tallatia.mobile.supervisedjourney.models.OtpCredentials

class OtpHelper private constructor() {

    /**
     * The simple class name, used as the log tag for every message here.
     */
    val TAG = javaClass.simpleName

    companion object {
        @Volatile
        private var INSTANCE: OtpHelper? = null
        fun getInstance(): OtpHelper =
                INSTANCE ?: synchronized(this) {
                    OtpHelper().also { INSTANCE = it }
                }
    }

    /**
     * Results of the authorization stage. statusCode is -1 when the error came from a throwable,
     * and errorMessage may then be null.
     */
    interface OtpAuthorizationCallback {
        fun onErrorOtpAuthorization(statusCode: Int, errorMessage: String?)
        fun onSuccessOtpAuthorization(response: VerificationsPhoneResponse)
    }

    /**
     * Results of the verification stage. A success carries the unparsed reply body.
     */
    interface OtpVerificationCallback {
        fun onErrorOtpVerification(statusCode: Int, errorMessage: String?)
        fun onSuccessOtpVerification(response: String)
    }

    /**
     * Begin the OTP authorization process and return the response in the callback interface.
     *
     * @param context
     * @param credentials OtpCredentials object containing the user's phone number and other relevant details
     * @param otpAuthorizationCallback OTP callback interface
     */
    fun beginOtpAuthorization(context: Context, credentials: OtpCredentials, otpAuthorizationCallback: OtpAuthorizationCallback) {
        val authV3ApiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(context)
        // The token is only logged, not passed on. Reaching requestOTP therefore depends on token
        // success, and each token failure ends the flow at onErrorOtpAuthorization.
        authV3ApiManager.requestAuthorizeV3ServiceToken(object : TokenListener {
            override fun onSuccess(serviceToken: ServiceToken) {
                Log.d(TAG, "Authorize service token: " + serviceToken.token)

                requestOTP(context, credentials, otpAuthorizationCallback)

            }

            override fun onError(statusCode: Int, errorMessage: String) {
                Log.e(TAG, "requestAuthorizeV3ServiceToken() error: $statusCode message: $errorMessage")
                otpAuthorizationCallback.onErrorOtpAuthorization(statusCode, errorMessage)
            }

            override fun onFailure(throwable: Throwable) {
                Log.d(TAG, "requestAuthorizeV3ServiceToken() failure: " + throwable.message)
                // A transport failure has no HTTP status, so -1 is used, along with the
                // throwable's message, which may be null.
                otpAuthorizationCallback.onErrorOtpAuthorization(-1, throwable.message)
            }
        })
    }

    /**
     * Reached only from the token success path of beginOtpAuthorization, and it reports through
     * the same callback.
     */
    private fun requestOTP(context: Context, credentials: OtpCredentials, otpAuthorizationCallback: OtpAuthorizationCallback) {
        val otpRequestBody = VerificationsPhone()
        otpRequestBody.phone_number = credentials.phoneNumber
        otpRequestBody.application_id = credentials.applicationId
        // The platform is a fixed string. The ids below are read from TallatiaCoreInfo, not from
        // the credentials.
        otpRequestBody.platform = "android"
        otpRequestBody.partner_script_id = credentials.partnerScriptId
        otpRequestBody.mobile_installation_id = TallatiaCoreInfo.getCoreInfo("installation_id")
        otpRequestBody.hashed_id = TallatiaCoreInfo.getCoreInfo("device_id")
        otpRequestBody.device_id = TallatiaCoreInfo.getCoreInfo("device_id")
        // Options are attached only when otpService has text. For a null or empty value, options
        // stays unset on the body.
        if (!credentials.otpService.isNullOrEmpty()) {
            val options = VerificationsPhone.Options()
            options.otp_service = credentials.otpService
            otpRequestBody.options = options
        }

        val authV3ApiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(context)
        authV3ApiManager.postVerificationsPhone(otpRequestBody, object : OnTallatiaQueryCompleteListener {
            override fun onFailure(t: Throwable?) {
                Log.e(TAG, "postVerificationsPhone onFailure - " + t?.message)
                otpAuthorizationCallback.onErrorOtpAuthorization(-1, t?.message)
            }

            override fun onComplete(response: String?) {
                Log.d(TAG, "postVerificationsPhone onComplete - $response")
                // The reply JSON becomes a VerificationsPhoneResponse, whose phone_verification_id
                // is the id beginOtpVerification expects later.
                val responseObject: VerificationsPhoneResponse = Gson().fromJson(response, VerificationsPhoneResponse::class.java)
                otpAuthorizationCallback.onSuccessOtpAuthorization(responseObject)
            }

            // A server-reported error passes its status code through unchanged, unlike onFailure,
            // which uses -1.
            override fun onError(statusCode: Int, errorMessage: String?) {
                Log.e(TAG, "postVerificationsPhone onError - $errorMessage")
                otpAuthorizationCallback.onErrorOtpAuthorization(statusCode, errorMessage)
            }
        })
    }

    /**
     * Begin the OTP verification process and return the response in the callback interface.
     *
     * @param context
     * @param phoneVerificationId the OTP authorization response phone_verification_id
     * @param verificationCode the user's input OTP code
     * @param otpVerificationCallback OTP callback interface
     */
    fun beginOtpVerification(context: Context, phoneVerificationId: String, verificationCode: String, otpVerificationCallback: OtpVerificationCallback) {
        // The verification body carries only the id from the authorization stage and the user's
        // code. No device or credential fields are sent.
        val otpVerificationRequestBody = VerificationPhone()
        otpVerificationRequestBody.phone_verification_id = phoneVerificationId
        otpVerificationRequestBody.verification_code = verificationCode

        val authV3ApiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(context)
        authV3ApiManager.putVerificationsPhone(otpVerificationRequestBody, object : OnTallatiaQueryCompleteListener {
            // Mirrors the authorization error handling, with -1 for a throwable and the server
            // status code for onError.
            override fun onFailure(t: Throwable?) {
                Log.e(TAG, "putVerificationsPhone onFailure - " + t?.message)
                otpVerificationCallback.onErrorOtpVerification(-1, t?.message)
            }

            override fun onComplete(response: String?) {
                Log.d(TAG, "putVerificationsPhone onComplete - $response")
                // The reply is handed on as a string, with no parsing here.
                otpVerificationCallback.onSuccessOtpVerification(response!!)
            }

            override fun onError(statusCode: Int, errorMessage: String?) {
                Log.e(TAG, "putVerificationsPhone onError - $errorMessage")
                otpVerificationCallback.onErrorOtpVerification(statusCode, errorMessage)
            }
        })
    }
}
