/*
 * Runs a single selfie capture screen for SelfieOnlyActivity: it sets up a CameraView for still
 * pictures, lets the user switch cameras and toggle a screen-brightness "flash", and captures when
 * the record button is pressed. Each capture is decoded, scaled to 480 pixels wide, written to
 * selfie.jpg in the app's files directory, and then handed to the activity's showPreview. Camera
 * facing and flash state are kept on the activity; this fragment reads them when its view is
 * created and writes them back on each toggle.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.tallatia.mobile.R
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.onboardingsdk.utils.Utils
import com.otaliastudios.cameraview.Audio
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.SessionType
import it.sephiroth.android.library.tooltip.Tooltip
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class SelfieOnlyDetectionFragment : Fragment() {
    val TAG = javaClass.simpleName
    private var camera: CameraView? = null
    /**
     * Assigned in initViews before the record button gets its click handler, so the handler's
     * remove call always finds it set.
     */
    private lateinit var mTooltip: Tooltip.TooltipView
    var previewDialog: PreviewDialog? = null
    /**
     * Brightness saved before the front "flash" forces full brightness; it is written back
     * whenever the flash turns off or the back camera is in use.
     */
    private var brightnessLevel = 0.5f


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView()")

        val view = inflater.inflate(R.layout.fragment_selfieonlydetection, container, false)
        // Captures the brightness in effect before any flash change, so turning the flash off
        // restores this level.
        brightnessLevel =  Utils.getBrightness(activity!!)
        view.findViewById<ImageButton>(R.id.btn_selfieFlash).setOnClickListener(object : View.OnClickListener {
            // Flips the activity's stored flag and stores the state setSelfieFlash actually
            // applied.
            override fun onClick(v: View) {
                (activity as SelfieOnlyActivity).isSelfieFlashOn =
                    setSelfieFlash(!(activity as SelfieOnlyActivity).isSelfieFlashOn)
            }
        })
        view.findViewById<ImageButton>(R.id.btn_switch_cam).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The new facing is copied to the activity so a recreated view opens the same
                // camera in initCamera.
                camera?.toggleFacing()
                (activity as SelfieOnlyActivity).cameraFacing = camera?.facing!!
                // The flash button only matters on the front camera, so it is hidden on the back
                // one and the caption changes with it.
                if (camera?.getFacing() === Facing.FRONT) {
                    view.findViewById<ImageButton>(R.id.btn_selfieFlash).visibility = View.VISIBLE
                    this@SelfieOnlyDetectionFragment.view!!.findViewById<TextView>(R.id.tv_caption).text =
                        getString(R.string.liveness_initial_instruction)

                } else if (camera?.getFacing() === Facing.BACK) {
                    view.findViewById<ImageButton>(R.id.btn_selfieFlash).visibility = View.INVISIBLE
                    this@SelfieOnlyDetectionFragment.view!!.findViewById<TextView>(R.id.tv_caption).text =
                        getString(R.string.selfie_instruction_back_cam)
                }
                // Reapplies the stored flag to the new camera: on the front camera brightness goes
                // back to full, and on the back camera the saved level is restored while the flag
                // stays true.
                Log.d(TAG, "Flash = "+(activity as SelfieOnlyActivity).isSelfieFlashOn)
                (activity as SelfieOnlyActivity).isSelfieFlashOn = setSelfieFlash((activity as SelfieOnlyActivity).isSelfieFlashOn)
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCamera(view)
        initViews(view)
    }

    private fun initCamera(view: View) {
        camera = view.findViewById(R.id.selfie_camera)

        // A null here means the layout had no camera view, so it fails at once instead of running
        // the setup calls on null.
        val isStarted = camera?.isStarted
        if (isStarted == null) {
            throw  NullPointerException()
        }

        // A running session is stopped before facing, flash and session type are changed.
        if(isStarted)   camera?.stop()


        // Ties camera open and close to this fragment's lifecycle, so no explicit start call
        // appears here.
        camera?.setLifecycleOwner(this)
        camera?.setFacing((activity as SelfieOnlyActivity).cameraFacing)
        camera?.flash = Flash.OFF
        camera?.playSounds = false
        camera?.jpegQuality = 100

        camera?.setAudio(Audio.ON)
        camera?.sessionType = SessionType.PICTURE


    }

    private fun initViews(view: View) {
        // Same visibility rule as the switch button, applied for a camera that opens on the back
        // facing.
        if (camera?.getFacing() === Facing.BACK) {
            view.findViewById<ImageButton>(R.id.btn_selfieFlash).visibility = View.INVISIBLE
        }
        // The return value is not needed here, because setSelfieFlash returns its argument
        // unchanged.
        setSelfieFlash((activity as SelfieOnlyActivity).isSelfieFlashOn)

        camera?.addCameraListener(object : CameraListener(){
            override fun onPictureTaken(jpeg: ByteArray?) {
                Log.i(TAG, "onPictureTaken")
                // Decoding happens asynchronously, so onPictureTaken returns before the file is
                // written.
                CameraUtils.decodeBitmap(jpeg, object: CameraUtils.BitmapCallback {
                    override fun onBitmapReady(bitmap: Bitmap?) {
                        // The screen was left while the capture was decoded: no folder, no preview.
                        if (!isAdded) return
                        // Every capture overwrites the same file name.
                        val file: File = File(context?.filesDir, "selfie.jpg")
                        Log.i(TAG, "onBitmapReady " + file.absolutePath)

                        val out = BufferedOutputStream(FileOutputStream(file))

                        // Scale the selfie down to a width of 480 pixels, keeping the aspect ratio
                        Bitmap.createScaledBitmap(
                            bitmap!!,
                            480,
                            getScaledHeight(
                                480,
                                bitmap.width,
                                bitmap.height
                            ),
                            true
                        )
                            .compress(Bitmap.CompressFormat.JPEG, 100, out)
                        // Closing flushes the buffered JPEG bytes to the file, and it happens
                        // before the size is logged and the preview is shown.
                        out.close()
                        Log.i(TAG, "selfie.jpg filesize: ${file.length()}")
                        //The selfie taken and saved is shown in the preview
                        (activity as SelfieOnlyActivity).showPreview()
                    }
                })
                // Called after the decode is only started, not after it finishes.
                super.onPictureTaken(jpeg)
            }

            override fun onCameraError(exception: CameraException) {
                super.onCameraError(exception)
                Log.e(TAG, exception.message!!)
                // The three known reason codes each get their own message, and any other reason
                // gets a generic one.
                val errmsg = if(exception.reason == CameraException.REASON_FAILED_TO_CONNECT)
                    "We failed to connect to the camera service.\nThe camera might be in use by another app."
                else if (exception.reason == CameraException.REASON_FAILED_TO_START_PREVIEW)
                    "Failed to start the camera preview.\nAgain, the camera might be in use by another app."
                else if (exception.reason == CameraException.REASON_DISCONNECTED)
                    "Camera was forced to disconnect.\nIn Camera1, this is thrown when android.hardware.Camera.CAMERA_ERROR_EVICTED is caught."
                else
                    "Unknown camera error. No further info available."

                // The dialog's only button finishes the activity, so a camera error always ends
                // this screen.
                TallatiaCoreUtils.displayPopUpDialog(
                    activity,
                    null,
                    errmsg,
                    null,
                    "OK", null,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            activity?.finish()
                        }
                    },
                    false

                )
            }
        })

        // The tooltip points at the record button and appears 300 ms after show, with a 200 ms
        // fade.
        mTooltip = Tooltip.make(
            activity,
            Tooltip.Builder(101)
                .anchor(view.findViewById<ImageButton>(R.id.btn_record), Tooltip.Gravity.BOTTOM)
                .closePolicy(
                    Tooltip.ClosePolicy().insidePolicy(true, false)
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
                .text(resources.getString(R.string.selfie_press_icon))
                .build()
        );

        mTooltip.show()



        Log.d(TAG, "INIT ON CLICK!")
        view.findViewById<ImageButton>(R.id.btn_record).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                Log.i(TAG, "Record Button clicked")
                // Hiding the button blocks a second capture while one is being decoded; nothing in
                // this fragment shows it again.
                mTooltip.remove()
                view.findViewById<ImageButton>(R.id.btn_record).visibility = View.INVISIBLE
               camera?.capturePicture()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Hides the activity's toolbar so the camera fills the screen; the null check covers
        // layouts without one.
        val toolbar = (activity as SelfieOnlyActivity).findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // A preview dialog that is still open is closed when the fragment stops.
        if(previewDialog != null){
            if(previewDialog!!.isShowing){
                previewDialog!!.dismiss()
            }
        }
    }

    /**
     * Keeps the aspect ratio for a fixed target width, so callers pass only the width they want.
     */
    internal fun getScaledHeight(
        targetWidth: Int,
        originalWidth: Int,
        originalHeight: Int
    ): Int {
        // Example: a 1080x1920 capture with target 480 gives scale 2.25, and 1920 / 2.25 = 853.33
        // truncates to 853.
        val scale = originalWidth.toDouble() / targetWidth
        val desiredHeight = (originalHeight / scale).toInt()

        Log.i(
            TAG, "Orig width:" + originalWidth + " height:" + originalHeight + "   Target width:" + targetWidth
                    + " height:" + desiredHeight + "   scale:" + scale
        )

        return desiredHeight
    }


    // Returns the resulting flash state; the front camera "flash" is full screen brightness
    private fun setSelfieFlash(flash: Boolean): Boolean {
        // Returns the requested state, so callers can store the result directly. On the front
        // camera, true forces brightness 1.0 and shows the on icon, while false restores the saved
        // level and shows the off icon.
        var isFlashOn = false
        if(flash){
            if(camera?.facing == Facing.FRONT){
                // Re-read on every switch-on so that turning the flash off returns to the level
                // set just before.
                brightnessLevel = Utils.getBrightness(activity!!)
                Utils.setBrightness(activity!!, 1.0f)
                view!!.findViewById<ImageButton>(R.id.btn_selfieFlash).setBackgroundResource(R.drawable.flash_on)
            }else{
                // On the back camera a true flag leaves brightness at the saved level and the icon
                // unchanged.
                Utils.setBrightness(activity!!, brightnessLevel)
            }
            isFlashOn = true
        }else{
            Utils.setBrightness(activity!!, brightnessLevel)
            view!!.findViewById<ImageButton>(R.id.btn_selfieFlash).setBackgroundResource(R.drawable.flash_off)
            isFlashOn = false
        }

        return isFlashOn
    }


}
