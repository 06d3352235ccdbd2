/*
 * Runs a liveness capture flow by swapping the detection, preview and thank-you fragments in one
 * container, and decides how the flow ends. onCreate reads document type ids and a documents JSON
 * from the launching intent. That JSON decides whether leaving the thank-you page first posts an
 * upload-step-complete request through AuthV3ApiManager, or just finishes with RESULT_OK. In
 * parallel, when a location permission is held, a GoogleApiClient connects and its onConnected
 * callback fills mLocation from the fused provider's last known location. The thank-you fragment
 * calls back into this activity's public finish methods and reads its shouldCallUploadStepComplete
 * flag.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.gson.JsonParser
import com.tallatia.mobile.R
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.onboardingsdk.models.FilesRequestBody
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration

class LivenessActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks {

    private val TAG = javaClass.simpleName
    /**
     * Read by onBackPressed so that back cannot leave the detection screen while this is true;
     * showLivenessDetection resets it to false.
     */
    var isRecording: Boolean = false
    lateinit var googleApiClient: GoogleApiClient
    /**
     * True when the first entry of the documents extra has a min or max key. Leaving the thank-you
     * page then posts the upload-step-complete call before closing.
     */
    var shouldCallUploadStepComplete = false
    /**
     * Receives latitude and longitude as strings only when the last-location lookup succeeds with
     * a non-null result; otherwise it keeps its constructed values.
     */
    val mLocation = FilesRequestBody.Location()

    /**
     * Both ids stay empty strings when the matching intent extra is absent.
     */
    var liveness_documentId: String = ""
    var selfie_documentId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liveness)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The toolbar is the action bar but starts hidden, because the first screen is the
        // fullscreen detection view.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.GONE

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_dark_color)
        }

        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        if(intent.hasExtra("selfie_document_type_id")) {
            selfie_documentId = intent.getStringExtra("selfie_document_type_id")
        }

        if(intent.hasExtra("liveness_document_type_id")) {
            liveness_documentId = intent.getStringExtra("liveness_document_type_id")
        }

        if(intent.hasExtra("documents")) {
            val documents = intent.getStringExtra("documents")
            // Without a documents extra the flag stays false, so finishing only returns RESULT_OK.
            shouldCallUploadStepComplete = checkIfShouldCallUploadStepComplete(documents)
        }

        // Unlike the show methods, this first detection fragment is not added to the back stack.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, LivenessDetectionFragment()).commit()
        // Runs after the UI is set up; the location arrives later and asynchronously in
        // onConnected.
        getLocationData()
    }

    override fun onDestroy() {
        // The location client holds this activity as its callback until it is disconnected.
        if (this::googleApiClient.isInitialized) googleApiClient.disconnect()
        super.onDestroy()
    }

    /**
     * Super is never called, so back never pops the fragment back stack. On the preview page
     * neither branch matches and back does nothing.
     */
    override fun onBackPressed() {
        Log.d(TAG, "BACK pressed!")
        if(isThankYouPage()) {
            if(shouldCallUploadStepComplete) {
                sendPostOnboardingUploadStepComplete()
            } else {
                closeLiveness()
            }
        } else if (isLivenesDetection()) {
            // Back is ignored while a recording is in progress
            if(!isRecording) {
                finish()
            }
        }
    }

    /**
     * True only when the fragment currently in the container is a LivenessThankYouFragment;
     * isLivenesDetection does the same check for detection.
     */
    fun isThankYouPage(): Boolean {
        val thankYouFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? LivenessThankYouFragment
        return thankYouFragment != null
    }

    fun isLivenesDetection(): Boolean {
        val detectionFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? LivenessDetectionFragment
        return detectionFragment != null
    }

    /**
     * Resets isRecording so that back works again on the new detection screen, and restores the
     * hidden toolbar and fullscreen flag.
     */
    fun showLivenessDetection(savedInstanceState: Bundle?) {
        isRecording = false
        Log.d(TAG, "showLivenessDetection()")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.GONE

        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        val detectionFragment = LivenessDetectionFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, detectionFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Shows the toolbar titled with the preview string, and passes an empty bundle as the fragment
     * arguments.
     */
    fun showPreview() {
        Log.d(TAG, "showPreview()")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.preview)

        val bundle = Bundle()

        val previewFragment = LivenessPreviewFragment()
        previewFragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, previewFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun showThankyou() {
        Log.d(TAG, "showThankyou()")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.GONE

        val bundle = Bundle()

        val thankYouFragment = LivenessThankYouFragment()
        thankYouFragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, thankYouFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onConnected(bundle: Bundle?) {
        // If neither location permission is granted, it returns quietly and mLocation is left
        // untouched.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        } else {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            fusedLocationClient.lastLocation
                    .addOnCompleteListener(object : OnCompleteListener<android.location.Location> {
                        override fun onComplete(task: Task<android.location.Location>) {
                            // lastLocation can complete with a null result when the device has no
                            // cached fix; that case takes the warning branch.
                            if (task.isSuccessful && task.result != null) {
                                val location = task.result
                                Log.d(TAG, "LOCATION latitude:${location?.latitude} longitude:${location?.longitude}")
                                // A latitude of 52.5 is stored as the string "52.5".
                                mLocation.latitude = location?.latitude.toString()
                                mLocation.longitude = location?.longitude.toString()
                            } else {
                                Log.w(TAG, "Failed to get location.")
                            }
                        }
                    })
        }
    }

    override fun onConnectionSuspended(cause: Int) {
        Log.e(TAG, "Location callback onConnectionSuspended()")
    }

    /**
     * The client is built only when a permission is held. Otherwise googleApiClient stays
     * uninitialized, which is why onDestroy checks isInitialized before disconnecting.
     */
    fun getLocationData() {
        if (TallatiaCoreUtils.hasPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) || TallatiaCoreUtils.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            googleApiClient = GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build()
            googleApiClient.connect()
        }
    }

    /**
     * On success it closes with RESULT_OK. On a transport failure it shows an indefinite snackbar
     * whose RETRY action calls this method again. Server errors also offer a retry, except for
     * 404.
     */
    fun sendPostOnboardingUploadStepComplete() {
        AuthV3ApiManager.getInstance(applicationContext)
                .postOnboardingUploadStepComplete(object : OnTallatiaQueryCompleteListener {
                    override fun onComplete(rawResponse: String?) {
                        closeLiveness()
                    }

                    override fun onFailure(throwable: Throwable?) {
                        Log.e(TAG, "sendPostOnboardingUploadStepComplete() FAILURE " + throwable?.message)
                        var snackBar = Snackbar.make(findViewById<Toolbar>(R.id.toolbar), "Internet Failure. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("RETRY") {
                                    sendPostOnboardingUploadStepComplete()
                                }
                        snackBar.show()
                    }

                    override fun onError(statusCode: Int, rawResponse: String?) {
                        Log.e(TAG, "sendPostOnboardingUploadStepComplete() ERROR " + rawResponse)
                        // A 404 is treated as nothing left to complete, so the flow closes just as
                        // it does on success.
                        if(statusCode == 404) {
                            closeLiveness()
                        } else {
                            var snackBar = Snackbar.make(findViewById<Toolbar>(R.id.toolbar), "Internet Error. Please check your connection.", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("RETRY") {
                                        sendPostOnboardingUploadStepComplete()
                                    }
                            snackBar.show()
                        }
                    }
                })
    }

    /**
     * This is the single exit that reports RESULT_OK to the caller, reached directly or after the
     * upload-step call.
     */
    fun closeLiveness() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Parses the extra as a JSON array and looks only at its first element, which must exist and
     * be an object or Gson throws. For example, [{"min":1}] gives true and [{"name":"a"}] gives
     * false. An explicit "min":null also gives true, because get returns JsonNull rather than
     * Kotlin null.
     */
    private fun checkIfShouldCallUploadStepComplete(documents: String): Boolean {
        val jsonParser = JsonParser()
        val jsonDocuments = jsonParser.parse(documents)
        val firstDocument = jsonDocuments.asJsonArray.get(0)

        var shouldCallMethod = false
        val min = firstDocument.asJsonObject.get("min")
        val max = firstDocument.asJsonObject.get("max")

        if (min != null || max != null) {
            shouldCallMethod = true
        }
        return shouldCallMethod
    }

}
