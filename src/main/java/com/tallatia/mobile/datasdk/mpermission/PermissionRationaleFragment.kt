/*
 * Builds the screen that explains which permissions are still needed, with one row per permission
 * group. The host MPermissionActivity's client options pick the layout, and DataManager's client
 * options say which features are enabled. onAttach swaps in a locale-changed context when a forced
 * locale is set. onCreateView then inflates the layout, wires the three buttons and reads the
 * showAll argument, and updateRationale hides each row whose feature is off or whose permission is
 * already granted. showAll chooses between a back-only layout and a partial layout with dismiss,
 * retry and an important message, and every button click is handed to the activity's onClick.
 */
package com.tallatia.mobile.datasdk.mpermission

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.google.android.gm.contentprovider.GmailContract
import com.tallatia.mobile.R
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.datasdk.DataManager
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils

/**
 * Shows a fragment that explain to the user why permissions are important.
 * Can be used to show all of the permissions or only the failed permissions
 * (by setting the arguments)
 */
@TargetApi(Build.VERSION_CODES.M)
class PermissionRationaleFragment : Fragment(), View.OnClickListener {
    /**
     * The group_* fields hold the permission rows found in onCreateView; each stays null when the
     * inflated layout lacks that id, and the null checks in updateRationale then leave that row
     * untouched.
     */
    private var group_phone: View? = null
    private var group_sms: View? = null
    private var group_contacts: View? = null
    private var group_accounts: View? = null
    private var group_location: View? = null
    private var group_calendar: View? = null
    private var group_media: View? = null
    /**
     * True shows the full explanation with only a back button; false shows the partial text with
     * dismiss and retry. It is overwritten from the arguments on each onCreateView, where a
     * missing "showAll" key yields true.
     */
    var isShowAll = true

    /**
     * The locale must be applied before super.onAttach so the fragment's resources, and thus every
     * string inflated later, use the forced locale; an empty forcedLocale keeps the given context,
     * and a null context throws here.
     */
    override fun onAttach(context: Context?) {
        val dataManager = DataManager.getInstance(context!!)
        var ctx = context
        val options = dataManager.clientOptions
        val localeString = options.forcedLocale
        if (localeString.isNotEmpty()) {
            ctx = TallatiaCoreUtils.changeLocale(ctx, DataManager.getInstance(context).clientOptions.forcedLocale)
        }
        super.onAttach(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The cast means only an MPermissionActivity can host this fragment; any other host throws
        // ClassCastException.
        val mClientOptions = (activity as MPermissionActivity).mClientOptions
        // index 1 of the custom layouts is the rationale screen
        val layoutIdToInflate = mClientOptions.customMPermissionLayout[1]
        val view = inflater.inflate(layoutIdToInflate, container, false)
        val mainTextView = view.findViewById(R.id.tv_permission_rationale_maintext) as TextView
        val importantMessageView = view.findViewById(R.id.tv_permission_rationale_important_message) as TextView
        group_phone = view.findViewById(R.id.grp_permission_phone)
        group_sms = view.findViewById(R.id.grp_permission_sms)
        group_contacts = view.findViewById(R.id.grp_permission_contacts)
        group_location = view.findViewById(R.id.grp_permission_location)
        group_calendar = view.findViewById(R.id.grp_permission_calendar)
        group_media = view.findViewById(R.id.grp_permission_media)
        group_accounts = view.findViewById(R.id.grp_permission_accounts)
        // arguments!! requires that arguments were set, even as an empty Bundle; with no arguments
        // this throws.
        isShowAll = arguments!!.getBoolean("showAll", true)
        val dismissButton = view.findViewById(R.id.btn_perm_rationale_dismiss) as Button
        // All three buttons share this fragment as listener, and onClick passes the clicked view
        // on, so the activity receives the button itself.
        dismissButton.setOnClickListener(this)
        val btnRetry = view.findViewById(R.id.btn_perm_rationale_retry) as Button
        btnRetry.setOnClickListener(this)
        val btnBack = view.findViewById(R.id.btn_perm_rationale_back) as Button
        btnBack.setOnClickListener(this)
        val dataManager = DataManager.getInstance(context!!)
        // The accounts row is hidden when the accounts option is off, Gmail labels can't be read,
        // or the labels option is off; updateRationale below then sets its visibility again from
        // its own checks.
        val isShowAccountsDataView = dataManager.clientOptions.isEnableAccountsInfo
        if (!isShowAccountsDataView || !GmailContract.canReadLabels(activity)) {
            // If the accounts info is disabled or the labels can't be read, then don't show the row
            group_accounts?.visibility = View.GONE
        } else {
            val isShowLabels = DataManager.getInstance(context!!).clientOptions.isEnableGmailLabelsInfo
            if (!isShowLabels) {
                // if the labels info is disabled, then don't show the row
                group_accounts?.visibility = View.GONE
            }
        }

        // Row visibility is settled before the showAll branch, which only toggles texts and
        // buttons.
        updateRationale(context!!)

        if (isShowAll) {
            dismissButton.visibility = View.GONE
            importantMessageView.visibility = View.GONE
            btnRetry.visibility = View.GONE
            btnBack.visibility = View.VISIBLE
        } else {
            mainTextView.setText(R.string.permission_rationale_partial)
            dismissButton.visibility = View.VISIBLE
            importantMessageView.visibility = View.VISIBLE
            btnBack.visibility = View.GONE
            btnRetry.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * Each row is hidden when its client option is off or its permission is already granted,
     * otherwise shown; READ_PHONE_STATE has no option check, so the phone row depends only on the
     * grant.
     */
    private fun updateRationale(context: Context) {
        if (group_phone != null && ((ContextCompat
                        .checkSelfPermission(activity!!.applicationContext,
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))) {
            group_phone!!.visibility = View.GONE
        } else {
            group_phone?.visibility = View.VISIBLE
        }

        // The SMS row is also hidden when READ_SMS isn't declared in the manifest, since a
        // permission not declared there can't be granted at runtime.
        if (group_sms != null && (!DataManager.getInstance(context).clientOptions.isEnableSMS
                        || (!AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.READ_SMS)
                        || ContextCompat
                        .checkSelfPermission(activity!!.applicationContext,
                                Manifest.permission.READ_SMS) ==
                        PackageManager.PERMISSION_GRANTED))) {
            group_sms!!.visibility = View.GONE
        } else {
            group_sms?.visibility = View.VISIBLE
        }

        if (group_contacts != null && (!DataManager.getInstance(context).clientOptions.isEnableContact
                        || (ContextCompat
                        .checkSelfPermission(activity!!.applicationContext,
                                Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED))) {
            group_contacts!!.visibility = View.GONE
        } else {
            group_contacts?.visibility = View.VISIBLE
        }
        if (group_location != null && (!DataManager.getInstance(context).clientOptions.isEnableLocation ||
                        (ContextCompat
                                .checkSelfPermission(activity!!.applicationContext,
                                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED))) {
            group_location!!.visibility = View.GONE
        } else {
            group_location?.visibility = View.VISIBLE
        }

        if (group_calendar != null && (!DataManager.getInstance(context).clientOptions.isEnableCalendarEvent ||
                        (ContextCompat
                                .checkSelfPermission(activity!!.applicationContext,
                                        Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED))) {
            group_calendar!!.visibility = View.GONE
        } else {
            group_calendar?.visibility = View.VISIBLE
        }

        if (this.group_media != null) {
            // Hiding by option needs both gallery and media metadata off; with either one on, the
            // row stays until READ_EXTERNAL_STORAGE is granted.
            if ((!DataManager.getInstance(context).clientOptions.isEnableGalleryMetaData && !DataManager.getInstance(context).clientOptions.isEnableMediaMetaData) || (ContextCompat
                    .checkSelfPermission(activity!!.applicationContext,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                this.group_media!!.visibility = View.GONE
            } else {
                this.group_media!!.visibility = View.VISIBLE
            }
        } else {
            this.group_media?.visibility = View.GONE
        }

        // The accounts row is hidden when the accounts option is off or GET_ACCOUNTS is granted,
        // replacing the visibility set in onCreateView.
        if (group_accounts != null) {
            if (!DataManager.getInstance(context).clientOptions.isEnableAccountsInfo || (ContextCompat
                    .checkSelfPermission(activity!!.applicationContext,
                            Manifest.permission.GET_ACCOUNTS) ==
                    PackageManager.PERMISSION_GRANTED)) {
                group_accounts!!.visibility = View.GONE
            } else {
                group_accounts!!.visibility = View.VISIBLE
            }
        }
        // A hidden accounts row is shown again for Gmail labels when labels are readable, the
        // labels option is on and the Gmail content-provider permission isn't granted. Example:
        // accounts option off, labels option on, that permission not granted, so the row ends up
        // visible.
        if (group_accounts?.visibility == View.GONE && GmailContract.canReadLabels(activity)) {
            if (!DataManager.getInstance(context).clientOptions.isEnableGmailLabelsInfo || ContextCompat
                    .checkSelfPermission(activity!!.applicationContext,
                            "com.google.android.gm.permission.READ_CONTENT_PROVIDER") == PackageManager.PERMISSION_GRANTED) {
                //do nothing
            } else {
                group_accounts!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * No click reaches the activity once the fragment is being removed or is detached; the
     * activity is cast to MPermissionActivity as in onCreateView.
     */
    override fun onClick(view: View) {
        if (!isRemoving && !isDetached) {
            (activity as MPermissionActivity).onClick(view)
        }
    }
}
