/*
 * Shows the application form and turns the answers into a UserApplicationFormData. onCreate
 * collects the TimedEditText fields, labels and styles them from their tags, marks the mandatory
 * subset and wires the submit button to save. save reads both lists that onCreate filled, so it
 * can only run after onCreate, which the button click guarantees. It stops at the first failed
 * validation round, otherwise copies every field's trimmed text, derives the two address flags,
 * queues and sends the analytics and hands the form to the manager before finishing.
 */
package com.tallatia.mobile.verifime

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import com.tallatia.mobile.core.uiwidgets.TimedEditText
import com.tallatia.mobile.core.uiwidgets.ValidationRuleSet
import com.tallatia.mobile.datasdk.AndroidData
import com.tallatia.mobile.datasdk.core.analytics.FormFillingAnalytics
import com.tallatia.mobile.verifime.adapter.CountryAdapter
import com.tallatia.mobile.verifime.models.UserApplicationFormData
import com.tallatia.mobile.verifime.utils.TranslationUtils
import kotlinx.android.synthetic.main.activity_about_yourself.*

/**
 * The application form. Saving keeps the answers as the document configuration's
 * userApplicationFormData, records each field's form-filling analytics and returns RESULT_OK.
 */
class AboutYourselfActivity : AppCompatActivity() {

    // Only direct children of layout_about_yourself_fields that are TimedEditText are collected;
    // fields nested deeper in other layouts are not in this list. save uses it for the address
    // flags and analytics.
    private lateinit var fields: List<TimedEditText>
    // The five fields that must be non-empty; save validates exactly these.
    private lateinit var mandatory: List<TimedEditText>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_yourself)
        // The status bar takes the theme's primary dark colour held by the manager's style.
        UIUtils.changeStatusBarColor(this, VerifiMe2Manager.getInstance(applicationContext).style.primary_dark_color)
        title = TranslationUtils.translate("button_home_application_form")

        val typeface = Typeface.createFromAsset(assets, "fonts/Montserrat_Regular.ttf")
        // Each field's tag is its translation key and its analytics key.
        fields = (0 until layout_about_yourself_fields.childCount).map { layout_about_yourself_fields.getChildAt(it) }.filterIsInstance<TimedEditText>()
        // Every collected field needs a String tag, because a missing or non-String tag makes the
        // cast throw here.
        for (field in fields) {
            field.hint = TranslationUtils.translate(field.tag as String)
            field.typeface = typeface
            field.setAnalyticsKeyTitle(field.tag as String)
            field.setEnableFormFillingAnalytics(true)
        }
        // The mandatory fields have enableValidation set in the layout; an empty one shows the
        // widget's own message.
        mandatory = listOf(tedt_name_first, tedt_name_last, tedt_date_of_birth, tedt_mobile_number, tedt_email_address)
        for (field in mandatory) {
            field.setMandatory(true)
            // The rule set returns true for any text, so no check beyond the one that setMandatory
            // switches on can fail.
            field.setupValidationRuleSet(ValidationRuleSet { true })
        }

        // Entries are "code|name", e.g. "63|Philippines".
        sp_mobile_country_code.adapter = CountryAdapter(this, resources.getStringArray(R.array.country_codes))

        btn_about_yourself_submit.text = TranslationUtils.translate("submit")
        btn_about_yourself_submit.typeface = typeface
        btn_about_yourself_submit.background = UIUtils.makeButtonBackgroundStateListDrawable(applicationContext)
        // The only path to save, so validation and storing happen only on a tap.
        btn_about_yourself_submit.setOnClickListener { save() }
    }

    // Runs after validation; on success the activity ends with RESULT_OK, and on failure it stays
    // open with the messages shown.
    private fun save() {
        // Every mandatory field is checked, so each empty one shows its message.
        if (!mandatory.map { it.validate() }.all { it }) return

        val form = UserApplicationFormData()
        form.nameFirst = text(tedt_name_first)
        form.nameMiddle = text(tedt_name_middle)
        form.nameLast = text(tedt_name_last)
        form.dateOfBirth = text(tedt_date_of_birth)
        // The country code comes from the spinner entry, not a text field: "63|Philippines" splits
        // to "63" and becomes the Int 63. An entry whose first part is not a number makes toInt
        // throw.
        form.mobileNumberCountryCode = (sp_mobile_country_code.selectedItem as String).split("|")[0].toInt()
        form.mobileNumber = text(tedt_mobile_number)
        form.emailAddress = text(tedt_email_address)
        form.workemailAddress = text(tedt_work_email_address)
        form.university = text(tedt_university)
        form.employer = text(tedt_employer)
        form.nationalId = text(tedt_national_id)
        form.homeAddressLine1 = text(tedt_home_address_line1)
        form.homeAddressLine2 = text(tedt_home_address_line2)
        form.homeAddressCity = text(tedt_home_address_city)
        form.homeAddressAdministrativeDivision = text(tedt_home_address_administrative_division)
        form.homeAddressCountryCode = text(tedt_home_address_country_code)
        form.homeAddressPostalCode = text(tedt_home_address_postal_code)
        form.workAddressLine1 = text(tedt_work_address_line1)
        form.workAddressLine2 = text(tedt_work_address_line2)
        form.workAddressCity = text(tedt_work_address_city)
        form.workAddressAdministrativeDivision = text(tedt_work_address_administrative_division)
        form.workAddressCountryCode = text(tedt_work_address_country_code)
        form.workAddressPostalCode = text(tedt_work_address_postal_code)
        // An address is sent when any of its fields is filled in.
        form.hasHomeAddress = fields.any { (it.tag as String).startsWith("home_address") && text(it).isNotBlank() }
        // The flags look at the tag prefix, so an address field whose text is only spaces trims to
        // "" and does not set its flag.
        form.hasWorkAddress = fields.any { (it.tag as String).startsWith("work_address") && text(it).isNotBlank() }

        // Analytics are queued for every collected field, filled or empty, and then sent once
        // after the loop.
        for (field in fields) {
            FormFillingAnalytics.getInstance(this).add(field.getFormFillingAnalyticsDataValue())
        }
        AndroidData.sendFormFillingAnalytics(applicationContext)
        // The form is stored on the shared document configuration before RESULT_OK, so the caller
        // can read it as soon as the result arrives.
        VerifiMe2Manager.getInstance(applicationContext).documentConfiguration.userApplicationFormData = form
        setResult(RESULT_OK)
        finish()
    }

    // Surrounding whitespace is dropped, so "  Ana " is stored as "Ana" and an all-space field as
    // "".
    private fun text(field: EditText) = field.text.toString().trim()
}
