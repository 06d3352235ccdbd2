/*
 * Robolectric tests that drive AuthV3ApiManager against a StubServer loaded from partners.json. A
 * new server starts before each test and stops after it. The helper token(ttl) sets the server's
 * token lifetime and waits for a fresh service token. The tests check expiry handling and its
 * stored copy, a full host-app sequence ending with an Authorization check on every request, and
 * the fields of a short chunk upload.
 */
package com.tallatia.mobile.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallatia.mobile.core.http.AuthV3ApiClient;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.onboardingsdk.models.AutoCompleteQuery;
import com.tallatia.mobile.onboardingsdk.models.Chunk;
import com.tallatia.mobile.onboardingsdk.models.OnboardingSessionVerifiedPhones;
import com.tallatia.mobile.onboardingsdk.models.VerificationPhone;
import com.tallatia.mobile.onboardingsdk.models.VerificationsPhone;
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration;
import com.tallatia.mobile.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthV3ApiManagerTest {
    private StubServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AuthV3ApiManager api = AuthV3ApiManager.getInstance(ctx);

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("stubs/data/partners.json"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The lifetime is in seconds. got.await() returns whatever the manager delivered to the
     * listener, here cast to ServiceToken.
     */
    private ServiceToken token(long ttl) {
        server.ttl = ttl;
        Got got = new Got();
        api.requestAuthorizeV3ServiceToken(got);
        return (ServiceToken) got.await();
    }

    @Test
    public void isTokenExpiredFollowsTheStoredExpiryInMemoryAndFromCoreInfo() {
        ServiceToken live = token(3600);
        long now = System.currentTimeMillis() / 1000;
        // Expiry is now plus ttl minus a 300 s margin, within 2 s: 3600 gives now + 3300.
        assertTrue(Math.abs(live.expiration_time - (now + 3600 - 300)) <= 2);
        // The expiry is also kept in core info as a decimal string, which is what lets a fresh
        // client without a token still answer.
        assertEquals(String.valueOf(live.expiration_time), TallatiaCoreInfo.getCoreInfo("authv3_service_token_expiration"));
        assertFalse(api.isTokenExpired());
        api.setAuthClient(new AuthV3ApiClient(ctx)); // a client that holds no token: the stored one is used
        assertFalse(api.isTokenExpired());
        assertEquals(live.token, api.getServiceToken().token);

        ServiceToken soon = token(300); // live on the server, but inside the 300 s margin
        // With ttl 300 the margin leaves expiry at about now, so the token already counts as
        // expired.
        assertTrue(api.isTokenExpired());
        api.setAuthClient(new AuthV3ApiClient(ctx));
        assertTrue(api.isTokenExpired());
        assertEquals(soon.token, api.getServiceToken().token);
    }

    @Test
    public void hostAppCallsReachTheServer() throws Exception {
        Got got = new Got();
        // This call runs before any service token is requested; its host is exempt in the final
        // header check.
        api.getAutoComplete(new AutoCompleteQuery("ph", "cities", "v1", "city"), got);
        assertEquals(Arrays.asList("Batangas City", "Cebu City", "Davao City", "Iloilo City", "Quezon City", "Zamboanga City"), got.await());
        // This token is the one every later call, apart from the exempt ones, must carry.
        String t = token(3600).token;

        api.getPartnerScriptInfo("ps-acme-kyc", got = new Got());
        assertEquals("https://web.onboarding.example", ((JsonElement) got.await()).getAsJsonObject().get("base_url").getAsString());

        api.postProfilesClientToken("google", "https://web.onboarding.example/init", "{\"id_token\":\"g1\"}", got = new Got());
        assertEquals("google", new JsonParser().parse((String) got.await()).getAsJsonObject().get("provider").getAsString());
        // The stub keeps the posted data exactly as given.
        assertEquals("{\"id_token\":\"g1\"}", server.stored("profile").get(0).get("data").getAsString());

        api.getServiceUploadToken("doc-passport", 0, "front", got = new Got());
        String upload = new JsonParser().parse((String) got.await()).getAsJsonObject().get("token").getAsString();
        // The application id set here is what file_meta later reports.
        OnboardingConfiguration.VerifiMeInfo info = new OnboardingConfiguration.VerifiMeInfo();
        info.setApplicationId("ACME-42");
        OnboardingConfiguration.Companion.getInstance().setVerifiMeInfo(info); // as the app's Home screen does
        File pic = new File(ctx.getCacheDir(), "front.jpg");
        Files.write(pic.toPath(), new byte[]{1, 2, 3, 4});
        api.postBinaryApiFiles("doc-passport", "jpg", pic.getPath(), upload, got = new Got());
        String file = new JsonParser().parse((String) got.await()).getAsJsonObject().get("file").getAsString();
        assertArrayEquals(new byte[]{1, 2, 3, 4}, server.file(file));
        JsonObject meta = server.stored("upload").get(0).getAsJsonObject("file_meta");
        // The meta joins document type, application id and the path's file name, here
        // "doc-passport ACME-42 front.jpg".
        assertEquals("doc-passport ACME-42 front.jpg", meta.get("document_type_id").getAsString() + " "
                + meta.get("application_id").getAsString() + " " + meta.get("filename").getAsString());

        // The session is created before the phone steps that name the same application id.
        api.postOnboardingSession("{\"partner_script_id\":\"ps-acme-kyc\",\"application_id\":\"ACME-42\"}", got = new Got());
        got.await();
        VerificationsPhone phone = new VerificationsPhone();
        phone.setPhone_number("+639171234567");
        api.postVerificationsPhone(phone, got = new Got());
        VerificationPhone code = new VerificationPhone();
        code.setPhone_verification_id(new JsonParser().parse((String) got.await()).getAsJsonObject().get("phone_verification_id").getAsString());
        // The stub supplies the code it issued for that number.
        code.setVerification_code(server.otp("+639171234567"));
        api.putVerificationsPhone(code, got = new Got());
        got.await();
        OnboardingSessionVerifiedPhones verified = new OnboardingSessionVerifiedPhones();
        verified.setApplication_id("ACME-42");
        verified.setPhone_verification_ids(Collections.singletonList(code.getPhone_verification_id()));
        api.postOnboardingSessionVerifiedphones(verified, got = new Got());
        JsonArray phones = new JsonParser().parse((String) got.await()).getAsJsonArray();
        // The verified list comes back as an array of phone objects.
        assertEquals("+639171234567", phones.get(0).getAsJsonObject().get("phone_number").getAsString());
        for (StubServer.Req r : server.received("/")) {
            // The lookup host and the token endpoint must arrive without auth, and every other
            // request must carry t. r.toString() names the failing request.
            assertEquals(r.toString(), r.host.equals("lookup.example") || r.path.equals("/service/token") ? null : t, r.auth);
        }
    }

    @Test
    public void shortChunkUploadSendsEncodingAndAlgorithmInTheirFields() {
        // A token is fetched first so the upload-token call is authorised.
        token(3600);
        Got got = new Got();
        api.getServiceUploadToken("doc-passport", 0, "front", got);
        String upload = new JsonParser().parse((String) got.await()).getAsJsonObject().get("token").getAsString();
        // A new VerifiMeInfo with no application id is installed, replacing the previous one.
        OnboardingConfiguration.Companion.getInstance().setVerifiMeInfo(new OnboardingConfiguration.VerifiMeInfo());
        Chunk chunk = new Chunk();
        chunk.setChunkIndex("0");
        chunk.setChunkData("AQIDBA==");
        // The values UploadManager gives the same named slots of the full overload
        api.postBinaryApiFilesChunk("doc-passport", "jpg", "front.jpg", upload, "", "base64", "sha256",
                new ArrayList<>(Collections.singletonList(chunk)), got = new Got());
        got.await();
        JsonObject body = server.received("/files").get(0).json();
        // Both fields are joined into one string so a single assert checks that each landed in its
        // own slot.
        assertEquals("base64 sha256", body.get("encoding").getAsString() + " " + body.get("algorithm").getAsString());
    }
}
