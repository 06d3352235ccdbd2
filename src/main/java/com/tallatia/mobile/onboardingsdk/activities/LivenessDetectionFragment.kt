/*
 * Runs a front-camera liveness capture. It first fetches a list of action names from the server
 * behind a blocking dialog, and turns each name into a caption, a duration and a resource name. It
 * then sets up the camera, the record button and a tooltip. Pressing record takes a snapshot,
 * saves it 360 px wide as selfie.jpg, and only then starts recording video.mp4. Handlers then post
 * each action at its running offset, with a voice cue and a countdown, and finally show a
 * PreviewDialog. The isRecording flag on LivenessActivity is shared: it is set on record and
 * cleared on a camera error, on preview confirmation, or when the fragment stops mid-capture.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.tallatia.mobile.R
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.onboardingsdk.listeners.OnGetLivenessInstructionListener
import com.tallatia.mobile.onboardingsdk.models.LivenessDetectionAction
import com.tallatia.mobile.onboardingsdk.models.LivenessTestInstructions
import com.tallatia.mobile.onboardingsdk.utils.Utils
import com.otaliastudios.cameraview.Audio
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.SessionType
import com.otaliastudios.cameraview.VideoCodec
import com.otaliastudios.cameraview.VideoQuality
import it.sephiroth.android.library.tooltip.Tooltip
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Must be hosted by LivenessActivity: the error handler, the record button, onStop and the preview
 * button all cast the activity to it.
 */
class LivenessDetectionFragment : Fragment() {

    val TAG = javaClass.simpleName
    /**
     * Created and shown before the instructions request is sent, so every request callback can
     * rely on it being initialised.
     */
    lateinit var instructionsDialog: AlertDialog

    /**
     * Empty until the instructions arrive, then replaced as a whole. It drives the video length
     * limit, the action schedule and the logged duration.
     */
    var actionList = ArrayList<LivenessDetectionAction>()
    private lateinit var mTooltip: Tooltip.TooltipView
    /**
     * Assigned only when the last action has run, which is why onStop checks isInitialized before
     * using it.
     */
    lateinit var previewDialog: PreviewDialog

    private var camera: CameraView? = null
    /**
     * The brightness that turning the selfie flash off goes back to. It is read when the view is
     * created and again each time the flash is turned on.
     */
    private var brightnessLevel: Float = 0.5f
    /**
     * Music-stream volume as found when the view was created. It is written back when the preview
     * is confirmed, and a value of 0 makes the screen start muted.
     */
    var volumeLevel = 0

    var isSpeakerOn : Boolean = true
    var isSelfieFlashOn : Boolean = false
    /**
     * The player of the most recent action cue, used by the mute path to stop a cue that is
     * playing. The initial player is never started, so isPlaying is false until an action runs.
     */
    var activeMediaPlayer: MediaPlayer = MediaPlayer()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "LivenessDetectionFragment onCreateView()")
        val rootView =  inflater.inflate(R.layout.fragment_livenessdetection, container, false)

        // Saved so that turning the flash off returns the screen to the user's own brightness.
        brightnessLevel = Utils.getBrightness(activity!!)

        val selfieFlashBtn = rootView.findViewById<ImageButton>(R.id.btn_selfieFlash)
        // Each tap requests the opposite state; setSelfieFlash returns the state it applied, and
        // that value is stored.
        selfieFlashBtn.setOnClickListener(View.OnClickListener {
            isSelfieFlashOn = setSelfieFlash(!isSelfieFlashOn)
        })
        val audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Read before setSpeakerVolume can raise it, so the user's own level is what gets restored
        // later.
        volumeLevel =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        val speakerBtn = rootView.findViewById<ImageButton>(R.id.btn_sound)
        speakerBtn.setOnClickListener(View.OnClickListener {
            isSpeakerOn = setSpeakerVolume(!isSpeakerOn, rootView)
        })

        // The starting speaker state follows the device volume. At 0 the screen starts muted and
        // the volume is left alone. Otherwise the volume is raised to three steps below the
        // maximum, for example 12 when the maximum is 15.
        if (volumeLevel == 0) {
            isSpeakerOn = false
            setSpeakerVolume(false, rootView)
        } else {
            isSpeakerOn = true
            setSpeakerVolume(true, rootView)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The camera is configured before the instructions are requested; listeners and the record
        // button come later, in initViews.
        initCamera(view)
        displayInstructionsDownloadingDialog(view)
    }

    private fun initCamera(view: View) {
        camera = view.findViewById(R.id.liveness_camera)
        // A camera that is already running is stopped before its settings change.
        if (camera?.isStarted!!) {
            camera?.stop()
        }

        // With a lifecycle owner set, the camera view opens and closes the camera along with this
        // fragment.
        camera?.setLifecycleOwner(this)
        camera?.setFacing(Facing.FRONT)

        camera?.setPlaySounds(false)
        camera?.setJpegQuality(100)

        camera?.setAudio(Audio.ON)
        camera?.setSessionType(SessionType.VIDEO)
        camera?.setVideoCodec(VideoCodec.H_264)
        camera?.setVideoQuality(VideoQuality.MAX_QVGA)
    }

    /**
     * Runs once the instructions have been turned into actionList, because the video limit below
     * is derived from that list. The record button has no click listener until this runs.
     */
    fun initViews(rootView: View) {
        // Video limit is the sum of action durations plus 3000 ms: the actions start 2000 ms in and
        // the preview follows 1000 ms after them. For example, blink 3500 + look_left 5500 + a read
        // action 5000 = 14000, giving 17000 ms.
        camera?.setVideoMaxDuration(Utils.getTotalDuration(actionList) + 3000)

        camera?.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(jpeg: ByteArray?) {
                Log.i(TAG, "onPictureTaken")
                // The selfie is written only after the snapshot has been decoded, and recording
                // starts only after that write, so the video never begins before selfie.jpg
                // exists.
                CameraUtils.decodeBitmap(jpeg, object: CameraUtils.BitmapCallback{
                    override fun onBitmapReady(bitmap: Bitmap?) {
                        // The screen was left while the capture was decoded: no folder, no recording.
                        if (!isAdded) return
                        val file = File(context?.filesDir, "selfie.jpg")
                        Log.i(TAG, "onBitmapReady ${file.absolutePath}")
                        val bos = BufferedOutputStream(FileOutputStream(file))
                        // Width is fixed at 360 and the height keeps the aspect ratio: a 720x960
                        // capture has factor 2.0, so it becomes 360x480 and is saved as JPEG at
                        // quality 100.
                        Bitmap.createScaledBitmap(bitmap!!, 360, getScaledHeight(360, bitmap?.width!!, bitmap?.height!!), true)?.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                        bos.close()
                        Log.i(TAG, "selfie.jpg filesize: ${file.length()}")

                        startRecording(rootView)
                    }
                })
                super.onPictureTaken(jpeg)
            }

            override fun onVideoTaken(video: File?) {
                Log.i(TAG, "video.mp4 filesize: ${video?.length()}")
            }

            override fun onCameraError(exception: CameraException) {
                super.onCameraError(exception)
                // Clearing isRecording first means the activity finish from the dialog below is
                // not also handled as an interrupted capture in onStop.
                Log.e(TAG, exception.message!!)
                (activity as LivenessActivity).isRecording = false
                // The message is picked by exception reason; any other reason gets the generic
                // text. Pressing OK ends the activity.
                val message = when (exception.reason) {
                    CameraException.REASON_FAILED_TO_CONNECT -> "We failed to connect to the camera service.\nThe camera might be in use by another app."
                    CameraException.REASON_FAILED_TO_START_PREVIEW -> "Failed to start the camera preview.\nAgain, the camera might be in use by another app."
                    CameraException.REASON_DISCONNECTED -> "Camera was forced to disconnect.\nIn Camera1, this is thrown when android.hardware.Camera.CAMERA_ERROR_EVICTED is caught."
                    else -> "Unknown camera error. No further info available."
                }
                TallatiaCoreUtils.displayPopUpDialog(activity, null, message, null, "OK", null, DialogInterface.OnClickListener { dialog, which ->
                    activity?.finish()
                }, false)
            }
        })

        val recordButton = rootView.findViewById<ImageButton>(R.id.btn_record)
        // isRecording is set before the snapshot so that leaving the screen from now on is handled
        // as an interruption. The button is hidden so a second capture cannot start; it is shown
        // again only from the preview dialog.
        recordButton.setOnClickListener {
            Log.i(TAG, "Record Button clicked")
            (activity as LivenessActivity).isRecording = true
            mTooltip.remove()
            val btn = rootView!!.findViewById<ImageButton>(R.id.btn_record)
            btn.visibility = View.INVISIBLE
            camera?.captureSnapshot()
        }

        // Anchored below the record button. It appears after its show delay and closes on a touch
        // or after 4000 ms; a press on record removes it at once.
        mTooltip = Tooltip.make(
            activity,
            Tooltip.Builder(101)
                .anchor(rootView.findViewById<ImageButton>(R.id.btn_record), Tooltip.Gravity.BOTTOM)
                .closePolicy(
                    Tooltip.ClosePolicy()
                        .insidePolicy(true, false)
                        .outsidePolicy(true, false), 4000
                )
                .activateDelay(5000)
                .showDelay(300)
                .fadeDuration(200)
                .maxWidth(720)
                .withArrow(true)
                .withStyleId(R.style.ToolTipLayoutCustomStyle)
                .withOverlay(false)
                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                .text(resources.getString(R.string.video_capture_tooltip))
                .build())

        mTooltip.show()
    }

    /**
     * Blocks the screen with a message dialog while the instructions load. Every callback posts to
     * the UI thread before it touches the dialog or any views.
     */
    private fun displayInstructionsDownloadingDialog(view: View) {
        Log.i(TAG, "displayInstructionsDownloadingDialog()")

        val context = activity!!
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.downloading_instructions)
        instructionsDialog = builder.create()
        instructionsDialog.show()

        AuthV3ApiManager.getInstance(getContext()).getOnboardingLivenessTestInstructions(object: OnGetLivenessInstructionListener {
            override fun onComplete(instructions: LivenessTestInstructions) {
                Log.i(TAG, "getOnboardingLivenessTestInstructions onComplete")

                activity?.runOnUiThread {
                    if (instructionsDialog.isShowing) {
                        instructionsDialog.dismiss()
                    }

                    // Actions are built and the views wired only on success, so the record button
                    // stays inert until instructions exist.
                    actionList = createLivenessActions(instructions.instructions)
                    initViews(view)
                }
            }

            override fun onError(statusCode: Int, rawResponse: String?) {
                Log.e(TAG, "getOnboardingLivenessTestInstructions onError")
                activity?.runOnUiThread {
                    // On an error the waiting dialog becomes an exit prompt that finishes the
                    // activity. If the dialog is no longer showing, nothing is shown.
                    if (instructionsDialog.isShowing) {
                        instructionsDialog.setMessage("Error downloading instructions!")
                        instructionsDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE, "EXIT"
                        ) { dialog, whichButton ->
                            instructionsDialog.dismiss()
                            activity!!.finish()
                        }
                    }
                }
            }

            override fun onFailure(throwable: Throwable?) {
                Log.i(TAG, "getOnboardingLivenessTestInstructions onFailure")
                activity?.runOnUiThread {
                    // Same exit prompt as onError, with its own message.
                    if (instructionsDialog.isShowing) {
                        instructionsDialog.setMessage("Failure in downloading instructions!")
                        instructionsDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE, "EXIT"
                        ) { dialog, whichButton ->
                            instructionsDialog.dismiss()
                            activity!!.finish()
                        }
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // for showing proper full screen layout
        activity?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE
        // Applied on every resume, so full screen is set again after the screen comes back to the
        // foreground.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * The preview dialog is closed whenever the fragment stops. A stop during capture clears
     * isRecording and finishes the activity, so a half-recorded session is dropped.
     */
    override fun onStop() {
        super.onStop()
        if (this::previewDialog.isInitialized) {
            if (previewDialog.isShowing) {
                previewDialog.dismiss()
            }
        }

        // activity was minimized
        val livenessActivity = activity as LivenessActivity
        if (livenessActivity.isRecording) {
            Log.w(TAG, "Capture was interrupted, exiting activity")
            livenessActivity.isRecording = false
            activity?.finish()
        }
    }

    /**
     * Returns the height that keeps the aspect ratio at targetWidth, truncated to an Int:
     * 1080x1440 with target 360 gives factor 3.0 and height 480.
     */
    fun getScaledHeight(targetWidth: Int, originalWidth: Int, originalHeight: Int): Int {
        val scaleDownFactor: Double =  originalWidth.toDouble() / targetWidth.toDouble()
        val newHeight: Int =  (originalHeight / scaleDownFactor).toInt()
        Log.i(TAG, "Orig width:${originalWidth} height:${originalHeight}   Target width:${targetWidth} height:${newHeight}   scale:${scaleDownFactor}")
        return newHeight
    }

    fun startRecording(rootView: View) {
        // Each capture overwrites video.mp4 in the app files folder.
        val file = File(context?.filesDir, "video.mp4")
        Log.i(TAG, "startRecording() ${file.absolutePath}")
        Log.i(TAG, "video duration:  ${(Utils.getTotalDuration(actionList) + 3000)}")

        camera?.startCapturingVideo(file)

        // start displaying visual instructions
        // first show a delay of 2sec before displaying the first instruction
        Handler().postDelayed({
            displayLivenessActions(rootView)
        }, 2000)
    }

    /**
     * Posts one block per action at the sum of the earlier durations, then the preview 1000 ms
     * after the last action ends. Offsets count from 2000 ms after recording starts. Example:
     * blink 3500, look_left 5500, read 5000 run at 0, 3500 and 9000, and the preview at 15000.
     */
    private fun displayLivenessActions(rootView: View) {
        var delay = 0L

        var handler = Handler()
        for (action in actionList) {
            handler.postDelayed({
                // activity was minimized, so exit
                if (activity == null || activity!!.isFinishing) {
                    return@postDelayed
                }

                val context = activity!!.applicationContext

                val caption = rootView.findViewById<TextView>(R.id.tv_caption)
                caption.text = action.caption

                val visualcues = rootView.findViewById<ImageView>(R.id.img_visualcues)
                visualcues.visibility = View.VISIBLE

                // The choice is made on the displayed caption text, not the action name. Left and
                // right cues get an animated drawable; all others get a still image. Both use a
                // drawable named after action_name.
                if (action.caption.contains("left") || action.caption.contains("right")) {
                    // display a preloaded animation
                    val drawable = AnimatedVectorDrawableCompat.create(context, Utils.getResourceIdentifier(context, "drawable", action.action_name))
                    visualcues.setImageDrawable(drawable)
                    drawable?.start()
                } else {
                    // display a static vector icon
                    visualcues.setImageResource(Utils.getResourceIdentifier(context, "drawable", action.action_name))
                }

                // play voice instruction
                val audioResourceId = Utils.getResourceIdentifier(context, "raw", action.action_name)
                // The voice cue is the raw resource with the same name as the action, for example
                // read for every read action.
                action.mediaPlayer = MediaPlayer.create(activity, audioResourceId)

                // When the cue finishes, its player is released and the 3-to-0 countdown starts,
                // so the countdown follows the spoken instruction.
                action.mediaPlayer.setOnCompletionListener {
                    action.mediaPlayer.reset()
                    action.mediaPlayer.release()

                    showCountdown(3, 700)
                }
                // Stored so that muting mid-cue can stop this player.
                activeMediaPlayer = action.mediaPlayer
                if (isSpeakerOn) {
                    action.mediaPlayer.start()
                } else {
                    // With the speaker off no cue is played, and the countdown starts after a
                    // fixed 1000 ms instead.
                    Handler().postDelayed({
                        // mimic run of MediaCompletionListener
                        showCountdown(3, 700)
                    }, 1000)
                }
            }, delay)
            // Offsets accumulate, so each action begins when the previous one's duration is over.
            delay += action.duration_ms
        }

        handler.postDelayed( {
            // activity was minimized, so exit
            if (activity == null || activity!!.isFinishing) {
                return@postDelayed
            }

            rootView.findViewById<TextView>(R.id.tv_caption).visibility = View.INVISIBLE
            rootView.findViewById<ImageView>(R.id.img_visualcues).visibility = View.INVISIBLE

            // The dialog cannot be cancelled by a touch outside or by back, so its button is the
            // only way on.
            previewDialog = PreviewDialog(activity!!)
            previewDialog.setCanceledOnTouchOutside(false)
            previewDialog.setCancelable(false)
            previewDialog.show()
            // Brightness and volume are put back before showPreview hands control to the activity.
            previewDialog.setOnClickListener(View.OnClickListener {
                (activity as LivenessActivity).isRecording = false
                if (previewDialog.isShowing) {
                    previewDialog.dismiss()
                }

                val recordButton = rootView.findViewById<ImageButton>(R.id.btn_record)
                recordButton.visibility = View.VISIBLE

                // restore selfie flash brightness before moving to PreviewActivity
                if (isSelfieFlashOn) {
                    isSelfieFlashOn = setSelfieFlash(false)
                }
                // restore speaker volume before leaving activity
                val audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Writes back the volume saved when the view was created; flag 0 shows no volume
                // UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0)

                (activity as LivenessActivity).showPreview()
            })
        }, delay + 1000)
    }

    /**
     * Keeps the server's order. An empty list gives no actions, a 3000 ms video limit and a
     * preview 3000 ms after recording starts.
     */
    fun createLivenessActions(actionsList: ArrayList<String>): ArrayList<LivenessDetectionAction>  {
        val livenessDetectionActions = ArrayList<LivenessDetectionAction>()
        for (action in actionsList) {
            livenessDetectionActions.add(getLivenessAction(action))
        }

        return livenessDetectionActions
    }

    /**
     * The caption is picked by exact name, and any unknown name gets the look_front caption. The
     * duration is then picked by substring, with read checked before look. A read action is given
     * 5000 ms, is renamed to read so its resources are found under that name, and gets its own
     * caption. Any look gets 5500, and everything else, for example show_id, gets 3500.
     */
    private fun getLivenessAction(actionString: String): LivenessDetectionAction {
        val action = LivenessDetectionAction(actionString)

        when (actionString) {
            "blink" -> action.caption = getString(R.string.blink)
            "smile" -> action.caption = getString(R.string.smile)
            "look_front" -> action.caption = getString(R.string.look_front)
            "look_right" -> action.caption = getString(R.string.look_right)
            "look_left" -> action.caption = getString(R.string.look_left)
            "show_id" -> action.caption = getString(R.string.show_id)
            else -> action.caption = getString(R.string.look_front)
        }

        if (actionString.contains("read")) {
            action.duration_ms = 5000
            action.action_name = "read"
            action.caption = getReadCaption(actionString)
        } else if (actionString.contains("look")) {
                action.duration_ms = 5500
        } else {
            action.duration_ms = 3500
        }

        return action
    }

    // returns human readable text for "read <XYZ>" instruction
    private fun getReadCaption(actionString: String): String {
        // Takes the five characters at indices 6 to 10. A string shorter than 11 characters throws
        // StringIndexOutOfBoundsException.
        var text = getString(R.string.read) + "\n"

        text += actionString.substring(6, 11)

        return text
    }

    /**
     * Posts count+1 updates at (count - i) * interval, then a hide at count * interval. With 3 and
     * 700 it shows 3, 2, 1 and 0 at 0, 700, 1400 and 2100 ms. The hide is also at 2100 but was
     * posted later, so it runs after 0 is shown.
     */
    fun showCountdown(count: Int, interval: Int) {
        val handler = Handler()
        for (i in count downTo 0) {
            handler.postDelayed( {
                // activity was minimized, so exit
                if (activity == null || activity!!.isFinishing) {
                    return@postDelayed
                }

                // Uses the fragment's current view, so the update does nothing once the view is
                // gone.
                val tv_countdown = view?.findViewById<TextView>(R.id.tv_countdown)
                tv_countdown?.visibility = View.VISIBLE
                tv_countdown?.setText("${i}")
            }, (((count - i) * interval).toLong()))
        }

        handler.postDelayed( {
            // activity was minimized, so exit
            if (activity == null || activity!!.isFinishing) {
                return@postDelayed
            }

            val tv_countdown = view?.findViewById<TextView>(R.id.tv_countdown)
            tv_countdown?.setText("0")
            tv_countdown?.visibility = View.INVISIBLE
        }, (count * interval).toLong())
    }

    /**
     * Returns the state it applied. Turning the flash on saves the current brightness first, so
     * turning it off goes back to that level. An attached activity and a view are required.
     */
    fun setSelfieFlash(flash: Boolean) : Boolean {
        if (flash) {
            brightnessLevel = Utils.getBrightness(activity!!)
            Utils.setBrightness(activity!!, 1.0f)
            view!!.findViewById<ImageButton>(R.id.btn_selfieFlash).setBackgroundResource(R.drawable.flash_on)
            return true
        } else {
            Utils.setBrightness(activity!!, brightnessLevel)
            view!!.findViewById<ImageButton>(R.id.btn_selfieFlash).setBackgroundResource(R.drawable.flash_off)
            return false
        }
    }

    /**
     * Returns the state it applied. Turning the speaker on sets the volume to three steps below
     * the maximum. Turning it off leaves the device volume unchanged: it stops only a cue that is
     * playing, and later cues are skipped because isSpeakerOn is false.
     */
    private fun setSpeakerVolume(speaker: Boolean, view: View) : Boolean {
        val audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (speaker) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 3, 0)
            view.findViewById<ImageButton>(R.id.btn_sound).setBackgroundResource(R.drawable.speaker)
            return true
        } else {
            try {
                // Stopping a player does not fire its completion listener, so the player is
                // released and the countdown is started here instead. The try is needed because a
                // player already released by its completion listener throws IllegalStateException
                // on isPlaying.
                if (activeMediaPlayer.isPlaying) {
                    activeMediaPlayer.stop()
                    activeMediaPlayer.release()
                    showCountdown(3, 700)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            view.findViewById<ImageButton>(R.id.btn_sound).setBackgroundResource(R.drawable.mute_speaker)
            return false
        }
    }

}
