/*
 * Runs a four-box staff PIN screen in one of three modes, taken from the MODE intent extra:
 * create, confirm, or verify. CodeTextWatcher gathers the typed digits and calls back into this
 * activity, which enables the submit button and sends the PIN through processPin for the current
 * mode. In create mode the first entry is held and the screen switches to confirm mode. The
 * confirmation is then compared with it and saved through StaffPinViewModel. Verify mode checks
 * the PIN against the session's mobile phone and finishes with RESULT_OK on success, or
 * RESULT_CANCELED once retries run out.
 */
package com.tallatia.mobile.supervisedjourney

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView

import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.viewmodels.StaffPinViewModel
import com.tallatia.mobile.supervisedjourney.widget.CodeTextWatcher
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_pin.*
import org.jetbrains.anko.toast

class PinActivity : AppCompatActivity(), CodeTextWatcher.OnCodeCompleteListener, CodeTextWatcher.OnDoneClickListener {

    /**
     * Set up in initalizeCodeTextWatcher during onCreate, so nothing may use it before that step
     * has run.
     */
    private lateinit var codeTextWatcher: CodeTextWatcher
    private lateinit var viewModel : StaffPinViewModel
    /**
     * Verify attempts left. Each failure takes one off, and reaching 0 closes the screen. The
     * count is kept in the saved instance state, so recreating the screen does not reset it.
     */
    private var retry = 3
    /**
     * Picks both what renderDisplay shows and what processPin does; setup moves it from create to
     * confirm, and Back moves it from confirm to create.
     */
    private var mode : String = ""
    /**
     * The first create entry, held only in memory until confirmCreatePin compares the second entry
     * with it.
     */
    private var enteredPin : String = ""
    /**
     * Reads the watcher's own isInputCompleted rather than the isComplete argument, so the button
     * is enabled only while every box is filled.
     */
    override fun onCodeComplete(isComplete: Boolean) {
        val button = findViewById<Button>(R.id.btn_supervised_pin)
        button.isEnabled = codeTextWatcher.isInputCompleted
    }

    /**
     * Hides the keyboard and then submits in the current mode, the same as pressing the button.
     */
    override fun onDoneClick(code: String?) {
        hideKeyboard(this)
        processPin(mode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        SupervisedJourneyDatabase.getInstance(applicationContext)

        viewModel = ViewModelProviders.of(this).get(StaffPinViewModel::class.java)

        // The mode is read from the intent on every creation, so launch this screen through
        // createPINcreen or verifyPINScreen, which set it.
        mode = intent.getStringExtra(MODE)
        if(intent.hasExtra("logo")) {
            findViewById<ImageView>(R.id.iv_supervisedjourney_pin_logo).loadUrl(intent.getStringExtra("logo"))
        }
        renderDisplay(mode)
        // With no saved state, retry keeps its starting value of 3.
        retry = savedInstanceState?.getInt(KEY_RETRY, retry) ?: retry

        // This has to follow setContentView, because it attaches the synthetic views cet_pin_1 to
        // cet_pin_4.
        initalizeCodeTextWatcher()

        btn_supervised_pin.setOnClickListener {
            processPin(mode)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_RETRY, retry)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun processPin(mode: String) {
        // A mode that is not one of the three constants matches no branch, so submitting does
        // nothing.
        when (mode) {
            MODE_CREATE_CONFIRM -> confirmCreatePin()
            MODE_CREATE -> setEnteredPin()
            MODE_VERIFY -> verifyPin()
        }
    }

    /**
     * Keeps the typed code, empties the boxes and switches to confirm mode, so the same four boxes
     * take the repeated entry.
     */
    private fun setEnteredPin() {
        enteredPin = codeTextWatcher.code
        clearPinField()
        mode = MODE_CREATE_CONFIRM
        renderDisplay(mode)

    }

    private fun clearPinField() {
        cet_pin_1.setText(null)
        cet_pin_2.setText(null)
        cet_pin_3.setText(null)
        cet_pin_4.setText(null)
    }

    /**
     * On a match, saves the PIN for the session's mobile phone and returns RESULT_OK. On a
     * mismatch it stays in confirm mode and clears and marks the boxes, while enteredPin is kept,
     * so only the confirmation has to be retyped.
     */
    private fun confirmCreatePin()  {
        if(enteredPin == codeTextWatcher.code){
            Log.d("CreatePin", "Button: [redacted]")
            val mobilePhone = SupervisedJourneySessionManager.getInstance().session.mobilePhone
            viewModel.updatePin(mobilePhone, codeTextWatcher.code)
            setResult(Activity.RESULT_OK)
            finish()
        }else{
            toast("PIN does not match.")
            clearPinField()
            codeTextWatcher.setOtpBoxColor(false)
        }
    }

    /**
     * A non-null staff result means success. Each failure lowers retry and shows the count:
     * starting from 3, the first failure reads ", 2 retries left.", and the third brings retry to
     * 0 and finishes with RESULT_CANCELED.
     */
    private fun verifyPin()  {
        Log.d("VerifyPin", "PIN: [redacted]")
        Log.d("VerifyPin", "Mobile Phone: "+ SupervisedJourneySessionManager.getInstance().session.mobilePhone)
        val mobilePhone = SupervisedJourneySessionManager.getInstance().session.mobilePhone
        val staff = viewModel.verifyPin(mobilePhone, codeTextWatcher.code)
        if(staff != null){
            Log.d("VerifyPin", "Verification successful.")
            tv_pin_incorrect.visibility = View.INVISIBLE
            setResult(Activity.RESULT_OK)
            finish()
        }else{
            Log.d("VerifyPin", "Verification failed.")
            retry--
            tv_pin_incorrect.visibility = View.VISIBLE
            tv_pin_incorrect.text = resources.getString(R.string.pin_code_incorrect)+", $retry retries left."
            clearPinField()
            codeTextWatcher.setOtpBoxColor(false)
            if(retry == 0){
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    /**
     * Any mode other than the two create modes is shown as verification, which also hides the Up
     * arrow so the user cannot leave that way.
     */
    private fun renderDisplay(mode: String) {
        when (mode) {
            MODE_CREATE_CONFIRM -> {
                supportActionBar?.title = "Staff PIN Setup"
                tv_pin_message.text = resources.getString(R.string.pin_create_confirm)
                btn_supervised_pin.text = resources.getString(R.string.button_pin_code_confirm)
                clearPinField()
            }
            MODE_CREATE -> {
                supportActionBar?.title = "Staff PIN Setup"
                tv_pin_message.text = resources.getString(R.string.pin_create)
                btn_supervised_pin.text = resources.getString(R.string.button_pin_code_set)
                clearPinField()
            }
            else -> {
                supportActionBar?.title = "Staff PIN Verification"
                tv_pin_message.text = resources.getString(R.string.pin_verify)
                btn_supervised_pin.text = resources.getString(R.string.button_pin_code_verify)
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
                clearPinField()
            }
        }
    }

    /**
     * Wraps the four PIN boxes in one watcher and registers this activity for both its done and
     * completion callbacks.
     */
    private fun initalizeCodeTextWatcher() {
        codeTextWatcher = CodeTextWatcher(applicationContext, false)
        codeTextWatcher.addEditText(cet_pin_1)
        codeTextWatcher.addEditText(cet_pin_2)
        codeTextWatcher.addEditText(cet_pin_3)
        codeTextWatcher.addEditText(cet_pin_4)
        codeTextWatcher.setOnDoneClickListener(this)
        codeTextWatcher.setOnCodeCompleteListener(this)
    }

    /**
     * If nothing has focus, a new View is used instead, so there is always a view to ask for a
     * window token.
     */
    private fun hideKeyboard(activity: Activity) {
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Check if no view has focus:
        var view = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * An empty URL is skipped, so the ImageView keeps whatever it already shows.
     */
    private fun ImageView.loadUrl(url: String) {
        if (url.isNotEmpty()) {
            Picasso.with(context).load(url).into(this)
        }
    }

    /**
     * Up navigation also arrives here through onSupportNavigateUp. In confirm mode, Back returns
     * to the first create step; in verify mode it is ignored; in any other mode the activity
     * closes as usual.
     */
    override fun onBackPressed() {
        if(mode == MODE_CREATE_CONFIRM){
            mode = MODE_CREATE
            renderDisplay(mode)
        }else if(mode == MODE_VERIFY){
            // Back is ignored while the PIN must be verified
        }else{
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Request codes passed to startActivityForResult, which let the caller's onActivityResult
         * tell a create result from a verify result.
         */
        const val RESULT_PIN_CREATE : Int = 9876
        const val RESULT_PIN_VERIFY : Int = 8765
        const val MODE = "MODE"
        const val MODE_CREATE = "MODE_CREATE"
        const val MODE_CREATE_CONFIRM = "MODE_CREATE_CONFIRM"
        const val MODE_VERIFY = "MODE_VERIFY"
        private const val KEY_RETRY = "retry"

        /**
         * Opens in create mode with the session's logo URL as the "logo" extra; the result comes
         * back under RESULT_PIN_CREATE.
         */
        @JvmStatic
        fun createPINcreen(activity: Activity) {
            val intent = Intent(activity, PinActivity::class.java)
            intent.putExtra(MODE, MODE_CREATE)
            intent.putExtra("logo", SupervisedJourneySessionManager.getInstance().session.logo_url)
            activity.startActivityForResult(intent, RESULT_PIN_CREATE)
        }

        /**
         * Opens in verify mode with the session logo; the result comes back under
         * RESULT_PIN_VERIFY, and it is RESULT_CANCELED once all retries fail.
         */
        @JvmStatic
        fun verifyPINScreen(activity: Activity) {
            val intent = Intent(activity, PinActivity::class.java)
            intent.putExtra(MODE, MODE_VERIFY)
            intent.putExtra("logo", SupervisedJourneySessionManager.getInstance().session.logo_url)
            activity.startActivityForResult(intent, RESULT_PIN_VERIFY)
        }
    }
}
