/*
 * Serves as the app's entry screen and picks one of two flows at startup. A user with a stored
 * supervised-journey login has the session's wifi-only option and translations applied, then goes
 * on to applicant management. Anyone else sees a swipe guide of four PlaceholderFragment pages
 * supplied by SectionsPagerAdapter. While the guide is up, a pending Firebase dynamic link, if
 * present, skips the guide and hands its query parameters to GettingStartedActivity. The indicator
 * images, the adapter's page count and the fragment's section numbers all rely on the same four
 * positions, 0 to 3.
 */
package com.tallatia.mobile.verifime

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.tallatia.mobile.app.BuildConfig
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.datasdk.DataManager
import com.tallatia.mobile.onboardingsdk.models.ValidateApplicationId
import com.tallatia.mobile.supervisedjourney.ManageApplicantsActivity
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import com.tallatia.mobile.verifime.utils.TranslationUtils

import kotlinx.android.synthetic.main.activity_guide.*
import kotlinx.android.synthetic.main.fragment_guide.view.*

import java.io.File

class GuideActivity : AppCompatActivity() {
    val TAG = GuideActivity::class.java.simpleName
    /**
     * Assigned only on the guide path and stays null for logged-in users; the indicator click
     * handler that dereferences it is installed only after it is assigned.
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        // The stored login flag is read from the core info, so it is loaded first.
        TallatiaCoreInfo.initCoreInfo(applicationContext)
        if (SupervisedJourneySessionManager.getInstance().isLoggedIn()) {
            val sessionData = SupervisedJourneySessionManager.getInstance().loadStoredSession(applicationContext)
            // Copies the stored session's wifi-only choice into the shared data manager's client
            // options before either translations or the next screen are set up.
            DataManager.getInstance(applicationContext).clientOptions.setWifiOnly(sessionData.isWifiOnly)
            // Translations are looked up in a folder under the app's private files directory;
            // loadTranslations appends the app code file name to it.
            val destinationDir = applicationContext.getFilesDir().getAbsolutePath() + "/translations"
            loadTranslations(destinationDir, sessionData.appCode)
            loadSupervisedJourney()
        } else {
            // Without a stored login, the guide pager is built, and any pending dynamic link is
            // checked as the last step of that setup.
            loadGuideActivity()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_guide, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; every other item falls through to
            // the default handling.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun loadGuideActivity() {
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter

        container.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Maps the selected page to its indicator image: positions 0 to 3 use indicator images
            // 1 to 4, and any other position keeps the first image assigned just above.
            override fun onPageSelected(position: Int) {
                var drawable: Drawable? = resources.getDrawable(R.drawable.slide_indicator1)
                System.out.print("state: " + position)
                when (position) {
                    0 -> {
                        drawable = resources.getDrawable(R.drawable.slide_indicator1)
                    }

                    1 -> drawable = resources.getDrawable(R.drawable.slide_indicator2)
                    2 -> drawable = resources.getDrawable(R.drawable.slide_indicator3)
                    3 -> drawable = resources.getDrawable(R.drawable.slide_indicator4)
                }
                iv_slide_indicator.setImageDrawable(drawable)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // The button font is loaded from the bundled assets each time the guide is set up.
        val typeface = Typeface.createFromAsset(assets, "fonts/Montserrat_Regular.ttf")
        btn_get_started.typeface = typeface
        btn_get_started.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Starting onboarding also finishes this activity, so pressing back does not
                // return to the guide.
                val intent = Intent(applicationContext, GettingStartedActivity::class.java)
                startActivity(intent)
                finish()
            }

        })

        iv_slide_indicator.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Tapping the indicator advances one page with a smooth scroll, comparing the
                // current page with the adapter's fixed count of 4.
                if (container.currentItem < mSectionsPagerAdapter!!.count) {
                    container.setCurrentItem(container.currentItem + 1, true)
                }
            }

        })
        // Dynamic links are checked only on the guide path, after the pager and buttons are ready.
        getDynamicLinks()
    }

    private fun loadSupervisedJourney() {
        val intent: Intent = Intent(applicationContext, ManageApplicantsActivity::class.java)
        // NEW_TASK together with CLEAR_TASK clears the current task, including this activity,
        // before the applicant screen starts, so no finish call is made here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The applicant screen receives the session's logo URL and a flag asking for PIN entry.
        intent.putExtra("logo", SupervisedJourneySessionManager.getInstance().session.logo_url)
        intent.putExtra("request_PIN", true)
        startActivity(intent)
    }

    private fun getDynamicLinks() {
        // Resolves a pending dynamic link from the launching intent; both listeners are registered
        // against this activity, so they are removed once it stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    // Get deep link from result (may be null if no link is found)
                    var deepLink: Uri? = null
                    // A null result means no link was found, and the guide stays on screen.
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.link
                        Log.d(TAG, "deepLink: " + deepLink)
                        val appCode = pendingDynamicLinkData.link.getQueryParameter("application_code")
                        val applicationId = pendingDynamicLinkData.link.getQueryParameter("application_id")
                        val partnerScriptId = pendingDynamicLinkData.link.getQueryParameter("partner_script_id")
                        val pattern = pendingDynamicLinkData.link.getQueryParameter("pattern")
                        // Each of the four query parameters is copied into the config only when it
                        // is present and non-empty; absent or empty ones leave that field as the
                        // newly built object holds it. For example, a link with
                        // application_code=ABC and an empty pattern sets only app_code.
                        val deeplinkConfig = ValidateApplicationId()
                        if (appCode != null && appCode.length > 0) {
                            deeplinkConfig.app_code = appCode
                        }
                        if (partnerScriptId != null && partnerScriptId.length > 0) {
                            deeplinkConfig.partner_script_id = partnerScriptId
                        }
                        if (applicationId != null && applicationId.length > 0) {
                            deeplinkConfig.application_id = applicationId
                        }

                        if (pattern != null && pattern.length > 0) {
                            deeplinkConfig.pattern = pattern
                        }
                        // The config is passed as the deeplink_config extra, and this activity
                        // finishes, so the guide is skipped.
                        val intent = Intent(applicationContext, GettingStartedActivity::class.java)
                        intent.putExtra("deeplink_config", deeplinkConfig)
                        startActivity(intent)
                        finish()
                    }
                }
                .addOnFailureListener(this) { e -> Log.w(TAG, "getDynamicLink:onFailure", e) }
    }

    /**
     * Builds one PlaceholderFragment per page and passes the page position as its section number.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position)
        }

        override fun getCount(): Int {
            // Show 4 total pages.
            return 4
        }
    }

    /**
     * Builds each guide page from its section number argument. It must be created through
     * newInstance, because onCreateView reads the arguments with a non-null assertion.
     */
    class PlaceholderFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_guide, container, false)
            // These app name strings are the defaults, so a section number outside 0 to 3 shows
            // them with no image.
            var sectionLabel: String? = resources.getString(R.string.global_txt_msg_info_app_name)
            var sectionSublabel = resources.getString(R.string.global_txt_msg_info_app_name_sublabel)
            var imgDrawable: Drawable? = null

            if (arguments!!.getInt(ARG_SECTION_NUMBER) == 0) {
                // letterSpacing exists from Lollipop (API 21), so older devices keep the default
                // spacing on the first page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rootView.tv_section_label.letterSpacing = 0.5f
                }
                val appName = BuildConfig.FLAVOR_brand.toLowerCase()
                // The first page picks its logo by brand flavor. The matching brand shows the
                // label above its logo; any other brand shows a different logo with the label
                // hidden.
                if (appName.contains("verifime")) {
                    imgDrawable = resources.getDrawable(R.drawable.verifime_logo)
                } else {
                    imgDrawable = resources.getDrawable(R.drawable.logo_lenddoefl)
                    sectionLabel = null
                }
            } else if (arguments!!.getInt(ARG_SECTION_NUMBER) == 1) {
                sectionLabel = resources.getString(R.string.global_txt_msg_quick_and_easy_guide_label)
                sectionSublabel = resources.getString(R.string.global_txt_msg_quick_and_easy_guide_sublabel)
                imgDrawable = resources.getDrawable(R.drawable.hourglass)
            } else if (arguments!!.getInt(ARG_SECTION_NUMBER) == 2) {
                sectionLabel = resources.getString(R.string.global_txt_msg_flexible_guide_label)
                sectionSublabel = resources.getString(R.string.global_txt_msg_flexible_guide_sublabel)
                imgDrawable = resources.getDrawable(R.drawable.flexible)
            } else if (arguments!!.getInt(ARG_SECTION_NUMBER) == 3) {
                sectionLabel = resources.getString(R.string.global_txt_msg_safe_and_secure_guide_label)
                sectionSublabel = resources.getString(R.string.global_txt_msg_safe_and_secure_guide_sublabel)
                imgDrawable = resources.getDrawable(R.drawable.secure)
            }


            rootView.tv_section_sublabel.text = sectionSublabel
            // A missing label is made INVISIBLE, so it keeps its space in the layout, while a
            // missing image is made GONE and takes no space.
            if (sectionLabel == null) {
                rootView.tv_section_label.visibility = View.INVISIBLE
            } else {
                rootView.tv_section_label.text = sectionLabel
            }

            if (imgDrawable == null) {
                rootView.iv_guide_logo.visibility = View.GONE
            } else {
                rootView.iv_guide_logo.setImageDrawable(imgDrawable)
            }


            // The heading uses the bold font and the sublabel the regular one; activity!! assumes
            // the fragment is attached while its view is created.
            val typeface = Typeface.createFromAsset(activity!!.assets, "fonts/Montserrat_Bold.ttf")
            val typeface_secondary = Typeface.createFromAsset(activity!!.assets, "fonts/Montserrat_Regular.ttf")
            rootView.tv_section_label.typeface = typeface
            rootView.tv_section_sublabel.typeface = typeface_secondary
            return rootView
        }

        companion object {
            /**
             * The argument key is shared by newInstance, which writes the section number, and
             * onCreateView, which reads it.
             */
            private var ARG_SECTION_NUMBER = "section_number"
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }

    private fun loadTranslations(dir: String, appCode: String) {
        // For example, a dir ending in /translations with app code ABC gives a path ending in
        // /translations/ABC.json.
        val translationFile = File(dir + "/" + appCode + ".json")
        // If the downloaded file cannot be used, a bundled English file is chosen by brand flavor;
        // when neither brand string matches, no translation is loaded at all.
        if (!TranslationUtils.initializeFromDownloadedFile(applicationContext, translationFile)) {
            Log.e(TAG, "No translation file downloaded")
            val appName = BuildConfig.FLAVOR_brand.toLowerCase()

            if (appName.contains("verifime")) {
                TranslationUtils.initialize(applicationContext, "translations/verifime_default_en.json")
                Log.d(TAG, "Loading default translation... verifime_default_en.json")
            } else if (appName.toLowerCase().contains("lenddoefl")) {
                TranslationUtils.initialize(applicationContext, "translations/lenddoefl_default_en.json")
                Log.d(TAG, "Loading default translation... lenddoefl_default_en.json")
            }
        }
    }
}
