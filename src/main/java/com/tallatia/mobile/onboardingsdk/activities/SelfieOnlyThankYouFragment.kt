/*
 * Builds the final screen of the selfie-only flow. It inflates fragment_thankyou, hooks its button
 * to the hosting SelfieOnlyActivity, and styles the screen with the font and primary colour from
 * the OnboardingConfiguration singleton. The click handler and onResume both cast getActivity() to
 * SelfieOnlyActivity, so this fragment must be hosted by that activity or a ClassCastException
 * follows. Each time it resumes, it hides the activity's toolbar and clears the system UI flags.
 */
package com.tallatia.mobile.onboardingsdk.activities

import android.graphics.Color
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

class SelfieOnlyThankYouFragment : Fragment() {
    private val TAG = javaClass.simpleName

    // ------------------------------------------
    // fragment_lifecycle
    // ------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var layout = inflater.inflate(R.layout.fragment_thankyou, container, false)

        // The flag is read at click time, so each tap takes exactly one of the two exits from the
        // flow.
        layout.findViewById<Button>(R.id.btn_thankyou_selfie).setOnClickListener {
            val activity = (getActivity() as SelfieOnlyActivity)
            // Only send the upload step complete call if necessary
            if (activity.shouldCallUploadStepComplete) {
                activity.sendPostOnboardingUploadStepComplete()
            }
            else {
                activity.closeSelfie()
            }
        }

        // Update font
        val font = OnboardingConfiguration.getInstance().theme.font

        // An empty font setting skips this block. A missing or bad asset makes createFromAsset
        // throw before any view is changed, so the layout keeps its default typeface.
        if (!font.isEmpty()) {
            try {
                val typeface = Typeface.createFromAsset(getActivity()?.assets, font)
                layout.findViewById<Button>(R.id.btn_thankyou_selfie).typeface = typeface
                layout.findViewById<TextView>(R.id.tv_thankyou_title_selfie).setTypeface(typeface)
                layout.findViewById<TextView>(R.id.tv_thankyou_caption_selfie).setTypeface(typeface)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Update theme
        layout.findViewById<ImageView>(R.id.img_thankyou_document_logo)
                .setColorFilter(
                        Color.parseColor(OnboardingConfiguration.getInstance().theme.primary_color),
                        android.graphics.PorterDuff.Mode.MULTIPLY
                )

        // The `!!` throws if the fragment is no longer attached to an activity when the view is
        // created.
        layout.findViewById<Button>(R.id.btn_thankyou_selfie).background =
            ButtonUtils.makeButtonBackgroundStateListDrawable(getActivity()?.applicationContext!!)

        return layout
    }

    override fun onResume() {
        super.onResume()
        val activity = getActivity() as SelfieOnlyActivity
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.GONE

        // Reshow the status bar and nav bar
        val decorView = activity.getWindow().decorView
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every hide and fullscreen flag on the
        // decor view at once.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

}
