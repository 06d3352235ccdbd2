/*
 * End-to-end Robolectric tests drive the supervised journey screens against a stub HTTP server.
 * They cover the code and OTP login, staff profile and PIN setup, the PIN check on later launches,
 * module download and unpacking, the web module flow, the applicant tabs, sync, backup and
 * restore, and connection settings. Before and after each test, static singletons are cleared by
 * reflection so every test starts as a cold process. Helpers build on each other: enterCode
 * reaches the routed screen, loggedIn seeds what a finished login leaves, manage and launch open
 * the applicant manager, and web, page, complete and go act as the module page would. Background
 * work is awaited with until, which advances the main looper and sleeps in real time.
 */
package com.tallatia.mobile.supervisedjourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.tallatia.mobile.core.TallatiaCoreInfo;
import com.tallatia.mobile.core.http.NetworkUtils;
import com.tallatia.mobile.datasdk.DataManager;
import com.tallatia.mobile.onboardingsdk.activities.DocumentCaptureActivity;
import com.tallatia.mobile.stubs.StubServer;
import com.tallatia.mobile.supervisedjourney.core.SJCoreInfo;
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySession;
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager;
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyBackupDatabase;
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase;
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta;
import com.tallatia.mobile.supervisedjourney.models.StaffProfile;
import com.tallatia.mobile.supervisedjourney.offline.SJWebAppInterface;
import com.tallatia.mobile.supervisedjourney.utils.RoomHelper;
import com.tallatia.mobile.supervisedjourney.utils.SJHelper;
import com.tallatia.mobile.supervisedjourney.utils.SJUtils;
import com.tallatia.mobile.supervisedjourney.utils.SJWebAuthorizeFragment;
import com.tallatia.mobile.supervisedjourney.viewmodels.BackupViewModel;
import com.tallatia.mobile.supervisedjourney.views.InProgressFragment;
import com.tallatia.mobile.supervisedjourney.widget.CodeTextWatcher;
import com.tallatia.mobile.verifime.EnterCodeActivity;
import com.tallatia.mobile.verifime.GettingStartedActivity;
import com.tallatia.mobile.verifime.GuideActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SupervisedJourneyTest {
    /**
     * Country code 63 followed by the local number typed in the OTP test; the stub server's OTP
     * lookup and the staff profile rows are both keyed by this full form.
     */
    private static final String PHONE = "639171234567";
    /**
     * A new server starts for each test, so request counts asserted later, such as a single
     * /Status call, only cover that test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("stubs/data/partners.json"));
        reset();
        // Gives the shadow WebView a current package, so code that asks for the system WebView
        // package during setup gets a value instead of null.
        PackageInfo webView = new PackageInfo(); // the device's system WebView
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the server stops, so Picasso and the other singletons are dropped while the
        // server is still reachable.
        reset();
        server.stop();
    }

    /** What a new process starts without: the in-memory core info, session and open databases. */
    private static void reset() throws Exception {
        // Clearing the initialised flag makes the next access load core info again, as a fresh
        // process would.
        TallatiaCoreInfo.setIsTallatiaCoreInfoInitialized(false);
        SupervisedJourneySessionManager.getInstance().resetSession();
        // Each pair is a class and the name of one of its static fields; setting it to null makes
        // the next getInstance build a new object that reads the stored state again.
        Object[][] statics = {{SupervisedJourneyDatabase.class, "INSTANCE"}, {SupervisedJourneyBackupDatabase.class, "INSTANCE"},
                {DataManager.class, "instance"}, {ViewModelProvider.AndroidViewModelFactory.class, "sInstance"},
                {Picasso.class, "singleton"}}; // its logo loads may still wait on a stopped server
        for (Object[] s : statics) {
            // getDeclaredField looks only in that exact class, and a missing field throws and
            // fails the test, which is why reset declares Exception.
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Checks the condition first, so a condition that is already true returns without running
     * anything. Each round runs main-looper tasks due in the next 50 ms of simulated time, then
     * sleeps 50 ms of real time so network and database threads can move on. It fails after about
     * 20 s of wall-clock time.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed and looping
                // again.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * peekNextStartedActivity only looks, while getNextStartedActivity removes the start from the
     * shadow's queue, so the next call returns the following start.
     */
    private static Intent next(Activity a) {
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs the handlers and messages the click posted before the caller
     * asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launch, then the supervised code on EnterCodeActivity: the screen it routes to. */
    private static Intent enterCode() {
        // Built only for its launch side effects; its own routing intent is never consumed here.
        Robolectric.buildActivity(GuideActivity.class).setup();
        GettingStartedActivity start = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        // The button becomes visible only after asynchronous start-up, so clicking earlier could
        // hit a hidden view.
        until(() -> start.findViewById(com.tallatia.mobile.verifime.R.id.button_enter_code).isShown());
        click(start, com.tallatia.mobile.verifime.R.id.button_enter_code);
        // The routing intent is passed in so the screen sees any extras the previous screen
        // attached.
        EnterCodeActivity code = Robolectric.buildActivity(EnterCodeActivity.class, next(start)).setup().get();
        type(code, com.tallatia.mobile.verifime.R.id.tedt_applicationcode, "ACMEFIELD");
        click(code, com.tallatia.mobile.verifime.R.id.btn_entercode_submit);
        // Returns the routing intent unlaunched, so each caller decides whether and how to build
        // the target screen.
        return next(code);
    }

    /**
     * Sends the OTP, lets it expire, resends, rejects a wrong code, accepts the right one, and
     * checks the hand-off to the staff profile.
     */
    @Test
    public void s1OtpLogin() {
        Intent otp = enterCode();
        assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
        OtpActivity a = Robolectric.buildActivity(OtpActivity.class, otp).setup().get();
        type(a, R.id.et_supervised_mobilenumber_countrycode, "63");
        type(a, R.id.et_supervised_mobilenumber, "9171234567");
        click(a, R.id.btn_supervised_otp_send);
        until(() -> a.findViewById(R.id.llayout_otp_page2).getVisibility() == View.VISIBLE);
        // The first recorded phone verification request must carry the partner script chosen by
        // the entered code.
        assertEquals("ps-acme-field", server.received("/verifications/phone").get(0).json().get("partner_script_id").getAsString());
        TextView countdown = a.findViewById(R.id.tv_supervised_otp_countdown);
        // Simulated time is moved past the expiry. The text read just after is the expired value,
        // so any later change proves the resend restarted the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301)); // the code runs out: resend opens
        assertTrue(a.findViewById(R.id.btn_supervised_otp_resend).isEnabled());
        String left = countdown.getText().toString();
        click(a, R.id.btn_supervised_otp_resend);
        until(() -> !left.equals(countdown.getText().toString())); // the countdown runs again for the new code

        // Picks a code that surely differs from the server's current one: if the server holds
        // "000000" it types "111111", otherwise "000000".
        type(a, R.id.et_supervised_otp, "000000".equals(server.otp(PHONE)) ? "111111" : "000000");
        click(a, R.id.btn_supervised_otp_login);
        // The snackbar text view exists only while a snackbar is shown, so its appearance is the
        // signal.
        until(() -> a.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(a.getString(R.string.error_invalid_otp),
                ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        // Read after the resend, so this is the newest code the server issued.
        type(a, R.id.et_supervised_otp, server.otp(PHONE));
        click(a, R.id.btn_supervised_otp_login);
        until(() -> a.findViewById(R.id.llayout_otp_page3).getVisibility() == View.VISIBLE);
        click(a, R.id.btn_supervised_otp_next);
        Intent profile = next(a);
        assertEquals(StaffProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The extra holds the joined number, country code plus local part, not what was typed in
        // either box.
        assertEquals(PHONE, profile.getStringExtra("mobile_phone"));
    }

    /**
     * Types one character into each of the four boxes, then submits; a pin shorter than four
     * characters makes substring throw.
     */
    private static void pin(Activity a, String pin) {
        int[] boxes = {R.id.cet_pin_1, R.id.cet_pin_2, R.id.cet_pin_3, R.id.cet_pin_4};
        for (int i = 0; i < 4; i++) {
            type(a, boxes[i], pin.substring(i, i + 1));
        }
        click(a, R.id.btn_supervised_pin);
    }

    /**
     * Covers profile entry, PIN creation with a mismatched confirmation, Wi-Fi-only settings, then
     * checks the database, the persisted session and the login flag.
     */
    @Test
    public void s2ProfilePinSettingsAndLogin() {
        // Only reaches and builds the OTP screen, so the session holds the partner script chosen
        // by the code while the OTP exchange is skipped.
        Robolectric.buildActivity(OtpActivity.class, enterCode()).setup();
        SupervisedJourneySessionManager.getInstance().getSession().mobilePhone = PHONE; // as the OTP page's Next leaves it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StaffProfileActivity.class).putExtra("mobile_phone", PHONE);
        StaffProfileActivity profile = Robolectric.buildActivity(StaffProfileActivity.class, i).setup().get();
        type(profile, R.id.et_supervisedjourney_staffprofile_firstname, "Ana");
        type(profile, R.id.et_supervisedjourney_staffprofile_lastname, "Cruz");
        type(profile, R.id.et_supervisedjourney_staffprofile_staff_id, "S-42");
        click(profile, R.id.et_supervisedjourney_staffprofile_branch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        click(profile, R.id.btn_supervised_staffprofile_next);

        Intent create = next(profile);
        assertEquals(PinActivity.MODE_CREATE, create.getStringExtra(PinActivity.MODE));
        PinActivity p = Robolectric.buildActivity(PinActivity.class, create).setup().get();
        pin(p, "2468");
        // After a mismatch the screen must keep asking for the confirmation, so the third entry is
        // checked against the first PIN again.
        pin(p, "1357"); // a confirmation that does not match is refused
        assertFalse(p.isFinishing());
        assertEquals(p.getString(R.string.pin_create_confirm), ((TextView) p.findViewById(R.id.tv_pin_message)).getText().toString());
        pin(p, "2468");
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // Robolectric does not pass results between separately built activities, so the PIN result
        // is delivered to the profile screen by hand.
        shadowOf(profile).receiveResult(create, Activity.RESULT_OK, null);

        Intent settings = next(profile);
        ConnectionSettingsActivity c = Robolectric.buildActivity(ConnectionSettingsActivity.class, settings).setup().get();
        click(c, R.id.rbtn_connectionsettings_wifi);
        click(c, R.id.btn_supervised_connection_settings_continue);
        // Forwards whatever result the settings screen set, so the profile screen reacts to that
        // screen's own result code.
        shadowOf(profile).receiveResult(settings, shadowOf(c).getResultCode(), null);

        assertEquals(ManageApplicantsActivity.class.getName(), next(profile).getComponent().getClassName());
        // verifyPin must find the row by phone and PIN together; a null here would fail as a
        // NullPointerException on the next line.
        StaffProfile staff = db().staffProfileDao().verifyPin(PHONE, "2468");
        assertEquals("S-42", staff.getStaffId());
        assertEquals(profile.getResources().getStringArray(R.array.branch)[1], staff.getBranchId());
        // Reads the session JSON saved under the "session" key, which is what a later cold start
        // would load.
        SupervisedJourneySession stored = new Gson().fromJson(SJCoreInfo.getCoreInfo(profile, "session"), SupervisedJourneySession.class);
        assertEquals(PHONE, stored.mobilePhone);
        assertEquals("ps-acme-field", stored.partnerScript.id);
        assertTrue(stored.isWifiOnly);
        assertTrue(DataManager.getInstance(profile).isWifiOnly());
        assertTrue(SupervisedJourneySessionManager.getInstance().isLoggedIn());
    }

    /**
     * Runs a query with bound arguments on the Room database's readable handle and returns the
     * first column of the first row, or null when no row matches; the cursor is closed on both
     * paths.
     */
    private static String one(String sql, Object... args) {
        try (Cursor c = db().getOpenHelper().getReadableDatabase().query(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Because reset clears INSTANCE, the first call after a reset opens a new database object over
     * the same file.
     */
    private static SupervisedJourneyDatabase db() {
        return SupervisedJourneyDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    /** What S1 and S2 leave: the partner script in the session, the staff profile with its PIN, the stored login. */
    private static void loggedIn() {
        Robolectric.buildActivity(OtpActivity.class, enterCode()).setup();
        SupervisedJourneySession s = SupervisedJourneySessionManager.getInstance().getSession();
        s.mobilePhone = PHONE;
        StaffProfile staff = new StaffProfile();
        staff.setMobilePhone(PHONE);
        // The row is inserted before updatePin, since the update only changes an existing profile.
        db().staffProfileDao().insertStaffProfile(staff);
        db().staffProfileDao().updatePin(PHONE, "2468");
        // login sets the in-memory flag for this process, and saveCurrentSession persists it so a
        // launch after reset still finds a logged-in user.
        SupervisedJourneySessionManager.getInstance().login();
        SupervisedJourneySessionManager.getInstance().saveCurrentSession(RuntimeEnvironment.getApplication(), s);
    }

    /** The launcher of a logged-in staff user: ManageApplicantsActivity, which asks for the PIN. */
    private static ManageApplicantsActivity launch() {
        // For a logged-in user, the guide screen must route straight to the applicant manager.
        Intent i = next(Robolectric.buildActivity(GuideActivity.class).setup().get());
        assertEquals(ManageApplicantsActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ManageApplicantsActivity.class, i).setup().get();
    }

    /**
     * Module archives are unpacked under the www folder of the app's files directory, one folder
     * per step.
     */
    private static File www(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "www/" + path);
    }

    /**
     * Three wrong PINs, with a screen rotation between them, end the session launch; a relaunch
     * with the right PIN passes the online check and fetches the modules.
     */
    @Test
    public void s3NextLaunchChecksThePin() throws Exception {
        SupervisedJourneySession none = SupervisedJourneySessionManager.getInstance().getSession();
        // Before anything is stored, loading must give back a session equal to the current empty
        // one.
        assertEquals(none, SupervisedJourneySessionManager.getInstance().loadStoredSession(RuntimeEnvironment.getApplication())); // none stored yet
        loggedIn();
        reset(); // the app is closed
        ManageApplicantsActivity m = launch();
        Intent verify = next(m);
        assertEquals(PinActivity.MODE_VERIFY, verify.getStringExtra(PinActivity.MODE));
        ActivityController<PinActivity> screen = Robolectric.buildActivity(PinActivity.class, verify).setup();
        // Wrong PINs one and two; the third comes after recreate, so the count of tries left must
        // survive the new activity instance.
        pin(screen.get(), "1111");
        pin(screen.get(), "1111");
        screen.recreate(); // the device is turned: the tries left stay
        pin(screen.get(), "1111");
        PinActivity p = screen.get();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        shadowOf(m).receiveResult(verify, Activity.RESULT_CANCELED, null);
        // A cancelled PIN check closes the manager rather than letting the user in.
        assertTrue(m.isFinishing());

        m = launch();
        verify = next(m);
        p = Robolectric.buildActivity(PinActivity.class, verify).setup().get();
        pin(p, "1111");
        // The watcher is private, so reflection reaches it; setCode fills every box in one call,
        // as a paste would.
        Field watcher = PinActivity.class.getDeclaredField("codeTextWatcher");
        watcher.setAccessible(true);
        ((CodeTextWatcher) watcher.get(p)).setCode("2468"); // filled in at once: the last box is the current one
        assertTrue(p.findViewById(R.id.cet_pin_4).hasFocus());
        click(p, R.id.btn_supervised_pin);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        shadowOf(m).receiveResult(verify, Activity.RESULT_OK, null);
        // The household page exists only once the status check passed and the archives were
        // unpacked, so the test waits on the file.
        until(() -> www("household/index.html").exists()); // online check passed, modules fetched
        assertFalse(m.isFinishing());
        // Exactly one status request during this whole test, covering both launches.
        assertEquals(1, server.received("/Status").size());
    }

    /** ManageApplicantsActivity as the first login opens it: it fetches the modules at once. */
    private static ManageApplicantsActivity manage() {
        // Built with no intent, as the first login opens it, rather than routed from the guide
        // screen.
        ManageApplicantsActivity m = Robolectric.buildActivity(ManageApplicantsActivity.class).setup().get();
        // Waits for both the unpacked files and the tab fragments, since later helpers need both.
        until(() -> www("household/index.html").exists() && !m.getSupportFragmentManager().getFragments().isEmpty());
        return m;
    }

    @Test
    public void s4ModulesUnpackedPerStep() throws Exception {
        loggedIn();
        manage();
        // Two archive requests under the partner script's path, matching the two step folders,
        // consent and household, that are checked next.
        assertEquals(2, server.received("/modules/ps-acme-field/").size());
        assertTrue(new String(Files.readAllBytes(www("consent/index.html").toPath())).contains("<h1>Consent</h1>"));
        assertTrue(www("household/module.js").exists());
    }

    @Test
    public void s4DownloadWithoutNameKeepsTheExtension() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // No file name is given, only the "zip" extension, and the saved file must still end in
        // .zip; its name is the failure message.
        File zip = NetworkUtils.downloadFile(ctx, "https://files.example/modules/ps-acme-field/consent.zip", ctx.getCacheDir() + "/modules", null, "zip");
        assertTrue(zip.getName(), zip.getName().endsWith(".zip"));
    }

    /**
     * The fragment is added before its view is created, so the helper waits for each in turn.
     */
    private static SJWebAuthorizeFragment web(ManageApplicantsActivity m) {
        until(() -> m.getSupportFragmentManager().findFragmentByTag(SJWebAuthorizeFragment.TAG) != null);
        SJWebAuthorizeFragment f = (SJWebAuthorizeFragment) m.getSupportFragmentManager().findFragmentByTag(SJWebAuthorizeFragment.TAG);
        until(() -> f.getView() != null);
        return f;
    }

    private static ShadowWebView page(SJWebAuthorizeFragment f) {
        return shadowOf((WebView) f.getView().findViewById(com.tallatia.mobile.R.id.webView));
    }

    /** The module page as it runs: it reports itself complete over the AndroidClient bridge. */
    private static void complete(SJWebAuthorizeFragment f, String json) {
        ((SJWebAppInterface) page(f).getJavascriptInterface("AndroidClient")).broadcastMobileEvent("MODULE_COMPLETE", json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The module page navigating to url. */
    private static void go(SJWebAuthorizeFragment f, String url) {
        WebView v = f.getView().findViewById(com.tallatia.mobile.R.id.webView);
        // The shadow WebView does not navigate by itself, so the client's override hook is called
        // directly; its return value is ignored.
        page(f).getWebViewClient().shouldOverrideUrlLoading(v, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> refs(Activity a, int list) {
        // Only the rows currently attached to the RecyclerView are read, in layout order, so rows
        // not yet laid out are missing from the list.
        RecyclerView rv = a.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_reference_number)).getText().toString());
        }
        return out;
    }

    private static String moduleUrl(String step) {
        return "file://" + RuntimeEnvironment.getApplication().getFilesDir() + "/www/" + step + "/index.html#/module";
    }

    private static String current() {
        // Throws a NullPointerException if the session holds no current application.
        return SupervisedJourneySessionManager.getInstance().getSession().currentApplication.getApplicationId();
    }

    /**
     * Plays consent and household for a new applicant, including an SSL error, two capture
     * requests and a non-capture URL, then checks the stored answers and the finished list.
     */
    @Test
    public void s5NewApplicantPlaysEachModuleThenIsFinished() {
        loggedIn();
        ManageApplicantsActivity m = manage();
        click(m, R.id.btn_in_progress_add_new_applicant);
        SJWebAuthorizeFragment f = web(m);
        String id = current();
        assertEquals(moduleUrl("consent"), page(f).getLastLoadedUrl());

        // An array lets the anonymous handler record which callback ran; an empty value means
        // neither ran.
        String[] answer = {""};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answer[0] = "proceed"; }
            @Override public void cancel() { answer[0] = "cancel"; }
        };
        // A certificate from an unknown issuer, reported as untrusted, for a remote host.
        SslCertificate unknown = new SslCertificate("web.onboarding.example", "unknown CA", new Date(), new Date());
        page(f).getWebViewClient().onReceivedSslError(f.getView().findViewById(com.tallatia.mobile.R.id.webView), handler,
                new SslError(SslError.SSL_UNTRUSTED, unknown, "https://web.onboarding.example/"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer[0]); // the page is not loaded over the unverified connection
        complete(f, "{\"module\":\"consent\",\"answers\":{\"consent\":true}}");
        // Completing consent must load the next step's page in the same fragment.
        assertEquals(moduleUrl("household"), page(f).getLastLoadedUrl());

        // The query carries an encoded document list, and the capture screen must receive the type
        // id taken from it.
        go(f, "file:///documents/capture#/?documents=W3siaWQiOiJkb2MtcGFzc3BvcnQiLCJuYW1lIjoiUGFzc3BvcnQifV0=");
        Intent capture = next(m);
        assertEquals(DocumentCaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("doc-passport", capture.getStringExtra("document_type_id"));
        shadowOf(m).receiveResult(capture, Activity.RESULT_OK, null); // the capture screen returns
        // After the capture result, the household module must be the loaded page again.
        until(() -> moduleUrl("household").equals(page(f).getLastLoadedUrl()));
        go(f, "file:///documents/signature"); // no "#/": not a capture request
        go(f, "file:///documents/capture/doc-id-card#/?documents=W3sibmFtZSI6IklEIGNhcmQifV0="); // no id: taken from the path
        capture = next(m);
        assertEquals("doc-id-card", capture.getStringExtra("document_type_id"));
        // A cancelled capture is delivered too, and the flow then goes on to the next completion.
        shadowOf(m).receiveResult(capture, Activity.RESULT_CANCELED, null);

        complete(f, "{\"module\":\"household\",\"answers\":{\"members\":4}}");
        // After the last module the web fragment is removed.
        until(() -> m.getSupportFragmentManager().findFragmentByTag(SJWebAuthorizeFragment.TAG) == null);
        // The stored observations are each module's JSON, in completion order, joined by commas.
        assertEquals("{\"module\":\"consent\",\"answers\":{\"consent\":true}},{\"module\":\"household\",\"answers\":{\"members\":4}}",
                one("SELECT observations_data FROM applications WHERE application_id = ?", id));
        until(() -> refs(m, R.id.rv_finished).equals(Collections.singletonList(id)));
        assertTrue(refs(m, R.id.rv_inprogress).isEmpty());
    }

    /**
     * Leaves an applicant mid-module, resumes it at its first open step and finishes it, then
     * abandons a second applicant through the confirmation dialog.
     */
    @Test
    public void s6ContinueThenAbandon() throws Exception {
        loggedIn();
        ManageApplicantsActivity m = manage();
        click(m, R.id.btn_in_progress_add_new_applicant);
        String first = current();
        complete(web(m), "{\"module\":\"consent\"}");
        // Called directly with no saved state to get the dialog form of the page.
        Dialog asDialog = web(m).onCreateDialog(null); // the page shown as a dialog
        // A back press may either go back in the page or show a dialog, so the sum of the two
        // counts must grow by exactly one.
        int handled = page(web(m)).getGoBackInvocations() + ShadowDialog.getShownDialogs().size();
        asDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        asDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(handled + 1, page(web(m)).getGoBackInvocations() + ShadowDialog.getShownDialogs().size()); // one back press, one step back
        go(web(m), "tallatia://cancel"); // the module is left: the applicant stays in progress
        until(() -> refs(m, R.id.rv_inprogress).equals(Collections.singletonList(first)));
        assertTrue(m.getSupportFragmentManager().findFragmentByTag(SJWebAuthorizeFragment.TAG) == null);
        Field helper = InProgressFragment.class.getDeclaredField("sjHelper");
        helper.setAccessible(true);
        // get throws if no InProgressFragment is attached, which fails the test.
        Object inProgress = m.getSupportFragmentManager().getFragments().stream().filter(x -> x instanceof InProgressFragment).findFirst().get();
        ((SJHelper) helper.get(inProgress)).onActivityResult(SJUtils.INSTANCE.getREQUEST_AUTHORIZE(), Activity.RESULT_CANCELED, null); // cancelled, no data

        ((RecyclerView) m.findViewById(R.id.rv_inprogress)).getChildAt(0).findViewById(R.id.btn_inprogress_continue).performClick();
        assertEquals(moduleUrl("household"), page(web(m)).getLastLoadedUrl()); // its first open step
        // The success URL names the application by client_id, which marks it finished in
        // application_meta.
        go(web(m), "tallatia://success?client_id=" + first);
        until(() -> "finished".equals(one("SELECT status_id FROM application_meta WHERE reference_number = ?", first)));

        click(m, R.id.btn_in_progress_add_new_applicant); // a new write to applications must not restart the first one
        String second = current();
        // Exactly one web fragment must be attached.
        assertEquals(1, m.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SJWebAuthorizeFragment).count());
        go(web(m), "tallatia://cancel");
        until(() -> refs(m, R.id.rv_inprogress).equals(Collections.singletonList(second)));
        ((RecyclerView) m.findViewById(R.id.rv_inprogress)).getChildAt(0).findViewById(R.id.btn_inprogress_abandon).performClick();
        // The confirming "Yes" is the dialog's negative button, checked by its label.
        Button yes = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();
        // The finished tab then holds both applicants: the first finished and the second
        // abandoned.
        until(() -> refs(m, R.id.rv_finished).size() == 2);
        assertEquals("abandoned", one("SELECT status_id FROM application_meta WHERE reference_number = ?", second));
        assertTrue(refs(m, R.id.rv_inprogress).isEmpty());
    }

    /** Applicants in each state, newest last. */
    private static void applicants(String... statuses) {
        // Reference numbers R0, R1 and so on follow argument order, and each later one is modified
        // 1 ms later, so a later index is newer.
        for (int i = 0; i < statuses.length; i++) {
            ApplicationMeta meta = new ApplicationMeta();
            meta.setReferenceNumber("R" + i);
            meta.setStatusId(statuses[i]);
            meta.setDateModified(1700000000000L + i);
            db().applicationMetaDao().insertApplicationMeta(meta);
        }
    }

    /**
     * Finished shows finished and abandoned, newest first; history shows complete and incomplete,
     * and its buttons filter them; in_progress stays in its own tab.
     */
    @Test
    public void s7FinishedAndHistoryTabsWithFilters() {
        loggedIn();
        applicants("in_progress", "finished", "abandoned", "complete", "incomplete");
        ManageApplicantsActivity m = manage();
        until(() -> refs(m, R.id.rv_finished).equals(Arrays.asList("R2", "R1")));
        ((ViewPager) m.findViewById(R.id.view_pager)).setCurrentItem(2);
        until(() -> refs(m, R.id.rv_history).equals(Arrays.asList("R4", "R3")));
        click(m, R.id.btn_complete);
        until(() -> refs(m, R.id.rv_history).equals(Collections.singletonList("R3")));
        click(m, R.id.btn_incomplete);
        until(() -> refs(m, R.id.rv_history).equals(Collections.singletonList("R4")));
        click(m, R.id.btn_all);
        // The all filter brings back both history rows.
        until(() -> refs(m, R.id.rv_history).size() == 2);
        assertEquals(Collections.singletonList("R0"), refs(m, R.id.rv_inprogress));
    }

    /**
     * Syncs, then opens the uploaded archive to check what it held, and checks the new statuses
     * and the history tab.
     */
    @Test
    public void s8SyncAllUploadsFinishedAndAbandonedThenMovesThemToHistory() throws Exception {
        loggedIn();
        // R0 in progress, R1 finished and R2 abandoned; only the last two should be synced.
        applicants("in_progress", "finished", "abandoned");
        ManageApplicantsActivity m = manage();
        ((ViewPager) m.findViewById(R.id.view_pager)).setCurrentItem(1);
        click(m, R.id.btn_sync_all);
        until(() -> "Sync has been successful.".equals(ShadowToast.getTextOfLatestToast()));
        // The sync_id of the first stored sync record names the uploaded file on the server.
        String file = server.stored("sync").get(0).get("sync_id").getAsString();
        assertEquals(1, server.received("/files").size());
        assertEquals(1, server.received("/complete").size());

        File dir = new File(m.getCacheDir(), "synced");
        dir.mkdirs();
        // Files.copy reads only up to the end of the current zip entry, so each entry becomes its
        // own file; entries ending in -shm are skipped.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.file(file)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.getName().endsWith("-shm")) {
                    Files.copy(zip, new File(dir, e.getName()).toPath());
                }
            }
        }
        List<String> synced = new ArrayList<>();
        // Flag 0 opens the unpacked backup read-write; its rows are listed by reference number.
        try (SQLiteDatabase backup = SQLiteDatabase.openDatabase(new File(dir, "backup_SupervisedJourney.db").getPath(), null, 0);
             Cursor c = backup.rawQuery("SELECT reference_number, status_id FROM application_meta ORDER BY reference_number", null)) {
            while (c.moveToNext()) {
                synced.add(c.getString(0) + " " + c.getString(1));
            }
        }
        // The in-progress R0 must not be in the upload.
        assertEquals(Arrays.asList("R1 finished", "R2 abandoned"), synced);
        ((ViewPager) m.findViewById(R.id.view_pager)).setCurrentItem(2);
        // After sync both move to history, newest first, with finished turned into complete and
        // abandoned into incomplete.
        until(() -> refs(m, R.id.rv_history).equals(Arrays.asList("R2", "R1")));
        assertEquals("complete", one("SELECT status_id FROM application_meta WHERE reference_number = ?", "R1"));
        assertEquals("incomplete", one("SELECT status_id FROM application_meta WHERE reference_number = ?", "R2"));
    }

    /**
     * Backup leaves the staff table empty in the copy while the main database keeps the profile;
     * restoring from a lone database file removes the main database's old WAL file.
     */
    @Test
    public void s8BackupEmptiesTheStaffCopyAndRestoreLeavesNoOldJournal() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StaffProfile staff = new StaffProfile();
        staff.setMobilePhone(PHONE);
        db().staffProfileDao().insertStaffProfile(staff);
        // Called directly and asserted right after, so the backup must have finished when the call
        // returns.
        new BackupViewModel(RuntimeEnvironment.getApplication()).performBackup();
        try (Cursor c = SupervisedJourneyBackupDatabase.Companion.getInstance(app).getOpenHelper().getReadableDatabase().query("SELECT COUNT(*) FROM staff_profile")) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
        assertEquals(PHONE, one("SELECT mobile_phone FROM staff_profile"));

        File wal = app.getDatabasePath("SupervisedJourney.db-wal");
        assertTrue(wal.exists());
        // Only the database file is copied to where the import reads it; no -wal or -shm file goes
        // with it.
        Files.copy(app.getDatabasePath("backup_SupervisedJourney.db").toPath(), new File(app.getFilesDir(), "backup_SupervisedJourney.db").toPath());
        new RoomHelper().importDatabaseFile(app); // a backup without its journal files
        // A leftover WAL file could be replayed by SQLite onto the imported file, so it must be
        // gone after import.
        assertFalse(wal.exists());
    }

    /**
     * Checks the connectivity banner for connected and offline, then sets Wi-Fi only from the menu
     * and checks it survives a cold start.
     */
    @Test
    public void s9ConnectionSettingsFromTheMenuAndConnectivityBanner() throws Exception {
        loggedIn();
        ManageApplicantsActivity m = manage();
        TextView banner = m.findViewById(R.id.tv_connectivity);
        // With the default active network, the broadcast must show the banner as connected.
        m.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Connected", banner.getText().toString());
        // With no active network, the next broadcast must switch the banner to offline.
        shadowOf((ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        m.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> "Offline".equals(banner.getText().toString()));

        shadowOf(m).clickMenuItem(R.id.action_settings);
        // The menu item must start the connection settings screen.
        ConnectionSettingsActivity c = Robolectric.buildActivity(ConnectionSettingsActivity.class, next(m)).setup().get();
        click(c, R.id.rbtn_connectionsettings_wifi);
        click(c, R.id.btn_supervised_connection_settings_continue);
        assertTrue(c.isFinishing());
        assertTrue(DataManager.getInstance(m).isWifiOnly());
        assertTrue(SupervisedJourneySessionManager.getInstance().getSession().isWifiOnly);
        // After reset, DataManager is rebuilt, so the Wi-Fi-only value checked next must come from
        // stored state.
        reset(); // the app is closed
        launch();
        assertTrue(DataManager.getInstance(m).isWifiOnly());
    }
}
