/*
 * Builds button backgrounds and text colors from the color strings in VerifiMe2Manager's style,
 * and sets the status bar color. A normal button fills with primary_color and has white text; when
 * selected, pressed or focused it turns primary_dark_color with primary_color text. An inverse
 * button is white with primary_color text, and in those same states it fills with primary_color
 * and has white text. Every color string goes through Color.parseColor, which throws
 * IllegalArgumentException on a string it cannot parse.
 */
package com.tallatia.mobile.verifime.utils

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.WindowManager
import com.tallatia.mobile.verifime.VerifiMe2Manager

class UIUtils {
    companion object {
        private val TAG = UIUtils::class.java.simpleName
        @JvmStatic
        fun makeButtonBackgroundStateListDrawable(context: Context): StateListDrawable {

            // This overload reads both colors from the manager's style and delegates, so callers
            // with their own colors can use the three-argument form.
            val primary_dark_color = VerifiMe2Manager.getInstance(context.applicationContext).style.primary_dark_color

            val primary_color = VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color

            return makeButtonBackgroundStateListDrawable(context, primary_dark_color, primary_color)
        }

        @JvmStatic
        fun makeButtonBackgroundStateListDrawable(context : Context, primary_dark_color : String, primary_color : String): StateListDrawable {

            // A StateListDrawable uses the first entry whose spec matches the view's states, so
            // order matters. For example, a pressed, enabled button that is not selected matches
            // state_pressed before state_enabled.
            val stateListDrawable = StateListDrawable()

            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(Color.parseColor(primary_dark_color)))

            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.parseColor(primary_dark_color)))

            stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(Color.parseColor(primary_dark_color)))

            stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), ColorDrawable(Color.parseColor(primary_color)))

            // The negated attribute matches a disabled view, which gets a fixed color not taken
            // from the style.
            stateListDrawable.addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(Color.parseColor("#E0E0E0")))
            return stateListDrawable
        }

        @JvmStatic
        fun makeButtonInverseBackgroundStateListDrawable(context: Context): StateListDrawable {
            // Unlike the normal variant, this list has no entry for a disabled button.
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color)))
            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color)))
            stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color)))
            stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), ColorDrawable(Color.parseColor("#FFFFFF")))
            return stateListDrawable
        }

        @JvmStatic
        fun makeButtonTextColorStateList(context: Context): ColorStateList {
            // ColorStateList pairs each row here with the color at the same index and takes the
            // first matching row. For example, a pressed button gets the second color,
            // primary_color, and a button that is only enabled gets white.
            val colorStates = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_enabled))
            val colors = arrayOf(
                    Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color),
                    Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color),
                    Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color),
                    Color.WHITE).toIntArray()
            return ColorStateList(colorStates, colors)
        }

        @JvmStatic
        fun makeButtonInverseTextColorStateList(context: Context): ColorStateList {
            val colorStates = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_enabled))
            // The state order is the same as in makeButtonTextColorStateList with the colors
            // swapped: white in the three active states and primary_color when only enabled.
            val colors = arrayOf(
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    Color.parseColor(VerifiMe2Manager.getInstance(context.applicationContext).style.primary_color)).toIntArray()
            return ColorStateList(colorStates, colors)
        }

        @JvmStatic
        fun changeStatusBarColor(activity: Activity, color : String) {
            // Window.statusBarColor exists from Lollipop (API 21) onward, so on older versions the
            // bar is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.window
                // The bar color shows only when the translucent-status flag is cleared and the
                // window draws system bar backgrounds.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.parseColor(color)
            }
        }
    }
}
