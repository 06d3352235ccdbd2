/*
 * Shows the final thank-you screen. onAttach applies the forced locale from DataManager's client
 * options before attaching, and onCreateView inflates the layout at index 3 of the host
 * MPermissionActivity's custom layouts. The done button's click is handed to the activity's
 * onClick unless the fragment is being removed or is detached.
 */
package com.tallatia.mobile.datasdk.mpermission

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.tallatia.mobile.R
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.datasdk.DataManager

class PermissionThankYouFragment : Fragment() {

    /**
     * Applying the locale before super.onAttach makes the fragment's resources use it; an empty
     * forcedLocale keeps the given context, and a null context throws.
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
        // index 3 of the custom layouts is the thank-you screen
        val layoutIdToInflate = mClientOptions.customMPermissionLayout[3]
        val view = inflater.inflate(layoutIdToInflate, container, false)

        val doneButton = view.findViewById(R.id.btn_perm_ty_done) as Button
        // The activity receives the done button view itself, and no click is passed on during
        // removal or after detach.
        doneButton.setOnClickListener { v ->
            if (!isRemoving && !isDetached) {
                (activity as MPermissionActivity).onClick(v)
            }
        }

        return view
    }
}
