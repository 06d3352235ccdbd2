/*
 * Shows the last screen of the liveness flow and hands the finishing action back to the hosting
 * LivenessActivity. Its button posts the upload-step-complete call or just closes, depending on
 * the activity's shouldCallUploadStepComplete flag, the same choice back press makes on this page.
 * onCreateView applies the configured font, primary-colour tint and button background. onResume
 * hides the toolbar and leaves fullscreen mode.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.tallatia.mobile.R
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration

class LivenessThankYouFragment : Fragment() {

    private val TAG = javaClass.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_thankyou, container, false)

        rootView.findViewById<Button>(R.id.btn_thankyou_selfie).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The host must be a LivenessActivity, or this cast throws when the button is
                // clicked.
                if ((activity as LivenessActivity).shouldCallUploadStepComplete) {
                    (activity as LivenessActivity).sendPostOnboardingUploadStepComplete()
                } else {
                    (activity as LivenessActivity).closeLiveness()
                }
            }
        })

        val font = OnboardingConfiguration.getInstance().theme.font
        // The font is an asset path, and an empty value keeps the default typefaces. A load
        // failure is caught and printed, leaving the remaining views unchanged.
        if (font.isNotEmpty()) {
            try {
                val typeface = Typeface.createFromAsset(activity?.assets, font)
                val btnLivenessThankYou = rootView.findViewById<Button>(R.id.btn_thankyou_selfie)
                btnLivenessThankYou.typeface = typeface
                val tvTItle = rootView.findViewById<TextView>(R.id.tv_thankyou_title_selfie)
                tvTItle.typeface = typeface
                val tvCaption = rootView.findViewById<TextView>(R.id.tv_thankyou_caption_selfie)
                tvCaption.typeface = typeface
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        val cameraCardResult = rootView.findViewById<ImageView>(R.id.img_thankyou_document_logo)
        // MULTIPLY tints the logo image with the theme's primary colour.
        cameraCardResult.setColorFilter(Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color), PorterDuff.Mode.MULTIPLY)

        val btnLivenessThankYou = rootView.findViewById<Button>(R.id.btn_thankyou_selfie)
        // Requires the fragment to be attached, because the !! throws when activity is null.
        btnLivenessThankYou.background = ButtonUtils.makeButtonBackgroundStateListDrawable(activity?.applicationContext!!)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.visibility = View.GONE
        // Clears the fullscreen flag that the activity set for the detection screen.
        activity?.window!!.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
