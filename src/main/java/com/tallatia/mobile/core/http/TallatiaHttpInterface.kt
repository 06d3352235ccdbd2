/*
 * Contract for sending an HTTP query with headers, optional params or raw body, an integer method
 * code and options, reporting back through the listener.
 */
package com.tallatia.mobile.core.http

import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener

import java.util.HashMap

interface TallatiaHttpInterface {
    fun query(url: String,
              headers: Map<String, String>,
              params: Map<String, String>?,
              rawRequest: String?,
              method: Int,
              options: TallatiaHttpOptions?,
              listener: OnTallatiaQueryCompleteListener)
}
