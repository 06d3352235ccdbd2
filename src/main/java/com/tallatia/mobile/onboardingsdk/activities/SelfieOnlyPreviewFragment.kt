/*
 * Shows the selfie saved as selfie.jpg in the app's files directory and lets the user retake it or
 * submit it for upload. Submitting swaps the button row for a progress bar and hands an UploadItem
 * to UploadManager, whose callbacks come back through fileUploadListener. A successful upload
 * triggers two server calls in a fixed order: postBinaryChunkComplete first, then
 * postAuthorizeChunkComplete once that one succeeds. After both succeed, the fragment deletes the
 * selfie file, removes itself and asks the host to show the thank-you screen. Every failure shows
 * a snackbar that stays until its RETRY action repeats the step that failed.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.graphics.Color
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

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

import java.io.File

/**
 * Must be hosted by SelfieOnlyActivity, because the code casts activity to that type to reach its
 * toolbar, location, document id and screen-switching methods.
 */
class SelfieOnlyPreviewFragment: Fragment() {
    val TAG = SelfieOnlyPreviewFragment::class.java.simpleName
    /**
     * Defaults to 0 and is only replaced when the host's intent carries a partIndex extra; it is
     * copied into the UploadItem on submit.
     */
    private var partIndex = 0
    lateinit var progressbar: ProgressBar

    private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")

        (activity as SelfieOnlyActivity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(
                Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color)
        );
        (activity as SelfieOnlyActivity).findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

        val rootView = inflater.inflate(R.layout.fragment_selfieonlypreview, container, false)

        // The !! means a host without an attached activity or intent throws here, before the
        // layout is used.
        if (activity?.intent!!.hasExtra("partIndex")) {
            partIndex = activity?.intent!!.getIntExtra("partIndex", 0)
        }


        // Uses the same filesDir/selfie.jpg path that beginUploadingProgress uploads and that the
        // success path deletes, so these three places must stay in step.
        val myBitmap = BitmapFactory.decodeFile(File("${context?.filesDir}/selfie.jpg").getAbsolutePath())
        val myImage = rootView.findViewById<ImageView>(R.id.selfie_preview)
        myImage.setImageBitmap(myBitmap)



        progressbar = rootView.findViewById<ProgressBar>(R.id.progressbar_selfie_upload)
        // A max of 100 lets the percentage from onPublishProgress be applied directly, so 42 fills
        // 42 of 100 steps.
        progressbar.max = 100
        // progressTintList only exists from Lollipop on, so older devices tint the progress
        // drawable with a colour filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressbar.progressTintList = ColorStateList.valueOf(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_dark_color));
        } else {
            progressbar.progressDrawable.setColorFilter(
                    Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_dark_color), android.graphics.PorterDuff.Mode.SRC_IN)
        }


        // Starts in the submit/retake state; the two footer layouts are always shown one at a
        // time.
        showSubmitRetake(rootView)

        rootView.findViewById<Button>(R.id.btn_selfie_submit).setOnClickListener{
            beginUploadingProgress(rootView)
        }




        // Retake removes this fragment and asks the host to restart selfie detection, leaving the
        // stored file to be replaced by the next capture.
        rootView.findViewById<Button>(R.id.btn_selfie_retake).setOnClickListener {
            (activity as SelfieOnlyActivity).supportFragmentManager.beginTransaction().remove(this).commit()
            (activity as SelfieOnlyActivity).showSelfieDetection(null)

        }

        rootView.findViewById<Button>(R.id.btn_selfie_submit).setBackground(
                ButtonUtils.makeButtonBackgroundStateListDrawable(activity!!.applicationContext))
        rootView.findViewById<Button>(R.id.btn_selfie_retake).setBackground(
                ButtonUtils.makeButtonBackgroundInverseStateListDrawable(activity!!.applicationContext))
        rootView.findViewById<Button>(R.id.btn_selfie_submit).setTextColor(
                ButtonUtils.makeButtonTextColorStateList(activity!!))
        rootView.findViewById<Button>(R.id.btn_selfie_retake).setTextColor(
                ButtonUtils.makeButtonTextColorInverseStateList(activity!!))


        return rootView
    }

    override fun onResume() {
        super.onResume()

    }

    private fun showSubmitRetake(view: View) {
        view.findViewById<LinearLayout>(R.id.layout_selfie_submit_retake).setVisibility(View.VISIBLE)
        view.findViewById<LinearLayout>(R.id.layout_selfie_uploadingprogress).setVisibility(View.GONE)

    }

    /**
     * Hides the buttons before starting the upload, so the user cannot start a second upload while
     * this one is running.
     */
    private fun beginUploadingProgress(view: View) {
        view.findViewById<LinearLayout>(R.id.layout_selfie_submit_retake).setVisibility(View.GONE)
        view.findViewById<LinearLayout>(R.id.layout_selfie_uploadingprogress).setVisibility(View.VISIBLE)

        val uploadItem = UploadItem()
        uploadItem.setFormat("jpg")


        val selfie_path = "${context?.filesDir}/selfie.jpg"


        uploadItem.setFilePath(selfie_path)
        uploadItem.setUploadToken("")
        uploadItem.setPartIndex(partIndex)
        // Upload index 0 marks this as the only file in the upload; the selfie is sent as a single
        // jpg item.
        uploadItem.setUploadIndex(0)
        uploadItem.setFileUploadListener(fileUploadListener)
        // Reads the host's mLocation, so a location must already be set on the activity before the
        // user taps submit.
        uploadItem.setLatitude((activity as SelfieOnlyActivity).mLocation.latitude)
        uploadItem.setLongitude((activity as SelfieOnlyActivity).mLocation.longitude)

        uploadItem.setDocTypeId((activity as SelfieOnlyActivity).selfie_documentId)
        uploadItem.setSignatureJsonPath("")

        UploadManager(uploadItem, activity!!.applicationContext).processUpload()




    }

    /**
     * Created together with the fragment, so it already exists when beginUploadingProgress passes
     * it to UploadManager.
     */
    private val fileUploadListener = object : OnFileUploadListener {
        override fun onFailedUpload(uploadIndex: Int, chunkItem: ChunkItem, uploadItem: UploadItem) {
            Log.d("onFailedChunkUpload()", "File has not been uploaded.")

            //create new upload manager
            //and this one will be processing the failed one
            val manager = UploadManager(uploadItem, activity!!.applicationContext)


            val layout = view!!.findViewById<LinearLayout>(R.id.layout_selfie_previewfooter)
            Snackbar
                    .make(layout, "Upload failed. Please try again.", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY") {
                        // The token is read when RETRY is tapped rather than when the failure
                        // arrives, so it picks up any value the item holds at that moment.
                        val token = uploadItem.getUploadToken()
                        manager.performUploadSingleChunk(chunkItem, token)

                    }.show()


        }

        override fun onPublishProgress(progress: Int) {
            setProgressBar(progress)
        }

        // The progress argument is ignored and 100 is passed on, because a successful upload means
        // the file was sent in full.
        override fun onSuccessUpload(uploadToken: String, format: String, filepath: String, progress: Int) {
            Log.d("onSuccessChunkUpload()", "File has been uploaded.")


            postBinaryChunkComplete(uploadToken, format, filepath, 100)


        }

    }

    /**
     * Every view update is posted with runOnUiThread, so this can be called from any thread the
     * upload callbacks use.
     */
    fun setProgressBar(progress: Int) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                // The animated setProgress(progress, true) overload only exists from Nougat on, so
                // older versions set the value directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    progressbar.progress = progress
                } else {
                    progressbar.setProgress(progress, true)

                }
                // A progress of 42 shows as "42 %"; the label is updated together with the bar.
                view!!.findViewById<TextView>(R.id.tv_selfie_progress_percentage).text = "${progress} %"


            }
        })
    }

    /**
     * Second step of the completion sequence, called only after postBinaryChunkComplete reports
     * success.
     */
    fun postAuthorizeChunkComplete(uploadtoken: String, format: String, filepath: String, progressValue: Int) {
        val apiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(activity!!.applicationContext)
        apiManager.postOnboardingUploadComplete(uploadtoken, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String?) {
                Log.d(TAG, "postAuthorizeChunkComplete() SUCCESS for $format")
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        //Wait a second before cleaning up and showing the thank-you screen
                        Handler().postDelayed({
                            // Deleting the selfie only after both server steps have succeeded
                            // keeps the file on disk for any retry before that point.
                            FileUtils.getInstance().deleteFile("${context?.filesDir}/selfie.jpg")
                            (activity as SelfieOnlyActivity).supportFragmentManager.beginTransaction().remove(this@SelfieOnlyPreviewFragment).commit();
                            (activity as SelfieOnlyActivity).showThankyou()

                        }, 1000)
                    }

                })


            }

            // RETRY repeats only this second step with the same arguments, because the
            // binary-complete step has already succeeded.
            override fun onError(statusCode: Int, rawResponse: String?) {
                Log.e(TAG, "postAuthorizeChunkComplete() $rawResponse")
                val layout =  view!!.findViewById<LinearLayout>(R.id.layout_selfie_previewfooter)
                Snackbar
                        .make(layout, "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY") { postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue) }.show()

            }

            override fun onFailure(throwable: Throwable?) {
                Log.e(TAG, "postAuthorizeChunkComplete() ${throwable?.message}")
                val layout = view!!.findViewById<LinearLayout>(R.id.layout_selfie_previewfooter)
                Snackbar
                        .make(layout, "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY") { postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue) }.show()


            }

        })
    }

    /**
     * First step after the file upload; its success leads straight to postAuthorizeChunkComplete
     * with the same token, format, path and progress.
     */
    fun postBinaryChunkComplete(uploadtoken: String, format: String, filepath: String, progressValue: Int) {
        val apiManager: AuthV3ApiManager = AuthV3ApiManager.getInstance(activity!!.applicationContext)
        apiManager.postBinaryUploadComplete(uploadtoken, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String?) {
                Log.d(TAG, "postBinaryChunkComplete() SUCCESS for uploadtoken $uploadtoken")
                postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue)


            }

            // Server errors and network failures give the same kind of indefinite snackbar, whose
            // RETRY repeats this first step.
            override fun onError(statusCode: Int, rawResponse: String?) {
                Log.e(TAG, "postBinaryChunkComplete() $rawResponse")
                val layout = view!!.findViewById<LinearLayout>(R.id.layout_selfie_previewfooter)
                Snackbar
                        .make(layout, "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY") { postBinaryChunkComplete(uploadtoken, format, filepath, progressValue) }.show()

            }

            override fun onFailure(throwable: Throwable?) {
                Log.e(TAG, "postBinaryChunkComplete() ${throwable?.message}")
                val layout = view!!.findViewById<LinearLayout>(R.id.layout_selfie_previewfooter)
                Snackbar
                        .make(layout, "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY") { postBinaryChunkComplete(uploadtoken, format, filepath, progressValue) }.show()


            }

        })

    }

}
