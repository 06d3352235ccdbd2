package com.tallatia.mobile.supervisedjourney.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION; tells every listener whether the device
 * has a connected network.
 */
class NetworkStateReceiver : BroadcastReceiver() {

    private val listeners = HashSet<NetworkStateReceiverListener>()
    /** The state the last broadcast gave; null until the first one arrives. */
    private var connected: Boolean? = null

    interface NetworkStateReceiverListener {
        fun networkAvailable()
        fun networkUnavailable()
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connected = manager.activeNetworkInfo?.isConnected == true
        for (listener in ArrayList(listeners)) notifyState(listener)
    }

    fun addListener(listener: NetworkStateReceiverListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NetworkStateReceiverListener) {
        listeners.remove(listener)
    }

    /**
     * Reports the last state seen to the listener; before the first broadcast there is none.
     */
    fun notifyState(listener: NetworkStateReceiverListener) {
        if (connected == true) listener.networkAvailable() else if (connected == false) listener.networkUnavailable()
    }
}
