/*
 * Checks the two ways an application code can arrive from outside the app: a web link opened on
 * GuideActivity, and a QR code read by BarcodeCaptureActivity from GettingStarted. Each path must
 * call the stub's application-id validation and end in an Intent to EnterCodeActivity carrying the
 * code and id. Native graphics mode makes Bitmap write a real PNG, which scan saves and names in
 * the camera.picture system property; tearDown clears that property. Screens are chained and
 * awaited with ApplicationFlowTest's helpers.
 */
package com.tallatia.mobile.verifime;

import static com.tallatia.mobile.verifime.ApplicationFlowTest.await;
import static com.tallatia.mobile.verifime.ApplicationFlowTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tallatia.mobile.stubs.StubServer;
import com.tallatia.mobile.verifime.barcode.BarcodeCaptureActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The application code arriving by link (V4) or QR code (V3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenApplicationTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("stubs/data/partners.json"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("camera.picture");
    }

    @Test
    public void linkIsValidatedAndOpensEnterCode() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.onboarding.example/open?application_code=ACME01"
                + "&application_id=ACME-000777&partner_script_id=ps-acme-kyc&pattern=" + Uri.encode("ACME-\\d{6}")));
        // The link carries the code, id, partner script id and id pattern. The pattern is
        // URL-encoded because it contains a backslash and braces.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, link).setup().get();
        Intent start = next(guide);
        // Guide passes the link on by starting GettingStarted, and finishes itself.
        assertTrue(guide.isFinishing());
        Intent code = next(ApplicationFlowTest.open(GettingStartedActivity.class, start));
        assertEquals(EnterCodeActivity.class.getName(), code.getComponent().getClassName());
        assertEquals("ACME01", code.getStringExtra("application_code"));
        assertEquals("ACME-000777", code.getStringExtra("application_id"));
        // The validation request must send the partner script id and the pattern exactly as they
        // appear in the link.
        JsonObject sent = server.received("/validate/application_id").get(0).json();
        assertEquals("ps-acme-kyc", sent.get("partner_script_id").getAsString());
        assertEquals("ACME-\\d{6}", sent.get("pattern").getAsString());
    }

    private GettingStartedActivity scan(String text) throws Exception {
        // Encodes the text as a 240 by 240 QR matrix and copies it pixel by pixel: index i maps to
        // column i % 240 and row i / 240, so i = 241 is column 1, row 1.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = m.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE;
        }
        File png = File.createTempFile("code", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.picture", png.getPath());

        GettingStartedActivity start = ApplicationFlowTest.gettingStarted();
        start.findViewById(R.id.button_scan_qr_code).performClick();
        Intent request = next(start);
        Activity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, request).setup().get();
        // The capture screen finishes by itself once it has read the picture. Its result is then
        // handed back to GettingStarted by hand.
        await(camera::isFinishing);
        shadowOf(start).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return start;
    }

    @Test
    public void scannedCodeIsValidatedAndSubmitted() throws Exception {
        // The payload is JSON. Its app_code must go to validation and its application_id into the
        // EnterCode Intent.
        Intent code = next(scan("{\"app_code\":\"ACME01\",\"application_id\":\"ACME-000778\"}"));
        assertEquals("ACME-000778", code.getStringExtra("application_id"));
        assertEquals("ACME01", server.received("/validate/application_id").get(0).json().get("app_code").getAsString());
        assertEquals("success", ApplicationFlowTest.event("scan_qr_code").getString("result"));
        ApplicationFlowTest.open(EnterCodeActivity.class, code);
        // Opening EnterCode with the scanned values must submit them without a click; the test
        // passes once the partner's applications endpoint is hit.
        await(() -> !server.received("/applications/ACME01").isEmpty());
    }

    @Test
    public void qrWithoutAppCodeIsRefused() throws Exception {
        // A blank payload and JSON without app_code must both be refused with a toast, and the
        // server must record no /validate request.
        scan(" ");
        assertEquals("Invalid QR Code!", ShadowToast.getTextOfLatestToast());
        scan("{\"application_id\":\"ACME-000778\"}");
        assertEquals("Invalid QR Code!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/validate").isEmpty());
    }
}
