package com.tallatia.mobile.core.http

import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener

import java.util.HashMap

/**
 * Results arrive through the listener rather than a return value. params, rawRequest and options
 * may be null.
 */
interface TallatiaHttpInterface {
    fun query(url: String,
              headers: HashMap<String, String>,
              params: HashMap<String, String>?,
              rawRequest: String?,
              method: Int,
              options: TallatiaHttpOptions?,
              listener: OnTallatiaQueryCompleteListener)
}
