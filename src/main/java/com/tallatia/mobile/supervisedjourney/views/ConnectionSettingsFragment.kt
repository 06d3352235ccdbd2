/*
 * Lets the user choose between Wi-Fi only and Wi-Fi plus cellular data for the supervised journey.
 * The two radio buttons start from the stored session's isWifiOnly flag. Each change to a button
 * is written straight into the DataManager client options. Pressing continue writes the Wi-Fi
 * button's state into the session, the stored session and the client options, then closes the
 * activity.
 */
package com.tallatia.mobile.supervisedjourney.views

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton

import com.tallatia.mobile.core.Log
import com.tallatia.mobile.datasdk.DataManager
import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager

class ConnectionSettingsFragment : Fragment() {
    private val TAG = ConnectionSettingsFragment::class.java.simpleName

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_connection_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The views are set up here because initializeViews uses both activity!! and view!!, and
        // both exist by this point.
        initializeViews()
    }

    private fun initializeViews(){
        // The listeners below keep using this context after setup ends.
        val context = activity!!.applicationContext

        //Set default radio button
        val rbWifi = view!!.findViewById<RadioButton>(R.id.rbtn_connectionsettings_wifi)
        // Both buttons are set before any listener is attached, so setting the starting state
        // writes nothing to the client options.
        rbWifi.isChecked = SupervisedJourneySessionManager.getInstance().session.isWifiOnly

        val rbWifiCellularData = view!!.findViewById<RadioButton>(R.id.rbtn_connectionsettings_wificellulardata)
        rbWifiCellularData.isChecked = !SupervisedJourneySessionManager.getInstance().session.isWifiOnly

        //Add check listener for both radio button
        view!!.findViewById<RadioButton>(R.id.rbtn_connectionsettings_wifi).setOnCheckedChangeListener { btn, check ->
            run {
                // The Wi-Fi button passes its new state as is: checking it turns Wi-Fi only on,
                // and unchecking it turns Wi-Fi only off.
                DataManager.getInstance(context).clientOptions.setWifiOnly(check)
            }
        }

        view!!.findViewById<RadioButton>(R.id.rbtn_connectionsettings_wificellulardata).setOnCheckedChangeListener { btn, check ->
            run {
                // This button passes the opposite of its state, so checking Wi-Fi plus cellular
                // data sets Wi-Fi only to false.
                DataManager.getInstance(context).clientOptions.setWifiOnly(!check)
            }
        }


        view!!.findViewById<Button>(R.id.btn_supervised_connection_settings_continue).setOnClickListener {
            Log.d(TAG, "isWifiOnly" + DataManager.getInstance(context).clientOptions.isWifiOnly)
        }

        // The Wi-Fi button's state is saved to the session, the stored session and the client
        // options before the activity finishes with RESULT_OK.
        view!!.findViewById<Button>(R.id.btn_supervised_connection_settings_continue).setOnClickListener {
            Log.i(TAG, "isWifiOnly" + view!!.findViewById<RadioButton>(R.id.rbtn_connectionsettings_wifi).isChecked)
            // The session is changed before it is saved, so the saved copy already holds the new
            // choice.
            SupervisedJourneySessionManager.getInstance().session.isWifiOnly = view!!.findViewById<RadioButton>(R.id.rbtn_connectionsettings_wifi).isChecked
            SupervisedJourneySessionManager.getInstance().saveCurrentSession(context, SupervisedJourneySessionManager.getInstance().session)
            DataManager.getInstance(context).clientOptions.setWifiOnly(view!!.findViewById<RadioButton>(R.id.rbtn_connectionsettings_wifi).isChecked)
            // RESULT_OK tells the calling activity that the choice was saved.
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        }
    }
}
