/*
 * Drives the app's screens end to end under Robolectric against a local stub server loaded from
 * partners.json: from the enter-code button on GettingStarted, through code and application-id
 * entry, to Home and the screens it opens. Each screen is built by hand from the Intent the
 * previous one started, because Robolectric records started activities instead of launching them.
 * next polls for that Intent while advancing the main looper, and await fails after twenty
 * seconds. Analytics events are read back from FirebaseAnalytics.logged, and requests from the
 * server's record; the Companion's step-one flag is cleared before each test.
 */
package com.tallatia.mobile.verifime;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.tallatia.mobile.datasdk.DataManager;
import com.tallatia.mobile.onboardingsdk.models.FormDataCollector;
import com.tallatia.mobile.stubs.StubServer;
import com.tallatia.mobile.supervisedjourney.OtpActivity;
import com.tallatia.mobile.verifime.callbacks.VerifiMeCallback;
import com.tallatia.mobile.verifime.models.UserApplicationFormData;
import com.tallatia.mobile.verifime.models.VerifiMeStepsConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** From "Enter code" on GettingStarted through EnterCode, EnterApplicationId, Home and its screens (V5-V7, V9-V11). */
@RunWith(RobolectricTestRunner.class)
public class ApplicationFlowTest {
    /**
     * A new server is started for each test. One test replaces it with a server on edited data,
     * and tearDown stops whichever one is current.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("stubs/data/partners.json"));
        // The Companion flag outlives a single test, so each test starts with step one not
        // completed.
        VerifiMeStepsConfiguration.Companion.setStep1_isCompleted(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the clock run too, for the delayed messages of background loopers (Picasso's batches). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 20 s of wall time. Each round also advances the paused
        // main-looper clock by 50 ms, so delayed posts fire roughly in step with real time while
        // background threads finish.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Returns the next Intent the activity started. The one-element array lets the lambda keep
     * what it found. getNextStartedActivity removes the Intent from Robolectric's queue, so each
     * call consumes one start.
     */
    static Intent next(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the returned screen is laid out
     * and accepts clicks.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The launcher's next screen, once it has the service token. */
    static GettingStartedActivity gettingStarted() throws InterruptedException {
        GettingStartedActivity activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        // isShown is false while any ancestor is hidden, so this also waits for the layout that
        // holds the button.
        await(activity.findViewById(R.id.button_enter_code)::isShown);
        return activity;
    }

    /**
     * Returns the bundle of the last logged event with this name, or null if there is none. Each
     * later match replaces the earlier one, so a repeated event reports its latest parameters.
     */
    static Bundle event(String name) {
        Bundle last = null;
        for (Pair<String, Bundle> e : FirebaseAnalytics.logged) {
            last = e.first.equals(name) ? e.second : last;
        }
        return last;
    }

    /**
     * Types the text, clicks the button and returns the Intent the click starts, possibly after
     * network calls. It fails through await if nothing starts within 20 s.
     */
    private static Intent submit(Activity activity, int input, String text, int button) throws InterruptedException {
        ((EditText) activity.findViewById(input)).setText(text);
        activity.findViewById(button).performClick();
        return next(activity);
    }

    private static EnterCodeActivity enterCode() throws InterruptedException {
        GettingStartedActivity start = gettingStarted();
        start.findViewById(R.id.button_enter_code).performClick();
        return open(EnterCodeActivity.class, next(start));
    }

    private static HomeActivity home() throws InterruptedException {
        // The default code and id used by most tests. The assertions on Acme's title, colour, logo
        // and translations depend on this pair.
        return home("ACME01", "ACME-000777");
    }

    private static HomeActivity home(String code, String applicationId) throws InterruptedException {
        // Two hops: submitting the code starts EnterApplicationId, and submitting the id there
        // starts Home.
        EnterApplicationIdActivity screen = open(EnterApplicationIdActivity.class, submit(enterCode(), R.id.tedt_applicationcode, code, R.id.btn_entercode_submit));
        return open(HomeActivity.class, submit(screen, R.id.tedt_applicationid, applicationId, R.id.btn_enterappid_submit));
    }

    @Test
    public void codeLoadsPartnerAndOpensApplicationId() throws Exception {
        Intent next = submit(enterCode(), R.id.tedt_applicationcode, "ACME01", R.id.btn_entercode_submit);
        assertEquals(EnterApplicationIdActivity.class.getName(), next.getComponent().getClassName());
        // get(1) is the second request the server recorded for the partner's applications path; it
        // must carry q=themes. The workflow script must be fetched exactly once.
        assertEquals(200, server.received("/translations/ACME01.json").get(0).code);
        assertEquals("themes", server.received("/applications/ACME01").get(1).query.get("q"));
        assertEquals(1, server.received("/partnerscripts/workflow/ps-acme-kyc").size());
        assertEquals("ACME01", event("app_code_inputted").getString("code"));
        EnterApplicationIdActivity screen = open(EnterApplicationIdActivity.class, next);
        // The toolbar title comes from the partner data the stub serves.
        assertEquals("Your Acme application", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void partnerWithoutThemeOpensApplicationIdInDefaultColours() throws Exception {
        // Loads the stub data, replaces ACME01's themes with an empty array and serves a temporary
        // copy, so only this test sees a partner without a theme.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/data/partners.json")), UTF_8)).getAsJsonObject();
        data.getAsJsonObject("applications").getAsJsonObject("ACME01").add("themes", new JsonArray());
        File file = File.createTempFile("partners", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(UTF_8));
        // The first server is stopped before the replacement starts; tearDown then stops the
        // replacement.
        server.stop();
        server = StubServer.start(file);
        Intent next = submit(enterCode(), R.id.tedt_applicationcode, "ACME01", R.id.btn_entercode_submit);
        assertEquals(EnterApplicationIdActivity.class.getName(), next.getComponent().getClassName());
        // With no theme, the manager's style holds #3d7ab9 as its primary colour.
        assertEquals("#3d7ab9", VerifiMe2Manager.Companion.getInstance(RuntimeEnvironment.getApplication()).getStyle().primary_color);
    }

    @Test
    public void supervisedCodeOpensOtpLogin() throws Exception {
        // ACMEFIELD leads to the OTP login instead of the application-id screen, and the partner
        // logo URL is passed as the "logo" extra.
        Intent next = submit(enterCode(), R.id.tedt_applicationcode, "ACMEFIELD", R.id.btn_entercode_submit);
        assertEquals(OtpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://files.example/logos/acme.png", next.getStringExtra("logo"));
    }

    @Test
    public void emptyOrUnknownCodeAndUsedIdAreRefused() throws Exception {
        EnterCodeActivity code = enterCode();
        Button button = code.findViewById(R.id.btn_entercode_submit);
        // With no text, the toast is checked at once, with no waiting.
        button.performClick();
        assertEquals("Code can not be empty", ShadowToast.getTextOfLatestToast());

        ((EditText) code.findViewById(R.id.tedt_applicationcode)).setText("NOPE");
        button.performClick();
        // Waits for both the error dialog and the re-enabled button, so the form is idle again
        // before its state is checked.
        await(() -> button.isEnabled() && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("APPLICATION_NOT_FOUND"));
        assertTrue(code.findViewById(R.id.tedt_applicationcode).isEnabled());
        assertNull(shadowOf(code).getNextStartedActivity());

        // The same code screen is used again, this time with a valid code, to reach the id screen.
        EnterApplicationIdActivity id = open(EnterApplicationIdActivity.class, submit(code, R.id.tedt_applicationcode, "ACME01", R.id.btn_entercode_submit));
        ((EditText) id.findViewById(R.id.tedt_applicationid)).setText("ACME-000001");
        id.findViewById(R.id.btn_enterappid_submit).performClick();
        // ACME-000001 is refused: the duplicate check is called exactly once, a toast appears, and
        // no screen starts.
        await(() -> "Invalid Application ID".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.received("/service/checkDuplicateAppId/ps-acme-kyc/ACME-000001").size());
        assertNull(shadowOf(id).getNextStartedActivity());
    }

    @Test
    public void newApplicationIdOpensHomeInPartnerLogoAndColours() throws Exception {
        // A fresh Picasso: downloads of earlier tests may still wait on their servers (or on the paused clock).
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // The static field is set to null through reflection, so the next use of Picasso builds a
        // new instance.
        picasso.set(null, null);
        // Picasso fetches the partner's logo with the platform's own trust, as a device trusts the partner's file host.
        KeyStore ca = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty key store, and only the stub server's CA certificate is
        // added to it.
        ca.load(null);
        try (InputStream in = new FileInputStream("stubs/certs/ca.pem")) {
            ca.setCertificateEntry("stub", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(ca);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // This sets the process-wide default factory, so every HttpsURLConnection created
        // afterwards in this JVM trusts this CA unless it sets its own factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HomeActivity home = home();
        assertEquals(1, server.received("/service/checkDuplicateAppId/ps-acme-kyc/ACME-000777").size());
        assertEquals("ACME-000777", event("app_id_inputted").getString("id"));
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The cast requires the toolbar background to be a ColorDrawable; its colour must be
        // Acme's #1e6f5c.
        assertEquals(Color.parseColor("#1e6f5c"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals("Acme Lending", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
        ImageView logo = home.findViewById(R.id.iv_home_logo);
        // The logo loads asynchronously, so the test waits for a drawable and then checks that the
        // stub served the image.
        await(() -> logo.getDrawable() != null);
        assertFalse(server.received("/logos/acme.png").isEmpty());
        // Robolectric's ShadowLog captures Log calls; an entry under the Bugfender tag must record
        // the application id.
        assertTrue(ShadowLog.getLogsForTag("Bugfender").stream().anyMatch(l -> l.msg.startsWith("device application_id=ACME-000777")));
    }

    @Test
    public void applicationFormTicksStepOneAndEnablesKyc() throws Exception {
        HomeActivity home = home();
        Button form = home.findViewById(R.id.btn_application_form);
        // Index 2 of the compound drawables is the right-hand one. It is kept so the test can
        // check later that it was replaced.
        Drawable chevron = form.getCompoundDrawables()[2];
        assertFalse(home.findViewById(R.id.btn_kyc).isEnabled());
        form.performClick();
        Intent request = next(home);
        AboutYourselfActivity about = open(AboutYourselfActivity.class, request);
        // Every field except the first name is filled, so the first submit must fail on that field
        // alone.
        int[] fields = {R.id.tedt_name_last, R.id.tedt_date_of_birth, R.id.tedt_mobile_number, R.id.tedt_email_address};
        String[] answers = {"Santos", "1990-04-02", "9171234567", "maria@example.com"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) about.findViewById(fields[i])).setText(answers[i]);
        }
        about.findViewById(R.id.btn_about_yourself_submit).performClick();
        // A failed validation keeps the screen open and sets the mandatory-field error on the
        // first name.
        assertFalse(about.isFinishing());
        EditText first = about.findViewById(R.id.tedt_name_first);
        assertEquals(about.getString(R.string.validation_msg_mandatory_field), first.getError().toString());

        first.setText("Maria");
        about.findViewById(R.id.btn_about_yourself_submit).performClick();
        // The screen reports RESULT_OK, and the entered values are read back from the manager's
        // document configuration.
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        UserApplicationFormData data = (UserApplicationFormData)
                VerifiMe2Manager.Companion.getInstance(home).getDocumentConfiguration().getUserApplicationFormData();
        assertEquals("Maria", data.getNameFirst());
        assertEquals("9171234567", data.getMobileNumber());

        // The result is delivered to Home by hand; only after that must the KYC button be enabled
        // and the chevron replaced.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(home.findViewById(R.id.btn_kyc).isEnabled());
        assertNotSame(chevron, form.getCompoundDrawables()[2]);
        assertEquals("ok", event("about_yourself").getString("result"));
    }

    @Test
    public void menuOpensPrivacyPolicyAndTerms() throws Exception {
        HomeActivity home = home();
        // The menu is filled asynchronously. Its two items have ids 2 and 3, which the loop below
        // uses directly.
        await(() -> ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().size() == 2);
        String[][] pages = {{"Privacy policy", "https://web.onboarding.example/legal/privacy"},
                {"Terms and conditions", "https://web.onboarding.example/legal/terms"}};
        // item - 2 maps ids 2 and 3 to rows 0 and 1 of pages.
        for (int item = 2; item <= 3; item++) {
            assertEquals(pages[item - 2][0], ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(item).getTitle());
            shadowOf(home).clickMenuItem(item);
            WebViewActivity web = open(WebViewActivity.class, next(home));
            assertEquals(pages[item - 2][0], web.getSupportActionBar().getTitle());
            // Each item must open a WebViewActivity that is titled like the item and loads the
            // matching legal page.
            assertEquals(pages[item - 2][1], shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
    }

    @Test
    public void backAsksToExitAndExitWipesTheConfiguration() throws Exception {
        HomeActivity home = home();
        // The partner's translations were saved under the app's files directory during the flow;
        // exiting must delete them.
        File translations = new File(home.getFilesDir(), "translations/ACME01.json");
        assertTrue(translations.exists());
        assertTrue(DataManager.isRunning);
        // Back only shows the exit dialog; Home stays open.
        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exiting the application", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(home.isFinishing());
        // The Exit action is the dialog's negative button.
        Button exit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Exit", exit.getText().toString());
        exit.performClick();
        // Idling runs the work posted by the exit before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertFalse(translations.exists());
        assertEquals("", VerifiMe2Manager.Companion.getInstance(home).getPartnerScriptId());

        // After the exit, a new flow with BETA01, which has no data-collection entry, must leave
        // DataManager stopped.
        home("BETA01", "BETA-000123"); // a code without a data-collection entry
        assertFalse(DataManager.isRunning);
    }

    @Test
    public void thankYouShowsReferenceThenStartsNewOrCloses() throws Exception {
        HomeActivity home = home();
        FormDataCollector collector = new FormDataCollector();
        collector.setApplicationId("ACME-000777");
        // onAuthorizeComplete is called directly with a collector that holds only the application
        // id. Home must show that id as the reference on the thank-you screen.
        home.onAuthorizeComplete(collector);
        Intent thanks = next(home);
        ThankYouActivity screen = open(ThankYouActivity.class, thanks);
        assertEquals("ACME-000777", ((TextView) screen.findViewById(R.id.tv_reference_number)).getText().toString());
        screen.findViewById(R.id.btn_start_new_application).performClick();
        Intent again = next(screen);
        assertEquals(GettingStartedActivity.class.getName(), again.getComponent().getClassName());
        // The flags are masked because other flags may be set alongside CLEAR_TASK.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Starting a new application also clears the application code and deletes the partner's
        // translations.
        assertEquals("", VerifiMe2Manager.Companion.getInstance(home).getApplicationCode());
        assertFalse(new File(home.getFilesDir(), "translations/ACME01.json").exists());

        // The same thank-you Intent builds a second screen to test the close path.
        ThankYouActivity closing = open(ThankYouActivity.class, thanks);
        closing.findViewById(R.id.btn_close_application).performClick();
        assertTrue(closing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closing).getResultCode());
        // A one-element array lets the anonymous callback record that it was called.
        boolean[] canceled = {false};
        // The closing screen's result code and Intent are passed to the manager under
        // START_VERIFICATION, and they must reach onCanceled.
        VerifiMe2Manager.Companion.getInstance(home).onActivityResult(VerifiMe2Manager.START_VERIFICATION,
                shadowOf(closing).getResultCode(), shadowOf(closing).getResultIntent(), new VerifiMeCallback() {
                    @Override public void onSuccess(String applicationId) { }
                    @Override public void onCanceled() { canceled[0] = true; }
                });
        assertTrue(canceled[0]);
    }
}
