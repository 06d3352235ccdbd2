/*
 * Autocomplete text field that gathers form-filling analytics entries and runs optional
 * validation. init reads the analytics title and both switches from XML attributes, then attaches
 * a TimedEditTextWatcher when analytics are enabled. Entries passed to add are kept in a JsonArray
 * only while analytics are on, and getFormFillingAnalyticsDataValue wraps them with the title and
 * widget type. When validation is enabled, validate needs setupValidationRuleSet to have been
 * called first.
 */
package com.tallatia.mobile.core.uiwidgets

import android.content.Context
import android.support.v7.widget.AppCompatAutoCompleteTextView
import android.util.AttributeSet

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tallatia.mobile.R
import com.tallatia.mobile.datasdk.core.analytics.FormFillingAnalytics

class TimedAutoCompleteTextView(context: Context, attrs: AttributeSet): AppCompatAutoCompleteTextView(context, attrs), TimedWidgets {

    companion object {
        /**
         * Shared by every instance and reported as the type in the analytics output.
         */
        private var widget_type = "AutoCompleteTextView"
    }
    private var timedEditTextWatcher: TimedEditTextWatcher? = null
    private var validationRuleSet: ValidationRuleSet? = null
    private var formFillingAnalyticsData = JsonArray()
    private var analyticsKeyTitle = "title_not_set"
    private var enableFormFillingAnalytics = false
    private var enableValidation = false
    private var isMandatory = false

    init {
        val typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.TimedWidgets,
                0, 0
        )
        analyticsKeyTitle = typedArray.getString(R.styleable.TimedWidgets_analyticsKeyTitle) ?: analyticsKeyTitle
        enableFormFillingAnalytics = typedArray.getBoolean(R.styleable.TimedWidgets_enableFormFillingAnalytics, false)
        enableValidation = typedArray.getBoolean(R.styleable.TimedWidgets_enableValidation, false)
        typedArray.recycle()

        // Routed through the setter so the watcher is attached when XML enables analytics.
        setEnableFormFillingAnalytics(enableFormFillingAnalytics)
    }

    override fun setAnalyticsKeyTitle(analyticsKeyTitle: String) {
        this.analyticsKeyTitle = analyticsKeyTitle
        // Reset on every title change, so entries never carry over from an earlier title.
        formFillingAnalyticsData = JsonArray()
    }

    override fun setEnableFormFillingAnalytics(isEnableFormFillingAnalytics: Boolean) {
        this.enableFormFillingAnalytics = isEnableFormFillingAnalytics
        if (this.enableFormFillingAnalytics) {
            // The null check keeps repeated enable calls from registering a second watcher.
            if (timedEditTextWatcher == null) {
                timedEditTextWatcher = TimedEditTextWatcher(this)
                addTextChangedListener(timedEditTextWatcher)
            }
        } else {
            // Disabling removes the watcher but keeps entries already collected.
            timedEditTextWatcher?.let {
                removeTextChangedListener(it)
                timedEditTextWatcher = null
            }
        }
    }

    override fun add(analyticsDataItem: JsonObject) {
        if (enableFormFillingAnalytics) formFillingAnalyticsData.add(analyticsDataItem)
    }

    override fun getFormFillingAnalyticsDataValue(): JsonObject {
        val analyticsJson = JsonObject()
        analyticsJson.addProperty(FormFillingAnalytics.KEY_ANALYTICS_DATA_KEY, analyticsKeyTitle)
        analyticsJson.addProperty(FormFillingAnalytics.KEY_ANALYTICS_DATA_TYPE, widget_type)
        analyticsJson.add(FormFillingAnalytics.KEY_ANALYTICS_DATA_VALUE, formFillingAnalyticsData)
        return analyticsJson
    }

    override fun setupValidationRuleSet(validationRule: ValidationRuleSet) {
        validationRuleSet = validationRule
    }

    override fun validate(): Boolean {
        // The mandatory check runs first, so an empty mandatory field returns false even when
        // validation is disabled.
        if (isMandatory && text.isEmpty()) {
            error = context.getString(R.string.validation_msg_mandatory_field)
            return false
        }

        // Throws instead of returning a result when the enableValidation attribute was false.
        if (!enableValidation) {
            throw UnsupportedOperationException(context.getString(R.string.validation_msg_unsupported_exception))
        }
        return validationRuleSet!!.validate()
    }

    override fun setMandatory(isMandatory: Boolean) {
        this.isMandatory = isMandatory
    }
}
