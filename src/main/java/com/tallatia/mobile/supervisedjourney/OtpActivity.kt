/*
 * Hosts the staff one-time-password login screen. It sets up a toolbar with an up button, shows
 * the "logo" URL from the launching intent in the header, and stores that same URL in the shared
 * session's logo_url. Up navigation first asks the hosted StaffOtpLoginFragment which page it is
 * showing.
 */
package com.tallatia.mobile.supervisedjourney

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.ImageView

import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.supervisedjourney.views.StaffOtpLoginFragment
import com.squareup.picasso.Picasso

class OtpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        if (intent.hasExtra("logo")) {
            val imageView: ImageView = findViewById(R.id.iv_supervisedjourney_staff_otp_logo)
            val url: String = intent.getStringExtra("logo")
            loadUrl(imageView, url)
            // The session keeps the logo URL even when it is empty, though nothing is drawn in
            // that case.
            SupervisedJourneySessionManager.getInstance().session.logo_url = intent.getStringExtra("logo")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_supervisedjourney_otp)
        if (fragment is StaffOtpLoginFragment) {
            // From the second page, go back to the first one instead of leaving the activity
            when (fragment.currentPage) {
                2 -> {
                    fragment.loadPage(1)
                    return true
                }
            }
        }
        // Reached on any page other than 2, or when the fragment is missing or of another type, so
        // up then behaves exactly like back.
        onBackPressed()
        return true
    }

    private fun loadUrl(view: ImageView, url: String) {
        if (url.length > 0)
            Picasso.with(view.context).load(url).into(view)
    }

}
