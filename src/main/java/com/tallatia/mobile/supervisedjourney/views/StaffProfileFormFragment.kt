/*
 * Shows a staff profile form, fills it from a stored profile found through the "mobile_phone"
 * extra of the host activity's intent, and checks its mandatory fields before saving. A valid Next
 * tap saves the profile through the view model and starts a chain of screens, each started for
 * result: PIN creation, then connection settings, then manage applicants. onActivityResult moves
 * the chain forward one step each time a screen returns RESULT_OK. The branch field is a pick list
 * filled from a string array, not free text. The Next button is disabled while a submission is in
 * progress and re-enabled whenever a result comes back.
 */
package com.tallatia.mobile.supervisedjourney.views

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.supervisedjourney.ConnectionSettingsActivity
import com.tallatia.mobile.supervisedjourney.ManageApplicantsActivity
import com.tallatia.mobile.supervisedjourney.PinActivity
import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.callbacks.DialogCallback
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.models.StaffProfile
import com.tallatia.mobile.supervisedjourney.viewmodels.StaffProfileFormViewModel

import kotlinx.android.synthetic.main.fragment_staff_profile_form.*
import org.jetbrains.anko.toast

class StaffProfileFormFragment : Fragment() {

    private lateinit var viewModel: StaffProfileFormViewModel
    private val TAG = StaffProfileFormFragment::class.java.simpleName
    /**
     * Request code for connection settings. onActivityResult tests the codes in if/else order, so
     * it must differ from PinActivity's codes or the first matching branch would take the result.
     */
    private val REQUEST_CONNECTION_SETTINGS = 6345
    /**
     * onActivityResult has no branch for this code, so a result with it only re-enables the Next
     * button.
     */
    private val REQUEST_MANAGE_APPLICANTS = 6346

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_staff_profile_form, container, false)
    }

    /**
     * The views are wired before the view model exists, because the only use of viewModel is
     * inside the Next click listener, which cannot run before this method returns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initializeViews()

        initializeButtons()

        viewModel = ViewModelProviders.of(this).get(StaffProfileFormViewModel::class.java)

        // Without the extra, the form stays empty and only an error is logged.
        if (activity!!.intent.hasExtra("mobile_phone")) {

            Log.d(TAG, "mobile_phone: " + activity!!.intent.getStringExtra("mobile_phone"))

            // The observer runs again for each value the LiveData emits while the fragment is
            // active, and each non-null value overwrites what the user has typed.
            viewModel.getProfile(activity!!.intent.getStringExtra("mobile_phone"))
                .observe(this, Observer<StaffProfile> { profile ->
                    if (profile != null) {
                        Log.d(TAG, "DB NOT NULL")
                        setProfileFields(profile)
                    } else {
                        // A null value leaves the fields unchanged.
                        Log.d(TAG, "DB IS NULL")
                    }
                })
        } else {
            Log.e(TAG, "NO MOBILE PHONE!")
        }
    }

    private fun initializeViews() {

        // Uses view!!, so it depends on onCreateView having already returned the inflated layout.
        val etBranch: EditText = view!!.findViewById(R.id.et_supervisedjourney_staffprofile_branch)
        // The pick-list dialog uses the hint label's text as its title.
        val title: String = tv_supervised_staffprofile_branch_hint.text.toString()
        val arrayItems: Array<String> = resources.getStringArray(R.array.branch)

        setPullDownListeners(etBranch, title, arrayItems)

    }

    private fun initializeButtons() {

        // Next Button
        btn_supervised_staffprofile_next.setOnClickListener {
            // Disabling the button first stops a double tap from saving twice and starting
            // PinActivity twice. It is turned back on if validation fails or in onActivityResult.
            btn_supervised_staffprofile_next.isEnabled = false

            Log.d(TAG, "disabled Next button")

            if (validate()) {

                // The save's result is not awaited, and the PIN screen is started straight after
                // it.
                viewModel.saveProfile(getStaffProfile())

                // go to next activity
                loadPinCreationScreen()
            } else {
                btn_supervised_staffprofile_next.isEnabled = true
            }
        }

    }

    /**
     * Every field is checked without stopping at the first failure, so all empty fields show their
     * error at once. Text is trimmed first, so "  " counts as empty. The middle name is optional.
     */
    private fun validate(): Boolean {
        var isValid = true

        if (et_supervisedjourney_staffprofile_firstname.text.toString().trim().isEmpty()) {
            et_supervisedjourney_staffprofile_firstname.error = getString(R.string.validation_msg_mandatory_field)
            isValid = false
        }

        if (et_supervisedjourney_staffprofile_lastname.text.toString().trim().isEmpty()) {
            et_supervisedjourney_staffprofile_lastname.error = getString(R.string.validation_msg_mandatory_field)
            isValid = false
        }

        if (et_supervisedjourney_staffprofile_staff_id.text.toString().trim().isEmpty()) {
            et_supervisedjourney_staffprofile_staff_id.error = getString(R.string.validation_msg_mandatory_field)
            isValid = false
        }

        if (et_supervisedjourney_staffprofile_branch.text.toString().trim().isEmpty()) {
            et_supervisedjourney_staffprofile_branch.error = getString(R.string.validation_msg_mandatory_field)
            isValid = false
        }

        return isValid
    }

    /**
     * Makes the EditText act as a picker. Touches are forwarded and then consumed with the
     * keyboard hidden, and both a click and gaining focus open the list dialog. The lambda's view
     * parameter shadows the method's parameter. Picking an item writes arrayItems[which] into the
     * field and clears any error that validate() set.
     */
    private fun setPullDownListeners(view: EditText, title: String, arrayItems: Array<String>) {

        view.setOnTouchListener { view, motionEvent ->

            view.onTouchEvent(motionEvent)
            TallatiaCoreUtils.hideKeyboard(view)

            true
        }

        view.setOnClickListener {

            TallatiaCoreUtils.displayListDialog(activity, title, arrayItems) { which ->
                view.setText(arrayItems[which])
                view.error = null
            }

            TallatiaCoreUtils.hideKeyboard(view)
        }

        // Opens the same dialog when the field gains focus, so focus reaching it without a click
        // also shows the list.
        view.setOnFocusChangeListener { _, focus ->

            if (focus) {

                TallatiaCoreUtils.displayListDialog(activity, title, arrayItems) {which ->
                    view.setText(arrayItems[which])
                    view.error = null
                }

                TallatiaCoreUtils.hideKeyboard(view)
            }
        }
    }

    /**
     * The mobile phone comes from the session singleton, not the intent extra. The other values
     * are stored untrimmed, so " Ann " passes validate() and is saved with its spaces.
     */
    private fun getStaffProfile(): StaffProfile {

        var profile: StaffProfile = StaffProfile()
        val session = SupervisedJourneySessionManager.getInstance().session

        profile.mobilePhone = session.mobilePhone
        profile.firstName = getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_firstname).text.toString()
        profile.middleName = getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_middlename).text.toString()
        profile.lastName = getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_lastname).text.toString()
        profile.staffId = getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_staff_id).text.toString()
        profile.branchId = getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_branch).text.toString()

        return profile
    }

    /**
     * The reverse of getStaffProfile for the five visible fields. The mobile phone is not shown in
     * the form.
     */
    private fun setProfileFields(profile: StaffProfile) {
        getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_firstname).setText(profile.firstName)
        getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_middlename).setText(profile.middleName)
        getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_lastname).setText(profile.lastName)
        getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_staff_id).setText(profile.staffId)
        getView()!!.findViewById<EditText>(R.id.et_supervisedjourney_staffprofile_branch).setText(profile.branchId)
    }

    private fun loadProgressDialog() {

        val listener: DialogCallback = object : DialogCallback {

            override fun onPositive() {
                Log.e(TAG, "POSITIVE!")
            }

            override fun onNegative() {
                Log.e(TAG, "NEGATIVE!")
            }

            override fun onCancel() {
            }
        }

        // Shows the progress dialog on the host activity. The listener only logs on a positive or
        // negative choice and ignores a cancel.
        val prgDialogFragment: ProgressBarDialogFragment = ProgressBarDialogFragment()
        prgDialogFragment.showProgressFragment(activity, listener)
    }

    private fun loadPinCreationScreen() {

        // Opens the PIN screen in create mode and passes the session's logo URL for display.
        val mIntent = Intent(activity, PinActivity::class.java)
        mIntent.putExtra(PinActivity.MODE, PinActivity.MODE_CREATE)
        mIntent.putExtra("logo", SupervisedJourneySessionManager.getInstance().session.logo_url)

        // RESULT_PIN_CREATE is matched in onActivityResult. A successful result starts the chain PIN
        // creation, then connection settings, then manage applicants.
        startActivityForResult(mIntent, PinActivity.RESULT_PIN_CREATE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs for every returned result, including cancels, so the user can submit again.
        btn_supervised_staffprofile_next.isEnabled = true

        if (requestCode == REQUEST_CONNECTION_SETTINGS) {

            if (resultCode == Activity.RESULT_OK) {

                // Login
                SupervisedJourneySessionManager.getInstance().login()
                // Save current session
                SupervisedJourneySessionManager.getInstance().saveCurrentSession(context!!, SupervisedJourneySessionManager.getInstance().session)

                // open manage applicants
                val newIntent: Intent = Intent(activity, ManageApplicantsActivity::class.java)
                // NEW_TASK together with CLEAR_TASK clears the current task, so Back from manage
                // applicants cannot return to this form.
                newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivityForResult(newIntent, REQUEST_MANAGE_APPLICANTS)
            }
        } else if (requestCode == PinActivity.RESULT_PIN_CREATE) {

            // Only RESULT_OK moves on to connection settings. Any other result leaves the user on
            // the form.
            if (resultCode == Activity.RESULT_OK) {
                activity!!.toast("PIN successfully created")

                // show connection settings
                val intent = Intent(activity, ConnectionSettingsActivity::class.java)
                intent.putExtra("logo", SupervisedJourneySessionManager.getInstance().session.logo_url)
                startActivityForResult(intent, REQUEST_CONNECTION_SETTINGS)
            }

        } else if (requestCode == PinActivity.RESULT_PIN_VERIFY) {

            // Result codes other than OK and CANCELED show no toast.
            if (resultCode == Activity.RESULT_OK) {
                activity!!.toast("PIN verification successful.")
            } else if (resultCode == Activity.RESULT_CANCELED) {
                activity!!.toast("PIN verification failed.")
            }
        }
    }
}
