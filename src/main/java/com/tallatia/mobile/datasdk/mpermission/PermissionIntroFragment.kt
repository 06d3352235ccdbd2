/*
 * Builds the intro screen that comes before the permission requests, naming each permission group
 * that the app declares. onAttach may swap the context for one set to a forced locale, so the
 * strings used later come out in that language. onCreateView takes its layout from the hosting
 * MPermissionActivity's client options and puts the generated list into the intro text. All three
 * buttons report to this fragment, which passes the click on to the activity.
 */
package com.tallatia.mobile.datasdk.mpermission

import android.Manifest
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.tallatia.mobile.R
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.datasdk.DataManager
import com.tallatia.mobile.datasdk.models.ClientOptions
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils

class PermissionIntroFragment : Fragment(), View.OnClickListener {

    override fun onAttach(ctx: Context?) {
        var c = ctx
        // A non-empty forcedLocale replaces the context passed to super; an empty one keeps the
        // original. A null ctx throws here.
        if (DataManager.getInstance(ctx!!).clientOptions.forcedLocale.isNotEmpty())
            c = TallatiaCoreUtils.changeLocale(ctx, DataManager.getInstance(ctx).clientOptions.forcedLocale)
        super.onAttach(c)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The host must be MPermissionActivity, or this cast throws ClassCastException.
        val mClientOptions: ClientOptions = (activity as MPermissionActivity).mClientOptions
        // Only the first entry of customMPermissionLayout is used, so that array must not be
        // empty.
        val view = inflater.inflate(mClientOptions.customMPermissionLayout[0], container, false)
        val tv = view.findViewById(R.id.tv_permission_intro) as TextView
        // The permission list fills the format placeholder in the permission_intro string.
        tv.text= String.format(getString(R.string.permission_intro),getListOfPermissions())
        (view.findViewById(R.id.btn_perm_intro_cancel) as Button).setOnClickListener(this)
        (view.findViewById(R.id.btn_perm_intro_continue) as Button).setOnClickListener(this)
        val linkBtn = view.findViewById(R.id.btn_perm_intro_learnmore) as Button
        linkBtn.setOnClickListener(this)
        // OR-ing keeps the button's existing paint flags and adds an underline to give it a link
        // look.
        linkBtn.paintFlags = linkBtn.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        return view
    }


    /**
     * Adds titles in a fixed order (phone, SMS, contacts, media, location, accounts, calendar),
     * each followed by a comma and space. The result is empty when hasPermissionInManifest matches
     * none of them.
     */
    private fun getListOfPermissions(): String {
        var permTitle = ""
        val phonePerms = getString(R.string.permission_title_phone) + ", "
        val smsPerms = getString(R.string.permission_title_sms) + ", "
        val contactPerms = getString(R.string.permission_title_contacts) + ", "
        val mediaPerms= getString(R.string.permission_title_media) + ", "
        val locationPerms = getString(R.string.permission_title_location) + ", "
        val gaccountsPerms = getString(R.string.permission_title_accounts) + ", "
        val calendarPerms = getString(R.string.permission_title_calendar)+ ", "

        if (AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.READ_PHONE_STATE)) {
            permTitle += phonePerms
        }

        if (AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.READ_SMS)) {
            permTitle += smsPerms
        }

        if (AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.READ_CONTACTS)) {
            permTitle += contactPerms
        }


        if (AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permTitle += mediaPerms
        }

        // Location is added once when either the coarse or the fine permission matches.
        if (AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permTitle += locationPerms
        }

        if (AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.GET_ACCOUNTS)) {
            permTitle += gaccountsPerms
        }

        if (AndroidDataUtils.hasPermissionInManifest(context, Manifest.permission.READ_CALENDAR)) {
            permTitle += calendarPerms
        }
        return permTitle
    }

    override fun onClick(view: View) {
        // Skips forwarding while the fragment is being removed or is detached.
        if (!isRemoving && !isDetached) {
            (activity as MPermissionActivity).onClick(view)
        }
    }

}
