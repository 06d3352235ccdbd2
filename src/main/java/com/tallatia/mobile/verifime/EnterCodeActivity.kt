/*
 * Turns an application code typed by the user, or passed in through the intent, into a configured
 * session, then opens the next screen. A submit first tries to fetch a translation file, then
 * makes three chained queries through VerifiMe2Manager: applications, then themes, then the
 * partner script workflow. Each listener stores its results on the manager, TallatiaCoreInfo,
 * HomeMenu or VerifiMeApplication before it starts the next query, and the last query reads values
 * set by the earlier ones. The shared dialog is created in downloadConfigs and reused for error
 * messages. The submit button and code field stay disabled until the chain stops by error, null
 * response or navigation.
 */
package com.tallatia.mobile.verifime

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.tallatia.mobile.app.BuildConfig
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.onboardingsdk.models.OnboardingSession.PartnerScript
import com.tallatia.mobile.supervisedjourney.ManageApplicantsActivity
import com.tallatia.mobile.supervisedjourney.OtpActivity
import com.tallatia.mobile.supervisedjourney.callbacks.OnDownloadTaskCallback
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.models.ReactModuleLinks
import com.tallatia.mobile.supervisedjourney.offline.DownloadTask
import com.tallatia.mobile.verifime.listeners.OnVerifiMeQueryCompleteListener
import com.tallatia.mobile.verifime.models.ApplicationsResponse
import com.tallatia.mobile.verifime.models.ApplicationsThemesResponse
import com.tallatia.mobile.verifime.models.HomeMenu
import com.tallatia.mobile.verifime.utils.TranslationUtils

import java.io.File
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_enter_code.*

class EnterCodeActivity : AppCompatActivity() {

    val TAG: String = javaClass.simpleName
    lateinit var dialog: AlertDialog
    private lateinit var verifime: VerifiMe2Manager
    // Set only when the launching intent carries "application_id", so readers must check
    // isInitialized first, as loadEnterApplicationIdScreen does.
    lateinit var application_id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_code)

        val typeface = Typeface.createFromAsset(assets, "fonts/Montserrat_Regular.ttf")

        val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle("")
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).apply {
            text = resources.getString(R.string.appcode_input_app_toolbar_text)
            setTextColor(Color.parseColor("#ffffff"))
            setTypeface(typeface)
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        verifime = VerifiMe2Manager.getInstance(applicationContext)

        btn_entercode_submit.setOnClickListener {
            // Disabling both the button and the field stops a second submit, or an edit to the
            // code, while the chain runs. Every path that ends the chain turns them back on.
            it.isEnabled = false
            tedt_applicationcode.isEnabled = false
            // A blank code re-enables the inputs at once and starts no request.
            if (tedt_applicationcode.text.toString().isBlank()) {
                Toast.makeText(applicationContext, "Code can not be empty", Toast.LENGTH_SHORT).show()
                it.isEnabled = true
                tedt_applicationcode.isEnabled = true
            } else {
                verifime.applicationCode = tedt_applicationcode.text.toString()
                // Translations come first, and both download outcomes then call downloadConfigs,
                // so a missing translation file never blocks the queries.
                downloadTranslations(verifime.applicationCode)
            }
        }

        if (intent.hasExtra("application_id")) {
            application_id = intent.getStringExtra("application_id")
        }
        if (intent.hasExtra("application_code")) {
            tedt_applicationcode.setText(intent.getStringExtra("application_code"))
            // With "application_code" in the intent the click handler runs right away, so the
            // screen submits without user input. This runs after application_id is read, so that
            // id is already set when the chain later opens the next screen.
            btn_entercode_submit.callOnClick()
        }

        btn_entercode_submit.typeface = typeface
        tedt_applicationcode.typeface = typeface
        tv_entercode_label.typeface = typeface
    }

    override fun onDestroy() {
        // dialog is only assigned in downloadConfigs, so it is not initialized if the user leaves
        // before submitting.
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Handles the first query. It picks the data collection and onboarding applications, stores
    // their partner script ids and menu links, and then asks for the themes.
    private val applicationsListener = object : OnVerifiMeQueryCompleteListener {
        override fun onComplete(rawResponse: JsonElement?) {
            if (rawResponse != null) {
                var dataCollectionApplication: ApplicationsResponse? = null
                var onboardingApplication: ApplicationsResponse? = null
                // An array may hold both kinds of application. In the loop a later entry
                // overwrites an earlier one of the same kind. For example, [A(dc=true),
                // B(dc=false), C(dc=false)] gives data collection A and onboarding C.
                if (rawResponse.isJsonArray) {
                    // The data collection application and the onboarding application come in one list
                    val result = Gson().fromJson(rawResponse, Array<ApplicationsResponse>::class.java).toList()
                    var dataCollectionIndex = -1
                    var onboardingIndex = -1
                    result.forEachIndexed { index, applicationsResponse ->
                        if (applicationsResponse.enableDataCollection) {
                            dataCollectionIndex = index
                        } else {
                            onboardingIndex = index
                        }
                    }
                    if (dataCollectionIndex >= 0) {
                        dataCollectionApplication = result[dataCollectionIndex]
                    }
                    if (onboardingIndex >= 0) {
                        onboardingApplication = result[onboardingIndex]
                    }
                } else {
                    // A single object is always taken as the onboarding application, never as data
                    // collection.
                    onboardingApplication = Gson().fromJson(rawResponse, ApplicationsResponse::class.java)
                }
                if (dataCollectionApplication != null) {
                    verifime.enableDataCollection = dataCollectionApplication.enableDataCollection
                    verifime.dataCollectionPartnerScriptId = dataCollectionApplication.partner_script_id
                    TallatiaCoreInfo.setDataPartnerScriptId(dataCollectionApplication.partner_script_id)
                }
                if (onboardingApplication != null) {
                    verifime.partnerScriptId = onboardingApplication.partner_script_id
                    TallatiaCoreInfo.setOnboardingPartnerScriptId(onboardingApplication.partner_script_id)
                    TallatiaCoreInfo.setVerifiMePartnerScriptId(onboardingApplication.partner_script_id)
                    HomeMenu.getInstance().contact_us = onboardingApplication.contact_us
                    HomeMenu.getInstance().privacy_policy_url = onboardingApplication.privacy_policy_url
                    HomeMenu.getInstance().terms_and_conditions_url = onboardingApplication.terms_and_conditions_url
                    // The themes listener later reads verifime.partnerScriptId, so that id must be
                    // stored before this call.
                    verifime.getApplicationsWithQuery(verifime.applicationCode, "themes", applicationsThemesListener)

                    // A null or empty partner name becomes "We" before it is published to
                    // VerifiMeApplication.
                    if (onboardingApplication.partner_name.isNullOrEmpty()) {
                        onboardingApplication.partner_name = "We"
                    }
                    VerifiMeApplication.partnerName = onboardingApplication.partner_name
                } else {
                    // Without such an entry there is no application to verify, so the chain stops here.
                    showErrorDialog("Error", rawResponse.toString())
                }
            } else {
                // A null body ends the chain without an error dialog. It only re-enables the
                // inputs, hides the wait dialog and logs.
                btn_entercode_submit.isEnabled = true
                tedt_applicationcode.isEnabled = true
                runOnUiThread { if (dialog.isShowing) dialog.dismiss() }
                Log.e(TAG, "getVerifiMeApplications() response was null!")
            }
        }

        override fun onError(statusCode: Int, rawResponse: JsonElement?) {
            Log.e(TAG, "getVerifiMeApplications() error: $statusCode message: $rawResponse")
            showErrorDialog("Error $statusCode", rawResponse.toString())
        }

        override fun onFailure(throwable: Throwable?) {
            Log.e(TAG, "getVerifiMeApplications() failure: ${throwable!!.message}")
            showErrorDialog("Failure", throwable.message ?: throwable.toString())
        }
    }

    // Handles the second query. It stores the theme, copies a trimmed style to the manager and
    // then asks for the partner script workflow.
    private val applicationsThemesListener = object : OnVerifiMeQueryCompleteListener {
        override fun onComplete(rawResponse: JsonElement?) {
            if (rawResponse != null) {
                val themes: ApplicationsThemesResponse?
                if (rawResponse.isJsonArray) {
                    val result = Gson().fromJson(rawResponse, Array<ApplicationsThemesResponse>::class.java).toList()
                    // For an array only the first theme is used. An empty array gives null.
                    themes = result.firstOrNull()
                } else {
                    themes = Gson().fromJson(rawResponse, ApplicationsThemesResponse::class.java)
                }
                VerifiMeApplication.themes = themes


                // An empty list gives no theme, so the default colours are kept.
                var theme = if (themes != null) themes.theme.style else ApplicationsThemesResponse.Style()
                // The colours are trimmed in place, so the style object stored on
                // VerifiMeApplication.themes has the same trimmed values.
                theme.accent_color = theme.accent_color.trim()
                theme.primary_color = theme.primary_color.trim()
                theme.primary_dark_color = theme.primary_dark_color.trim()
                verifime.style = theme

                verifime.getPartnerScriptsWorkflow(verifime.partnerScriptId, partnerScriptsInfoListener)
            } else {
                btn_entercode_submit.isEnabled = true
                tedt_applicationcode.isEnabled = true
                runOnUiThread { if (dialog.isShowing) dialog.dismiss() }
                Log.e(TAG, "getVerifiMeApplicationsThemes() response was null!")
            }
        }

        override fun onError(statusCode: Int, rawResponse: JsonElement?) {
            Log.e(TAG, "getVerifiMeApplicationsThemes() error: $statusCode message: $rawResponse")
            showErrorDialog("Error $statusCode", rawResponse.toString())
        }

        override fun onFailure(throwable: Throwable?) {
            Log.e(TAG, "getVerifiMeApplicationsThemes() failure: ${throwable!!.message}")
            showErrorDialog("Failure", throwable.message ?: throwable.toString())
        }
    }

    // Handles the last query. The script's supervisedJourney flag chooses between the supervised
    // journey screens and the application id screen.
    private val partnerScriptsInfoListener = object : OnVerifiMeQueryCompleteListener {
        override fun onComplete(rawResponse: JsonElement?) {
            if (rawResponse != null) {
                val script = Gson().fromJson(rawResponse, PartnerScript::class.java)
                VerifiMeApplication.partnerScript = script

                // A null supervisedJourney flag counts as false and leads to the application id
                // screen.
                if (script.config.supervisedJourney ?: false) {
                    // The field has been disabled since submit, so its text still matches
                    // verifime.applicationCode.
                    SupervisedJourneySessionManager.getInstance().session.appCode = tedt_applicationcode.text.toString()
                    SupervisedJourneySessionManager.getInstance().session.partnerScript = script
                    runOnUiThread {
                        btn_entercode_submit.isEnabled = true
                        tedt_applicationcode.isEnabled = true
                        if (dialog.isShowing)
                            dialog.dismiss()
                        // The script's image is passed on as the "logo" extra.
                        loadSupervisedJourney(script.image)
                    }
                } else {
                    runOnUiThread {
                        loadEnterApplicationIdScreen()
                        btn_entercode_submit.isEnabled = true
                        tedt_applicationcode.isEnabled = true
                        if (dialog.isShowing)
                            dialog.dismiss()
                    }
                }
            } else {
                btn_entercode_submit.isEnabled = true
                tedt_applicationcode.isEnabled = true
                runOnUiThread { if (dialog.isShowing) dialog.dismiss() }
                Log.e(TAG, "getPartnerScriptInfo() response was null!")
            }
        }

        override fun onError(statusCode: Int, rawResponse: JsonElement?) {
            Log.e(TAG, "getPartnerScriptInfo() error: $statusCode message: $rawResponse")
            showErrorDialog("Error $statusCode", rawResponse.toString())
        }

        override fun onFailure(throwable: Throwable?) {
            Log.e(TAG, "getVerifiMeApplications() failure: ${throwable!!.message}")
            showErrorDialog("Failure", throwable.message ?: throwable.toString())
        }
    }

    // Reuses the wait dialog to show the error, as a cancelable dialog, and re-enables the inputs
    // so the user can try again. It runs on the UI thread because the listeners call it.
    fun showErrorDialog(title: String, message: String) {
        runOnUiThread {
            if (dialog.isShowing)
                dialog.dismiss()
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setCancelable(true)
            dialog.show()
            btn_entercode_submit.isEnabled = true
            tedt_applicationcode.isEnabled = true
        }
    }

    fun downloadConfigs() {
        // The wait dialog is created here as not cancelable. The listeners and showErrorDialog
        // dismiss or reuse it, so this must run before any of them.
        dialog = TallatiaCoreUtils.displayPopUpDialog(this, "Verifying Application Code", "Please wait...", null, null, null, null, false)
        verifime.getVerifiMeApplications(verifime.applicationCode, applicationsListener)
    }

    fun loadEnterApplicationIdScreen() {
        val bundle = Bundle()
        bundle.putString("code", verifime.applicationCode)
        // Logs the entered code to analytics before navigation.
        FirebaseAnalytics.getInstance(this@EnterCodeActivity).logEvent("app_code_inputted", bundle)

        val intent = Intent(applicationContext, EnterApplicationIdActivity::class.java)
        // The id is forwarded only when it came in with this activity's intent and is non-empty.
        if (::application_id.isInitialized && application_id.isNotEmpty()) {
            intent.putExtra("application_id", application_id)
        }
        // Clearing the task removes this screen from the back stack, so Back does not return to
        // code entry.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun loadSupervisedJourney(logo: String) {
        val destActivity: Class<*>
        // A logged-in supervised session goes straight to applicant management. Otherwise the user
        // is sent to OTP entry.
        if (SupervisedJourneySessionManager.getInstance().isLoggedIn())
            destActivity = ManageApplicantsActivity::class.java
        else
            destActivity = OtpActivity::class.java

        val intent = Intent(applicationContext, destActivity)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("logo", logo)
        startActivity(intent)
    }

    //download translation
    private fun downloadTranslations(appCode: String){
        val filePath = "https://files.example/translations/$appCode.json"
        // The download list holds only this one file entry.
        val file = ReactModuleLinks(filePath, appCode, "json", 0)
        val files = ArrayList<ReactModuleLinks>()
        files.add(file)
        // Translations are stored in a "translations" folder under the app's internal files
        // directory. loadTranslations reads from the same path.
        val path = applicationContext.getFilesDir().absolutePath + "/translations"
        // A code that would resolve outside this folder skips the download and goes straight to
        // the queries.
        if (!isWithinDir(path, appCode)) {
            Log.e(TAG, "Invalid application code for translation file")
            downloadConfigs()
            return
        }
        runOnUiThread {
            // The ProgressDialog is built on the UI thread, and DownloadTask is handed it along
            // with the file list.
            val progress = ProgressDialog(this@EnterCodeActivity)
            val download = DownloadTask(progress, files, object : OnDownloadTaskCallback {
                // A failed download still moves on to the queries. The previously loaded
                // translations stay in place.
                override fun onError() {
                    downloadConfigs()
                }

                override fun onComplete() {
                    Log.e(TAG, "downloadTranslations onComplete")
                    // Translations are loaded before downloadConfigs, so screens opened later can
                    // use them.
                    loadTranslations(path, appCode)
                    downloadConfigs()
                }
            })
            // The destination folder name matches the "translations" folder used for path above.
            download.destination = "translations"
            download.execute()
        }
    }

    fun loadTranslations(dir: String, appCode: String) {
        val file = File("$dir/$appCode.json")
        // Falls back to a bundled default when the path check fails or the downloaded file cannot
        // be loaded.
        if(!isWithinDir(dir, appCode) || !TranslationUtils.initializeFromDownloadedFile(applicationContext, file)) {
            Log.e(TAG, "No translation file downloaded")
            // The fallback file is chosen by the brand flavor name. When neither substring
            // matches, no translation is loaded here.
            if(BuildConfig.FLAVOR_brand.toLowerCase().contains("verifime")) {
                TranslationUtils.initialize(applicationContext, "translations/verifime_default_en.json")
                Log.d(TAG, "Loading default translation... verifime_default_en.json")
            } else if(BuildConfig.FLAVOR_brand.toLowerCase().contains("lenddoefl")) {
                TranslationUtils.initialize(applicationContext, "translations/lenddoefl_default_en.json")
                Log.d(TAG, "Loading default translation... lenddoefl_default_en.json")
            }
        }
    }

    // Canonical paths resolve ".." and links before the prefix check. For example, with base
    // /files/translations and code "../a", the target is /files/a.json. That path does not start
    // with "/files/translations/", so the result is false.
    private fun isWithinDir(dir: String, appCode: String): Boolean {
        val base = File(dir).canonicalFile
        val target = File(base, "$appCode.json").canonicalFile
        // Adding the separator stops a sibling folder such as "translationsX" from passing the
        // prefix test.
        return target.path.startsWith(base.path + File.separator)
    }
}
