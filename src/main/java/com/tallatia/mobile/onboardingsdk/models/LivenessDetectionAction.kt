/*
 * Holds one named liveness prompt with its duration, audio file and caption, plus a MediaPlayer
 * created per instance.
 */
package com.tallatia.mobile.onboardingsdk.models

import android.media.MediaPlayer

data class LivenessDetectionAction (
        var action_name: String
) {
    var duration_ms: Int = 0
    var audio_filename: String = ""
    var caption: String = ""
    var mediaPlayer: MediaPlayer = MediaPlayer()
}
