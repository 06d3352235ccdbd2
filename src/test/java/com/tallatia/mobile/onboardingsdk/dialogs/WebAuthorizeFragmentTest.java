/*
 * Drives the web onboarding flow end to end under Robolectric. openWebFlow sets up the manager and
 * presses the KYC button. route then feeds the URLs that the web app would navigate to into the
 * fragment's WebViewClient, which opens native capture screens. next, click and back play the
 * system's part: they start the requested activity, press a view once it is shown, and deliver the
 * activity result. assertSynced and upload then check that the fragment reloaded the sync page and
 * that the stub server holds exactly the captured bytes. The other test classes reuse these public
 * static helpers.
 */
package com.tallatia.mobile.onboardingsdk.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallatia.mobile.R;
import com.tallatia.mobile.core.AuthV3ApiManager;
import com.tallatia.mobile.core.TallatiaCoreInfo;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.onboardingsdk.activities.PreviewDialog;
import com.tallatia.mobile.onboardingsdk.activities.SelfieOnlyActivity;
import com.tallatia.mobile.onboardingsdk.utils.UIHelper;
import com.tallatia.mobile.onboardingsdk.utils.Utils;
import com.tallatia.mobile.stubs.StubServer;
import com.tallatia.mobile.verifime.HomeActivity;
import com.tallatia.mobile.verifime.ThankYouActivity;
import com.tallatia.mobile.verifime.VerifiMe2Manager;
import com.tallatia.mobile.verifime.models.UserApplicationFormData;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebAuthorizeFragmentTest {
    /**
     * Base URL of the web app. Routes under it, and the sync page the fragment loads after an
     * upload, are built from it.
     */
    public static final String WEB = "https://web.onboarding.example";
    /**
     * Shared by every test in the class, so helpers look at the latest matching record and not the
     * first.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(new File("stubs/data/partners.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Home as the application-id screen leaves it (code, id and form done); its KYC button opens the web flow. */
    public static WebAuthorizeFragment openWebFlow() throws Exception {
        VerifiMe2Manager m = VerifiMe2Manager.Companion.getInstance(RuntimeEnvironment.getApplication());
        m.setApplicationCode("ACME01");
        m.setPartnerScriptId("ps-acme-kyc");
        m.setApplicationId("ACME-000777");
        UserApplicationFormData form = new UserApplicationFormData();
        form.setHasHomeAddress(true);
        form.setHomeAddressCity("Quezon City");
        form.setNameFirst("Ana");
        form.setDateOfBirth("1990-02-03");
        // The form data is what the session request later sends as partner_data and
        // verification_data.
        m.getDocumentConfiguration().setUserApplicationFormData(form);
        TallatiaCoreInfo.setVerifiMePartnerScriptId("ps-acme-kyc");
        PackageInfo webView = new PackageInfo(); // the device's system WebView
        webView.versionName = "120.0";
        // The fragment is given a system WebView package with a version name to read.
        ShadowWebView.setCurrentWebViewPackage(webView);
        ServiceToken earlier = AuthV3ApiManager.getInstance(RuntimeEnvironment.getApplication()).getServiceToken();
        // Zeroing the expiry makes the manager fetch a new token from this class's stub server.
        if (earlier != null) earlier.expiration_time = 0; // issued by another test class's server
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_kyc).performClick();
        // The dialog fragment is added asynchronously after the click, so the test polls for its
        // tag.
        await(() -> home.getFragmentManager().findFragmentByTag("authorizeTallatiaDialog") != null);
        return (WebAuthorizeFragment) home.getFragmentManager().findFragmentByTag("authorizeTallatiaDialog");
    }

    /** The web app navigates to url: the fragment's WebViewClient gets it. */
    public static WebView route(WebAuthorizeFragment f, String url) {
        WebView web = f.getView().findViewById(R.id.webView);
        // Calls the client directly, as a page navigation would, so the fragment's route handling
        // runs without a real page load.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return web;
    }

    public static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before each pass. Each pass advances the main looper by 100 ms
        // of virtual time, so delayed posts fire, and sleeps 20 ms of real time so background
        // threads make progress. The deadline is 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the screen the caller started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity caller) throws Exception {
        // Waits until the caller has started something, then takes that intent off the queue, so
        // the next call sees the activity started after it.
        await(() -> shadowOf(caller).peekNextStartedActivity() != null);
        Intent i = shadowOf(caller).getNextStartedActivity();
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** Once done has finished, its result goes back to the screen that started it. */
    static void back(Activity caller, Activity done) throws Exception {
        await(done::isFinishing);
        // done.getIntent() is the intent the caller started, so it is passed as the request that
        // this result answers.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static String documents(String json) {
        // The JSON is Base64 encoded without line breaks and then URI encoded. For example, "[]"
        // becomes W10= and then W10%3D, which is appended as the documents parameter of the hash
        // route.
        return "#/?documents=" + Uri.encode(Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
    }

    static void click(Activity a, int id) throws Exception {
        // Screens lay out and show views after posted work, so the click waits until the view
        // exists and is on screen.
        await(() -> a.findViewById(id) != null && a.findViewById(id).isShown());
        a.findViewById(id).performClick();
    }

    static byte[] captured(String name) throws Exception {
        // Reads the capture from the app's files directory. Tests read it before the sync, to
        // compare it with what the server stored.
        return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath());
    }

    /** The server's record of the last upload of that document type, once its upload_complete came. */
    static JsonObject upload(String docType) throws Exception {
        // Waits until some record of that type has onboarding_complete. That also guarantees the
        // backward scan below finds a match and ends.
        await(() -> server.stored("upload").stream().anyMatch(u -> docType.equals(u.get("document_type_id").getAsString()) && u.has("onboarding_complete")));
        List<JsonObject> all = server.stored("upload");
        // Scans from the newest record down, so the last upload of that type in the shared server
        // is returned.
        for (int i = all.size() - 1; ; i--) {
            if (docType.equals(all.get(i).get("document_type_id").getAsString())) return all.get(i);
        }
    }

    static void assertSynced(WebAuthorizeFragment f, Activity home, Activity capture) throws Exception {
        // The capture screen's result goes to home first. The fragment reacts to it by loading the
        // sync success page.
        back(home, capture);
        WebView web = f.getView().findViewById(R.id.webView);
        await(() -> (WEB + "/sync/success").equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void kycButtonStartsSessionCancelReenablesItSuccessShowsThankYou() throws Exception {
        WebAuthorizeFragment f = openWebFlow();
        HomeActivity home = (HomeActivity) f.getActivity();
        // The latest session request is the one this test's KYC click made.
        StubServer.Req session = server.received("/onboarding/session").get(server.received("/onboarding/session").size() - 1);
        JsonObject body = session.json();
        assertEquals("ps-acme-kyc", body.get("partner_script_id").getAsString());
        assertEquals("ACME-000777", body.get("application_id").getAsString());
        assertEquals("Ana", body.getAsJsonObject("partner_data").getAsJsonObject("name").get("first").getAsString());
        assertEquals("ACME01", body.getAsJsonObject("partner_data").get("application_code").getAsString());
        assertEquals("1990-02-03", body.getAsJsonObject("verification_data").get("date_of_birth").getAsString());
        assertEquals("Quezon City", body.getAsJsonObject("verification_data").getAsJsonObject("address").get("city").getAsString());
        WebView web = f.getView().findViewById(R.id.webView);
        // The token the session request sent in its auth value becomes part of the init URL path.
        assertEquals(WEB + "/init/" + session.auth + "?pf=andr", shadowOf(web).getLastLoadedUrl());
        // The KYC button stays disabled while the web flow is open.
        assertFalse(home.findViewById(R.id.btn_kyc).isEnabled());
        // A host's UIHelper gets the authorize screen's cancel, which comes with no result intent.
        new UIHelper(home, home).onActivityResult(Utils.INSTANCE.getREQUEST_AUTHORIZE(), Activity.RESULT_CANCELED, null);
        // A cancel result re-enables the button even when it comes with a null intent.
        assertTrue(home.findViewById(R.id.btn_kyc).isEnabled());

        route(f, "tallatia://cancel");
        // The cancel route both closes the dialog fragment and re-enables the button, so the test
        // waits for both.
        await(() -> home.findViewById(R.id.btn_kyc).isEnabled() && home.getFragmentManager().findFragmentByTag("authorizeTallatiaDialog") == null);

        home.findViewById(R.id.btn_kyc).performClick();
        await(() -> home.getFragmentManager().findFragmentByTag("authorizeTallatiaDialog") != null);
        // The success route's client_id is passed on to the thank-you screen as application_id.
        route((WebAuthorizeFragment) home.getFragmentManager().findFragmentByTag("authorizeTallatiaDialog"), "tallatia://success?client_id=ACME-000777");
        Intent thanks = shadowOf(home).getNextStartedActivity();
        assertEquals(ThankYouActivity.class.getName(), thanks.getComponent().getClassName());
        assertEquals("ACME-000777", thanks.getStringExtra("application_id"));
    }

    @Test
    public void documentRoutePhotographsPreviewsAndUploadsThePage() throws Exception {
        // A count taken before the flow starts, so the end check needs exactly one more
        // step-complete request.
        int steps = server.received("/onboarding/upload_step_complete").size();
        WebAuthorizeFragment f = openWebFlow();
        // An entry without its id takes the route's last segment.
        route(f, WEB + "/documents/capture/doc-passport" + documents("[{\"id\":null,\"name\":\"Passport\"}]"));
        // A null id falls back to doc-passport. The intent is taken off the queue here so that
        // next() below sees the capture screen from the second route.
        assertEquals("doc-passport", shadowOf(f.getActivity()).getNextStartedActivity().getStringExtra("document_type_id"));
        route(f, WEB + "/documents/capture" + documents("[{\"id\":\"doc-passport\",\"name\":\"Passport\",\"max\":1}]"));
        Activity capture = next(f.getActivity());
        click(capture, R.id.btn_capture);
        Activity preview = next(capture);
        byte[] photo = captured("document.jpg");
        click(preview, R.id.btn_docpreview_done);
        // Both the preview's done button and its thank-you done button must be pressed before the
        // preview finishes.
        click(preview, R.id.btn_documentthankyou_done);
        // The preview's result goes back to capture, and then capture's result goes back to home
        // inside assertSynced.
        back(capture, preview);
        assertSynced(f, f.getActivity(), capture);
        assertArrayEquals(photo, server.file(upload("doc-passport").get("file").getAsString()));
        assertEquals(steps + 1, server.received("/onboarding/upload_step_complete").size());
    }

    @Test
    public void selfieRouteTakesUploadsAndThanks() throws Exception {
        WebAuthorizeFragment f = openWebFlow();
        route(f, WEB + "/documents/selfie" + documents("[{\"id\":\"doc-selfie\",\"name\":\"Selfie\"}]"));
        Activity selfie = next(f.getActivity());
        // Record takes the picture and submit sends it. The saved file is read after submit, once
        // it exists.
        click(selfie, R.id.btn_record);
        click(selfie, R.id.btn_selfie_submit);
        byte[] photo = captured("selfie.jpg");
        click(selfie, R.id.btn_thankyou_selfie);
        assertSynced(f, f.getActivity(), selfie);
        assertArrayEquals(photo, server.file(upload("doc-selfie").get("file").getAsString()));
    }

    @Test
    public void selfieScreenLeftWhileItsCaptureIsDecoded() throws Exception {
        WebAuthorizeFragment f = openWebFlow();
        route(f, WEB + "/documents/selfie" + documents("[{\"id\":\"doc-selfie\",\"name\":\"Selfie\"}]"));
        await(() -> shadowOf(f.getActivity()).peekNextStartedActivity() != null);
        ActivityController<SelfieOnlyActivity> selfie = Robolectric.buildActivity(SelfieOnlyActivity.class, shadowOf(f.getActivity()).getNextStartedActivity()).setup();
        click(selfie.get(), R.id.btn_record);
        // The teardown is posted, so it runs in the same looper pass that handles the capture
        // result.
        new Handler(Looper.getMainLooper()).post(() -> selfie.pause().stop().destroy()); // the user leaves as the picture comes
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper has run the teardown, no file may exist at the relative path
        // selfie.jpg.
        assertFalse(new File("selfie.jpg").exists());
    }

    @Test
    public void shownAsADialogItPassesTypedKeysOnAndAsksOnceOnBack() throws Exception {
        Activity home = openWebFlow().getActivity();
        WebAuthorizeFragment d = new WebAuthorizeFragment();
        // A second fragment with its own URL, shown as a real dialog under a separate tag, next to
        // the one openWebFlow opened.
        d.setUrl(WEB + "/init/t?pf=andr", "");
        d.show(home.getFragmentManager(), "asDialog");
        // Runs the pending show at once, so getDialog and getView are ready for the key events
        // below.
        home.getFragmentManager().executePendingTransactions();
        // false means the dialog did not consume the key.
        assertFalse("a typed key is left to the page", d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // With no WebView history to go back to, a back press falls through to the dialog.
        shadowOf((WebView) d.getView().findViewById(R.id.webView)).setCanGoBack(false);
        int shown = ShadowDialog.getShownDialogs().size();
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A down and an up of one back press must add exactly one dialog: one question, not one
        // per key event.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void livenessRouteRecordsTheInstructedActionsAndUploadsSelfieAndVideo() throws Exception {
        // Every media source reports an 800 ms duration and no preparation delay, so playback of
        // the recorded clip ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        WebAuthorizeFragment f = openWebFlow();
        route(f, WEB + "/documents/liveness" + documents("[{\"id\":\"doc-selfie\",\"name\":\"selfie\"},{\"id\":\"doc-live\",\"name\":\"liveness\"}]"));
        Activity live = next(f.getActivity());
        click(live, R.id.btn_record);
        // shown keeps each caption once, in the order it first appeared, so repeated polls of the
        // same caption don't change the order compared below.
        Set<String> shown = new LinkedHashSet<>(), counted = new HashSet<>();
        await(() -> {
            if (live.findViewById(R.id.img_visualcues).isShown()) {
                assertNotNull(((ImageView) live.findViewById(R.id.img_visualcues)).getDrawable());
                // The video file must not exist while any visual cue is on screen, so recording
                // must go on through every action.
                assertFalse("video ended before the actions", new File(live.getFilesDir(), "video.mp4").exists());
                shown.add(((TextView) live.findViewById(R.id.tv_caption)).getText().toString());
            }
            if (live.findViewById(R.id.tv_countdown).isShown()) counted.add(((TextView) live.findViewById(R.id.tv_countdown)).getText().toString());
            // Polling stops once a preview dialog is the latest dialog and is showing.
            return ShadowDialog.getLatestDialog() instanceof PreviewDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        List<String> expected = new ArrayList<>();
        for (JsonElement a : server.stored("liveness_test_instructions").get(0).getAsJsonArray("instructions")) {
            // Each instruction name the server stored is looked up as a string resource of the
            // same name, giving the caption expected in that position.
            expected.add(live.getString(live.getResources().getIdentifier(a.getAsString(), "string", live.getPackageName())));
        }
        assertEquals(expected, new ArrayList<>(shown));
        // The countdown must have shown 3, 2 and 1 at some poll. Other values may also appear.
        assertTrue(counted.containsAll(Arrays.asList("3", "2", "1")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_preview).performClick();
        byte[] selfie = captured("selfie.jpg"), video = captured("video.mp4");
        click(live, R.id.btn_submit);
        // A slow network: once the server has the video, it holds back its answers for a while.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(1)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            synchronized (server) {
                // The loop goes on, with a 1 ms sleep, until the server holds a doc-live upload
                // record. It takes that record under the server's lock.
                JsonObject videoUpload = server.stored("upload").stream().filter(u -> "doc-live".equals(u.get("document_type_id").getAsString())).findFirst().orElse(null);
                if (videoUpload == null) continue;
                // Three seconds of looper time run while the lock is held. The thank-you button
                // may be on screen only if that video record already has onboarding_complete.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                View thanks = live.findViewById(R.id.btn_thankyou_selfie);
                assertTrue("thank-you before the server completed the video", videoUpload.has("onboarding_complete") || thanks == null || !thanks.isShown());
                break;
            }
        }
        click(live, R.id.btn_thankyou_selfie);
        assertSynced(f, f.getActivity(), live);
        assertArrayEquals(selfie, server.file(upload("doc-selfie").get("file").getAsString()));
        assertArrayEquals(video, server.file(upload("doc-live").get("file").getAsString()));
    }

    @Test
    public void signatureRouteUploadsTheDrawingWithItsStrokes() throws Exception {
        WebAuthorizeFragment f = openWebFlow();
        // Without the hash part there is no documents list, so nothing is started. next() below
        // therefore sees only the second route's screen.
        route(f, WEB + "/documents/signature"); // before the web app adds its hash part: nothing to open yet
        route(f, WEB + "/documents/signature" + documents("[{\"id\":\"doc-sign\",\"name\":\"Signature\",\"min\":1}]"));
        Activity sign = next(f.getActivity());
        View pad = sign.findViewById(R.id.signatureView);
        long t = SystemClock.uptimeMillis();
        // One stroke of down at (10,20), move to (60,40) and up at (80,45) gives three points. The
        // second point has X = 60.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 80, 45, 0));
        click(sign, R.id.btn_signaturecapture_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        byte[] png = captured("signature.png");
        assertSynced(f, f.getActivity(), sign);
        JsonObject up = upload("doc-sign");
        assertArrayEquals(png, server.file(up.get("file").getAsString()));
        // signatureData is a JSON string inside file_meta, so it is parsed a second time to get
        // the point array.
        JsonArray strokes = new JsonParser().parse(up.getAsJsonObject("file_meta").get("signatureData").getAsString()).getAsJsonArray();
        assertEquals(3, strokes.size());
        assertEquals(60, strokes.get(1).getAsJsonObject().get("X").getAsInt());
    }

    @Test
    public void psychowebRouteLoadsTheOfflineModule() throws Exception {
        WebAuthorizeFragment f = openWebFlow();
        WebView web = route(f, WEB + "/connect/psychoweb/household");
        shadowOf(Looper.getMainLooper()).idle();
        // The route's last segment, household, names the folder under files/www whose index.html
        // is loaded at the #/module hash.
        assertEquals("file://" + f.getActivity().getFilesDir() + "/www/household/index.html#/module", shadowOf(web).getLastLoadedUrl());
    }
}
