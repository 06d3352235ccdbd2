/*
 * Text input field built on TextInputEditText that records form-filling analytics entries and
 * offers optional validation. init reads the title and both switches from XML attributes and
 * enables the TimedEditTextWatcher through the same setter used at runtime. add stores entries
 * only while analytics are enabled, and getFormFillingAnalyticsDataValue returns them under the
 * title with the widget type. Validation checks the mandatory flag first and otherwise delegates
 * to the rule set supplied through setupValidationRuleSet.
 */
package com.tallatia.mobile.core.uiwidgets

import android.content.Context
import android.graphics.Canvas
import android.support.design.widget.TextInputEditText
import android.util.AttributeSet

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tallatia.mobile.R
import com.tallatia.mobile.datasdk.core.analytics.FormFillingAnalytics

class TimedEditText(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs), TimedWidgets {

    companion object {
        /**
         * One value for all instances, written as the data type in every analytics object.
         */
        private var widget_type = "EditText"
    }
    private var timedEditTextWatcher: TimedEditTextWatcher? = null
    private var validationRuleSet: ValidationRuleSet? = null
    /**
     * Collected entries, replaced with a fresh array whenever the title changes.
     */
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

        // Calling the setter rather than only storing the flag attaches the watcher when XML
        // enables analytics.
        setEnableFormFillingAnalytics(enableFormFillingAnalytics)
    }

    override fun setAnalyticsKeyTitle(analyticsKeyTitle: String) {
        this.analyticsKeyTitle = analyticsKeyTitle
        formFillingAnalyticsData = JsonArray()
    }

    override fun setEnableFormFillingAnalytics(isEnableFormFillingAnalytics: Boolean) {
        this.enableFormFillingAnalytics = isEnableFormFillingAnalytics
        if (this.enableFormFillingAnalytics) {
            // Only one watcher is registered, however often analytics are enabled.
            if (timedEditTextWatcher == null) {
                timedEditTextWatcher = TimedEditTextWatcher(this)
                addTextChangedListener(timedEditTextWatcher)
            }
        } else {
            // Turning analytics off detaches the watcher; existing entries stay until the title
            // changes.
            timedEditTextWatcher?.let {
                removeTextChangedListener(it)
                timedEditTextWatcher = null
            }
        }
    }

    override fun add(analyticsDataItem: JsonObject) {
        if (enableFormFillingAnalytics) {
            formFillingAnalyticsData.add(analyticsDataItem)
        }
    }

    override fun getFormFillingAnalyticsDataValue(): JsonObject {
        val analyticsJson = JsonObject()
        analyticsJson.addProperty(FormFillingAnalytics.KEY_ANALYTICS_DATA_KEY, analyticsKeyTitle)
        analyticsJson.addProperty(FormFillingAnalytics.KEY_ANALYTICS_DATA_TYPE, widget_type)
        analyticsJson.add(FormFillingAnalytics.KEY_ANALYTICS_DATA_VALUE, formFillingAnalyticsData)
        return analyticsJson
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    override fun setupValidationRuleSet(validationRule: ValidationRuleSet) {
        validationRuleSet = validationRule
    }

    override fun validate(): Boolean {
        // A null text counts as not empty here; an empty mandatory field sets the error message
        // and fails without consulting the rule set.
        if (isMandatory && text?.isEmpty() == true) {
            error = context.getString(R.string.validation_msg_mandatory_field)
            return false
        }

        // With validation off in XML, reaching this point throws rather than passing.
        if (!enableValidation) {
            throw UnsupportedOperationException(context.getString(R.string.validation_msg_unsupported_exception))
        }
        return validationRuleSet!!.validate()
    }

    override fun setMandatory(isMandatory: Boolean) {
        this.isMandatory = isMandatory
    }

}
