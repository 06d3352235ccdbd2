/*
 * Builds themed button backgrounds and sets the status bar colour from colour strings; the button
 * fills come from the primary and accent colours of the style held by VerifiMe2Manager.
 * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
 */
package com.tallatia.mobile.verifime

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.WindowManager

class UIUtils {
    companion object {
        private val TAG = UIUtils::class.java.simpleName

        @JvmStatic
        fun makeButtonBackgroundStateListDrawable(context: Context): StateListDrawable {
            val button = context.resources.getDrawable(R.drawable.button_unfocused) as LayerDrawable

            val buttonState = button.findDrawableByLayerId(R.id.button_state) as GradientDrawable
            buttonState.setColor(Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color))


            val button_focus = context.resources.getDrawable(R.drawable.button_focus) as LayerDrawable

            val buttonState_focus = button_focus.findDrawableByLayerId(R.id.button_state) as GradientDrawable
            buttonState_focus.setColor(Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.accent_color))

            val button_disabled = context.resources.getDrawable(R.drawable.button_disabled) as LayerDrawable

            // StateListDrawable uses the first added entry that matches, so selected, pressed and
            // focused win over plain enabled; an enabled, pressed button shows the accent fill.
            // The negated entry matches only a disabled view.
            val states = StateListDrawable()
            states.addState(intArrayOf(android.R.attr.state_selected), button_focus)
            states.addState(intArrayOf(android.R.attr.state_pressed), button_focus)
            states.addState(intArrayOf(android.R.attr.state_focused), button_focus)
            states.addState(intArrayOf(android.R.attr.state_enabled), button)
            states.addState(intArrayOf(-android.R.attr.state_enabled), button_disabled)

            return states
        }

        @JvmStatic
        fun changeStatusBarColor(activity: Activity, color: String) {
            // statusBarColor exists from API 21; on older versions the window is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.getWindow()
                // The colour only shows when the bar is not translucent and the window draws the
                // system bar backgrounds itself.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.parseColor(color)
            }
        }
    }

}
