/*
 * Shows the connection settings screen with a toolbar whose up button acts as back. When the
 * launching intent carries a "logo" extra, it loads that image URL into the header logo with
 * Picasso.
 */
package com.tallatia.mobile.supervisedjourney

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.ImageView

import com.squareup.picasso.Picasso

class ConnectionSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connectionsettings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        if (intent.hasExtra("logo")) {
            val imageView: ImageView = findViewById(R.id.iv_supervisedjourney_connection_settings_logo)
            val url: String = intent.getStringExtra("logo")
            loadUrl(imageView, url)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up goes through the normal back handling and reports the event as handled.
        onBackPressed()
        return true
    }

    private fun loadUrl(view: ImageView, url: String) {
        // An empty logo string loads nothing, so the image view keeps whatever the layout gives
        // it.
        if (url.length > 0)
            Picasso.with(view.context).load(url).into(view)
    }

}
