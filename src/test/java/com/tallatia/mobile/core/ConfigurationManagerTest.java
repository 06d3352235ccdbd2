/*
 * One test covers three settings. A region set on ConfigurationManager changes the hosts that the
 * auth, verification and binary calls reach. A partner script id is copied into three core info
 * keys. Debug logging turns the "API REGION" log from AuthV3ApiClient on and off.
 */
package com.tallatia.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tallatia.mobile.onboardingsdk.client.TallatiaConstants;
import com.tallatia.mobile.stubs.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {

    @Test
    public void regionPartnerScriptIdAndDebugLogsReachTheSdk() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConfigurationManager config = ConfigurationManager.Companion.getInstance(ctx);
        AuthV3ApiManager auth = AuthV3ApiManager.getInstance(ctx);
        VerifiMeApiManager vme = VerifiMeApiManager.getInstance(ctx);
        // The finally block resets the region and stops the server even when an assert fails, so
        // no region leaks into later checks.
        StubServer server = StubServer.start(new File("stubs/data/partners.json"));
        try {
            config.setApiRegion("e_u"); // only letters and digits are kept
            Got got = new Got();
            auth.requestAuthorizeV3ServiceToken(got);
            got.await();
            vme.requestVerifiMeServiceToken(ctx, got = new Got());
            got.await();
            auth.postBinaryUploadComplete("unknown", got = new Got());
            got.await();
            // The unknown upload gets 404, but the request still reached the host checked below.
            assertEquals(404, got.code);
            // Both token requests hit /service/token; the order of calls puts the authorize host
            // first and the verification host second.
            assertEquals("authorize-api-eu.onboarding.example", server.received("/service/token").get(0).host);
            assertEquals("verification-api-eu.onboarding.example", server.received("/service/token").get(1).host);
            assertEquals("bin-api-eu.onboarding.example", server.received("/complete").get(0).host);
        } finally {
            config.setApiRegion("");
            server.stop();
        }
        // With an empty region the host carries no suffix.
        assertEquals("https://authorize-api.onboarding.example", auth.getAuthorizeUrlWithRegion(TallatiaConstants.AUTHORIZE_DATA_ENDPOINT));

        config.setPartnerScriptId("ps-acme-kyc");
        for (String product : new String[]{"data", "onboarding", "verifime"}) {
            assertEquals("ps-acme-kyc", TallatiaCoreInfo.getCoreInfo("partner_script_id_" + product));
            // Each key is cleared after its check so the value does not carry over.
            TallatiaCoreInfo.setCoreInfo("partner_script_id_" + product, null);
        }

        config.enableDebugLogs(true);
        // This call is what emits the "API REGION" log when debug logging is on.
        auth.getApiRegion();
        assertTrue(ShadowLog.getLogsForTag("AuthV3ApiClient").stream().anyMatch(l -> l.msg.startsWith("API REGION")));
        // The logs are cleared so the next check sees only what is written with debug logging off.
        ShadowLog.clear();
        config.enableDebugLogs(false);
        auth.getApiRegion();
        assertFalse(ShadowLog.getLogsForTag("AuthV3ApiClient").stream().anyMatch(l -> l.msg.startsWith("API REGION")));
    }
}
