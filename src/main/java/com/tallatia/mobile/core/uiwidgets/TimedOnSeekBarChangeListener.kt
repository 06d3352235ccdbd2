/*
 * Records each progress change of a TimedSeekbar as a JSON entry from the previous progress to the
 * current one, with a millisecond timestamp, and passes it to the seekbar's add. beginning_value
 * carries the last reported progress between calls, and a touch start resets it to the bar's
 * current progress.
 */
package com.tallatia.mobile.core.uiwidgets

import android.widget.SeekBar

import com.google.gson.JsonObject
import com.tallatia.mobile.datasdk.core.analytics.FormFillingAnalytics

class TimedOnSeekBarChangeListener(private val parentView: TimedSeekbar) : SeekBar.OnSeekBarChangeListener {

    /**
     * Starts at 0, so a change reported before any touch or earlier change uses 0 as its
     * beginning.
     */
    private var beginning_value: Int = 0

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val timeStamp = System.currentTimeMillis()
        val textAnalyticsItemData = getSeekbarAnalyticsDataItem(
                beginning_value.toString(),
                timeStamp,
                seekBar.progress.toString())
        parentView.add(textAnalyticsItemData)
        // Updated after the entry is built, so moving 3 then 5 gives entries 0 to 3 and then 3 to
        // 5.
        beginning_value = progress
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Re-syncs with the bar when a drag starts, in case progress was changed without a
        // callback reaching this listener.
        beginning_value = seekBar.progress

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    private fun getSeekbarAnalyticsDataItem(beginning_value: String,
                                            timestamp: Long,
                                            ending_value: String): JsonObject {
        val analyticsItemDataObject = JsonObject()
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_BEGINNING_VALUE, beginning_value)
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_TIMESTAMP, timestamp)
        analyticsItemDataObject.addProperty(FormFillingAnalytics.KEY_ENDING_VALUE, ending_value)
        return analyticsItemDataObject
    }
}
