// Stand-in for anko-commons/anko-sdk (not served here): the toast, startActivity and textColor helpers the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.widget.TextView
import android.widget.Toast
import java.io.Serializable

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    // Only Parcelable and Serializable values pass here, and anything else throws
    // IllegalArgumentException; Anko also accepts any CharSequence and throws AnkoException.
    for ((key, value) in params) when (value) {
        null -> intent.putExtra(key, null as Serializable?)
        is Parcelable -> intent.putExtra(key, value)
        is Serializable -> intent.putExtra(key, value)
        else -> throw IllegalArgumentException("Extra $key has unsupported type ${value.javaClass.name}")
    }
    startActivity(intent)
}

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
