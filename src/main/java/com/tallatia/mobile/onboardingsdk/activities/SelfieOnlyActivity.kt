/*
 * Runs a selfie-capture flow in one fragment container, swapping between detection, preview and
 * thank-you screens, and fetches the device's last known location in the background. onCreate
 * reads intent extras and decides whether leaving the thank-you screen must first report the
 * upload step complete to the server. onBackPressed then picks between
 * sendPostOnboardingUploadStepComplete and closeSelfie based on which fragment is showing.
 * Location is fetched only when a location permission is already granted: getLocationData connects
 * a GoogleApiClient, onConnected fills mLocation, and onDestroy disconnects the client.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.tallatia.mobile.R
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.onboardingsdk.models.FilesRequestBody
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration
import com.otaliastudios.cameraview.Facing
import kotlinx.android.synthetic.main.activity_selfieonly.*

class SelfieOnlyActivity : AppCompatActivity(),
    GoogleApiClient.ConnectionCallbacks {

    // Assigned only in getLocationData when a location permission is held, which is why onDestroy
    // checks isInitialized before disconnecting.
    lateinit var googleApiClient: GoogleApiClient
    // Camera settings shared on the activity. They start with the front camera and flash off.
    var cameraFacing =  Facing.FRONT
    var isSelfieFlashOn = false

    // Set once in onCreate from the documents extra. When true, a back press on the thank-you
    // screen reports to the server before closing.
    var shouldCallUploadStepComplete = false

    val TAG = javaClass.simpleName
    // Filled asynchronously by onConnected. Its fields stay at their defaults until the
    // last-location task succeeds, so readers may see it unset.
    val mLocation = FilesRequestBody.Location()

    var selfie_documentId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selfieonly)
        setSupportActionBar(toolbar)

        toolbar.visibility = View.GONE

        // Window.statusBarColor exists only from Lollipop. Color.parseColor throws if the theme
        // value is not a colour string such as "#303F9F".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val selfieStatusBarColor =
                OnboardingConfiguration.getInstance().theme.primary_dark_color
            window.statusBarColor = Color.parseColor(selfieStatusBarColor)
        }

        if (intent.hasExtra("selfie_document_type_id")){
            selfie_documentId = intent.getStringExtra("selfie_document_type_id")
        }

        if (intent.hasExtra("documents")){
            val documents = intent.getStringExtra("documents")
            // The extra must be a JSON array with at least one object. Parsing or indexing fails
            // otherwise and would crash onCreate.
            shouldCallUploadStepComplete = checkIfShouldCallUploadStepComplete(documents)
        }

        // This runs on every create, including recreation, and is not added to the back stack, so
        // the detection screen is the base screen.
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container,
                SelfieOnlyDetectionFragment()
            )
            .commit()
        getLocationData()
    }

    override fun onDestroy() {
        // The location client holds this activity as its callback until it is disconnected.
        if (this::googleApiClient.isInitialized) googleApiClient.disconnect()
        super.onDestroy()
    }

    // super is not called, so the default back-stack pop never happens here. With the preview
    // showing, neither branch matches and the press is ignored.
    override fun onBackPressed() {
        Log.d(TAG,"BACK pressed!")
        if (isThankYouPage()){
            if(shouldCallUploadStepComplete){
                sendPostOnboardingUploadStepComplete()
            }else {
                closeSelfie()
            }
        }else if (isSelfieOnlyDetection()){
            finish()
        }
    }

    fun isThankYouPage(): Boolean {
        // Looks up the fragment currently in the container, so the answer follows the latest
        // committed replace.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) is SelfieOnlyThankYouFragment){
            return true
        }

        return false
    }

    fun isSelfieOnlyDetection(): Boolean {
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) is SelfieOnlyDetectionFragment){
            return true
        }

        return false
    }


    // Each show method replaces the container's fragment and records the transaction on the back
    // stack, which makes the new screen the one the is-checks see.
    fun showSelfieDetection(savedInstanceState: Bundle?) {
        Log.d(TAG, "showSelfieOnlyDetection()")

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.visibility = View.GONE

        val ft = supportFragmentManager.beginTransaction()
        val selfieOnlyDetectionFragment =
            SelfieOnlyDetectionFragment()
        ft.replace(R.id.fragment_container, selfieOnlyDetectionFragment)
        ft.addToBackStack(null)
        ft.commit()
    }

    fun showPreview(){
        Log.d(TAG, "showPreview()")

        // Set Title
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.setTitle(R.string.preview)
        toolbar.visibility = View.GONE


        // The fragment gets an empty arguments bundle.
        val args = Bundle()
        val previewFragment = SelfieOnlyPreviewFragment()
        previewFragment.arguments = args


        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, previewFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun showThankyou() {
        Log.e(TAG, "showThankyou()")
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.visibility = View.GONE
        val args = Bundle()
        val thankyouFragment = SelfieOnlyThankYouFragment()
        thankyouFragment.arguments = args


        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, thankyouFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onConnected(bundle: Bundle?) {
        // The method returns silently only when both permissions are missing, so coarse access
        // alone is enough to continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val mFusedLocationProviderClient: FusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(this)
        // The last location can be null when the provider has no cached fix. That case falls to
        // the warning branch and leaves mLocation unchanged.
        mFusedLocationProviderClient.lastLocation
            .addOnCompleteListener(object : OnCompleteListener<Location> {
                override fun onComplete(task: Task<Location>) {
                    if (task.isSuccessful && task.result != null) {
                        val lastLocation: Location? = task.result
                        Log.d(TAG, "LOCATION latitude:"+lastLocation?.latitude +" longitude:"+lastLocation?.longitude)
                        // Coordinates are stored as decimal strings, for example a latitude of
                        // 52.52 becomes "52.52".
                        mLocation.latitude = lastLocation?.latitude.toString()
                        mLocation.longitude = lastLocation?.longitude.toString()
                    } else {
                        Log.w(TAG, "Failed to get location.");
                    }
                }
            })
    }

    // No reconnect is attempted. A suspension only logs, and mLocation keeps whatever it already
    // holds.
    override fun onConnectionSuspended(i: Int) {
        Log.e(TAG, "Location callback onConnectionSuspended()")
    }

    fun getLocationData() {

        // Permissions are only checked, never requested. Without either one, no client is built
        // and mLocation stays at its defaults.
        if (TallatiaCoreUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            TallatiaCoreUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // This activity is registered as the connection callback, which leads to onConnected
            // once connect succeeds.
            googleApiClient = GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build()
            googleApiClient.connect()
        }
    }

    fun sendPostOnboardingUploadStepComplete(){
        // Success closes the flow. A 404 error also closes it. Any other error or a transport
        // failure shows a retry snackbar whose action calls this method again, so retries can
        // repeat without limit.
        AuthV3ApiManager.getInstance(applicationContext).postOnboardingUploadStepComplete(
            object : OnTallatiaQueryCompleteListener {

                override fun onComplete(rawResponse: String?) {
                    closeSelfie()
                }

                override fun onError(statusCode: Int, rawResponse: String?) {
                    Log.e(TAG, "sendPostOnboardingUploadStepComplete() ERROR " + rawResponse)
                    // A 404 ends the flow exactly like success, with RESULT_OK.
                    if (statusCode == 404){
                        closeSelfie()
                    }else {
                        // The snackbar is anchored on the toolbar view. LENGTH_INDEFINITE keeps it
                        // visible until the user taps RETRY or it is dismissed.
                        Snackbar
                            .make(
                                findViewById(R.id.toolbar),
                                "Internet Error. Please check your connection.",
                                Snackbar.LENGTH_INDEFINITE
                            )
                            .setAction("RETRY", object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    sendPostOnboardingUploadStepComplete()
                                }
                            })
                            .show()
                    }
                }

                override fun onFailure(throwable: Throwable?) {
                    Log.e(TAG, "sendPostOnboardingUploadStepComplete() FAILURE " + throwable?.message)
                    Snackbar
                        .make(
                            findViewById(R.id.toolbar),
                            "Internet Failure. Please check your connection.",
                            Snackbar.LENGTH_INDEFINITE
                        )
                        .setAction("RETRY", object : View.OnClickListener {
                            override fun onClick(view: View) {
                                sendPostOnboardingUploadStepComplete()
                            }
                        })
                        .show()
                }
            }
        )
    }

    fun closeSelfie() {
        // The caller receives RESULT_OK on every path that reaches here, whether from a server
        // success, a 404, or a thank-you screen that needed no server call.
        setResult(Activity.RESULT_OK)
       finish()
    }

    // The upload step must be completed when the first document defines a min or max count
    private fun checkIfShouldCallUploadStepComplete(documents: String): Boolean {
        val parser = JsonParser()
        // Only the first element is examined. For example, [{"min":1}] gives true and
        // [{"parts":2}] gives false. An explicit "min":null parses to JsonNull, which is not
        // Kotlin null, so it also gives true.
        val array: JsonArray  = parser.parse(documents).asJsonArray
        val min = array[0].asJsonObject["min"]
        val max = array[0].asJsonObject["max"]
        val parts = array[0].asJsonObject["parts"]

        if (min == null && max == null){
            return false
        }
        return true
    }
}
