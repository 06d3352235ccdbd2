/*
 * Shows a screen where the user enters an application ID, styled from VerifiMe2Manager's theme and
 * translated strings. On submit, the ID is stored on VerifiMe2Manager and AuthV3ApiManager checks
 * whether it is a duplicate. A non-duplicate answer logs an analytics event and opens HomeActivity
 * as a new task. A duplicate, an error or a failure shows a toast and re-enables the input. The
 * submit listener is set before the intent extra triggers callOnClick, so an ID passed in the
 * launching intent is submitted at once.
 */
package com.tallatia.mobile.verifime

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonParser
import com.tallatia.mobile.app.BuildConfig
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.verifime.utils.TranslationUtils
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_enter_application_id.*

class EnterApplicationIdActivity : AppCompatActivity() {

	// Log tag taken from the runtime class's simple name.
	private val TAG = javaClass.simpleName

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_enter_application_id)
		val montserratRegular = Typeface.createFromAsset(assets, "fonts/Montserrat_Regular.ttf")

		// The status bar and toolbar colours are applied only when the style supplies them;
		// otherwise the layout defaults stay and an error is logged.
		if (VerifiMe2Manager.getInstance(applicationContext).style.primary_dark_color != null)
			UIUtils.changeStatusBarColor(this, VerifiMe2Manager.getInstance(applicationContext).style.primary_dark_color)
		else Log.e(TAG, "Application Theme value was null!")

		if (VerifiMe2Manager.getInstance(applicationContext).style.primary_color != null) {
			Log.d(TAG, "PRIMARY COLOR" + VerifiMe2Manager.getInstance(applicationContext).style.primary_color)
			// Color.parseColor throws IllegalArgumentException for a string it can't parse, so the
			// style value must be a colour string such as "#RRGGBB".
			toolbar.setBackgroundColor(Color.parseColor(VerifiMe2Manager.getInstance(applicationContext).style.primary_color))
		}
		else Log.e(TAG, "Application Theme value was null!")
		// Clears the action bar's own title so only the toolbar_title TextView shows the
		// translated title.
		toolbar.title = ""
		toolbar.findViewById<TextView>(R.id.toolbar_title).apply {
			text = TranslationUtils.translate("title_enter_application_id")
			setTextColor(Color.parseColor("#ffffff"))
			typeface = montserratRegular

		}

		// setSupportActionBar must run before supportActionBar is read; the !! below relies on it
		// being non-null after this call.
		setSupportActionBar(toolbar)
		supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		supportActionBar!!.setDisplayShowHomeEnabled(true)
		if (VerifiMeApplication.themes != null) {
			loadUrl(iv_enterappid_logo, VerifiMeApplication.themes.logo)
		} else Log.e(TAG, "Logo was null!")
		tv_appid_pleaseenter.text = TranslationUtils.translate("please_enter_your_application_id")
		btn_enterappid_submit.text = TranslationUtils.translate("submit")
		btn_enterappid_submit.background = UIUtils.makeButtonBackgroundStateListDrawable(applicationContext)
		btn_enterappid_submit.setOnClickListener(object: View.OnClickListener {
			override fun onClick(view: View?) {

				// Both controls are disabled first so another tap can't send a second request
				// while one is pending; every path that doesn't navigate away enables them again.
				btn_enterappid_submit.isEnabled = false
				tedt_applicationid.isEnabled = false
				// isBlank treats whitespace-only input such as "   " as empty, so no request is
				// sent.
				if (tedt_applicationid.text.toString().isBlank()) {
					Toast.makeText(applicationContext, TranslationUtils.translate("this_field_is_required"), Toast.LENGTH_SHORT).show()
					btn_enterappid_submit.isEnabled = true
					tedt_applicationid.isEnabled = true
				}
				else {
					val applicationId = tedt_applicationid.text.toString()
					// The ID is stored on the manager before the check, so it stays set even when
					// the check reports a duplicate or fails.
					VerifiMe2Manager.getInstance(applicationContext).applicationId = applicationId
					AuthV3ApiManager.getInstance(applicationContext).getCheckDuplicateAppId(applicationContext,
							VerifiMe2Manager.getInstance(applicationContext).partnerScriptId,
							applicationId, object: OnTallatiaQueryCompleteListener {
						override fun onComplete(result: String) {
							val parser = JsonParser()
							val json = parser.parse(result)
							// Expects a JSON object with a boolean "duplicate" field, e.g.
							// {"duplicate":false} leads to HomeActivity; a non-object response or
							// a missing field throws here.
							val isDuplicate = json.asJsonObject.getAsJsonPrimitive("duplicate").asBoolean
							if (!isDuplicate) {
								val params = Bundle()
								params.putString("id", VerifiMe2Manager.getInstance(applicationContext).applicationId)

								FirebaseAnalytics.getInstance(this@EnterApplicationIdActivity)
										.logEvent("app_id_inputted", params)

								val homeIntent = Intent(applicationContext, HomeActivity::class.java)
								// CLEAR_TASK together with NEW_TASK clears the current task, so
								// Back from HomeActivity does not return to this screen.
								homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
								startActivity(homeIntent)
							} else {
								// UI changes are posted with runOnUiThread because the callback
								// may arrive off the main thread.
								runOnUiThread {
									Toast.makeText(applicationContext, "Invalid Application ID", Toast.LENGTH_LONG).show()
									btn_enterappid_submit.isEnabled = true
									tedt_applicationid.isEnabled = true
								}
							}
						}

						override fun onError(statusCode: Int, error: String?) {
							runOnUiThread {
								Toast.makeText(applicationContext, "Application ID Error! " + error, Toast.LENGTH_LONG).show()
								btn_enterappid_submit.isEnabled = true
								tedt_applicationid.isEnabled = true
							}
						}

						override fun onFailure(throwable: Throwable?) {
							runOnUiThread {
								Toast.makeText(applicationContext, "Application ID Failure! " + throwable!!.message, Toast.LENGTH_LONG).show()
								btn_enterappid_submit.isEnabled = true
								tedt_applicationid.isEnabled = true
							}
						}
					})
				}
			}
		})

		// The click listener is already set, so callOnClick submits the ID from the intent right
		// away through the same validation and check.
		if (intent.hasExtra("application_id")) {
			tedt_applicationid.setText(intent.getStringExtra("application_id"))
			btn_enterappid_submit.callOnClick()
		} else {
			//AUTOFILL FOR DEBUG PURPOSES
			val flavor = BuildConfig.FLAVOR
			val prefix = flavor.toLowerCase()
			// Only flavors whose lowercased name contains "qa" get a prefilled value; other builds
			// leave the field empty.
			if (prefix.contains("qa")) tedt_applicationid.setText(TallatiaCoreInfo.generateApplicationId("qa-", 10))
		}
		btn_enterappid_submit.typeface = montserratRegular
		tedt_applicationid.typeface = montserratRegular
		tv_appid_pleaseenter.typeface = montserratRegular
	}

	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return true
	}

	private fun loadUrl(imageView: ImageView, url: String) {
		// An empty url skips the Picasso load and leaves the ImageView unchanged.
		if (url.isNotEmpty()) {
			Picasso.with(imageView.context).load(url).into(imageView)
		}
	}
}
