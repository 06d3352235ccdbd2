/*
 * Drives the application-lookup manager against a local stub server loaded from partners.json. The
 * test first fetches a service token and checks that it is cached in TallatiaCoreInfo. It then
 * makes the four application calls for a known code and one call for an unknown code, and checks
 * the host and bearer token of every request. Last, it posts a document and checks that its
 * contents reach the server but not the debug log. Each call gets a fresh Got, because a used Got
 * already holds a nonzero code and await would return at once.
 */
package com.tallatia.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonElement;
import com.tallatia.mobile.core.http.VerifiMeApiClient;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.stubs.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VerifiMeApiManagerTest {

    @Test
    public void serviceTokenThenApplicationThemesFieldsAndAttachments() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        VerifiMeApiManager vme = VerifiMeApiManager.getInstance(ctx);
        StubServer server = StubServer.start(new File("stubs/data/partners.json"));
        try {
            // Clears the stored partner script id so that the check further down proves one of the
            // application calls wrote ps-acme-kyc.
            TallatiaCoreInfo.setCoreInfo("partner_script_id_verifime", null);
            Got got = new Got();
            vme.requestVerifiMeServiceToken(ctx, got);
            ServiceToken t = (ServiceToken) got.await();
            // The expiration is in epoch seconds. With now at 1,000,000 s the expected value is
            // 1,003,300, and up to 2 s of drift is allowed for the request round trip.
            assertTrue(Math.abs(t.expiration_time - (System.currentTimeMillis() / 1000 + 3600 - 300)) <= 2);
            assertEquals(t.token, TallatiaCoreInfo.getCoreInfo("verifime_service_token"));
            assertEquals(String.valueOf(t.expiration_time), TallatiaCoreInfo.getCoreInfo("verifime_service_token_expiration"));
            assertFalse(vme.isTokenExpired());

            vme.getApplications(ctx, "ACME01", got = new Got());
            assertEquals("Acme Lending", ((JsonElement) got.await()).getAsJsonObject().get("partner_name").getAsString());
            vme.getApplicationsThemes(ctx, "ACME01", got = new Got());
            assertEquals("acme", ((JsonElement) got.await()).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("theme").get("code").getAsString());
            vme.getApplicationsFields(ctx, "ACME01", got = new Got());
            assertEquals("first_name", ((JsonElement) got.await()).getAsJsonArray().get(0).getAsJsonObject().get("code").getAsString());
            vme.getApplicationsAttachments(ctx, "ACME01", got = new Got());
            assertEquals("grp-identity", ((JsonElement) got.await()).getAsJsonArray().get(0).getAsJsonObject().get("_id").getAsString());
            assertEquals("ps-acme-kyc", TallatiaCoreInfo.getCoreInfo("partner_script_id_verifime"));

            // An unknown code is reported through onError with a JSON body, so got.code becomes
            // the HTTP status and not 200.
            vme.getApplications(ctx, "NOPE", got = new Got());
            assertEquals("APPLICATION_NOT_FOUND", ((JsonElement) got.await()).getAsJsonObject().get("error").getAsString());
            assertEquals(404, got.code);
            for (StubServer.Req r : server.received("/applications/")) {
                assertEquals("verification-api.onboarding.example", r.host);
                assertEquals(t.token, r.auth);
            }
            // Four calls for ACME01 and one for NOPE make five requests. A request that was never
            // made, or one sent twice, changes this count.
            assertEquals(5, server.received("/applications/").size());

            // Debug logging is switched on so that the log check below covers the most verbose
            // output.
            ConfigurationManager.Companion.getInstance(ctx).enableDebugLogs(true);
            String doc = "{\"document_number\":\"P1234567\"}";
            new VerifiMeApiClient(ctx).postVerifiMeFiles(doc, got = new Got());
            got.await();
            assertEquals(doc, server.received("/files").get(0).body);
            assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("P1234567")));
        } finally {
            // The configuration manager is a singleton that outlives this test, so logging is
            // switched off even when an assertion fails.
            ConfigurationManager.Companion.getInstance(ctx).enableDebugLogs(false);
            server.stop();
        }
    }
}
