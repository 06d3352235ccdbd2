/*
 * Runs a landscape screen where the user draws a signature, saves it as JSON and PNG in the app's
 * files directory, and uploads the PNG through UploadManager. Once the upload succeeds,
 * confirmation calls run one after another: binary-upload complete, then onboarding-upload
 * complete, then, only when the launching intent's documents ask for it, upload-step complete, and
 * finally the activity returns RESULT_OK. The pad reports its own state through the
 * OnSignStartedListener callbacks, which enable or disable both buttons. isUploading is shared by
 * the submit handler and the back button. Every network error or failure shows an indefinite
 * snackbar whose RETRY repeats the same step.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.google.gson.JsonParser
import com.tallatia.mobile.R
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.onboardingsdk.models.ChunkItem
import com.tallatia.mobile.onboardingsdk.models.UploadItem
import com.tallatia.mobile.onboardingsdk.signature.OnSignStartedListener
import com.tallatia.mobile.onboardingsdk.signature.SignatureView
import com.tallatia.mobile.onboardingsdk.utils.FileUtils
import com.tallatia.mobile.onboardingsdk.utils.OnFileUploadListener
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration
import com.tallatia.mobile.onboardingsdk.utils.UploadManager

import kotlinx.android.synthetic.main.activity_signaturecapture.*

import java.io.File
import java.io.IOException

class SignatureCaptureActivity : AppCompatActivity(), OnSignStartedListener {

    /**
     * Runtime class name, used as the log tag for the confirmation calls.
     */
    private val TAG = javaClass.simpleName

    /**
     * Read from the "partIndex" extra, defaulting to 0, and copied into the UploadItem on submit.
     */
    private var partIndex: Int = 0

    private var uploadTokenString = ""
    /**
     * Set true only after processUpload returns without an exception. While true, the confirm
     * handler does nothing and back presses are swallowed; sendingFailedView is what sets it false
     * again.
     */
    private var isUploading = false
    /**
     * Decided once in onCreate from the "documents" extra. After the onboarding-upload
     * confirmation succeeds, it chooses between sending upload-step complete and closing straight
     * away.
     */
    private var shouldCallUploadStepComplete = false
    /**
     * Handed to UploadManager through UploadItem.fileUploadListener. Progress goes through
     * setProgressBar, which posts to the main thread, so these callbacks can come from any thread.
     */
    private val fileUploadListener = object : OnFileUploadListener {
        override fun onSuccessUpload(uploadToken: String, format: String, filepath: String, progress: Int) {
            Log.d("onSuccessChunkUpload()", "File has been uploaded.")

            // Starts the confirmation chain with the token the upload produced, passing a fixed
            // progress value of 100.
            postBinaryChunkComplete(uploadToken, format, filepath, 100)
        }

        override fun onFailedUpload(uploadIndex: Int, chunkItem: ChunkItem, uploadItem: UploadItem) {
            Log.d("onFailedChunkUpload()", "File has not been uploaded.")
            // A fresh manager is built from the failed item, so RETRY resends just that chunk
            // under the item's own upload token.
            val uploadManager = UploadManager(uploadItem, applicationContext)
            Snackbar.make(findViewById(R.id.ll_signaturecapture_buttons), "Upload failed. Please try again.", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", { uploadManager.performUploadSingleChunk(chunkItem, uploadItem.uploadToken) })
                    .show()
        }

        override fun onPublishProgress(progress: Int) {
            setProgressBar(progress)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fixed to landscape for the drawing pad.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_signaturecapture)

        if (intent.hasExtra("partIndex"))
            partIndex = intent.getIntExtra("partIndex", 0)

        if (intent.hasExtra("documents"))
            // Parsed only when the extra is present; otherwise the flag stays false and a
            // successful upload closes the screen without the step-complete call.
            shouldCallUploadStepComplete = checkIfShouldCallUploadStepComplete(intent.getStringExtra("documents"))

        // A max of 100 lets the upload percentage be shown directly as progress.
        progressbar_signatureupload.setMax(100)

        // progressTintList exists only from Lollipop on. Older versions tint the progress drawable
        // with an SRC_IN color filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressbar_signatureupload.progressTintList = ColorStateList.valueOf(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_dark_color))
        }else {
            progressbar_signatureupload.progressDrawable.setColorFilter(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_dark_color), PorterDuff.Mode.SRC_IN)
        }

        val signaturePad = findViewById(R.id.signatureView) as SignatureView
        // Registers this activity so onStarted and onClear can toggle the save and redo buttons.
        signaturePad.setOnStartSignListener(this)

        val fontPath = intent.getStringExtra("font")

        // An empty path keeps the default typeface. Any error while loading the asset is printed
        // and the default is kept.
        if (fontPath.length > 0) {
            try {
                val boldTF = Typeface.createFromAsset(assets, fontPath)
                btn_signaturecapture_save.typeface = boldTF
                btn_signaturecapture_redo.typeface = boldTF
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Both strings go to Color.parseColor when the button backgrounds are built, e.g.
        // "#1A2B3C". A malformed value throws during onCreate.
        val primaryColor = intent.getStringExtra("primary_color")
        val accentColor = intent.getStringExtra("accent_color")

        btn_signaturecapture_save.background = makeButtonBackgroundStateListDrawable(accentColor, primaryColor)
        // Clicks do nothing until the pad has a signature; otherwise a Yes/No confirmation dialog
        // is shown, and only Yes starts the save and upload.
        btn_signaturecapture_save.setOnClickListener { v: View ->

            if (signaturePad.hasSigned()) {

                TallatiaCoreUtils.displayPopUpDialog(this@SignatureCaptureActivity, "Confirmation", "Are you sure you want to submit your signature?", "No", "Yes", null, DialogInterface.OnClickListener { _, _ ->
                    if (!isUploading) {

                        // change the view, to prevent submit another
                        ll_signaturecapture_buttons.visibility = View.GONE
                        // Views are swapped before any file work, so the buttons are hidden while
                        // saving and uploading.
                        rl_signaturecapture_upload.visibility = View.VISIBLE

                        try {

                            // Both files use fixed names in filesDir, so each submission
                            // overwrites the previous one.
                            signaturePad.saveSignatureAsJSON(File("${applicationContext.filesDir}/signature.json"))
                            signaturePad.saveSignatureAsBitmap(File("${applicationContext.filesDir}/signature.png"))

                            val path = "${applicationContext.filesDir}/signature.png"
                            // Starts with an empty upload token, upload index 0 and empty
                            // coordinates, tagged with the "document_type_id" extra.
                            val item = UploadItem()
                            item.format = "png"
                            item.filePath = path
                            item.uploadToken = ""
                            item.partIndex = partIndex
                            item.uploadIndex = 0
                            item.fileUploadListener = fileUploadListener
                            item.latitude = ""
                            item.longitude = ""
                            item.docTypeId = intent.getStringExtra("document_type_id")
                            // Derives the JSON path written two lines above:
                            // ".../files/signature.png" becomes ".../files/signature.json".
                            item.signatureJsonPath = path.replace(".png", ".json")

                            UploadManager(item, applicationContext).processUpload()

                            isUploading = true

                        } catch (e: IOException) {
                            // A save failure brings the buttons back. isUploading is still false,
                            // so the user can submit again.
                            e.printStackTrace()

                            ll_signaturecapture_buttons.visibility = View.VISIBLE
                            rl_signaturecapture_upload.visibility = View.GONE

                        }

                    }
                }, true, primaryColor)

            }

        }
        btn_signaturecapture_redo.background = makeButtonBackgroundStateListDrawable(accentColor, primaryColor)
        // Clears the drawing; the buttons are re-enabled only when onStarted fires again.
        btn_signaturecapture_redo.setOnClickListener { v: View ->
            signaturePad.clear()
        }

        // Both buttons start disabled until the pad reports a signature through onStarted.
        btn_signaturecapture_save.setEnabled(false)
        btn_signaturecapture_redo.setEnabled(false)
    }

    override fun onBackPressed() {
        // Leaving is blocked while an upload and its confirmations are in progress.
        if (isUploading) return
        super.onBackPressed()
    }

    override fun onStarted() {
        btn_signaturecapture_save.setEnabled(true)
        btn_signaturecapture_redo.setEnabled(true)
    }

    override fun onClear() {
        btn_signaturecapture_save.setEnabled(false)
        btn_signaturecapture_redo.setEnabled(false)
    }

    private fun sendingFailedView() {
        // Resets the upload flag, then restores the buttons on the main thread so it can be called
        // from network callbacks.
        isUploading = false
        runOnUiThread({
            // code to be run on main thread
            ll_signaturecapture_buttons.visibility = View.VISIBLE
            rl_signaturecapture_upload.visibility = View.GONE
        })
    }

    /**
     * StateListDrawable uses the first matching entry. Selected, pressed and focused come before
     * enabled, so they show the accent color on an enabled button. The last entry matches only a
     * disabled button and uses primaryColor passed through adjustAlphaChannel with 0.85.
     */
    private fun makeButtonBackgroundStateListDrawable(accentColor: String, primaryColor: String): StateListDrawable {
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(Color.parseColor(accentColor)))
        drawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.parseColor(accentColor)))
        drawable.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(Color.parseColor(accentColor)))
        drawable.addState(intArrayOf(android.R.attr.state_enabled), ColorDrawable(Color.parseColor(primaryColor)))
        drawable.addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(TallatiaCoreUtils.adjustAlphaChannel(Color.parseColor(primaryColor), 0.85)))
        return drawable
    }

    private fun setProgressBar(progress: Int) {
        // Posted to the main thread because progress comes from upload callbacks. From Nougat on
        // the bar animates. The label reads like "42 %".
        runOnUiThread({
            // code to be run on main thread
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                progressbar_signatureupload.progress = progress
            else
                progressbar_signatureupload.setProgress(progress, true)

            tv_signature_progress_percentage.text = "$progress %"
        })

    }

    /**
     * Second confirmation step, reached only after postBinaryChunkComplete succeeds. Success
     * deletes both local signature files and then sends upload-step complete or closes. Error and
     * failure keep the files and offer RETRY with the same arguments.
     */
    fun postAuthorizeChunkComplete(uploadtoken: String, format: String, filepath: String, progressValue: Int) {

        AuthV3ApiManager.getInstance(applicationContext).postOnboardingUploadComplete(uploadtoken,
                object : OnTallatiaQueryCompleteListener {

                    override fun onComplete(rawResponse: String?) {

                        Log.d(TAG, "postAuthorizeChunkComplete() SUCCESS for $format")

                        // The file deletion and the next step are run on the main thread.
                        runOnUiThread({
                            // code to be run on main thread

                            FileUtils.getInstance().deleteFile("${applicationContext.filesDir}/signature.png")
                            FileUtils.getInstance().deleteFile("${applicationContext.filesDir}/signature.json")

                            if (shouldCallUploadStepComplete) {
                                sendPostOnboardingUploadStepComplete()
                            } else {
                                closeSignature()
                            }

                        })
                    }

                    override fun onError(statusCode: Int, rawResponse: String?) {
                        Log.e(TAG, "postAuthorizeChunkComplete() " + rawResponse)
                        Snackbar.make(findViewById(R.id.ll_signaturecapture_buttons), "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("RETRY", { postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue) })
                                .show()
                    }

                    override fun onFailure(throwable: Throwable?) {
                        Log.e(TAG, "postAuthorizeChunkComplete() " + throwable?.message)
                        Snackbar.make(findViewById(R.id.ll_signaturecapture_buttons), "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("RETRY", { postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue) })
                                .show()
                    }
                })

    }

    /**
     * First confirmation after the file upload. On success it passes the same token and arguments
     * to postAuthorizeChunkComplete; on error or failure RETRY repeats only this call.
     */
    fun postBinaryChunkComplete(uploadtoken: String, format: String, filepath: String, progressValue: Int) {

        AuthV3ApiManager.getInstance(applicationContext).postBinaryUploadComplete(uploadtoken,
                object : OnTallatiaQueryCompleteListener {
                    override fun onComplete(rawResponse: String?) {
                        Log.d(TAG, "postBinaryChunkComplete() SUCCESS for uploadtoken $uploadtoken")
                        postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue)
                    }

                    override fun onError(statusCode: Int, rawResponse: String?) {
                        Log.e(TAG, "postBinaryChunkComplete() " + rawResponse)
                        Snackbar.make(findViewById(R.id.ll_signaturecapture_buttons), "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("RETRY", { postBinaryChunkComplete(uploadtoken, format, filepath, progressValue) })
                                .show()
                    }

                    override fun onFailure(throwable: Throwable?) {
                        Log.e(TAG, "postBinaryChunkComplete() " + throwable?.message)
                        Snackbar.make(findViewById(R.id.ll_signaturecapture_buttons), "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("RETRY", { postBinaryChunkComplete(uploadtoken, format, filepath, progressValue) })
                                .show()
                    }
                })

    }

    /**
     * Final step, used only when shouldCallUploadStepComplete is true. Success closes the screen
     * with RESULT_OK; RETRY repeats just this request.
     */
    fun sendPostOnboardingUploadStepComplete() {
        AuthV3ApiManager.getInstance(applicationContext).postOnboardingUploadStepComplete(object : OnTallatiaQueryCompleteListener {

            override fun onComplete(rawResponse: String?) {
                closeSignature()
            }

            override fun onError(statusCode: Int, rawResponse: String?) {
                Log.e(TAG, "sendPostOnboardingUploadStepComplete() ERROR " + rawResponse)
                Snackbar.make(findViewById(R.id.signatureView), "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY", { sendPostOnboardingUploadStepComplete() })
                        .show()
            }

            override fun onFailure(throwable: Throwable?) {
                Log.e(TAG, "sendPostOnboardingUploadStepComplete() FAILURE " + throwable?.message)
                Snackbar.make(findViewById(R.id.signatureView), "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY", { sendPostOnboardingUploadStepComplete() })
                        .show()
            }
        })
    }

    /**
     * True when the first element of the documents array has a "min" or "max" key. For example,
     * [{"min":1}] gives true and [{"name":"id"}] gives false. An empty array throws at get(0), and
     * non-array JSON throws at asJsonArray. In Gson, a key present with a JSON null value still
     * counts, because get returns JsonNull, not null.
     */
    private fun checkIfShouldCallUploadStepComplete(documents: String): Boolean {
        var shouldCallUploadStepComplete = false
        val documentsArray = JsonParser().parse(documents).asJsonArray

        // a "min" or "max" on the first document requires the upload step to be completed
        if (!(documentsArray.get(0).asJsonObject.get("min") == null &&
                documentsArray.get(0).asJsonObject.get("max") == null)) {
            shouldCallUploadStepComplete = true
        }
        return shouldCallUploadStepComplete
    }

    fun closeSignature() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK)
        finish()
    }
}
