/*
 * Records each text edit as a JSON entry holding the text before the edit, the time in
 * milliseconds and the text after, and passes it to the owning widget's add. beforeTextChanged
 * saves the old text and onTextChanged builds the entry from it, which relies on TextWatcher
 * calling them in that order for every change.
 */
package com.tallatia.mobile.core.uiwidgets

import android.text.Editable
import android.text.TextWatcher

import com.google.gson.JsonObject
import com.tallatia.mobile.datasdk.core.analytics.FormFillingAnalytics

class TimedEditTextWatcher : TextWatcher {

    private val parentView: TimedWidgets
    /**
     * Null until the first beforeTextChanged; the !! below throws if onTextChanged ever runs
     * before it.
     */
    private var beginning_value: CharSequence? = null


    constructor(parentView: TimedWidgets) {
        this.parentView = parentView
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        beginning_value = s.toString()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val timeStamp = System.currentTimeMillis()
        // Typing "b" into "a" gives beginning "a" and ending "ab" with the same timestamp.
        val textAnalyticsItemData = getEditTextAnalyticsDataItem(
                beginning_value!!.toString(),
                timeStamp,
                s.toString())
        // Whether the entry is kept is decided by the widget's add.
        parentView.add(textAnalyticsItemData)
    }

    private fun getEditTextAnalyticsDataItem(beginning_value: String,
                                             timestamp: Long,
                                             ending_value: String): JsonObject {
        val analyticsItemDataObject = JsonObject()
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_BEGINNING_VALUE, beginning_value)
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_TIMESTAMP, timestamp)
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_ENDING_VALUE, ending_value)
        return analyticsItemDataObject
    }

    override fun afterTextChanged(s: Editable) {

    }
}
