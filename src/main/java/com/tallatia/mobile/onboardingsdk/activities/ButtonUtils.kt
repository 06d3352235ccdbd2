/*
 * Builds state-dependent button backgrounds and text colors from the theme colors of the
 * OnboardingConfiguration singleton. The background builders load three layer-list drawables,
 * recolor the shape in each one's button_state layer, and register them in a StateListDrawable.
 * The text builders return ColorStateLists that pair with those backgrounds. The inverse variants
 * swap the roles of the theme color and white. Theme strings go through Color.parseColor, which
 * throws IllegalArgumentException on text it cannot parse.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable

import com.tallatia.mobile.R
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration

/**
 * Holds only static factories, so callers never need an instance.
 */
class ButtonUtils {
    companion object {
    private val TAG = ButtonUtils::class.java.simpleName
    /**
     * Gives an idle fill of primary_color, a selected, pressed or focused fill of accent_color,
     * and the button_disabled layer when the button is disabled.
     */
    @JvmStatic fun makeButtonBackgroundStateListDrawable(context: Context): StateListDrawable {
        val unfocusedLayer = context.resources.getDrawable(R.drawable.button_unfocused) as LayerDrawable
        val unfocusedState = unfocusedLayer.findDrawableByLayerId(R.id.button_state) as GradientDrawable
        unfocusedState.setColor(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color))

        var accentColor = OnboardingConfiguration.getInstance().theme.accent_color
        // An empty accent color falls back to white, so the active states still get a parseable
        // fill.
        if(accentColor.isEmpty()) {
            accentColor = "#FFFFFF"
        }
        val focusLayer = context.resources.getDrawable(R.drawable.button_focus) as LayerDrawable
        val focusState = focusLayer.findDrawableByLayerId(R.id.button_state) as GradientDrawable
        focusState.setColor(Color.parseColor(accentColor))

        val disabledLayer = context.resources.getDrawable(R.drawable.button_disabled) as LayerDrawable

        val stateListDrawable = StateListDrawable()
        // StateListDrawable uses the first entry whose states all match, so this order decides the
        // result. A pressed, enabled button matches here and never reaches the state_enabled
        // entry. Only a button that is not selected, pressed or focused reaches the enabled and
        // disabled entries.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), focusLayer)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), focusLayer)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), focusLayer)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), unfocusedLayer)
        // The negated attribute matches when state_enabled is absent, so a plain disabled button
        // gets disabledLayer.
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_enabled), disabledLayer)
        return stateListDrawable
    }

        /**
         * Idle is a white fill with a 2-pixel primary_color stroke, and selected, pressed or
         * focused is a solid primary_color fill.
         */
        @JvmStatic fun makeButtonBackgroundInverseStateListDrawable(context: Context): StateListDrawable {
            val unfocusedLayer = context.resources.getDrawable(R.drawable.button_unfocused) as LayerDrawable
            val unfocusedState = unfocusedLayer.findDrawableByLayerId(R.id.button_state) as GradientDrawable
            unfocusedState.setColor(Color.parseColor("#FFFFFF"))
            unfocusedState.setStroke(2, Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color))
            val focusLayer = context.resources.getDrawable(R.drawable.button_focus) as LayerDrawable
            val focusState = focusLayer.findDrawableByLayerId(R.id.button_state) as GradientDrawable
            focusState.setColor(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color))
            val disabledLayer = context.resources.getDrawable(R.drawable.button_disabled) as LayerDrawable

            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), focusLayer)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), focusLayer)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), focusLayer)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), unfocusedLayer)
            stateListDrawable.addState(intArrayOf(-android.R.attr.state_enabled), disabledLayer)
            return stateListDrawable
    }

        /**
         * Entries are matched in order like the background list. Text is primary_color while
         * selected, pressed or focused, and white when simply enabled. A plain disabled state
         * matches none of the listed state sets.
         */
        @JvmStatic fun makeButtonTextColorStateList(context: Context): ColorStateList {
            val states = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_enabled)
            )
            val colors = intArrayOf(
                    Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color),
                    Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color),
                    Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color),
                    Color.WHITE
            )
            // States and colors are paired by index, so both arrays must keep the same length and
            // order.
            return ColorStateList(states, colors)

    }

        /**
         * Mirrors the inverse background: white text on the primary fill when active, and
         * primary_color text on the white idle fill.
         */
        @JvmStatic fun makeButtonTextColorInverseStateList(context: Context):ColorStateList {
            val states = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_enabled)
            )
            val colors = intArrayOf(
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color)

            )
            return ColorStateList(states, colors)
    }

    }
}
