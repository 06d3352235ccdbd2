/*
 * Checks GettingStartedActivity's start-up against a local stub server. It fetches a service
 * token, hides its loading layout and shows the scan and enter-code buttons. When the server is
 * down, it shows a snackbar with a RETRY action that fetches the token once the server is back.
 * await polls for up to twenty seconds, idling the main looper each round, and fails with the
 * view's resource name if the view is never shown.
 */
package com.tallatia.mobile.verifime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallatia.mobile.stubs.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GettingStartedActivityTest {
    /**
     * One data file serves both setUp and the retry test's restarted server.
     */
    private static final File DATA = new File("stubs/data/partners.json");
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(DATA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View await(GettingStartedActivity activity, int id) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // idle runs only what is already due on the main looper and does not advance its
            // clock, unlike the await in ApplicationFlowTest.
            shadowOf(Looper.getMainLooper()).idle();
            View v = activity.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        throw new AssertionError("not shown: " + activity.getResources().getResourceName(id));
    }

    private static void assertButtons(GettingStartedActivity activity) throws InterruptedException {
        await(activity, R.id.layout_gettingstarted_buttons);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_gettingstarted_loading).getVisibility());
        assertEquals("Scan QR code", ((Button) activity.findViewById(R.id.button_scan_qr_code)).getText().toString());
        assertEquals("Enter code", ((Button) activity.findViewById(R.id.button_enter_code)).getText().toString());
    }

    @Test
    public void serviceTokenThenScanAndEnterCodeButtons() throws Exception {
        GettingStartedActivity activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        assertButtons(activity);
        StubServer.Req r = server.received("/service/token").get(0);
        // The token request reaches the stub under the authorize API host name and carries no
        // authorization value.
        assertEquals("authorize-api.onboarding.example", r.host);
        assertNull(r.auth);
    }

    @Test
    public void unreachableServerShowsRetryAndRetryGetsTheToken() throws Exception {
        // Stopping the server before the activity starts makes the first token request fail.
        server.stop();
        GettingStartedActivity activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        TextView text = (TextView) await(activity, android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.loading_failed), text.getText().toString());
        assertTrue(activity.findViewById(R.id.layout_gettingstarted_loading).isShown());

        // The new server's record starts empty, so the count checked below covers only requests
        // made after the retry.
        server = StubServer.start(DATA);
        Button retry = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("RETRY", retry.getText().toString());
        retry.performClick();
        assertButtons(activity);
        // Exactly one token request reaches the restarted server: the one sent by the retry.
        assertEquals(1, server.received("/service/token").size());
    }
}
