/*
 * Shows a web page in a WebView under a toolbar themed from VerifiMe2Manager's style, taking the
 * page title and address from the launching intent's "title" and "url" extras. onCreate sets the
 * layout, status bar and toolbar, and then initWidget reads the extras, configures the WebView and
 * loads the page. The toolbar's home arrow closes the screen.
 */
package com.tallatia.mobile.verifime

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.animation.AnimationUtils
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewActivity : AppCompatActivity() {

    private var title: String? = null
    private var url: String? = null

    private var web_view: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //  set layout
        setContentView(com.tallatia.mobile.verifime.R.layout.activity_web_view)

        // Because of the !!, the manager's style must have primary_dark_color set before this
        // activity starts, or onCreate throws.
        UIUtils.changeStatusBarColor(this@WebViewActivity, VerifiMe2Manager.getInstance(getApplicationContext()).style.primary_dark_color!!)

        findViewById<Toolbar>(com.tallatia.mobile.app.R.id.toolbar_web_view).setTitleTextColor(Color.parseColor("#ffffff"))
        findViewById<Toolbar>(com.tallatia.mobile.app.R.id.toolbar_web_view).setBackgroundColor(Color.parseColor(VerifiMe2Manager.getInstance(getApplicationContext()).style.primary_color))
        // This must run before initWidget, which reads supportActionBar to set the title and the
        // up arrow.
        setSupportActionBar(findViewById<Toolbar>(com.tallatia.mobile.app.R.id.toolbar_web_view))

        initWidget()
    }

    private fun initWidget() {
        val arguments = getIntent()
        // When the intent has no extras, title and url keep their null defaults, so the action bar
        // gets no title.
        if (arguments.getExtras() != null) {
            title = getIntent().getStringExtra("title")
            url = getIntent().getStringExtra("url")
        }

        val action_bar = supportActionBar
        if (action_bar != null) {
            action_bar.title = title
            action_bar.setDisplayHomeAsUpEnabled(true)
        }

        web_view = findViewById(com.tallatia.mobile.verifime.R.id.web_view)
        web_view!!.settings.useWideViewPort = true
        web_view!!.settings.javaScriptEnabled = true
        web_view!!.settings.domStorageEnabled = true
        web_view!!.settings.databaseEnabled = true
        web_view!!.webChromeClient = object:WebChromeClient() {
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                return super.onJsAlert(view, url, message, result)
            }
        }
        // Every link is loaded in this same WebView, and returning true tells the WebView the
        // navigation is already handled, so no external browser is opened.
        web_view!!.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }
        }

        //animate the loading of web view
        //and start the web view which loads the intended webpage
        web_view!!.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in))
        web_view!!.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The up arrow enabled in initWidget arrives as android.R.id.home. Finishing returns to
        // whichever screen launched this one.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
