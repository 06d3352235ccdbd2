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

    interface NetworkStateReceiverListener {
        fun networkAvailable()
        fun networkUnavailable()
    }

    override fun onReceive(context: Context, intent: Intent) {
        notifyState(context)
    }

    fun addListener(listener: NetworkStateReceiverListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NetworkStateReceiverListener) {
        listeners.remove(listener)
    }

    /**
     * Reads the current state and reports it to the listeners at once.
     */
    fun notifyState(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = manager.activeNetworkInfo?.isConnected == true
        for (listener in ArrayList(listeners)) {
            if (connected) listener.networkAvailable() else listener.networkUnavailable()
        }
    }
}
