/*
 * Contract of the timed widgets: listeners push entries through add, callers read them back with
 * getFormFillingAnalyticsDataValue, and setters configure title, analytics, validation and
 * mandatory flag.
 */
package com.tallatia.mobile.core.uiwidgets

import com.google.gson.JsonObject

interface TimedWidgets {
    fun getFormFillingAnalyticsDataValue(): JsonObject

    fun setAnalyticsKeyTitle(analyticsKeyTitle: String)

    fun setEnableFormFillingAnalytics(isEnableFormFillingAnalytics: Boolean)

    fun setupValidationRuleSet(validationRule: ValidationRuleSet)

    fun setMandatory(isMandatory: Boolean)

    fun add(analyticsDataItem: JsonObject)

    fun validate(): Boolean
}
