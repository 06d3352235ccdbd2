/*
 * Clears any cached VerifiMe service token, checks Google Play services, then fetches an authorize
 * token before showing the scan-QR and enter-code buttons. Control runs onCreate →
 * checkPlayServices → refreshAuthorizeServiceToken → initViews → getDynamicLinks. A scanned QR
 * code comes back through onActivityResult and is parsed into a ValidateApplicationId. A deep-link
 * config is read by getDynamicLinks. Either one goes to validateApplicationId, which requests a
 * fresh token, posts the id and, when the reply carries application_id, starts EnterCodeActivity
 * through loadNextScreens. Token failures show a retry snackbar; validation failures show a toast.
 */
package com.tallatia.mobile.verifime

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.VerifiMeApiManager
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.core.listeners.TokenListener
import com.tallatia.mobile.core.models.ServiceToken
import com.tallatia.mobile.onboardingsdk.models.ValidateApplicationId
import com.tallatia.mobile.verifime.barcode.BarcodeCaptureActivity
import com.tallatia.mobile.verifime.utils.GsonUtils

class GettingStartedActivity : AppCompatActivity() {
    /**
     * Tag for every log call here, taken from the runtime class's simple name.
     */
    val TAG: String = javaClass.simpleName

    /**
     * Request code for BarcodeCaptureActivity; onActivityResult handles only this code itself.
     */
    val SCAN_QR_CODE = 1000
    /**
     * Passed only to the Play services error dialog; its result falls through to
     * super.onActivityResult.
     */
    val PLAY_SERVICES_RESOLUTION_REQUEST = 1522
    /**
     * Assigned in onCreate only when the activity does not finish early; onActivityResult
     * dereferences it with !!.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_getting_started)

        // Code to reset the service token when starting the activity
        TallatiaCoreInfo.setCoreInfo("verifime_service_token", null)
        // The stored token, its expiration and the manager's in-memory token are all cleared on
        // every creation, even when the activity then finishes at the next check.
        TallatiaCoreInfo.setCoreInfo("verifime_service_token_expiration", null)
        VerifiMeApiManager.getInstance(applicationContext).serviceToken = null

        // A launcher start of an activity that is not the root of its task finishes here, leaving
        // the existing task as it was. Analytics and the token request are skipped in that case.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action == Intent.ACTION_MAIN) {
            finish()
            return
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // When Play services is unavailable, no token is requested and the loading layout stays
        // shown. A resolvable error's dialog finishes the activity when dismissed.
        if (checkPlayServices()) {
            refreshAuthorizeServiceToken()
        }

    }


    /**
     * Looks for a ValidateApplicationId parcelable under "deeplink_config". Because initViews
     * calls this, each successful token refresh validates it again.
     */
    private fun getDynamicLinks() {
        if (intent.hasExtra("deeplink_config")) {

            val json = intent.getParcelableExtra<ValidateApplicationId>("deeplink_config")

            validateApplicationId(json)
        }
    }

    /**
     * Requests an authorize token. Success reveals the buttons. An error or failure puts an
     * indefinite snackbar on the loading layout whose RETRY action, or a swipe (see snack), calls
     * this method again.
     */
    fun refreshAuthorizeServiceToken() {
        AuthV3ApiManager.getInstance(applicationContext).requestAuthorizeV3ServiceToken(
            object : TokenListener {
                override fun onSuccess(token: ServiceToken) {
                    Log.d(TAG, "Authorize service token received")
                    // initViews switches to the UI thread itself, so it does not matter which
                    // thread delivers this callback.
                    initViews()
                }

                override fun onError(statusCode: Int, rawResponse: String) {
                    Log.e(TAG, "refreshAuthorizeServiceToken() error: " + statusCode + " message: " + rawResponse)

                    // The lambda runs with the Snackbar as receiver, so setAction and
                    // setActionTextColor apply to this snackbar before it is shown.
                    findViewById<LinearLayout>(com.tallatia.mobile.app.R.id.layout_gettingstarted_loading).snack(
                        R.string.loading_failed,
                        Snackbar.LENGTH_INDEFINITE
                    ) {
                        setAction("RETRY") {
                            refreshAuthorizeServiceToken()
                        }
                        setActionTextColor(Color.WHITE)
                    }
                }

                override fun onFailure(t: Throwable) {
                    Log.e(TAG,  "refreshAuthorizeServiceToken() failure: " + t.message)

                    // Same snackbar as the onError branch, so a network failure and an error
                    // status look alike to the user.
                    findViewById<LinearLayout>(com.tallatia.mobile.app.R.id.layout_gettingstarted_loading).snack(
                        R.string.loading_failed,
                        Snackbar.LENGTH_INDEFINITE
                    ) {
                        setAction("RETRY") {
                            refreshAuthorizeServiceToken()
                        }
                        setActionTextColor(Color.WHITE)
                    }
                }
            }
        )
    }

    /**
     * Hides the loading layout, shows the buttons and wires their clicks. runOnUiThread runs the
     * block at once when already on the UI thread; otherwise it posts it. In the posted case
     * getDynamicLinks can start before the views change.
     */
    internal fun initViews() {
        runOnUiThread {
            findViewById<LinearLayout>(com.tallatia.mobile.app.R.id.layout_gettingstarted_loading).visibility = View.GONE

            findViewById<LinearLayout>(com.tallatia.mobile.app.R.id.layout_gettingstarted_buttons).visibility = View.VISIBLE

            findViewById<Button>(com.tallatia.mobile.app.R.id.button_scan_qr_code).setOnClickListener {
                val intent = Intent(applicationContext, BarcodeCaptureActivity::class.java)
                // Font asset path handed to BarcodeCaptureActivity under the "font" extra.
                intent.putExtra("font", "fonts/Montserrat_Regular.ttf")
                // The scanned value returns to onActivityResult under SCAN_QR_CODE.
                startActivityForResult(intent, SCAN_QR_CODE)
            }

            findViewById<Button>(com.tallatia.mobile.app.R.id.button_enter_code).setOnClickListener {
                val intent = Intent(applicationContext, EnterCodeActivity::class.java)
                // Opened with no extras, unlike loadNextScreens, which adds the application code
                // and id.
                startActivity(intent)
            }
        }

        getDynamicLinks()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_getting_started, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        return if (id == R.id.action_settings) {
            // Reports the settings item as handled without doing anything else.
            true
        } else super.onOptionsItemSelected(item)

    }


    /**
     * Each scan outcome is logged as a "scan_qr_code" analytics event, with result "success",
     * "data_null" or "fail".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SCAN_QR_CODE) {
            val bundle = Bundle()
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    bundle.putString("result", "success")
                    mFirebaseAnalytics!!.logEvent("scan_qr_code", bundle)

                    // displayValue is the raw QR text, expected to be a JSON object matching
                    // ValidateApplicationId.
                    val barcode = data.getParcelableExtra<Barcode>("Barcode")
                    Log.d(TAG, "QRCODE" + barcode.displayValue)

                    try {
                        // Text that is not a JSON object throws JsonSyntaxException and gets the
                        // same toast as a missing app_code.
                        val json = GsonUtils.gson
                            .fromJson(barcode.displayValue, ValidateApplicationId::class.java)

                        // Every later use of app_code depends on this check for QR input; the
                        // loadNextScreens calls assert it with !!. Gson gives null for empty or
                        // blank QR content.
                        if (json?.app_code.isNullOrEmpty()) {
                            Log.e(TAG, "Invalid QR Code!")
                            toast("Invalid QR Code!")
                        } else {
                            validateApplicationId(json)
                        }
                    } catch (e: JsonSyntaxException) {
                        Log.e(TAG, "Invalid QR Code!")
                        toast("Invalid QR Code!")
                    }
                } else {
                    bundle.putString("result", "data_null")
                    mFirebaseAnalytics!!.logEvent("scan_qr_code", bundle)

                    // resultCode is SUCCESS in this branch, so the logged string is that code's
                    // name.
                    Log.e(TAG, CommonStatusCodes.getStatusCodeString(resultCode))
                    toast("No barcode captured!")
                }
            } else {
                // A failed scan is logged and recorded in analytics, but shows the user no toast.
                bundle.putString("result", "fail")
                mFirebaseAnalytics!!.logEvent("scan_qr_code", bundle)

                Log.e(TAG,
                    String.format(getString(R.string.scan_qrcode_txt_msg_error_qrcode_read_failed),
                        CommonStatusCodes.getStatusCodeString(resultCode))
                )
            }
        } else {
            // Every other request code, including PLAY_SERVICES_RESOLUTION_REQUEST, goes to the
            // default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Builds, configures and shows a Snackbar on this view. Any snackbar made with this helper
     * retries the token request when swiped, whatever its message.
     */
    inline fun View.snack(message: Int, length: Int = Snackbar.LENGTH_INDEFINITE, f: Snackbar.() -> Unit) {
        val snack = Snackbar.make(this, message, length)
        // f runs before show, so actions and colours are set before the snackbar appears.
        snack.f()
        snack.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Swiping the snackbar away also retries
                if (event == DISMISS_EVENT_SWIPE) {
                    refreshAuthorizeServiceToken()
                }
                // Other dismissals only pass through. A RETRY click dismisses with the action
                // event, not the swipe event, so the request is not sent twice.
                super.onDismissed(transientBottomBar, event)
            }
        })
        snack.show()
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. An error that cannot be resolved returns
     * false with no dialog, and the activity stays open on its loading layout.
     */
    private fun checkPlayServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val result = googleApiAvailability.isGooglePlayServicesAvailable(this)

        Log.d(TAG, "Google Play Services client version: "
            + googleApiAvailability.getClientVersion(applicationContext)
        )
        Log.d(TAG, "Google Play Services apk version: "
            + googleApiAvailability.getApkVersion(applicationContext)
        )

        if (result != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Google Play Services connection failed!"
                + " Closing VerifiMe application."
                + " result: " + result
            )
            if (googleApiAvailability.isUserResolvableError(result)) {
                val googleApiAvailabilityDialog = googleApiAvailability.getErrorDialog(
                    this,
                    result,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                )

                // However the dialog is dismissed, the activity finishes.
                googleApiAvailabilityDialog.setOnDismissListener { _ -> finish() }

                googleApiAvailabilityDialog.show()
            }

            return false
        }
        Log.i(TAG, "Google Play Services is available, proceeding to VerifiMe App normal operation")
        return true
    }

    /**
     * Requests a new authorize token first and only then posts the id, so a token error stops
     * validation before any post. Each failure shows a toast and leaves the user on this screen.
     */
    private fun validateApplicationId(json: ValidateApplicationId) {
        AuthV3ApiManager.getInstance(applicationContext).requestAuthorizeV3ServiceToken(
            object : TokenListener {
                override fun onSuccess(token: ServiceToken) {
                    AuthV3ApiManager.getInstance(applicationContext).postValidateApplicationId(json,
                        object : OnTallatiaQueryCompleteListener {
                            override fun onComplete(rawResponse: String) {
                                // A substring check runs before parsing, so responses without that
                                // key are ignored silently with no toast, as is a reply that is not
                                // a JSON object with that key. For example,
                                // {"application_id":"abc"} leads to loadNextScreens(app_code,
                                // "abc").
                                if (rawResponse.isNotEmpty() && rawResponse.contains("application_id")) {
                                    val reply = try { JsonParser().parse(rawResponse) } catch (e: JsonSyntaxException) { null }
                                    // id is null when the reply is not a JSON object or has no
                                    // top-level application_id, as in
                                    // {"data":{"application_id":"x"}}. Such a reply is dropped.
                                    val id = if (reply != null && reply.isJsonObject) reply.asJsonObject["application_id"] else null
                                    if (id == null) return
                                    // A JSON null id becomes "", which takes the EMPTY branch
                                    // below.
                                    val appId = if (id.isJsonNull) "" else id.asString
                                    // An empty or null id still advances to the next screen, and
                                    // loadNextScreens then leaves out the application_id extra.
                                    appId.isEmpty().let {
                                        if (it) {
                                            Log.e(TAG, "EMPTY")
                                            loadNextScreens(json.app_code!!, "")
                                        } else {
                                            loadNextScreens(json.app_code!!, appId)
                                        }
                                    }
                                }
                            }

                            override fun onFailure(t: Throwable?) {
                                toast("Failed. Please check your internet connection.")
                            }

                            override fun onError(statusCode: Int, rawResponse: String?) {
                                rawResponse?.let { Log.e(TAG, rawResponse) }
                                // rawResponse can be null, in which case the toast reads "Error:
                                // null".
                                toast("Error: $rawResponse")
                            }
                        })
                }

                override fun onError(statusCode: Int, rawResponse: String?) {
                    Log.e(TAG, rawResponse!!)
                    toast("Error: $rawResponse")
                }

                override fun onFailure(t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    toast("Failed. Please check your internet connection.")
                }
            }
        )
    }

    /**
     * Posts to the UI thread, so the network callbacks above can call it from any thread. It uses
     * the application context and a long duration.
     */
    internal fun toast(message: String) {
        runOnUiThread { Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Starts EnterCodeActivity with the application code. For example, appCode "A1" with appId ""
     * adds only application_code, while appId "abc" also adds application_id "abc".
     */
    internal fun loadNextScreens(appCode: String, appId: String) {
        val intent = Intent(applicationContext, EnterCodeActivity::class.java)
        intent.putExtra("application_code", appCode)
        if (appId.isNotEmpty()) {
            intent.putExtra("application_id", appId)
        }
        startActivity(intent)
    }
}
