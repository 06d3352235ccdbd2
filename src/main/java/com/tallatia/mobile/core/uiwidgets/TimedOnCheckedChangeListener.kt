/*
 * Turns each checked-state change of a TimedRadioButton into a JSON entry with beginning value,
 * timestamp and ending value, and passes it to the button's add. No previous state is stored; the
 * beginning value is derived as the opposite of the new state.
 */
package com.tallatia.mobile.core.uiwidgets

import android.widget.CompoundButton

import com.google.gson.JsonObject
import com.tallatia.mobile.datasdk.core.analytics.FormFillingAnalytics

class TimedOnCheckedChangeListener(private val parentView: TimedRadioButton) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val timeStamp = System.currentTimeMillis()
        // Checking the button gives beginning "false" and ending "true"; unchecking gives the
        // reverse.
        val textAnalyticsItemData = getRadioButtonAnalyticsDataItem(
                (!isChecked).toString(),
                timeStamp,
                isChecked.toString())
        parentView.add(textAnalyticsItemData)
    }

    private fun getRadioButtonAnalyticsDataItem(beginning_value: String,
                                             timestamp: Long,
                                             ending_value: String): JsonObject {
        val analyticsItemDataObject = JsonObject()
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_BEGINNING_VALUE, beginning_value)
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_TIMESTAMP, timestamp)
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_ENDING_VALUE, ending_value)
        return analyticsItemDataObject
    }
}
