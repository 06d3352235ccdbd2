/*
 * Shows the staff profile form under a toolbar with Up navigation, loads the logo from the
 * optional "logo" extra, and gets the SupervisedJourneyDatabase instance when the screen is
 * created.
 */
package com.tallatia.mobile.supervisedjourney

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.ImageView

import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.squareup.picasso.Picasso

class StaffProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_profile_form)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        if(intent.hasExtra("logo")) {
            findViewById<ImageView>(R.id.iv_supervisedjourney_staffprofile).loadUrl(intent.getStringExtra("logo"))
        }

        SupervisedJourneyDatabase.getInstance(applicationContext)
    }

    /**
     * Up is handled the same way as the system Back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * An empty URL is skipped, so Picasso loads nothing and the ImageView keeps its current
     * content.
     */
    private fun ImageView.loadUrl(url: String) {
        if (url.isNotEmpty()) {
            Picasso.with(context).load(url).into(this)
        }
    }
}
