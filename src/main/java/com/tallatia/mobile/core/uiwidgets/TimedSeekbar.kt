/*
 * Seek bar that gathers form-filling analytics: when enabled, it installs a
 * TimedOnSeekBarChangeListener whose progress entries are appended to a JsonArray, and
 * getFormFillingAnalyticsDataValue wraps that array with the key title and widget type. Init reads
 * the key title and the analytics and validation flags from XML attributes before attaching the
 * listener. Validation here only reports the enableValidation flag and never consults the stored
 * rule set.
 */
package com.tallatia.mobile.core.uiwidgets

import android.content.Context
import android.support.v7.widget.AppCompatSeekBar
import android.util.AttributeSet

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tallatia.mobile.R
import com.tallatia.mobile.datasdk.core.analytics.FormFillingAnalytics

class TimedSeekbar(context: Context, attrs: AttributeSet) : AppCompatSeekBar(context, attrs), TimedWidgets {

    private var timedOnSeekBarChangeListener: TimedOnSeekBarChangeListener? = null
    private var validationRuleSet: ValidationRuleSet? = null
    /**
     * Holds entries in arrival order; only add appends and setAnalyticsKeyTitle replaces it.
     */
    private var formFillingAnalyticsData: JsonArray
    private var analyticsKeyTitle: String? = "title_not_set"
    private var enableFormFillingAnalytics: Boolean = false
    private var enableValidation: Boolean = false
    private var isMandatory: Boolean = false

    init {
        formFillingAnalyticsData = JsonArray()
        val array = context.obtainStyledAttributes(attrs, R.styleable.TimedWidgets, 0, 0)
        analyticsKeyTitle = array.getString(R.styleable.TimedWidgets_analyticsKeyTitle)
        enableFormFillingAnalytics = array.getBoolean(R.styleable.TimedWidgets_enableFormFillingAnalytics, false)
        enableValidation = array.getBoolean(R.styleable.TimedWidgets_enableValidation, false)
        // The TypedArray must not be read after recycle, so all attributes are taken first.
        array.recycle()

        // Runs after the flags are read so a bar enabled in XML gets its listener at construction.
        setEnableFormFillingAnalytics(enableFormFillingAnalytics)
    }

    override fun setAnalyticsKeyTitle(analyticsKeyTitle: String) {
        this.analyticsKeyTitle = analyticsKeyTitle
        // A new title starts a fresh array, discarding earlier entries.
        formFillingAnalyticsData = JsonArray()
    }

    /**
     * Enabling twice keeps one listener; disabling detaches it, which also removes any other
     * seek-bar listener set on the bar.
     */
    override fun setEnableFormFillingAnalytics(isEnableFormFillingAnalytics: Boolean) {
        enableFormFillingAnalytics = isEnableFormFillingAnalytics
        if (enableFormFillingAnalytics) {
            if (timedOnSeekBarChangeListener == null) {
                timedOnSeekBarChangeListener = TimedOnSeekBarChangeListener(this)
                setOnSeekBarChangeListener(timedOnSeekBarChangeListener)
            }
        } else if (timedOnSeekBarChangeListener != null) {
            setOnSeekBarChangeListener(null)
            timedOnSeekBarChangeListener = null
        }
    }

    override fun add(analyticsDataItem: JsonObject) {
        // Entries arriving while analytics is disabled are dropped.
        if (enableFormFillingAnalytics) {
            formFillingAnalyticsData.add(analyticsDataItem)
        }
    }

    override fun getFormFillingAnalyticsDataValue(): JsonObject {
        val analyticsDataObject = JsonObject()

        analyticsDataObject.addProperty(FormFillingAnalytics.KEY_ANALYTICS_DATA_KEY, analyticsKeyTitle)
        analyticsDataObject.addProperty(FormFillingAnalytics.KEY_ANALYTICS_DATA_TYPE, widget_type)
        analyticsDataObject.add(FormFillingAnalytics.KEY_ANALYTICS_DATA_VALUE, formFillingAnalyticsData)

        return analyticsDataObject
    }

    override fun setupValidationRuleSet(validationRule: ValidationRuleSet) {
        validationRuleSet = validationRule
    }

    /**
     * Returns true exactly when validation is enabled, whatever the bar's progress or rule set.
     */
    override fun validate(): Boolean {
        if (enableValidation) {
            return true
        }
        return false
    }

    override fun setMandatory(isMandatory: Boolean) {
        this.isMandatory = isMandatory
    }

    companion object {
        /**
         * Reported as the data type in getFormFillingAnalyticsDataValue.
         */
        private var widget_type = "SeekBar"
    }
}
