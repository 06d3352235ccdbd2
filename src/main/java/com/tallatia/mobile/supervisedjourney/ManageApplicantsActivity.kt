/*
 * Shows the applicants screen as tabbed pages and handles syncing, connectivity status and the PIN
 * gate. A sync runs in a chain of steps: performSync backs up through BackupViewModel, and
 * uploadFiles sends backup_database.zip through DatabaseUploadManager. fileUploadListener then
 * calls postBinaryDataSyncComplete, whose returned file name is posted as a DataSync by
 * postDataSync. At each network step a failure shows a Snackbar whose RETRY repeats only that
 * step. At start the activity either asks for the PIN or downloads workflow modules, and a
 * successful PIN result downloads them once the device is online.
 */
package com.tallatia.mobile.supervisedjourney

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.google.gson.Gson
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.datasdk.listeners.NetworkStatusListener
import com.tallatia.mobile.onboardingsdk.models.ChunkItem
import com.tallatia.mobile.onboardingsdk.models.DataSync
import com.tallatia.mobile.onboardingsdk.models.OnboardingSession.Step
import com.tallatia.mobile.onboardingsdk.models.PostBinapiDataSyncResponse
import com.tallatia.mobile.onboardingsdk.models.UploadItem
import com.tallatia.mobile.onboardingsdk.utils.OnFileUploadListener
import com.tallatia.mobile.onboardingsdk.utils.RandomString
import com.tallatia.mobile.onboardingsdk.utils.UploadManager
import com.tallatia.mobile.supervisedjourney.callbacks.OnDownloadTaskCallback
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.models.ReactModuleLinks
import com.tallatia.mobile.supervisedjourney.offline.OfflineUtils
import com.tallatia.mobile.supervisedjourney.utils.NetworkStateReceiver
import com.tallatia.mobile.supervisedjourney.utils.database.DatabaseUploadManager
import com.tallatia.mobile.supervisedjourney.viewmodels.BackupViewModel
import com.tallatia.mobile.supervisedjourney.views.SectionsPagerAdapter
import com.tallatia.mobile.verifime.VerifiMe2Manager
import com.tallatia.mobile.verifime.utils.TranslationUtils

import kotlinx.android.synthetic.main.activity_manage_applicants.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.onPageChangeListener
import org.jetbrains.anko.toast

/**
 * Implements NetworkStateReceiverListener so the receiver registered in onCreate can call
 * networkAvailable and networkUnavailable.
 */
class ManageApplicantsActivity : AppCompatActivity(), NetworkStateReceiver.NetworkStateReceiverListener {

    lateinit var networkStateReceiver: NetworkStateReceiver
    lateinit var animFadeIn: Animation
    lateinit var animFadeOut: Animation
    val TAG: String = "ManageApplicantsActivity"
    /**
     * Copied into every UploadItem; nothing in this class reassigns it, so uploads start at part
     * index 0.
     */
    private var partIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_applicants)
        toolbar.title = "My Applicants"
        setSupportActionBar(toolbar)

        // Starts hidden because the pager opens on page 0, which matches the page-change rule
        // below.
        btn_sync_all.visibility = View.INVISIBLE

        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter

        viewPager.onPageChangeListener {
            // Page 0 hides the sync button and any other page shows it, so syncing is offered only
            // away from the first tab.
            onPageSelected { page ->
                Log.d(TAG, "Viewpager selected page: $page")
                if (page == 0) {
                    btn_sync_all.visibility = View.INVISIBLE
                } else {
                    btn_sync_all.visibility = View.VISIBLE
                }
            }
        }

        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)


        // The listener is added before registering and calling notifyState, so the first state
        // report already reaches this activity.
        networkStateReceiver = NetworkStateReceiver()
        networkStateReceiver.addListener(this)
        registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        networkStateReceiver.notifyState(this)

        btn_sync_all.setOnClickListener {
            performSync()
        }

        // Both animations come from the platform fade resources and are reused on every show and
        // hide of the connectivity label.
        animFadeIn = AnimationUtils.loadAnimation(applicationContext, android.R.anim.fade_in)
        animFadeOut = AnimationUtils.loadAnimation(applicationContext, android.R.anim.fade_out)

        // There are three cases: if request_PIN is present and true, the PIN screen opens; if it
        // is present and false, nothing starts; if it is absent, modules download at once.
        if (intent.hasExtra("request_PIN")) {
            if (intent.getBooleanExtra("request_PIN", false)) {
                PinActivity.verifyPINScreen(this)
            }
        } else {
            downloadModules()
        }
    }

    /**
     * The backup must finish before the upload starts, so uploadFiles runs only as the completion
     * callback of executeBackup.
     */
    private fun performSync() {
        // ViewModelProviders scopes the BackupViewModel to this activity, so repeated taps reuse
        // the same model instance.
        val model = ViewModelProviders.of(this).get(BackupViewModel::class.java)
        model.executeBackup {
            uploadFiles()
        }
    }

    /**
     * Builds one upload description for the backup zip and starts it, and the result arrives later
     * through fileUploadListener.
     */
    private fun uploadFiles() {
        // The same 24-character random string serves as both uploadToken and sync_id, which ties
        // the upload to its completion call.
        val randomStr = RandomString.generateRandomString(24)
        val uploadItem = UploadItem()
        uploadItem.format = "zip"
        // The path is filesDir plus "/backup_database.zip", so it points at a fixed file name
        // inside the app's private files directory.
        uploadItem.filePath = applicationContext.filesDir.toString() + "/backup_database.zip"
        uploadItem.uploadToken = randomStr
        uploadItem.partIndex = partIndex
        uploadItem.uploadIndex = 0
        uploadItem.fileUploadListener = fileUploadListener
        // Location and signature fields are set to empty strings rather than left unset, because
        // this upload has no location or signature.
        uploadItem.latitude = ""
        uploadItem.longitude = ""
        uploadItem.sync_id = randomStr
        uploadItem.signatureJsonPath = ""

        // A new manager is created for each sync, and processUpload hands the item's listener the
        // outcome.
        val uploadManager = DatabaseUploadManager(uploadItem, this@ManageApplicantsActivity.applicationContext)
        uploadManager.processUpload()
    }

    /**
     * Links the upload manager's callbacks to the rest of the sync chain; progress updates are
     * ignored.
     */
    private val fileUploadListener = object : OnFileUploadListener {
        override fun onFailedUpload(uploadIndex: Int, chunkItem: ChunkItem, uploadItem: UploadItem) {
            Log.d("onFailedChunkUpload()", "File has not been uploaded.")
            // A retry re-sends only the failed chunk, using the original upload token, through
            // DatabaseUploadManager.
            val uploadManager = DatabaseUploadManager(uploadItem, this@ManageApplicantsActivity.applicationContext)
            // LENGTH_INDEFINITE keeps the message shown until the user taps RETRY or it is
            // dismissed.
            Snackbar.make(cl_manage_applicants, "Upload failed. Please try again.", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY") {
                        uploadManager.performUploadSingleChunk(chunkItem, uploadItem.uploadToken)
                    }.show()
        }

        override fun onSuccessUpload(uploadToken: String, format: String, filepath: String, progress: Int) {
            Log.d("onSuccessChunkUpload()", "File has been uploaded.")
            // The reported progress is discarded and 100 is passed on; format and filepath are
            // carried only so a retry can resend the same arguments.
            postBinaryDataSyncComplete(uploadToken, format, filepath, 100)
        }

        override fun onPublishProgress(progress: Int) {

        }
    }

    /**
     * Tells the server that the upload with this token is done. On success the JSON reply is
     * parsed into PostBinapiDataSyncResponse, and its file field becomes the syncId of a DataSync
     * with source "bin_api".
     */
    fun postBinaryDataSyncComplete(uploadtoken: String, format: String, filepath: String, progressValue: Int) {
        AuthV3ApiManager.getInstance(applicationContext).postBinaryDataSyncComplete(uploadtoken, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String?) {
                Log.d(TAG, "postBinaryDataSyncComplete() SUCCESS for uploadtoken " + uploadtoken)
                val response = Gson().fromJson(rawResponse, PostBinapiDataSyncResponse::class.java)

                val dataSync = DataSync()

                dataSync.syncId = response.file
                dataSync.source = "bin_api"

                postDataSync(dataSync)
            }

            override fun onError(statusCode: Int, rawResponse: String?) {
                Log.e(TAG, "postBinaryDataSyncComplete() onError " + rawResponse)
                // onError covers a server reply with a status code and onFailure covers a thrown
                // failure, and both retry with the same four arguments.
                Snackbar.make(cl_manage_applicants, "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY") {
                            postBinaryDataSyncComplete(uploadtoken, format, filepath, progressValue)
                        }.show()
            }

            override fun onFailure(throwable: Throwable?) {
                Log.e(TAG, "postBinaryDataSyncComplete() onFailure " + throwable?.message)
                Snackbar.make(cl_manage_applicants, "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY") {
                            postBinaryDataSyncComplete(uploadtoken, format, filepath, progressValue)
                        }
                        .show()
            }
        })
    }

    /**
     * This is the last step of the chain, and it registers the DataSync built from the binary-sync
     * reply.
     */
    fun postDataSync(dataSync: DataSync) {
        AuthV3ApiManager.getInstance(applicationContext).postDataSync(dataSync, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String?) {
                Log.d(TAG, "postDataSync() SUCCESS for Sync ID " + dataSync.syncId)
                // The toast is posted through runOnUiThread because the callback may not arrive on
                // the main thread.
                runOnUiThread {
                    toast("Sync has been successful.")
                }
            }

            override fun onError(statusCode: Int, rawResponse: String?) {
                Log.e(TAG, "postDataSync() onError " + rawResponse)
                Snackbar.make(cl_manage_applicants, "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY") {
                            // The retry reposts the same DataSync object, so the syncId from the
                            // earlier step is kept.
                            postDataSync(dataSync)
                        }.show()
            }

            override fun onFailure(throwable: Throwable?) {
                Log.e(TAG, "postDataSync() onFailure " + throwable?.message)
                Snackbar.make(cl_manage_applicants, "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY") {
                            postDataSync(dataSync)
                        }.show()
            }
        })
    }

    override fun onDestroy() {
        // This undoes the registration made in onCreate before super.onDestroy, so the receiver
        // does not outlive the activity.
        networkStateReceiver.removeListener(this)
        unregisterReceiver(networkStateReceiver)
        super.onDestroy()
    }

    /**
     * It shows the label, sets the text, colour and toolbar icon to the connected state, and then
     * schedules the fade-out.
     */
    override fun networkAvailable() {
        Log.d("ManageApplicantsActivity", "networkAvailable")
        showConnectivityIndicator()
        tv_connectivity.text = "Connected"
        tv_connectivity.setBackgroundColor(resources.getColor(android.R.color.holo_green_light))
        toolbar.navigationIcon = resources.getDrawable(R.drawable.background_connected_indicator)
        hideConnectivityIndicator()
    }

    /**
     * It mirrors networkAvailable with the offline text, a red background and the offline
     * indicator icon.
     */
    override fun networkUnavailable() {
        Log.d("ManageApplicantsActivity", "networkUnavailable")
        showConnectivityIndicator()
        tv_connectivity.text = "Offline"
        tv_connectivity.setBackgroundColor(resources.getColor(android.R.color.holo_red_light))
        toolbar.navigationIcon = resources.getDrawable(R.drawable.background_offline_indicator)
        hideConnectivityIndicator()

    }

    private fun hideConnectivityIndicator() {
        // A Handler on the main looper runs the fade-out 5000 ms later, so each status change
        // stays visible for about five seconds.
        Handler(mainLooper).postDelayed({
            tv_connectivity.startAnimation(animFadeOut)
            tv_connectivity.visibility = View.INVISIBLE
        }, 5000)
    }


    private fun showConnectivityIndicator() {
        // The fade-in is started and the label is then made visible, which reverses the hide
        // steps.
        tv_connectivity.startAnimation(animFadeIn)
        tv_connectivity.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_manage, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The settings item opens ConnectionSettingsActivity and returns true to consume the
            // event; other items fall back to the default handling.
            R.id.action_settings -> {
                startActivity<ConnectionSettingsActivity>()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun downloadModules() {

        // The module list comes from the current session's partner workflow steps, which
        // OfflineUtils turns into ReactModuleLinks before downloading.
        val steps: List<Step> = SupervisedJourneySessionManager.getInstance().session.partnerScript.workflow.steps
        val reactModuleLinks: List<ReactModuleLinks> = OfflineUtils.parseWorkflowSteps(steps)

        // Success and failure are only logged, so a failed download gives the user no visible
        // sign.
        OfflineUtils.downloadModules(this, reactModuleLinks, object : OnDownloadTaskCallback {
            override fun onComplete() {
                Log.e(TAG, "downloadModules onComplete")
            }

            override fun onError() {
                Log.e(TAG, "downloadModules onError")
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the PIN request is handled here. RESULT_OK checks connectivity and downloads
        // modules only when connected, RESULT_CANCELED closes the screen, and other result codes
        // do nothing.
        if (requestCode == PinActivity.RESULT_PIN_VERIFY) {
            if (resultCode == Activity.RESULT_OK) {
                toast("PIN verification successful.")

                TallatiaCoreUtils.isOnline(applicationContext, object : NetworkStatusListener {
                    override fun onConnected() {
                        downloadModules()
                        Log.d(TAG, "Device is online, downloading modules")
                    }

                    override fun onOffline(t: Throwable?) {
                        Log.e(TAG, "Network connection failure. " + t?.message)
                    }

                    override fun onError(statusCode: Int, rawResponse: String?) {
                        toast("Network connection error")
                        Log.e(TAG, "Network connection error. " + rawResponse)
                    }

                })

            } else if (resultCode == Activity.RESULT_CANCELED) {
                toast("PIN verification failed. Exitting...")
                finish()
            }
        }
        // super is called for every request code, including those not handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        Log.d(TAG, "Back key pressed!")
        // The key press only opens a confirmation dialog, and the default back behaviour runs only
        // from the dialog's non-null click listener. The dialog uses translated texts and the
        // style's primary colour.
        TallatiaCoreUtils.displayPopUpDialog(this,
                TranslationUtils.translate("close_application"),
                TranslationUtils.translate("do_you_want_to_continue_or_exit"),
                TranslationUtils.translate("exit"),
                TranslationUtils.translate("continue"),
                DialogInterface.OnClickListener { dialog, which ->
                    super.onBackPressed()
                },
                null,
                true,
                VerifiMe2Manager.getInstance(applicationContext).style.primary_color)
    }
}
