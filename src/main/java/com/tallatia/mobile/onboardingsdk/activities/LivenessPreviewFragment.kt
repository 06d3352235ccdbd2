/*
 * Shows the recorded liveness video for review and, on submit, uploads the selfie and then the
 * video from the app's files directory. Submit hands a selfie UploadItem to UploadManager. The
 * selfie listener's success confirms that file with the server and starts the video upload through
 * the second listener. Each uploaded file then passes through two server calls in a fixed order,
 * postBinaryUploadComplete and then postOnboardingUploadComplete; only the mp4's second success
 * removes the files and shows the thank-you screen. Any failed step shows an indefinite Snackbar
 * whose RETRY repeats just that step, and the host must be a LivenessActivity, which supplies
 * location, document ids and navigation.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import androidx.work.Constraints
import androidx.work.NetworkType

import com.tallatia.mobile.R
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.onboardingsdk.models.ChunkItem
import com.tallatia.mobile.onboardingsdk.models.UploadItem
import com.tallatia.mobile.onboardingsdk.utils.FileUtils
import com.tallatia.mobile.onboardingsdk.utils.OnFileUploadListener
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration
import com.tallatia.mobile.onboardingsdk.utils.UploadManager

/**
 * Review screen for one liveness attempt; it keeps the part index and the two chained upload
 * listeners as its only state besides the progress bar.
 */
class LivenessPreviewFragment : Fragment() {


    /**
     * Defaults to 0 and is replaced in onCreateView when the host intent carries "partIndex"; the
     * same value is copied into both the selfie and the video UploadItem, so both files are tagged
     * with one part.
     */
    private var partIndex = 0


    val TAG = javaClass.simpleName


    /**
     * Assigned in onCreateView; calling setProgressBar before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressbar: ProgressBar

    private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

    /**
     * Drives the first half of the chain: a selfie success both confirms the selfie and
     * immediately queues the video upload.
     */
    private val selfieUploadListener = object : OnFileUploadListener {
        override fun onSuccessUpload(
            uploadToken: String,
            format: String,
            filepath: String,
            progress: Int
        ) {
            // The completion request is only started here, so the video upload begins without
            // waiting for the selfie's two server confirmations and the two chains can run at the
            // same time.
            postBinaryChunkComplete(uploadToken, format, filepath, progress)
            // Selfie is uploaded; continue with the recorded video
            val videoUploadItem = UploadItem()
            videoUploadItem.format = "mp4"
            videoUploadItem.filePath = context?.filesDir.toString() + "/video.mp4"
            videoUploadItem.uploadToken = ""
            videoUploadItem.partIndex = partIndex
            videoUploadItem.uploadIndex = 0
            videoUploadItem.fileUploadListener = videoUploadListener
            // The cast throws if the fragment is detached or hosted by another activity, so this
            // callback must arrive while attached to LivenessActivity.
            videoUploadItem.latitude = (activity as LivenessActivity).mLocation.latitude
            videoUploadItem.longitude = (activity as LivenessActivity).mLocation.longitude
            // The video is filed under the liveness document id, while the selfie in
            // beginUploadingProgress uses selfie_documentId.
            videoUploadItem.docTypeId = (activity as LivenessActivity).liveness_documentId
            videoUploadItem.signatureJsonPath = ""

            UploadManager(videoUploadItem, activity!!.applicationContext).processUpload()
        }

        override fun onFailedUpload(
            uploadIndex: Int,
            chunkItem: ChunkItem,
            uploadItem: UploadItem
        ) {
            Log.d("onFailedChunkUpload()", "File has not been uploaded.")

            // A fresh UploadManager wraps the failed item so RETRY re-sends only the failed chunk
            // with the item's current token instead of restarting the whole file.
            val uploadManager = UploadManager(uploadItem, activity!!.applicationContext)
            val snackbar =
                Snackbar.make(
                    view!!.findViewById(R.id.layout_previewfooter),
                    "Upload failed. Please try again.",
                    Snackbar.LENGTH_INDEFINITE
                )
            snackbar.setAction(
                "RETRY"
            ) {
                uploadManager.performUploadSingleChunk(chunkItem, uploadItem.uploadToken)
            }
                .show()
        }

        // Left empty, so the bar does not move during the selfie upload; it only follows the
        // video.
        override fun onPublishProgress(progress: Int) {

        }

    }

    /**
     * Second half of the chain; its success only confirms the video, and navigation waits for
     * postAuthorizeChunkComplete.
     */
    private val videoUploadListener = object : OnFileUploadListener {
        override fun onSuccessUpload(
            uploadToken: String,
            format: String,
            filepath: String,
            progress: Int
        ) {
            Log.d("onSuccessChunkUpload()", "File has been uploaded.")
            // The thank-you screen follows once the server has completed the video, in
            // postAuthorizeChunkComplete.
            postBinaryChunkComplete(uploadToken, format, filepath, progress)
        }

        override fun onFailedUpload(
            uploadIndex: Int,
            chunkItem: ChunkItem,
            uploadItem: UploadItem
        ) {
            Log.d("onFailedChunkUpload()", "File has not been uploaded.")

            val uploadManager = UploadManager(uploadItem, activity!!.applicationContext)
            val snackbar = Snackbar.make(
                view!!.findViewById(R.id.layout_previewfooter),
                "Upload failed. Please try again.",
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(
                "RETRY"
            ) {
                uploadManager.performUploadSingleChunk(chunkItem, uploadItem.uploadToken)
            }
                .show()
        }

        override fun onPublishProgress(progress: Int) {
            // setProgressBar switches to the UI thread itself, so this callback may arrive on any
            // thread.
            setProgressBar(progress)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "LivenessPreviewFragment onCreateView()")

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        val view = inflater.inflate(R.layout.fragment_livenesspreview, container, false)

        if (activity!!.intent.hasExtra("partIndex"))
            partIndex = activity!!.intent.getIntExtra("partIndex", 0)

        // Points at the same filesDir/video.mp4 that is later uploaded, then moves to 100 ms so a
        // frame of the clip is on screen before playback starts.
        view.findViewById<VideoView>(R.id.video_preview).setVideoPath(context?.filesDir.toString() + "/video.mp4")
        view.findViewById<VideoView>(R.id.video_preview).seekTo(100)
        // Tapping the video starts playback if it is stopped and hides the play overlay; the
        // completion listener below shows the overlay again at the end.
        view.findViewById<VideoView>(R.id.video_preview).setOnClickListener {
            Log.d(TAG, "VideoView clicked!")
            if (!view.findViewById<VideoView>(R.id.video_preview).isPlaying)
                view.findViewById<VideoView>(R.id.video_preview).start()
            if (view.findViewById<ImageView>(R.id.play_video).visibility == View.VISIBLE) {
                view.findViewById<ImageView>(R.id.play_video).visibility = View.GONE
            }
        }
        view.findViewById<VideoView>(R.id.video_preview).setOnCompletionListener {
            view.findViewById<ImageView>(R.id.play_video).visibility = View.VISIBLE
        }

        progressbar = view.findViewById(R.id.progressbar_upload)
        progressbar.max = 100
        // Lollipop and later tint the bar with a ColorStateList; older versions tint the drawable
        // with an SRC_IN color filter. Color.parseColor throws IllegalArgumentException if the
        // theme color string is not a valid color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progressbar.progressTintList =
                ColorStateList.valueOf(
                    Color.parseColor(
                        OnboardingConfiguration.getInstance().theme.primary_dark_color
                    )
                )
        else
            progressbar.progressDrawable.setColorFilter(
                Color.parseColor(
                    OnboardingConfiguration.getInstance().theme.primary_dark_color
                ), PorterDuff.Mode.SRC_IN
            )

        // The screen always opens in the review state, with submit and retake shown and the
        // progress area hidden.
        showSubmitRetake(view)

        view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
            beginUploadingProgress(view)
        }

        // Retake drops this fragment and asks the activity to show detection again; no upload has
        // started at this point, and the files are left where they are.
        view.findViewById<Button>(R.id.btn_retake).setOnClickListener {
            (activity as LivenessActivity).supportFragmentManager
                .beginTransaction().remove(this).commit()
            (activity as LivenessActivity).showLivenessDetection(null)
        }

        // The overlay is only hidden when playback actually starts, so a tap during playback
        // leaves it unchanged.
        view.findViewById<ImageView>(R.id.play_video).setOnClickListener {
            Log.d(TAG, "Preview control is clicked!")
            if (!view.findViewById<VideoView>(R.id.video_preview).isPlaying) {
                view.findViewById<VideoView>(R.id.video_preview).start()
                it.visibility = View.GONE
            }
        }

        view.findViewById<Button>(R.id.btn_submit).background = ButtonUtils.makeButtonBackgroundStateListDrawable(activity!!.applicationContext)
        view.findViewById<Button>(R.id.btn_retake).background = ButtonUtils.makeButtonBackgroundInverseStateListDrawable(activity!!.applicationContext)
        view.findViewById<Button>(R.id.btn_submit).setTextColor(ButtonUtils.makeButtonTextColorStateList(activity!!))
        view.findViewById<Button>(R.id.btn_retake).setTextColor(ButtonUtils.makeButtonTextColorInverseStateList(activity!!))

        return view
    }

    /**
     * Seeks back to 100 ms so the preview frame shows again after onStop stopped and suspended
     * playback.
     */
    override fun onStart() {
        view!!.findViewById<VideoView>(R.id.video_preview).seekTo(100)
        super.onStart()
    }

    /**
     * Stops and suspends playback and restores the play overlay, so the next onStart begins from a
     * paused frame.
     */
    override fun onStop() {
        view!!.findViewById<VideoView>(R.id.video_preview).stopPlayback()
        view!!.findViewById<VideoView>(R.id.video_preview).suspend()
        view!!.findViewById<ImageView>(R.id.play_video).visibility = View.VISIBLE

        super.onStop()
    }

    /**
     * Each time the screen resumes it shows the toolbar in the theme's primary color and clears
     * the system UI flags so the system bars are visible.
     */
    override fun onResume() {
        super.onResume()

        activity!!.findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
        activity!!.findViewById<Toolbar>(R.id.toolbar)
            .setBackgroundColor(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color))
        val decorView = activity!!.window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    private fun showSubmitRetake(view: View) {
        view.findViewById<LinearLayout>(R.id.layout_submit_retake).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.layout_uploadingprogress).visibility = View.GONE
    }

    /**
     * Swaps the footer from the submit and retake buttons to the progress area, then starts the
     * chain with the selfie; the video is uploaded only from the selfie listener's success.
     */
    private fun beginUploadingProgress(view: View) {
        view.findViewById<LinearLayout>(R.id.layout_submit_retake).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.layout_uploadingprogress).visibility = View.VISIBLE

        val imageUploadItem = UploadItem()
        imageUploadItem.format = "jpg"
        imageUploadItem.filePath = context?.filesDir.toString() + "/selfie.jpg"
        imageUploadItem.uploadToken = ""
        imageUploadItem.partIndex = partIndex
        imageUploadItem.uploadIndex = 0
        imageUploadItem.fileUploadListener = selfieUploadListener
        imageUploadItem.latitude = (activity as LivenessActivity).mLocation.latitude
        imageUploadItem.longitude = (activity as LivenessActivity).mLocation.longitude
        imageUploadItem.docTypeId = (activity as LivenessActivity).selfie_documentId
        imageUploadItem.signatureJsonPath = ""
        UploadManager(imageUploadItem, activity!!.applicationContext).processUpload()
    }

    /**
     * Expects 0 to 100, matching the max set in onCreateView; for example, 42 sets the bar to 42
     * and the label to "42 %". On Android N and later the change is animated.
     */
    fun setProgressBar(value: Int) {
        activity!!.runOnUiThread {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                progressbar.progress = value
            } else {
                progressbar.setProgress(value, true)
            }
            view!!.findViewById<TextView>(R.id.tv_liveness_progress_percentage).text =
                "$value %"
        }
    }

    /**
     * First server confirmation for an uploaded file; on success it passes the same four arguments
     * to postAuthorizeChunkComplete. filepath and progressValue are only carried along for that
     * call and for retries.
     */
    fun postBinaryChunkComplete(
        uploadtoken: String,
        format: String,
        filepath: String,
        progressValue: Int
    ) {
        AuthV3ApiManager.getInstance(activity!!.applicationContext)
            .postBinaryUploadComplete(uploadtoken, object : OnTallatiaQueryCompleteListener {
                override fun onComplete(rawResponse: String?) {
                    Log.d(TAG, "postBinaryChunkComplete() SUCCESS for uploadtoken $uploadtoken")

                    postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue)
                }

                // onError reports a server response with a status code, while onFailure below
                // reports a thrown error; both offer a RETRY that calls this method again with the
                // same token.
                override fun onError(statusCode: Int, rawResponse: String?) {
                    Log.e(TAG, "postBinaryChunkComplete() $rawResponse")
                    val snackbar =
                        Snackbar.make(
                            view!!.findViewById(R.id.layout_previewfooter),
                            "Internet Error. Please check your connection.",
                            Snackbar.LENGTH_INDEFINITE
                        )
                    snackbar.setAction(
                        "RETRY"
                    ) { postBinaryChunkComplete(uploadtoken, format, filepath, progressValue) }
                        .show()
                }

                override fun onFailure(throwable: Throwable?) {
                    Log.e(TAG, "postBinaryChunkComplete() ${throwable?.message}")
                    val snackbar =
                        Snackbar.make(
                            view!!.findViewById(R.id.layout_previewfooter),
                            "Internet Failure. Please check your connection.",
                            Snackbar.LENGTH_INDEFINITE
                        )
                    snackbar.setAction(
                        "RETRY"
                    ) { postBinaryChunkComplete(uploadtoken, format, filepath, progressValue) }
                        .show()
                }
            })
    }

    /**
     * Second and last server confirmation for a file. A retry repeats only this call, since the
     * binary completion has already succeeded.
     */
    fun postAuthorizeChunkComplete(
        uploadtoken: String,
        format: String,
        filepath: String,
        progressValue: Int
    ) {
        AuthV3ApiManager.getInstance(activity!!.applicationContext)
            .postOnboardingUploadComplete(uploadtoken, object : OnTallatiaQueryCompleteListener {
                // Success here ends the chain for this file. For the video, the last file, the
                // thank-you screen follows; for the selfie the UI does not change.
                override fun onComplete(rawResponse: String?) {
                    Log.d(TAG, "postAuthorizeChunkComplete() SUCCESS for $format")
                    // A selfie completion ends here, so only the mp4 path leads to cleanup and
                    // navigation.
                    if (format != "mp4") return
                    activity?.runOnUiThread {
                        // Waits two seconds before removing the files, dropping this fragment and
                        // asking the activity for the thank-you screen.
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Both files are deleted only after the server has completed the
                            // video, so a retake or a failed upload keeps them.
                            FileUtils.getInstance().deleteFile(context?.filesDir.toString() + "/selfie.jpg")
                            FileUtils.getInstance().deleteFile(context?.filesDir.toString() + "/video.mp4")

                            (activity as LivenessActivity).supportFragmentManager
                                .beginTransaction().remove(this@LivenessPreviewFragment).commit()
                            (activity as LivenessActivity).showThankyou()
                        }, 2000)
                    }
                }

                override fun onError(statusCode: Int, rawResponse: String?) {
                    Log.e(TAG, "postAuthorizeChunkComplete() $rawResponse")
                    val snackbar =
                        Snackbar.make(
                            view!!.findViewById(R.id.layout_previewfooter),
                            "Internet Error. Please check your connection.",
                            Snackbar.LENGTH_INDEFINITE
                        )
                    snackbar.setAction(
                        "RETRY"
                    ) { postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue) }
                        .show()
                }

                override fun onFailure(throwable: Throwable?) {
                    Log.e(TAG, "postAuthorizeChunkComplete() ${throwable?.message}")
                    val snackbar =
                        Snackbar.make(
                            view!!.findViewById(R.id.layout_previewfooter),
                            "Internet Failure. Please check your connection.",
                            Snackbar.LENGTH_INDEFINITE
                        )
                    snackbar.setAction(
                        "RETRY"
                    ) { postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue) }
                        .show()
                }
            })
    }
}
