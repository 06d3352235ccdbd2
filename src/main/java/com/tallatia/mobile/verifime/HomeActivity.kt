/*
 * Runs a two-step home checklist: first an application form opened as a child activity, then a
 * social sign-in onboarding flow run through UIHelper. Each step reports completion back through
 * onActivityResult. onCreate reads settings from the VerifiMe2Manager singleton to set crash-log
 * device strings, style the toolbar and buttons, and give the onboarding helper its theme and
 * identifiers, and then it may start mobile data collection. loadOnboardingSDK and the
 * TallatiaEventListener callbacks share the isOnboarding flag, so only one authorize flow starts
 * until a terminal callback resets it. Step flags live in VerifiMeStepsConfiguration; onResume
 * reads them to redraw check marks, and deleteConfig clears them when the user exits through the
 * back dialog.
 */
package com.tallatia.mobile.verifime

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bugfender.sdk.Bugfender
import com.google.firebase.analytics.FirebaseAnalytics
import com.tallatia.mobile.app.BuildConfig
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.datasdk.AndroidData
import com.tallatia.mobile.datasdk.DataManager
import com.tallatia.mobile.onboardingsdk.client.TallatiaEventListener
import com.tallatia.mobile.onboardingsdk.models.FormDataCollector
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration
import com.tallatia.mobile.onboardingsdk.utils.UIHelper
import com.tallatia.mobile.verifime.models.ApplicationFormData
import com.tallatia.mobile.verifime.models.Constants
import com.tallatia.mobile.verifime.models.DocumentConfiguration
import com.tallatia.mobile.verifime.models.HomeMenu
import com.tallatia.mobile.verifime.models.VerifiMeStepsConfiguration
import com.tallatia.mobile.verifime.utils.FileUtils
import com.tallatia.mobile.verifime.utils.TranslationUtils
import com.tallatia.nativeonboarding.FacebookSignInHelper
import com.tallatia.nativeonboarding.GoogleSignInHelper
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : AppCompatActivity(), TallatiaEventListener {

    // Runtime simple class name, used as the tag for every Log call in this activity.
    private val TAG = this.javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Widgets are set up before the helper, and both need the layout that setContentView has
        // just inflated.
        initializeBugfender()
        initializeUIWidgets()
        initializeTallatiaUIHelper()
        // onActivityResult calls logEvent on this lateinit field, so it must be assigned here
        // before any child activity can return.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Runs last, after the style settings it copies (primary_color) have been read for the UI.
        startMobileDataCollection()
    }

    // Tags crash-log sessions with the manager's application code and id so that reports can be
    // matched to one application.
    private fun initializeBugfender() {
        Bugfender.setDeviceString("application_code", VerifiMe2Manager.getInstance(applicationContext).applicationCode)
        Bugfender.setDeviceString("application_id", VerifiMe2Manager.getInstance(applicationContext).applicationId)
    }

    private fun initializeTallatiaUIHelper() {
        // This activity is passed as both arguments; it implements TallatiaEventListener, whose
        // callbacks are overridden below.
        uiHelper = UIHelper(this, this)
        uiHelper.collector.partnerScriptId = VerifiMe2Manager.getInstance(applicationContext).partnerScriptId
        uiHelper.collector.applicationId = VerifiMe2Manager.getInstance(applicationContext).applicationId

        // Google sign-in is registered only on API 26 and above, while Facebook sign-in is always
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            uiHelper.addGoogleSignIn(GoogleSignInHelper())
        uiHelper.addFacebookSignIn(FacebookSignInHelper())

        // Fall back to the dark primary color when no accent color is configured
        if (VerifiMe2Manager.getInstance(applicationContext).style.accent_color.isEmpty())
            VerifiMe2Manager.getInstance(applicationContext).style.accent_color =
                    VerifiMe2Manager.getInstance(applicationContext).style.primary_dark_color

        // Built after the accent fallback above, so the theme never gets an empty accent: an empty
        // accent with a dark color of "#123456" yields an accent of "#123456".
        val theme = OnboardingConfiguration.OnboardingTheme()
        theme.primary_color = VerifiMe2Manager.getInstance(applicationContext).style.primary_color
        theme.accent_color = VerifiMe2Manager.getInstance(applicationContext).style.accent_color
        theme.primary_dark_color = VerifiMe2Manager.getInstance(applicationContext).style.primary_dark_color
        theme.font = montserratRegularFont
        uiHelper.setOnboardingTheme(theme)

        val verifiMeInfo = OnboardingConfiguration.VerifiMeInfo()
        verifiMeInfo.applicationCode = VerifiMe2Manager.getInstance(applicationContext).applicationCode
        verifiMeInfo.applicationId = VerifiMe2Manager.getInstance(applicationContext).applicationId
        verifiMeInfo.partnerScriptId = VerifiMe2Manager.getInstance(applicationContext).partnerScriptId
        uiHelper.setVerifiMeInfo(verifiMeInfo)


        // The logo loads only when both themes and themes.logo are non-null, and loadUrl also
        // skips an empty string.
        if (VerifiMeApplication.themes != null && VerifiMeApplication.themes.logo != null) {
            loadUrl(iv_home_logo, VerifiMeApplication.themes.logo)
        }


    }

    // Asset-relative font path, loaded through Typeface.createFromAsset in initializeUIWidgets.
    private val montserratRegularFont: String = "fonts/Montserrat_Regular.ttf"
    private val montserratBoldFont: String = "fonts/Montserrat_Bold.ttf"
    // One shared Drawable instance: chevronDrawableRight changes its color filter in place, so
    // recoloring it for one button changes it on every button that shows it.
    private lateinit var chevron_right: Drawable
    private lateinit var uiHelper: UIHelper
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    // Assigned only in onBackPressed, which is why onStop checks isInitialized before touching it.
    private lateinit var dialog: AlertDialog

    private fun initializeUIWidgets() {
        // Get drawable chevron right
        chevron_right = resources.getDrawable(R.drawable.ic_chevron_right)

        // Color.parseColor throws IllegalArgumentException on a malformed string, so the manager's
        // color fields must hold valid color strings such as "#RRGGBB".
        UIUtils.changeStatusBarColor(this, VerifiMe2Manager.getInstance(applicationContext).style.primary_dark_color)
        toolbar.setBackgroundColor(Color.parseColor(VerifiMe2Manager.getInstance(applicationContext).style.primary_color))
        toolbar.title = ""

        val toolbar_title = toolbar.findViewById<TextView>(R.id.toolbar_title)

        // The title key is chosen by a case-insensitive substring match on the brand flavor, and
        // any brand without "verifime" gets the other title.
        if (BuildConfig.FLAVOR_brand.toLowerCase().contains("verifime"))
            toolbar_title.text = TranslationUtils.translate("title_home_verifime")
        else
            toolbar_title.text = TranslationUtils.translate("title_home_lenddoefl")

        toolbar_title.setTextColor(Color.parseColor("#ffffff"))

        val montserratRegularTF = Typeface.createFromAsset(assets, montserratRegularFont)
        toolbar_title.typeface = montserratRegularTF

        // The toolbar's own title is blanked above, and the heading text is shown by the
        // toolbar_title view instead.
        setSupportActionBar(toolbar)


        btn_application_form.text = TranslationUtils.translate("button_home_application_form")

        btn_application_form.setOnClickListener {

            // Disabling the button blocks a double launch. It is re-enabled when request
            // REQUEST_CODE_APPLICATION_FORM returns.
            btn_application_form.isEnabled = false;

            val aboutYourSelfIntent = Intent(applicationContext, AboutYourselfActivity::class.java)
            startActivityForResult(aboutYourSelfIntent, Constants.REQUEST_CODE_APPLICATION_FORM)
        }

        btn_kyc.text = TranslationUtils.translate("button_home_kyc")

        btn_kyc.setOnClickListener {

            // The button stays disabled until a terminal onAuthorize callback or onResume (step 1
            // done, steps not all done) enables it again.
            btn_kyc.isEnabled = false;

            // The id is stored on the manager before loading, so later reads of partnerScriptId,
            // such as the data-collection fallback, see this value.
            val psid = TallatiaCoreInfo.getCoreInfo("partner_script_id_verifime")
            VerifiMe2Manager.getInstance(applicationContext).partnerScriptId = psid
            loadOnboardingSDK(psid)
        }

        // Only the form button starts with a chevron. The KYC button gets one when step 1 returns
        // RESULT_OK.
        chevronDrawableRight(btn_application_form, true)
        btn_application_form.typeface = montserratRegularTF
        btn_kyc.typeface = montserratRegularTF
    }

    override fun onResume() {
        super.onResume()

        // Rebuilds the checklist from VerifiMeStepsConfiguration each time the screen returns.
        // When all steps are complete, both buttons get the check mark here.
        if (VerifiMeStepsConfiguration.isStepsCompleted()) {
            // Completed buttons are made non-clickable rather than disabled.
            checkedDrawableRight(btn_application_form)
            btn_application_form.isClickable = false
            checkedDrawableRight(btn_kyc)
            btn_kyc.isClickable = false
        } else if (VerifiMeStepsConfiguration.step1_isCompleted) {
            checkedDrawableRight(btn_application_form)
            btn_application_form.isClickable = false
            // Step 1 is done but not all steps are, so KYC is offered again, for example after an
            // onboarding attempt that was cancelled.
            btn_kyc.isEnabled = true
        }
    }

    private fun startMobileDataCollection() {
        // Does nothing unless the manager's enableDataCollection flag is set; deleteConfig clears
        // that flag.
        if (VerifiMe2Manager.getInstance(applicationContext).enableDataCollection) {
            DataManager.getInstance(applicationContext).clientOptions.themeColor =
                    VerifiMe2Manager.getInstance(applicationContext).style.primary_color;

            // The gateway is chosen by substring on the flavor, with "dev" tested before "qa". A
            // flavor containing both gets the dev gateway, and any other flavor gets production.
            if (BuildConfig.FLAVOR.toLowerCase().contains("dev"))
                DataManager.getInstance(applicationContext).clientOptions.apiGatewayUrl = "http://203.0.113.10:8011"
            else if (BuildConfig.FLAVOR.toLowerCase().contains("qa"))
                DataManager.getInstance(applicationContext).clientOptions.apiGatewayUrl = "https://api-gateway.qa.example"
            else
                DataManager.getInstance(applicationContext).clientOptions.apiGatewayUrl = "https://gateway.prod.example"

            // Periodic gathering is switched off before startAndroidData runs, so only the options
            // set here are in effect at start.
            DataManager.getInstance(applicationContext).clientOptions.disablePeriodicalDataGathering()

            // Data collection partner_script_id
            val data_collection_psid = VerifiMe2Manager.getInstance(applicationContext).dataCollectionPartnerScriptId

            // A null or empty data-collection id falls back to the main partnerScriptId.
            if (data_collection_psid.isNullOrEmpty()) {
                TallatiaCoreInfo.setDataPartnerScriptId(VerifiMe2Manager.getInstance(applicationContext).partnerScriptId);
            } else {
                TallatiaCoreInfo.setDataPartnerScriptId(data_collection_psid);
            }

            // Called last, once theme color, gateway and partner script id are all in place.
            AndroidData.startAndroidData(this, VerifiMe2Manager.getInstance(applicationContext).applicationId)
        }
    }

    // A fresh check drawable is made on each call and tinted with primary_color using MULTIPLY. It
    // takes the right-end slot and replaces any chevron there.
    private fun checkedDrawableRight(btn: Button): Unit {
        val img: Drawable = resources.getDrawable(R.drawable.ic_check)
        img.setColorFilter(PorterDuffColorFilter(Color.parseColor(VerifiMe2Manager.getInstance(applicationContext).style.primary_color), PorterDuff.Mode.MULTIPLY))
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null)
    }

    // enable selects the checklist text color, and false selects the border color. Both multiply
    // the shared chevron_right.
    private fun chevronDrawableRight(btn: Button, enable: Boolean): Unit {
        println("enable: " + enable)
        if (enable) {
            chevron_right.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(this, R.color.verifime_button_checklist_text_color), PorterDuff.Mode.MULTIPLY))
        } else {
            chevron_right.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(this, R.color.verifime_button_checklist_border_color), PorterDuff.Mode.MULTIPLY))
        }

        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, chevron_right, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == Constants.REQUEST_CODE_APPLICATION_FORM) {
            // The form button is re-enabled for every result code, which undoes the double-launch
            // lock set in its click listener.
            btn_application_form.isEnabled = true
            val params = Bundle()
            if (resultCode == Activity.RESULT_OK) {
                params.putString("result", "ok")
                VerifiMeStepsConfiguration.step1_isCompleted = true
                checkedDrawableRight(btn_application_form)
                chevronDrawableRight(btn_kyc, true)
                btn_application_form.isClickable = false
                btn_kyc.isEnabled = true
            } else if (resultCode == Activity.RESULT_CANCELED) {
                params.putString("result", "cancelled")
            }
            // The event is logged for every result code. A code other than OK or CANCELED logs it
            // with an empty bundle.
            mFirebaseAnalytics.logEvent("about_yourself", params)
        } else if (requestCode == Constants.REQUEST_CODE_ONBOARDING_COMPLETE) {
            val params = Bundle()
            if (resultCode == Activity.RESULT_OK) {
                params.putString("result", "ok")
                VerifiMeStepsConfiguration.step2_isCompleted = true
                checkedDrawableRight(btn_kyc)
                // The button is made non-clickable but is not disabled, because
                // onAuthorizeComplete has already re-enabled it.
                btn_kyc.isClickable = false;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                params.putString("result", "cancelled")
            }
            mFirebaseAnalytics.logEvent("connect_social_network", params)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStop() {
        // The dialog is dismissed before super.onStop, and only if onBackPressed has ever created
        // it.
        if (this::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
        super.onStop()
    }

    // Guards against starting a second authorize flow. It is set in loadOnboardingSDK and cleared
    // by the error, cancel, complete and failure callbacks.
    private var isOnboarding = false

    // The onboarding partner script id is updated on every call, even when a flow is already
    // running, but showAuthorize runs only when isOnboarding is false.
    private fun loadOnboardingSDK(psid: String) {
        TallatiaCoreInfo.setOnboardingPartnerScriptId(psid)
        if (!isOnboarding) {
            isOnboarding = true
            uiHelper.showAuthorize()
        }
    }

    override fun onButtonClicked(collector: FormDataCollector): Boolean {
        // Copies the stored application form into the collector: verification data, date of birth
        // in "yyyy-MM-dd" form, and partner data.
        val userApplicationFormData = VerifiMe2Manager.getInstance(applicationContext).documentConfiguration.userApplicationFormData

        collector.setVerificationData(userApplicationFormData?.asVerificationData)
        collector.setDateOfBirth(userApplicationFormData?.dateOfBirth, "yyyy-MM-dd")
        // Throws NullPointerException when the form data or its partnerData is null, so step 1
        // must have filled them before onboarding.
        val partnerData = userApplicationFormData?.partnerData!!
        partnerData.addProperty("application_code", VerifiMe2Manager.getInstance(applicationContext).applicationCode)
        collector.setApplicationFormData(partnerData)
        // Returns true after the collector has been filled.
        return true
    }

    override fun onAuthorizeError(statusCode: Int, rawResponse: String) {
        // Logs and toasts the status code and raw response, then resets the button and flag so the
        // next click calls showAuthorize again.
        Log.e(TAG, "onAuthorizeError code: " + statusCode + " message: " + rawResponse)

        Toast.makeText(applicationContext, "onAuthorizeError code: " + statusCode + " message: " + rawResponse, Toast.LENGTH_SHORT).show()
        btn_kyc.isEnabled = true;
        isOnboarding = false
    }

    override fun onAuthorizeCanceled(collector: FormDataCollector) {
        // Same reset as the error path: the button is enabled and isOnboarding is cleared so the
        // user can retry.
        Log.e(TAG, "Authorize Onboarding was cancelled!")

        Toast.makeText(applicationContext, "Authorize Onboarding was cancelled!", Toast.LENGTH_SHORT).show()
        btn_kyc.isEnabled = true;
        isOnboarding = false
    }

    // Only logs. The KYC button stays disabled and isOnboarding stays true while the flow runs.
    override fun onAuthorizeStarted(collector: FormDataCollector) {
        Log.d(TAG, "onAuthorizeStarted()")
    }

    override fun onAuthorizeComplete(collector: FormDataCollector) {
        Log.d(TAG, "onAuthorizeComplete()")
        val thankYouIntent = Intent(applicationContext, ThankYouActivity::class.java)
        // The collector's applicationId travels to ThankYouActivity under the "application_id"
        // extra.
        thankYouIntent.putExtra("application_id", collector.applicationId);
        // A result under REQUEST_CODE_ONBOARDING_COMPLETE marks step 2 complete in onActivityResult.
        startActivityForResult(thankYouIntent, Constants.REQUEST_CODE_ONBOARDING_COMPLETE)
        // Re-enabled here, before step 2 is recorded. onActivityResult then makes the button
        // non-clickable on RESULT_OK.
        btn_kyc.isEnabled = true;
        isOnboarding = false
    }

    // Same reset as the other terminal callbacks, with the throwable logged and shown.
    override fun onAuthorizeFailure(throwable: Throwable) {
        Log.e(TAG, "onAuthorizeFailure: " + throwable)

        Toast.makeText(applicationContext, "onAuthorizeFailure: " + throwable.message, Toast.LENGTH_SHORT).show()
        btn_kyc.isEnabled = true;
        isOnboarding = false
    }

    override fun onBackPressed() {
        // The exit dialog appears only when uiHelper.onBackPressed() returns true.
        // super.onBackPressed is never called, so back never closes the activity directly.
        if (uiHelper.onBackPressed()) {
            dialog = TallatiaCoreUtils.displayPopUpDialog(this,
                    TranslationUtils.translate("do_you_want_to_continue_or_exit"),
                    TranslationUtils.translate("exiting_the_application"),
                    TranslationUtils.translate("exit"),
                    TranslationUtils.translate("continue"),
                    DialogInterface.OnClickListener { dialog, which ->
                        finish()
                        // finish only schedules the activity to close, so deleteConfig still runs
                        // with a usable context. The "continue" button has a null listener and
                        // just closes the dialog.
                        deleteConfig()
                    },
                    null,
                    true,
                    VerifiMe2Manager.getInstance(applicationContext).style.primary_color)
        }
    }

    private fun loadUrl(view: ImageView, url: String): Unit {
        // An empty URL is skipped, so Picasso is never asked to load "".
        if (url.length > 0) {
            Picasso.with(view.context).load(url).into(view);
        }
    }

    // Clears the stored files first, then the in-memory form data, step flags, partner script ids,
    // data-collection flag and document configuration. Next it clears the data SDK and core user
    // data. initCoreInfo runs last so that it starts from the cleared state.
    private fun deleteConfig() {
        // The application code names the stored directory that FileUtils.deleteConfig removes,
        // together with the application id.
        val dir = VerifiMe2Manager.getInstance(applicationContext).applicationCode
        FileUtils.deleteConfig(applicationContext, dir, VerifiMe2Manager.getInstance(applicationContext).applicationId);
        VerifiMe2Manager.getInstance(applicationContext).documentConfiguration.userApplicationFormData = ApplicationFormData();
        VerifiMeStepsConfiguration.step1_isCompleted = false;
        VerifiMeStepsConfiguration.step2_isCompleted = false;
        VerifiMe2Manager.getInstance(applicationContext).partnerScriptId = ""
        VerifiMe2Manager.getInstance(applicationContext).dataCollectionPartnerScriptId = ""
        VerifiMe2Manager.getInstance(applicationContext).enableDataCollection = false
        VerifiMe2Manager.getInstance(applicationContext).documentConfiguration = DocumentConfiguration()
        AndroidData.clear(applicationContext)
        TallatiaCoreUtils.clearUserData(applicationContext)
        TallatiaCoreInfo.initCoreInfo(applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true when any of contact_us, privacy_policy_url or terms_and_conditions_url is
        // non-empty.
        var returnValue = false

        if (!HomeMenu.getInstance().contact_us.isNullOrEmpty() ||
                !HomeMenu.getInstance().privacy_policy_url.isNullOrEmpty() ||
                !HomeMenu.getInstance().terms_and_conditions_url.isNullOrEmpty()) {
            returnValue = true
        }

        val privacy_policy_url = HomeMenu.getInstance().privacy_policy_url

        if (!privacy_policy_url.isNullOrEmpty())
            // Item id 2 must match the privacy-policy branch in onOptionsItemSelected.
            menu.add(Menu.NONE, 2, Menu.NONE, TranslationUtils.translate("privacy_policy"))

        val tac_url = HomeMenu.getInstance().terms_and_conditions_url
        if (!tac_url.isNullOrEmpty())
            // Item id 3 must match the terms branch in onOptionsItemSelected.
            menu.add(Menu.NONE, 3, Menu.NONE, TranslationUtils.translate("terms_and_conditions"))

        return returnValue
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Ids match the menu.add calls in onCreateOptionsMenu, and any other id goes to super.
        when (id) {
            1 -> {
                Log.d(TAG, "Contact Us")
            }
            2 -> {
                Log.d(TAG, "Privacy Policy")
                // Opens WebViewActivity with the translated title and the URL under the "title"
                // and "url" extras. The URL is read again at click time.
                val intent = Intent(applicationContext, WebViewActivity::class.java)
                val url = HomeMenu.getInstance().privacy_policy_url
                intent.putExtra("title", TranslationUtils.translate("privacy_policy"))
                intent.putExtra("url", url)
                startActivity(intent)
            }
            3 -> {
                Log.d(TAG, "Terms and Conditions")
                val intent = Intent(applicationContext, WebViewActivity::class.java)
                val url = HomeMenu.getInstance().terms_and_conditions_url
                intent.putExtra("title", TranslationUtils.translate("terms_and_conditions"))
                intent.putExtra("url", url)
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }

        // Ids 1 to 3 are reported as handled, and other ids already returned the result from
        // super.
        return true
    }


}
