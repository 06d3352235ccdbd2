/*
 * Shows the in-progress application records and lets the user start a new application, resume one,
 * or mark one abandoned or finished. onCreate gets two fragment-scoped view models and an SJHelper
 * whose listener tags submitted form data with the session's current application and marks that
 * application FINISHED when the workflow completes. The add button creates an Applications record
 * and a matching ApplicationMeta row, then starts the offline workflow. The session's
 * currentApplication is shared state: createApplication and continueApplication set it before
 * startOfflineWorkflow, because onButtonClicked reads it.
 */
package com.tallatia.mobile.supervisedjourney.views

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.gson.Gson
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.onboardingsdk.client.TallatiaEventListener
import com.tallatia.mobile.onboardingsdk.models.FormDataCollector
import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.adapter.ApplicationMetaInProgressAdapter
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.models.ApplicationStatus
import com.tallatia.mobile.supervisedjourney.models.Applications
import com.tallatia.mobile.supervisedjourney.utils.SJHelper
import com.tallatia.mobile.supervisedjourney.viewmodels.ApplicationsViewModel
import com.tallatia.mobile.supervisedjourney.viewmodels.InProgressViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InProgressFragment : Fragment() {

    private lateinit var viewModel: InProgressViewModel
    private lateinit var applicationsViewModel: ApplicationsViewModel

    private val TAG = this::class.java.simpleName
    private lateinit var adapter: ApplicationMetaInProgressAdapter
    private lateinit var sjHelper: SJHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The returned instance is not kept; the call is made only for its effect, before the view
        // models are created.
        SupervisedJourneyDatabase.getInstance(activity!!.applicationContext)
        // Both view models are scoped to this fragment, so they outlive configuration changes but
        // are not shared with the other tabs.
        viewModel = ViewModelProviders.of(this).get(InProgressViewModel::class.java)
        applicationsViewModel = ViewModelProviders.of(this).get(ApplicationsViewModel::class.java)

        sjHelper = SJHelper(activity!!, object : TallatiaEventListener {
            // A cancelled module leaves the application in progress, to be continued later
            override fun onAuthorizeCanceled(data: FormDataCollector) {
                Log.d(TAG, "Assessment of application id ${data.applicationId} cancelled")
            }

            // The id was put on the data by onButtonClicked, so completion finishes the
            // application that was current when the form was submitted.
            override fun onAuthorizeComplete(data: FormDataCollector) {
                finishApplication(data.applicationId)
            }

            override fun onAuthorizeError(statusCode: Int, rawResponse: String) {
                Log.e(TAG, "onAuthorizeError $statusCode $rawResponse")
            }

            override fun onAuthorizeFailure(throwable: Throwable) {
                Log.e(TAG, "onAuthorizeFailure " + throwable.message)
            }

            override fun onAuthorizeStarted(data: FormDataCollector) {
            }

            // Tags the collected form data with the current application and partner script
            override fun onButtonClicked(data: FormDataCollector): Boolean {
                // These read whatever currentApplication and partnerScript the session holds now,
                // so a workflow must only be started after one of them has been set.
                data.applicationId =
                        SupervisedJourneySessionManager.getInstance().session.currentApplication.applicationId
                data.partnerScriptId =
                        SupervisedJourneySessionManager.getInstance().session.partnerScript.id
                return true
            }
        })
        sjHelper.customizeBackPopup("title", "message", "yes", "no")
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_in_progress, container, false)

        // createApplication runs before startOfflineWorkflow so that currentApplication already
        // points at the new record when onButtonClicked tags form data.
        root.findViewById<Button>(R.id.btn_in_progress_add_new_applicant).setOnClickListener {

            val gson = Gson()
            val json = gson.toJson(SupervisedJourneySessionManager.getInstance().session)
            Log.e("SAM", json)
            createApplication()
            sjHelper.startOfflineWorkflow()
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // re-created view does not gain a second observer.
        adapter = ApplicationMetaInProgressAdapter(this)
        this.view!!.findViewById<RecyclerView>(R.id.rv_inprogress).adapter = adapter
        this.view!!.findViewById<RecyclerView>(R.id.rv_inprogress).layoutManager =
                LinearLayoutManager(activity!!)

        viewModel.getAllApplicationMetaInProgress()
                .observe(viewLifecycleOwner, Observer<List<ApplicationMeta>> {
                    // The !! throws if the live data emits null; each non-null emission replaces
                    // the adapter's items.
                    Log.d(TAG, "item count: ${it!!.size}")

                    it.let { adapter.setItems(it as ArrayList) }

                })
    }

    fun createApplication(){
        val applications = Applications().also {
            // The id is the current epoch time in milliseconds as a decimal string, e.g.
            // 1234567890123 becomes "1234567890123".
            it.applicationId = System.currentTimeMillis().toString()
            it.partnerScriptId = SupervisedJourneySessionManager.getInstance().session.partnerScript.id
            // The workflow steps are stored as JSON, so the record keeps the script's steps as
            // they were at creation.
            it.steps = Gson().toJson(SupervisedJourneySessionManager.getInstance().session.partnerScript.workflow.steps)
        }

        applicationsViewModel.createApplication(applications)

        SupervisedJourneySessionManager.getInstance().session.currentApplication = applications

        val applicationMeta = ApplicationMeta().also {
            // The same id becomes the reference number, linking the list row to the Applications
            // record and to the status updates below.
            it.referenceNumber = applications.applicationId
            it.name = "NO NAME YET"
            it.statusId = ApplicationStatus.IN_PROGRESS
            val currentTimeInMillis = Date().time
            // The formatted string is only logged; dateModified stores the raw milliseconds.
            val formatter = SimpleDateFormat("MMM dd, yyyy HH:mm:ss a", Locale.US)
            val formattedDate = formatter.format(currentTimeInMillis)

            Log.d("currentTimeInMillis", currentTimeInMillis.toString())
            Log.d("dateInMillis", formattedDate)
            it.dateModified = currentTimeInMillis
        }

        viewModel.create(applicationMeta)
    }

    fun continueApplication(applicationId: String) {
        // Only the first emission for this id replaces currentApplication and starts the
        // workflow; later writes to the table must not start it again.
        val application = applicationsViewModel.getApplicationById(applicationId)
        // An object rather than a lambda is used so that this refers to the observer passed to
        // removeObserver.
        application.observe(this, object : Observer<Applications> { override fun onChanged(it: Applications?) {
            it?.let {
                application.removeObserver(this)
                Log.d(TAG, "Continuing assessment of application id ${applicationId}")
                SupervisedJourneySessionManager.getInstance().session.currentApplication = it
                sjHelper.startOfflineWorkflow()
            } ?: run {
                // A null emission only logs and keeps observing, so a later non-null emission
                // still starts the workflow once.
                Log.e(TAG, "getApplicationById($applicationId) DB IS NULL")
            }
        }})
    }
    
    fun abandonApplication(applicationId: String){
        // Only the status changes here; session.currentApplication is left as it was.
        applicationsViewModel.updateApplicationMetaStatus(ApplicationStatus.ABANDONED, applicationId)
    }

    fun finishApplication(applicationId: String){
        applicationsViewModel.updateApplicationMetaStatus(ApplicationStatus.FINISHED, applicationId)
    }

}
