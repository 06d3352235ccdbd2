/*
 * Builds a non-cancelable Dialog that shows the given message in the progress_dialog layout over a
 * transparent window background. The dialog is returned unshown, so the caller must show it and
 * later dismiss it.
 */
package com.tallatia.mobile.verifime.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import com.tallatia.mobile.R

class ProgressDialog {
    companion object {
        fun progressDialog(context: Context, message: String): Dialog {
            val dialog = Dialog(context)
            val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            view.findViewById<TextView>(R.id.tv_progress_dialog_message).text = message
            dialog.setContentView(view)
            // Back presses and outside taps cannot close it, so only a dismiss call ends it.
            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return dialog
        }
    }
}
