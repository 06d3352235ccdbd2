/*
 * Runs a landscape, full-screen camera screen that captures a document one page at a time. Each
 * shot is decoded, scaled to 1024 pixels wide, turned to landscape if it came out portrait, and
 * written to document.jpg in the app's files directory. It then opens DocumentPreviewActivity. The
 * preview's result either moves on to the next page or ends the flow. Page limits and the document
 * name come from the "documents" JSON extra. When that JSON gives min or max, ending the flow
 * first posts /upload/step/complete, and the activity finishes with RESULT_OK only after that post
 * succeeds or returns 404.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonParser
import com.tallatia.mobile.R
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.verifime.utils.TranslationUtils
import com.otaliastudios.cameraview.Audio
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.SessionType
import com.otaliastudios.cameraview.VideoQuality
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Displays the camera live-feed and handle taking pictures of documents
 * This class is also responsible for calling the /upload/step/complete endpoint if min or max is passed in the documents data
 */
class DocumentCaptureActivity : AppCompatActivity() {
    private val TAG = javaClass.simpleName
    /**
     * Read from the intent in onCreate and passed unchanged to every preview screen.
     */
    private var document_type_id: String = ""
    private var document_name = ""
    /** This is the number of pages/sides in the document to be scanned(included)*/
    private var min = 1
    /** This is the max number of pages allowed in the document(included)*/
    private var max = 1

    /**
     * Assigned in initCamera, so initCamera must run before any capture click can reach
     * capturePicture.
     */
    private lateinit var camera: CameraView

    /**
     * Request code that lets onActivityResult tell preview results apart from other results.
     */
    val REQUEST_DOCUMENT_PREVIEW = 7364
    /**
     * Zero-based index of the page being captured; the caption and preview show it as partIndex +
     * 1.
     */
    private var partIndex = 0

    /** Flag set when min or max is given in the documents data, so that /upload/step/complete is called when capturing is done*/
    /** i.e. [{"description": "Front Side", "max": 10 }] */
    private var shouldCallUploadStepComplete: Boolean = false

    /** Flag if the image needs to be rotated when is decoded from the camera buffer */
    var shouldRotate = false

    /**
     * The documents extra is parsed before initViews so that the first caption already uses the
     * parsed document_name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        setContentView(R.layout.activity_document_capture)

        setSupportActionBar(null)


        document_type_id = intent.getStringExtra("document_type_id")

        // Without this extra, min and max both stay 1 and no upload-step call is made, so one
        // accepted page ends the flow.
        if (intent.hasExtra("documents")) {
            parseDocumentsQueryParameter(intent.getStringExtra("documents"))
        }


        val decorView = window.decorView
        // Hide the status bar.
        val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.setSystemUiVisibility(uiOptions)

        // initCamera must come first because the capture click handler set up in initViews uses
        // camera.
        initCamera()
        initViews()
    }

    private fun initCamera() {
        camera = findViewById(R.id.doccapture_camera)
        // Ties the camera's opening and closing to this activity's lifecycle.
        camera.setLifecycleOwner(this)
        camera.facing = Facing.BACK
        camera.playSounds = true
        camera.jpegQuality = 100
        camera.audio = Audio.OFF
        camera.sessionType = SessionType.PICTURE
        camera.videoQuality = VideoQuality.MAX_1080P

        camera.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(jpeg: ByteArray?) {
                Log.i(TAG, "onPictureTaken")

                // Re-enables the button that the click handler disabled, now that the shot has
                // arrived.
                var captureButton = findViewById<ImageButton>(R.id.btn_capture)
                captureButton!!.isEnabled = true

                // Decode the bitmap from jpeg
                CameraUtils.decodeBitmap(jpeg,
                        object : CameraUtils.BitmapCallback {
                            override fun onBitmapReady(bitmap: Bitmap) {
                                // The file name is fixed, so each capture overwrites the file from
                                // the previous page.
                                var photoFile = File(applicationContext.filesDir, "document.jpg")
                                Log.d(TAG, "onBitmapReady " + photoFile.absolutePath)
                                val fos = FileOutputStream(photoFile)
                                val bos = BufferedOutputStream(fos)

                                var scaledBitmap: Bitmap?
                                if (bitmap.height > bitmap.width) { // Rotate
                                    shouldRotate = true
                                    val matrix = Matrix()
                                    matrix.postRotate(-90f)
                                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1024, getScaledHeight(1024, bitmap.width, bitmap.height), true)
                                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap!!.width, scaledBitmap!!.height, matrix, true)
                                } else {
                                    // A landscape bitmap is only scaled. For example, 4000x3000
                                    // becomes 1024x768.
                                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1024, getScaledHeight(1024, bitmap.width, bitmap.height), true)
                                }

                                scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, bos)

                                Log.i(TAG, "selfie.jpg filesize: " + photoFile.length() + "  shouldRotate:" + shouldRotate)

                                // Closing the buffered stream flushes the remaining bytes into the
                                // file and closes the underlying FileOutputStream.
                                bos.close()

                                Log.d(TAG, "partIndex=" + partIndex + " min=" + min + ", max=" + max)

                                val intent = Intent(this@DocumentCaptureActivity, DocumentPreviewActivity::class.java)

                                intent.putExtra("document_type_id", document_type_id)
                                intent.putExtra("document_name", document_name)
                                intent.putExtra("partIndex", partIndex)
                                // Example with min = 2 and max = 3. Page 1 shows only "add
                                // another". Page 2 shows both buttons. Page 3 shows only "done".
                                intent.putExtra("is_show_done", partIndex + 1 >= min || partIndex + 1 >= max)
                                intent.putExtra("is_show_add_another", partIndex + 1 < max)

                                // The preview's answer comes back through onActivityResult under
                                // REQUEST_DOCUMENT_PREVIEW.
                                startActivityForResult(intent, REQUEST_DOCUMENT_PREVIEW)
                            }
                        })
                super.onPictureTaken(jpeg)
            }

            // Re-enables capture and sets RESULT_CANCELED before the dialog appears, so finishing
            // from the dialog reports a cancel to the caller.
            override fun onCameraError(exception: CameraException) {
                super.onCameraError(exception)
                Log.e(TAG, exception.message.toString())

                var captureButton = findViewById<ImageButton>(R.id.btn_capture)
                captureButton!!.isEnabled = true

                setResult(Activity.RESULT_CANCELED)

                // Reasons: 1 = failed to connect, 2 = failed to start preview, 3 = disconnected
                val message = if (exception.reason == CameraException.REASON_FAILED_TO_CONNECT) "We failed to connect to the camera service.\nThe camera might be in use by another app." else if (exception.reason == CameraException.REASON_FAILED_TO_START_PREVIEW) "Failed to start the camera preview.\nAgain, the camera might be in use by another app." else if (exception.reason == CameraException.REASON_DISCONNECTED) "Camera was forced to disconnect.\nIn Camera1, this is thrown when android.hardware.Camera.CAMERA_ERROR_EVICTED is caught." else "Unknown camera error. No further info available."

                // The dialog's OK listener finishes the activity, which returns the canceled
                // result set above.
                TallatiaCoreUtils.displayPopUpDialog(this@DocumentCaptureActivity, null, message, null,
                        "OK", null, DialogInterface.OnClickListener { dialog, which -> finish() }, false)
            }
        })
    }

    /**
     * Builds the one-based page caption, passing the document name through
     * TranslationUtils.translate.
     */
    private fun createDocumentCaptureCaption(pageNumber: Int, documentName: String): String {
        return "Position page " + pageNumber + " of your " + TranslationUtils.translate(documentName) + " in the frame"
    }

    /**
     * Shows the caption for the first page and wires the capture button.
     */
    private fun initViews() {
        var tv = findViewById<TextView>(R.id.tv_caption)
        tv.text = createDocumentCaptureCaption(partIndex + 1, document_name)

        var captureButton = findViewById<ImageButton>(R.id.btn_capture)
        captureButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.i(TAG, "Record Button clicked")
                var captureButton = findViewById<ImageButton>(R.id.btn_capture)
                // Disabled until onPictureTaken, onCameraError or the preview result re-enables
                // it, so a second capture cannot start while one is pending.
                captureButton!!.isEnabled = false
                camera.capturePicture()
            }
        })
    }

    /**
     * Keeps the aspect ratio by dividing the height by the same factor as the width, truncating
     * toward zero. For example, width 3000 and height 4000 scaled to width 1024 gives 1365. An
     * original width of 0 makes the scale 0.0, and the Infinity or NaN result converts to
     * Int.MAX_VALUE or 0.
     */
    fun getScaledHeight(targetWidth: Int, originalWidth: Int, originalHeight: Int): Int {
        val scale = originalWidth.toDouble() / targetWidth.toDouble()
        val targetHeight = originalHeight.toDouble() / scale
        Log.i(TAG, "Orig width:" + originalWidth + " height:" + originalHeight + "   Target width:" + targetWidth + " height:" + targetHeight.toInt() + "   scale:" + scale)
        return targetHeight.toInt()
    }


    /**
     * Every preview result re-enables capture. A non-OK result leaves partIndex unchanged, so the
     * same page is captured again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_DOCUMENT_PREVIEW) {
            var captureButton = findViewById<ImageButton>(R.id.btn_capture)
            captureButton!!.isEnabled = true

            if (resultCode == Activity.RESULT_OK) {
                // If done is pressed, finish the capture flow
                if (data != null && data.hasExtra("isDone")) {
                    // An isDone extra that is false falls through with no action, leaving the user
                    // on the same page.
                    val isDone = data.getBooleanExtra("isDone", false)
                    if (isDone) { // Signal to call of flow completion
                        Log.d(TAG, "onActivityResult() isDone = true")
                        if (shouldCallUploadStepComplete) {
                            sendPostOnboardingUploadStepComplete()
                        } else { // If this does not require /upload/step/complete call.
                            closeDocumentCapture()
                        }
                    }
                } else {
                    // RESULT_OK without an isDone extra means the page was accepted and another is
                    // wanted, so the index moves on.
                    partIndex++
                    if (partIndex + 1 > max) { // When FINAL parts is reached

                        // Call /upload/step/complete if required
                        if (shouldCallUploadStepComplete) {
                            sendPostOnboardingUploadStepComplete()
                        } else { // If this does not require /upload/step/complete call.
                            closeDocumentCapture()
                        }
                    } else {
                        // Otherwise the caption is updated for the next page number.
                        var tv = findViewById<TextView>(R.id.tv_caption)
                        tv.text = createDocumentCaptureCaption(partIndex + 1, document_name)
                    }
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }


    /** This method parses the document JSON Array in the document request body and sets the corresponding variables */
    private fun parseDocumentsQueryParameter(documents: String) {
        // "[{"description":"Front Side","max":2}]"
        // "[{"description":"Front Side","min":1,"max":2}]"
        val parser = JsonParser()
        // The root must be a JSON array, or asJsonArray throws. Only element 0 is read, and an
        // empty array makes get(0) throw.
        val rootObj = parser.parse(documents)
        val array = rootObj.asJsonArray

        if (array.get(0).asJsonObject.get("min") != null) { // Parse min
            // Raises max whenever min exceeds it, so max always ends up at least min. Either key
            // switches on the upload-step call.
            min = array.get(0).asJsonObject.get("min").asInt

            if (min > max) max = min
            shouldCallUploadStepComplete = true
        }

        if (array.get(0).asJsonObject.get("max") != null) { // Parse max
            // An explicit max below min is raised to min.
            max = array.get(0).asJsonObject.get("max").asInt

            if (min > max) max = min
            shouldCallUploadStepComplete = true
        } else if (array.get(0).asJsonObject.get("parts") != null) {
            // Without max, a "parts" array sets min to its size, and max follows it if smaller.
            // This branch turns the upload-step flag back off even if min was present. For
            // example, {"min":1,"parts":[a,b,c]} gives min = 3, max = 3 and no call.
            min = array.get(0).asJsonObject.get("parts").asJsonArray.size()

            if (min > max) max = min

            shouldCallUploadStepComplete = false
        }

        if (array.get(0).asJsonObject.get("name") != null) { // Parse document name
            // The name feeds the capture caption.
            document_name = array.get(0).asJsonObject.get("name").asString
        }
    }


    /** This is only called if shouldCallUploadStepComplete is true [/upload/step/complete] */
    fun sendPostOnboardingUploadStepComplete() {

        // Any successful response closes the flow, whatever its body.
        AuthV3ApiManager.getInstance(applicationContext).postOnboardingUploadStepComplete(object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String?) {
                closeDocumentCapture()
            }

            override fun onError(statusCode: Int, rawResponse: String?) {
                Log.e(TAG, "sendPostOnboardingUploadStepComplete() ERROR " + rawResponse)
                // A 404 is treated like success and closes the flow. Any other status shows an
                // indefinite snackbar whose RETRY action calls this method again.
                if (statusCode == 404) {
                    closeDocumentCapture()
                } else {
                    Snackbar.make(findViewById<ImageView>(R.id.document_overlay), "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                            .setAction("RETRY", object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    sendPostOnboardingUploadStepComplete()
                                }
                            })
                            .show()
                }
            }

            // A request that fails outright offers the same indefinite RETRY snackbar.
            override fun onFailure(throwable: Throwable?) {
                Log.e(TAG, "sendPostOnboardingUploadStepComplete() FAILURE " + throwable?.message)
                Snackbar.make(findViewById<ImageView>(R.id.document_overlay), "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY", object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                sendPostOnboardingUploadStepComplete()
                            }
                        })
                        .show()
            }
        })
    }

    /**
     * Reports success to the caller, then finishes.
     */
    fun closeDocumentCapture() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
