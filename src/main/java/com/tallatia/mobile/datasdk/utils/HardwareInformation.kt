/*
 * Collects hardware descriptors into JsonObject maps: build identifiers from Build, display
 * metrics from the window manager, and stream volumes from the audio manager. Each method holds no
 * state and returns a fresh object, so they can be called in any order.
 */
package com.tallatia.mobile.datasdk.utils

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.google.gson.JsonObject

object HardwareInformation {

    /**
     * Copies static Build fields into one flat object, so repeated calls on one device return the
     * same content.
     */
    fun getDeviceInformation(context: Context): JsonObject {
        val jsonObject = JsonObject()

        jsonObject.addProperty("Board", Build.BOARD)
        jsonObject.addProperty("Bootloader", Build.BOOTLOADER)
        jsonObject.addProperty("Brand", Build.BRAND)
        jsonObject.addProperty("Device", Build.DEVICE)
        jsonObject.addProperty("Model", Build.MODEL)
        jsonObject.addProperty("Product", Build.PRODUCT)
        jsonObject.addProperty("Manufacturer", Build.MANUFACTURER)
        jsonObject.addProperty("TAGS", Build.TAGS)
        // Combines two version fields into one string. For example, release 10 with incremental
        // 1234 gives Release 10, Inc: '1234'.
        jsonObject.addProperty("Build", StringBuilder().append("Release ").
                append(Build.VERSION.RELEASE).
                append(", Inc: '").
                append(Build.VERSION.INCREMENTAL).
                append("'").toString())
        jsonObject.addProperty("Display", Build.DISPLAY)
        jsonObject.addProperty("Fingerprint", Build.FINGERPRINT)
        jsonObject.addProperty("ID", Build.ID)
        // Build.TIME is a long, the build time in milliseconds since the epoch, so this key holds
        // a number while most others hold strings.
        jsonObject.addProperty("Time", Build.TIME)
        jsonObject.addProperty("Type", Build.TYPE)
        jsonObject.addProperty("User", Build.USER)
        jsonObject.addProperty("Host", Build.HOST)

        return jsonObject
    }

    fun getScreenInformation(context: Context): JsonObject {
        val jsonObject = JsonObject()

        val metrics = DisplayMetrics()

        val windowManager: WindowManager? = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        if (windowManager != null) {
            // getMetrics fills the metrics object in place, so the reads below must come after
            // this call.
            windowManager.defaultDisplay.getMetrics(metrics)

            jsonObject.addProperty("density", metrics.density)
            jsonObject.addProperty("densityDpi", metrics.densityDpi)
            jsonObject.addProperty("scaledDensity", metrics.scaledDensity)
            jsonObject.addProperty("xdpi", metrics.xdpi)
            jsonObject.addProperty("ydpi", metrics.ydpi)
            jsonObject.addProperty("heightPixels", metrics.heightPixels)
            jsonObject.addProperty("widthPixels", metrics.widthPixels)
        }

        // These four are platform constants, identical on every device. They are added outside the
        // block above, so they appear even when the live metrics do not.
        jsonObject.addProperty("DENSITY_DEFAULT", DisplayMetrics.DENSITY_DEFAULT)
        jsonObject.addProperty("DENSITY_LOW", DisplayMetrics.DENSITY_LOW)
        jsonObject.addProperty("DENSITY_MEDIUM", DisplayMetrics.DENSITY_MEDIUM)
        jsonObject.addProperty("DENSITY_HIGH", DisplayMetrics.DENSITY_HIGH)

        return jsonObject
    }

    fun getVolumeInformation(context: Context): JsonObject {
        val jsonObject = JsonObject()

        val audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        var mediaCurrentVolume: Int? = null
        var mediaMaxVolume: Int? = null
        var alarmCurrentVolume: Int? = null
        var alarmMaxVolume: Int? = null
        var ringtoneCurrentVolume: Int? = null
        var ringtoneMaxVolume: Int? = null

        // Each stream's current and maximum volume are written as a pair, so a consumer can derive
        // a level; for example, 7 of 15 is about 47 percent. The six keys exist only inside this
        // block.
        if (audioManager != null) {
            mediaCurrentVolume = audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC)
            mediaMaxVolume = audioManager.getStreamMaxVolume(
                    AudioManager.STREAM_MUSIC)

            alarmCurrentVolume = audioManager.getStreamVolume(
                    AudioManager.STREAM_ALARM)
            alarmMaxVolume = audioManager.getStreamMaxVolume(
                    AudioManager.STREAM_ALARM)

            ringtoneCurrentVolume = audioManager.getStreamVolume(
                    AudioManager.STREAM_RING)
            ringtoneMaxVolume = audioManager.getStreamMaxVolume(
                    AudioManager.STREAM_RING)

            jsonObject.addProperty("media_current_volume", mediaCurrentVolume)
            jsonObject.addProperty("media_max_volume", mediaMaxVolume)

            jsonObject.addProperty("alarm_current_volume", alarmCurrentVolume)
            jsonObject.addProperty("alarm_max_volume", alarmMaxVolume)

            jsonObject.addProperty("ringtone_current_volume", ringtoneCurrentVolume)
            jsonObject.addProperty("ringtone_max_volume", ringtoneMaxVolume)
        }

        return jsonObject
    }


}
