/*
 * Runs a three-page staff login by phone and one-time code: page 1 takes the country code and
 * number, page 2 takes the code under a countdown, and page 3 confirms success and leads to the
 * profile screen. Button clicks call the view model's send, resend and login methods with the two
 * callback objects at the bottom. On success, those callbacks store the verification id and expiry
 * and call loadPage, which swaps the visible layout on the UI thread. The countdown timer is
 * shared by loadPage(2) and stopCountDownTimer, and a single snackbar field keeps at most one
 * error on screen.
 */
package com.tallatia.mobile.supervisedjourney.views

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.onboardingsdk.models.VerificationsPhoneResponse
import com.tallatia.mobile.supervisedjourney.OtpActivity
import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.StaffProfileActivity
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.models.OtpCredentials
import com.tallatia.mobile.supervisedjourney.utils.OtpHelper
import com.tallatia.mobile.supervisedjourney.viewmodels.StaffOtpLoginViewModel
import com.tallatia.mobile.verifime.VerifiMe2Manager
import kotlinx.android.synthetic.main.fragment_otp.*

class StaffOtpLoginFragment : Fragment() {
    private val TAG = StaffOtpLoginFragment::class.java.simpleName
    private lateinit var viewModel: StaffOtpLoginViewModel
    private var snackBar: Snackbar? = null
    private var countDownTimer: CountDownTimer? = null
    // When true, the send button skips the network call and jumps straight to page 3.
    private var BYPASS_OTP = false

    // Empty until a successful send or resend fills it. It is then passed to login together with
    // the typed code.
    var phoneVerificationId = ""
    // Expiry from the last successful send, in seconds. It stays 0 until a response arrives and is
    // multiplied by 1000 for the countdown.
    var otpExpirationInSeconds = 0
    // Set before the page switch is posted, so it can change before the views do.
    var currentPage = 1

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_otp, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initializeTextWatchers()
        initializeButtons()

        // The view model is assigned after the listeners are attached; this works because it is
        // only read inside click handlers.
        viewModel = ViewModelProviders.of(this).get(StaffOtpLoginViewModel::class.java)
    }

    override fun onDestroy() {
        // Cancels the countdown so its tick and finish callbacks stop updating views.
        stopCountDownTimer()
        super.onDestroy()
    }

    private fun initializeTextWatchers() {
        et_supervised_mobilenumber_countrycode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Both phone watchers apply the same rule, so editing either field re-checks both.
                // For example, code "61" with number "41234" (5 characters) keeps the button
                // disabled.
                btn_supervised_otp_send.isEnabled = et_supervised_mobilenumber_countrycode.length() > 0 && et_supervised_mobilenumber.length() > 5
            }
        })

        et_supervised_mobilenumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btn_supervised_otp_send.isEnabled = et_supervised_mobilenumber_countrycode.length() > 0 && et_supervised_mobilenumber.length() > 5
            }
        })

        et_supervised_otp.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Login becomes possible once the code has at least 4 characters.
                btn_supervised_otp_login.isEnabled = et_supervised_otp.length() > 3
            }
        })
    }

    private fun initializeButtons() {
        btn_supervised_otp_send.setOnClickListener {
            // Disabled at once to block a second send. It is re-enabled by the local error path or
            // by the authorization error callback while page 1 is showing.
            btn_supervised_otp_send.isEnabled = false
            TallatiaCoreUtils.hideKeyboard(it)
            Log.d(TAG, "clicked btn_supervised_otp_send")
            // Repeats the watcher's rule, since the button can be clicked while the state it
            // allowed is no longer current.
            if (et_supervised_mobilenumber_countrycode.length() > 0 && et_supervised_mobilenumber.length() > 5) {
                if (BYPASS_OTP) {
                    loadPage(3)
                } else {
                    viewModel.sendOtp(context!!, generateOtpCredentials(), otpAuthorizationCallback)
                }
            } else {
                showError("Please enter your complete phone number")
                btn_supervised_otp_send.isEnabled = true
            }
        }

        btn_supervised_otp_login.setOnClickListener {
            TallatiaCoreUtils.hideKeyboard(it)
            if (et_supervised_otp.length() > 3) {
                btn_supervised_otp_login.isEnabled = false
                Log.d(TAG, "clicked btn_supervised_otp_login")
                // The button stays disabled until the verification error callback re-enables it.
                viewModel.login(activity!!.applicationContext, phoneVerificationId, et_supervised_otp.text.toString(), otpVerificationCallback)
            } else {
                btn_supervised_otp_login.isEnabled = true
            }
        }

        btn_supervised_otp_resend.paintFlags = btn_supervised_otp_resend.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btn_supervised_otp_resend.setOnClickListener {
            TallatiaCoreUtils.hideKeyboard(it)
            // Stays disabled until the countdown finishes or an authorization error arrives while
            // page 2 is visible.
            btn_supervised_otp_resend.isEnabled = false
            Log.d(TAG, "clicked btn_supervised_otp_resend")
            viewModel.resendOtp(context!!, generateOtpCredentials(), otpAuthorizationCallback)
        }

        btn_supervised_otp_next.setOnClickListener {
            Log.d(TAG, "clicked btn_supervised_otp_next")
            // The full number is stored in the session before the profile screen starts.
            SupervisedJourneySessionManager.getInstance().session.mobilePhone = getPhoneNumber()
            val intent = Intent(context, StaffProfileActivity::class.java)
            // These flags start the profile screen in a fresh task, so Back does not return to
            // this login.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Forwards the host's logo extra, and the cast requires the host to be an OtpActivity.
            intent.putExtra("logo", (activity as OtpActivity).intent.getStringExtra("logo"))
            intent.putExtra("mobile_phone", getPhoneNumber())
            startActivity(intent)
        }
    }

    fun loadPage(page: Int) {
        currentPage = page
        // Callbacks can arrive from background threads, so all view changes are posted to the UI
        // thread.
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                hideError()

                // Hides every page and then shows one. A page number outside 1 to 3 leaves all
                // three hidden.
                llayout_otp_page1.visibility = View.GONE
                llayout_otp_page2.visibility = View.GONE
                llayout_otp_page3.visibility = View.GONE

                when (page) {
                    1 -> {
                        llayout_otp_page1.visibility = View.VISIBLE
                    }
                    2 -> {
                        llayout_otp_page2.visibility = View.VISIBLE
                        // Masks using only the number field, without the country code. For
                        // example, "0412345678" gives "45678".
                        tv_otp2_mobilenumber_mask.text = String.format(getString(R.string.otp_caption_2a), et_supervised_mobilenumber.text.toString().getLast5digits())
                        // An expiry of 300 seconds becomes a 300000 ms countdown that ticks each
                        // 1000 ms.
                        loadCountDownTimer((otpExpirationInSeconds * 1000).toLong(), 1000L)
                    }
                    3 -> {
                        llayout_otp_page3.visibility = View.VISIBLE
                        // Change Color based on partner style
                        iv_otp_voila.setColorFilter(PorterDuffColorFilter(Color.parseColor(VerifiMe2Manager.getInstance(context!!).style.primary_color), PorterDuff.Mode.MULTIPLY))
                    }
                    else -> {
                        Log.d(TAG, "Unknown page")
                    }
                }
            }
        })
    }

    fun showError(errorMessage: String) {
        var modifiedErrorMsg = errorMessage
        // Matching ignores case and looks for the code anywhere in the message. The first match
        // wins, and any other message is shown unchanged.
        if(errorMessage.toUpperCase().contains("INVALID_SESSION_FLOW")){
            modifiedErrorMsg = getString(R.string.error_expired_otp)
        } else if(errorMessage.toUpperCase().contains("VERIFICATION_CODE_INCORRECT")){
            modifiedErrorMsg = getString(R.string.error_invalid_otp)
        } else if(errorMessage.toUpperCase().contains("PHONE_NUMBER_INVALID")){
            modifiedErrorMsg = getString(R.string.error_invalid_phonenumber)
        }

        // Dismisses the previous snackbar so only one error shows at a time.
        hideError()
        // An indefinite snackbar stays until hideError runs, either from the next showError or
        // from loadPage.
        snackBar = Snackbar.make(ll_supervisedjourney_staff_otp, modifiedErrorMsg, Snackbar.LENGTH_INDEFINITE)
        snackBar?.view?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.snackbar_bg_red))
        snackBar?.show()
    }

    private fun hideError() {
        if (snackBar != null && snackBar!!.isShown) snackBar?.dismiss()
    }

    private fun String.getLast5digits(): String {
        // A string shorter than 5 characters comes back whole.
        return this.takeLast(5)
    }

    private fun getPhoneNumber(): String {
        // The two parts are joined with no separator, so "61" and "412345678" give "61412345678".
        return et_supervised_mobilenumber_countrycode.text.toString() + et_supervised_mobilenumber.text.toString()
    }

    private fun generateOtpCredentials(): OtpCredentials {
        val otpCredentials = OtpCredentials()
        // The same joined number serves as both the application id and the phone number.
        otpCredentials.applicationId = getPhoneNumber()
        otpCredentials.phoneNumber = getPhoneNumber()
        otpCredentials.partnerScriptId = VerifiMe2Manager.getInstance(context!!).partnerScriptId
        return otpCredentials
    }

    private fun loadCountDownTimer(millisInFuture: Long, countDownInterval: Long) {
        // The timer's duration is fixed when it is created. A later loadPage(2), such as after a
        // resend, restarts the existing timer with its first duration, not the new expiry. After
        // stopCountDownTimer clears it, the next call builds a fresh timer.
        if (countDownTimer == null) {
            countDownTimer = object : CountDownTimer(millisInFuture, countDownInterval) {
                override fun onTick(millisUntilFinished: Long) {
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            // Integer division truncates, so 4500 ms remaining shows as " 4 sec".
                            tv_supervised_otp_countdown.text = " " + (millisUntilFinished / 1000).toString() + " sec"
                        }
                    })
                }

                override fun onFinish() {
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            // Resend becomes available only after the countdown runs out.
                            btn_supervised_otp_resend.isEnabled = true
                        }
                    })
                }
            }
        } else {
            // Cancelled, not dropped: the same timer starts again below.
            countDownTimer?.cancel()
        }

        countDownTimer?.start()
    }

    fun stopCountDownTimer() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                // The check runs inside the posted runnable, so it sees the timer as it is when
                // the UI thread gets to it.
                if (countDownTimer != null) {
                    countDownTimer?.cancel()
                    countDownTimer = null
                }
            }
        })
    }

    private var otpAuthorizationCallback = object: OtpHelper.OtpAuthorizationCallback {
        override fun onSuccessOtpAuthorization(response: VerificationsPhoneResponse) {
            // The !! throws if the response has no verification id, and in that case page 2 is
            // never shown.
            phoneVerificationId = response.phone_verification_id!!
            otpExpirationInSeconds = response.otp_response.expires_in_seconds
            loadPage(2)
        }

        override fun onErrorOtpAuthorization(statusCode: Int, errorMessage: String?) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    showError(errorMessage!!)
                    // The button to re-enable depends on the page on screen: send on page 1,
                    // resend on page 2.
                    if (llayout_otp_page1.visibility == View.VISIBLE) btn_supervised_otp_send.isEnabled = true
                    if (llayout_otp_page2.visibility == View.VISIBLE) btn_supervised_otp_resend.isEnabled = true
                }
            })
        }
    }

    private var otpVerificationCallback = object: OtpHelper.OtpVerificationCallback {
        override fun onSuccessOtpVerification(response: String) {
            // The countdown is stopped before page 3 so it cannot later re-enable resend.
            stopCountDownTimer()
            loadPage(3)
        }

        override fun onErrorOtpVerification(statusCode: Int, errorMessage: String?) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    showError(errorMessage!!)
                    // Re-enables login so the user can correct the code and try again.
                    btn_supervised_otp_login.isEnabled = true
                }
            })
        }
    }
}
