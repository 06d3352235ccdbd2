/*
 * Final screen of the onboarding flow: it shows the reference number passed in as the
 * "application_id" extra and offers two exits. Both buttons first call deleteConfig, which deletes
 * the saved configuration and resets the shared VerifiMe2Manager fields, the step flags and stored
 * user data. Closing then finishes the task's activities with a cancelled result, while starting
 * anew replaces the whole task with GettingStartedActivity.
 */
package com.tallatia.mobile.verifime

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import com.bugfender.sdk.Bugfender
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.datasdk.AndroidData
import com.tallatia.mobile.verifime.models.ApplicationsThemesResponse
import com.tallatia.mobile.verifime.models.DocumentConfiguration
import com.tallatia.mobile.verifime.models.VerifiMeStepsConfiguration
import com.tallatia.mobile.verifime.utils.FileUtils
import com.tallatia.mobile.verifime.utils.TranslationUtils
import kotlinx.android.synthetic.main.activity_thank_you.*

class ThankYouActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thank_you)
        val montserratBold = Typeface.createFromAsset(assets, "fonts/Montserrat_Bold.ttf")

        tv_reference_number.text = intent.getStringExtra("application_id")
        tv_reference_number.typeface = montserratBold
        // Success is the default result; the close button overrides it with RESULT_CANCELED before
        // finishing.
        setResult(RESULT_OK)

        onboardingsuccess_message.text = TranslationUtils.translate("thank_you_you_have")
        val custom_font = Typeface.createFromAsset(assets, "fonts/Montserrat_Regular.ttf")
        onboardingsuccess_message.typeface = custom_font
        btn_close_application.typeface = custom_font
        btn_close_application.text = TranslationUtils.translate("close_application")
        btn_close_application.setOnClickListener {
            deleteConfig()
            setResult(Activity.RESULT_CANCELED)
            // Finishes this activity and those below it in the task that share its affinity, not
            // just this screen.
            finishAffinity()
        }


        btn_start_new_application.typeface = custom_font
        // ORs in the underline flag so the existing paint flags are kept.
        btn_start_new_application.paintFlags = btn_start_new_application.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        btn_start_new_application.text = TranslationUtils.translate("start_new_application")
        btn_start_new_application.setOnClickListener {
            deleteConfig()
            val intent = Intent(applicationContext, GettingStartedActivity::class.java)
            // NEW_TASK together with CLEAR_TASK empties the task before the new activity starts,
            // so it becomes the root and the finished flow cannot be navigated back to.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        img_success_onboarding.setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
    }

    // The code and id are read before they are reset below, because FileUtils.deleteConfig needs
    // both; reversing the order would pass the empty values instead.
    private fun deleteConfig() {
        val applicationCode = VerifiMe2Manager.getInstance(this.applicationContext).applicationCode
        val applicationId = VerifiMe2Manager.getInstance(this.applicationContext).applicationId
        FileUtils.deleteConfig(this.applicationContext, applicationCode, applicationId)

        // These completion flags live in a shared object, so clearing them keeps them from
        // carrying into the next application.
        VerifiMeStepsConfiguration.step1_isCompleted = false
        VerifiMeStepsConfiguration.step2_isCompleted = false
        VerifiMe2Manager.getInstance(this.applicationContext).applicationCode = ""
        VerifiMe2Manager.getInstance(this.applicationContext).applicationId = ""
        VerifiMe2Manager.getInstance(this.applicationContext).partnerScriptId = ""
        VerifiMe2Manager.getInstance(this.applicationContext).dataCollectionPartnerScriptId = ""
        VerifiMe2Manager.getInstance(this.applicationContext).documentConfiguration = DocumentConfiguration()
        VerifiMe2Manager.getInstance(this.applicationContext).enableDataCollection = false
        VerifiMe2Manager.getInstance(this.applicationContext).style = ApplicationsThemesResponse.Style()

        AndroidData.clear(this.applicationContext)
        TallatiaCoreUtils.clearUserData(this.applicationContext)
        // Core info is re-initialised only after the stored user data has been cleared.
        TallatiaCoreInfo.initCoreInfo(this.applicationContext)


        Bugfender.removeDeviceKey("application_code")
        Bugfender.removeDeviceKey("application_id")

    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {

    }
}
