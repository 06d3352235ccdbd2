/*
 * Inflates the getting-started layout and applies Montserrat fonts to its views: bold for the app
 * label, regular for the loading text, the label and both buttons. Wider letter spacing is added
 * to the label only on API 21 and later.
 */
package com.tallatia.mobile.verifime

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

class GettingStartedActivityFragment : Fragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		val view = inflater.inflate(R.layout.fragment_getting_started, container, false)

		val verifimeLabel = view.findViewById<TextView>(R.id.tv_verifime_label)
		val loading = view.findViewById<TextView>(R.id.tv_getting_started_loading)
		val gettingStartedLabel = view.findViewById<TextView>(R.id.tv_getting_started_label)
		val btnScanQR = view.findViewById<Button>(R.id.button_scan_qr_code)
		val btnEnterCode = view.findViewById<Button>(R.id.button_enter_code)

		// activity!! throws if the fragment is detached; onCreateView runs while it is attached,
		// so the assets are available here.
		val montserratBold = Typeface.createFromAsset(activity!!.assets, "fonts/Montserrat_Bold.ttf")
		val montserratRegular = Typeface.createFromAsset(activity!!.assets, "fonts/Montserrat_Regular.ttf")
		verifimeLabel.typeface = montserratBold
		loading.typeface = montserratRegular
		gettingStartedLabel.typeface = montserratRegular
		btnEnterCode.typeface = montserratRegular
		btnScanQR.typeface = montserratRegular

		// TextView.letterSpacing exists only from API 21, so older devices keep the default
		// spacing; 0.5f is measured in ems.
		if (Build.VERSION.SDK_INT >= 21) {
			verifimeLabel.letterSpacing = 0.5f
		}

		return view
	}
}
