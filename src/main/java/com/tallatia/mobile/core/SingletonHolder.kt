/*
 * Builds a single instance lazily with double-checked locking; arguments passed after the first
 * call are ignored.
 */
package com.tallatia.mobile.core

import kotlin.jvm.Volatile

open class SingletonHolder<out T : Any, in A>(private var creator: ((A) -> T)?) {

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).also {
            instance = it
            creator = null
        }
    }
}
