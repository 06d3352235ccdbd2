/*
 * Shows a captured document image, uploads it, and reports the outcome to the calling activity
 * through the activity result. onCreate reads the intent extras and shows the preview panel. The
 * preview's done button calls showUpload, which hands an UploadItem to UploadManager, and
 * fileUploadListener receives progress, chunk failures and success. On success,
 * postBinaryChunkComplete and then postAuthorizeChunkComplete run one after the other, and only
 * when the second succeeds is the file deleted and the thank-you panel shown. The three panels
 * share one layout, and isUploading blocks the back button from the start of the upload until the
 * thank-you page appears.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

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
import com.tallatia.mobile.verifime.utils.TranslationUtils

class DocumentPreviewActivity : AppCompatActivity() {

    /**
     * Log tag taken from the runtime class name.
     */
    val TAG = this::class.java.simpleName
    private var document_type_id = ""
    private var document_name = ""
    /**
     * Zero-based part number: it goes into the UploadItem as is, and the thank-you caption shows
     * it plus one.
     */
    private var partIndex = 0
    /**
     * These two flags only decide whether the thank-you page's "add another page" and "done"
     * buttons are visible.
     */
    private var isShowAddAnother: Boolean = false
    private var isShowDone: Boolean = false
    /**
     * True from showUpload until showThankYouPage; while it is set, onBackPressed ignores the back
     * button.
     */
    private var isUploading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preview and upload run in landscape; showThankYouPage switches to portrait.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_document_preview)

        // The document type is read without checking for the extra, while the remaining extras are
        // read only when present, so their field defaults hold otherwise.
        document_type_id = intent.getStringExtra("document_type_id")
        if(intent.hasExtra("partIndex")){
            partIndex = intent.getIntExtra("partIndex",0)
            Log.d(TAG,"partIndex = ".plus(partIndex))
        }
        if (intent.hasExtra("document_name")){
            document_name = intent.getStringExtra("document_name")
            Log.d(TAG,"documentName = ".plus(document_name))
        }
        if (intent.hasExtra("is_show_add_another")){
            isShowAddAnother = intent.getBooleanExtra("is_show_add_another",false)
            Log.d(TAG,"isShowAddAnother = ".plus(isShowAddAnother))
        }
        if (intent.hasExtra("is_show_done")){
            isShowDone = intent.getBooleanExtra("is_show_done",false)
            Log.d(TAG,"isShowDone = ".plus(isShowDone))
        }

        // Only the preview panel starts visible; showUpload and showThankYouPage switch which of
        // the three panels is shown.
        findViewById<RelativeLayout>(R.id.layout_docpreview_preview).visibility  = View.VISIBLE
        findViewById<RelativeLayout>(R.id.layout_docpreview_upload).visibility   = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.layout_docpreview_thankyou).visibility = View.INVISIBLE

        val progressBar = findViewById<ProgressBar>(R.id.progressbar_docupload)
        // A max of 100 lets the listener's progress values act directly as percentages, matching
        // the "$value %" label set in setProgressBar.
        progressBar.max = 100
        // progressTintList needs API 21; older versions tint the progress drawable with an SRC_IN
        // color filter instead, so both paths use the theme's primary dark color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<ProgressBar>(R.id.progressbar_docupload).progressTintList = ColorStateList.valueOf(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_dark_color))
        }else{
            findViewById<ProgressBar>(R.id.progressbar_docupload).progressDrawable.setColorFilter(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_dark_color),PorterDuff.Mode.SRC_IN)
        }

        // Delete discards the capture: the activity finishes with RESULT_CANCELED and nothing is
        // uploaded.
        findViewById<ImageButton>(R.id.btn_docpreview_delete).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })

        findViewById<ImageButton>(R.id.btn_docpreview_done).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                showUpload()
            }
        })

        // The image comes from a fixed file in the app's internal files directory; showUpload
        // uploads the same path, and postAuthorizeChunkComplete deletes it.
        var imgBitmap = BitmapFactory.decodeFile(applicationContext.filesDir.toString() + "/" + "document.jpg")
        Log.i(TAG, "W:" + imgBitmap.width + " H:" + imgBitmap.height)

        findViewById<ImageView>(R.id.iv_document_preview).setImageBitmap(imgBitmap)

        isUploading = false
    }

    /**
     * Switches to the upload panel, marks the upload as running and starts UploadManager; from
     * here, results arrive only through fileUploadListener.
     */
    private fun showUpload() {
        isUploading = true
        findViewById<RelativeLayout>(R.id.layout_docpreview_preview).visibility  = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.layout_docpreview_upload).visibility   = View.VISIBLE
        findViewById<RelativeLayout>(R.id.layout_docpreview_thankyou).visibility = View.INVISIBLE
        var lp = findViewById<ImageView>(R.id.iv_document_preview).layoutParams as ConstraintLayout.LayoutParams
        lp.rightMargin = 0

        //upload
        var uploadItem = UploadItem()
        uploadItem.format = "jpg"
        uploadItem.filePath = applicationContext.filesDir.toString() + "/" + "document.jpg"
        // The token starts empty; onFailedUpload later reads it back from this same item when
        // retrying a chunk.
        uploadItem.uploadToken = ""
        uploadItem.partIndex = partIndex
        uploadItem.uploadIndex = 0
        uploadItem.fileUploadListener = fileUploadListener
        uploadItem.latitude = ""
        uploadItem.longitude = ""
        uploadItem.docTypeId = document_type_id
        uploadItem.signatureJsonPath = ""

        var uploadHelper = UploadManager(uploadItem,this.applicationContext)
        uploadHelper.processUpload()
    }

    /**
     * Runs on the UI thread, called from postAuthorizeChunkComplete after both completion calls
     * succeed. Clearing isUploading here re-enables the back button.
     */
    internal fun showThankYouPage() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        isUploading = false
        findViewById<RelativeLayout>(R.id.layout_docpreview_preview).visibility   = RelativeLayout.INVISIBLE
        findViewById<RelativeLayout>(R.id.layout_docpreview_upload).visibility  = RelativeLayout.INVISIBLE
        findViewById<RelativeLayout>(R.id.layout_docpreview_thankyou).visibility   = RelativeLayout.VISIBLE
        var lp = findViewById<ImageView>(R.id.iv_document_preview).layoutParams as ConstraintLayout.LayoutParams
        lp.rightMargin = 0

        findViewById<ImageView>(R.id.img_thankyou_document_logo).setColorFilter(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color), PorterDuff.Mode.MULTIPLY)
        // The caption gets a one-based part number and the translated document name; for example,
        // partIndex 1 shows as part 2.
        findViewById<TextView>(R.id.tv_thankyou_caption_document).text = String.format(getString(R.string.the_document_has_been_successfully_processed),partIndex+1, TranslationUtils.translate(document_name))

        findViewById<Button>(R.id.btn_documentthankyou_addanotherpage).background = ButtonUtils.makeButtonBackgroundStateListDrawable(applicationContext)
        // INVISIBLE rather than GONE, so a hidden button still keeps its space in the layout.
        if (isShowAddAnother){
            findViewById<Button>(R.id.btn_documentthankyou_addanotherpage).visibility = View.VISIBLE
        }else{
            findViewById<Button>(R.id.btn_documentthankyou_addanotherpage).visibility = View.INVISIBLE
        }
        // "Add another page" returns RESULT_OK with no extras, while "done" adds isDone=true,
        // which lets the caller tell the two apart.
        findViewById<Button>(R.id.btn_documentthankyou_addanotherpage).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })

        if (isShowDone){
            findViewById<Button>(R.id.btn_documentthankyou_done).visibility = View.VISIBLE
        }else{
            findViewById<Button>(R.id.btn_documentthankyou_done).visibility = View.INVISIBLE
        }
        findViewById<Button>(R.id.btn_documentthankyou_done).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                val resultIntent = Intent()
                resultIntent.putExtra("isDone", true)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        })
    }

    /**
     * Back is ignored while an upload or its completion calls are pending; otherwise the default
     * behavior applies.
     */
    override fun onBackPressed() {
        if (isUploading){
            return
        }
        super.onBackPressed()
    }

    /**
     * Callbacks from UploadManager for the upload started in showUpload.
     */
    private val fileUploadListener = object : OnFileUploadListener{
        // A chunk failed: an indefinite snackbar offers RETRY, which resends only that chunk
        // through a new UploadManager for the same item, using the item's current token, rather
        // than restarting the whole file.
        override fun onFailedUpload(uploadIndex: Int, chunkItem: ChunkItem, uploadItem: UploadItem) {
            Log.d("onFailedChunkUpload()", "File has not been uploaded.")
            var uploadHelper = UploadManager(uploadItem,this@DocumentPreviewActivity.applicationContext)
            var snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.layout_docpreview_upload), "Upload failed. Please try again.", Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY", object : View.OnClickListener{
                override fun onClick(view: View) {
                    var uploadToken = uploadItem.uploadToken
                    uploadHelper.performUploadSingleChunk(chunkItem,uploadToken)
                }
            })
            snackbar.show()
        }

        // Goes through setProgressBar, which posts to the UI thread, so the callback can arrive on
        // any thread.
        override fun onPublishProgress(progress: Int) {
            this@DocumentPreviewActivity.setProgressBar(progress)
        }

        // The progress argument is ignored, and a fixed 100 is passed on when the completion chain
        // starts.
        override fun onSuccessUpload(uploadToken: String, format: String, filepath:String, progress:Int) {
            Log.d("onSuccessChunkUpload()", "File has been uploaded.")
            this@DocumentPreviewActivity.postBinaryChunkComplete(uploadToken, format, filepath, 100)
        }
    }

    /**
     * Posts to the UI thread. The animated setProgress(int, boolean) overload exists only from API
     * 24 (N), so older versions set the plain progress property.
     */
    fun setProgressBar(value : Int){
        runOnUiThread({
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                findViewById<ProgressBar>(R.id.progressbar_docupload).progress = value
            } else {
                findViewById<ProgressBar>(R.id.progressbar_docupload).setProgress(value, true)
            }
            findViewById<TextView>(R.id.tv_document_progress_percentage).text = "$value %"
        })
    }

    /**
     * First completion step after all chunks upload. Success moves on to
     * postAuthorizeChunkComplete. An HTTP-style error (onError) or a thrown failure (onFailure)
     * shows an indefinite snackbar whose RETRY repeats this same step with the same arguments.
     */
    fun postBinaryChunkComplete(uploadtoken: String, format: String, filepath: String, progressValue: Int) {
        AuthV3ApiManager.getInstance(applicationContext).postBinaryUploadComplete(
                uploadtoken,
                object : OnTallatiaQueryCompleteListener {
                    // The second step starts only from here, so the two completion calls always
                    // run in order for a given token.
                    override fun onComplete(rawResponse: String?) {
                        Log.d(TAG, "postBinaryChunkComplete() SUCCESS for uploadtoken $uploadtoken")
                        postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue)
                    }

                    override fun onError(statusCode: Int, rawResponse: String?) {
                        Log.e(TAG, "postBinaryChunkComplete() $rawResponse")

                        var snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.layout_docpreview_upload), "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        snackbar.setAction("RETRY", object : View.OnClickListener{
                            override fun onClick(view: View) {
                                postBinaryChunkComplete(uploadtoken, format, filepath, progressValue)
                            }
                        })
                        snackbar.show()
                    }

                    override fun onFailure(throwable: Throwable?) {
                        Log.e(TAG, "postBinaryChunkComplete() ${throwable?.message}")

                        var snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.layout_docpreview_upload), "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        snackbar.setAction("RETRY", object : View.OnClickListener{
                            override fun onClick(view: View) {
                                postBinaryChunkComplete(uploadtoken, format, filepath, progressValue)
                            }
                        })
                        snackbar.show()
                    }
                })
    }

    /**
     * Second completion step. Its RETRY actions repeat only this call, so after a failure here the
     * binary-complete step is not sent again.
     */
    fun postAuthorizeChunkComplete(uploadtoken: String, format: String, filepath: String, progressValue: Int) {
        AuthV3ApiManager.getInstance(applicationContext).postOnboardingUploadComplete(
                uploadtoken,
                object : OnTallatiaQueryCompleteListener {
                    override fun onComplete(rawResponse: String?) {
                        Log.d(TAG, "postAuthorizeChunkComplete() SUCCESS for $format")
                        // The listener thread is not assumed to be the UI thread, so the view
                        // changes in showThankYouPage are posted to it.
                        runOnUiThread({
                            // The local image is removed only once both completion calls have
                            // succeeded, so any earlier failure leaves it in place for the
                            // retries.
                            FileUtils.getInstance().deleteFile(applicationContext.filesDir.toString() + "/" + "document.jpg")
                            // The result is set before the thank-you page appears, so leaving it
                            // with back (now allowed, since isUploading is cleared) still reports
                            // RESULT_OK.
                            setResult(Activity.RESULT_OK)
                            this@DocumentPreviewActivity.showThankYouPage()
                        })
                    }

                    // Status errors and thrown failures get the same retry handling here,
                    // differing only in the snackbar text and the log message.
                    override fun onError(statusCode: Int, rawResponse: String?) {
                        Log.e(TAG, "postAuthorizeChunkComplete() $rawResponse")
                        var snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.layout_docpreview_upload), "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        snackbar.setAction("RETRY", object : View.OnClickListener{
                            override fun onClick(view: View) {
                                postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue)
                            }
                        })
                        snackbar.show()
                    }

                    override fun onFailure(throwable: Throwable?) {
                        Log.e(TAG, "postAuthorizeChunkComplete() ${throwable?.message}")
                        var snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.layout_docpreview_upload), "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        snackbar.setAction("RETRY", object : View.OnClickListener{
                            override fun onClick(view: View) {
                                postAuthorizeChunkComplete(uploadtoken, format, filepath, progressValue)
                            }
                        })
                        snackbar.show()
                    }
                })
    }
}
