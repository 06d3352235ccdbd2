/*
 * Robolectric tests that route the web authorization flow to a Google or Facebook OAuth URL and
 * check that a native sign-in activity is started for result instead. Each test fakes that
 * activity's answer, returns it through handBack, and checks both the profile the server stored
 * and the sync route the web view ends on. The server is started from partners.json before the
 * first test and stopped after the last, so stored profiles build up across tests.
 */
package com.tallatia.nativeonboarding;

import static com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragmentTest.WEB;
import static com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragmentTest.await;
import static com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragmentTest.openWebFlow;
import static com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragmentTest.route;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment;
import com.tallatia.mobile.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeSignInTest {
    /**
     * Shared by both tests. handBack counts the stored profiles before and after each hand-back,
     * so profiles left by earlier calls are not mistaken for new ones.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // A relative File resolves against the working directory the tests run in.
        server = StubServer.start(new File("stubs/data/partners.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The provider's screen returns result; the web flow then syncs to route and the server holds what it got. */
    static JsonObject handBack(WebAuthorizeFragment f, ShadowActivity.IntentForResult started, Intent result, String route) throws Exception {
        // The count is taken before the result is delivered, so only a profile stored by this
        // hand-back can be returned.
        int before = server.stored("profile").size();
        // The second Google case also sends RESULT_OK, but with an Intent that carries no account,
        // and it expects /sync/error.
        shadowOf(f.getActivity()).receiveResult(started.intent, Activity.RESULT_OK, result);
        WebView web = f.getView().findViewById(com.tallatia.mobile.R.id.webView);
        // The store is read only after the web view's last loaded URL is WEB plus the route, for
        // example WEB + "/sync/success".
        await(() -> (WEB + route).equals(shadowOf(web).getLastLoadedUrl()));
        List<JsonObject> profiles = server.stored("profile");
        // With 2 profiles before and 3 now, the third is returned; with 2 and 2, the result is
        // null, which the failing Google case asserts.
        return profiles.size() == before ? null : profiles.get(profiles.size() - 1);
    }

    @Test
    public void googleAuthPageSignsInNativelyAndHandsTheAccountBack() throws Exception {
        WebAuthorizeFragment f = openWebFlow();
        route(f, "https://accounts.google.com/o/oauth2/v2/auth?client_id=web-1&scope=openid%20email&response_type=code");
        ShadowActivity.IntentForResult signIn = shadowOf(f.getActivity()).getNextStartedActivityForResult();
        // Only the package prefix of the started class is checked, not one exact class name.
        assertTrue(signIn.intent.getComponent().getClassName().startsWith("com.google.android.gms.auth.api.signin."));
        // The email in this JSON is the value asserted later in the server's stored data.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-42\",\"email\":\"ana@example.com\",\"expirationTime\":\"4102444800\","
                + "\"obfuscatedIdentifier\":\"o-42\",\"grantedScopes\":[\"openid\",\"email\"]}");
        JsonObject profile = handBack(f, signIn, new Intent().putExtra("googleSignInAccount", account), "/sync/success");
        assertEquals("google", profile.get("provider").getAsString());
        // data is itself a JSON string inside the stored profile, so it is parsed a second time.
        assertEquals("ana@example.com", new JsonParser().parse(profile.get("data").getAsString()).getAsJsonObject().get("email").getAsString());

        // A request with narrower scope, answered with an empty result Intent, is expected to end
        // on /sync/error with nothing new stored.
        route(f, "https://accounts.google.com/o/oauth2/v2/auth?client_id=web-1&scope=email");
        assertEquals(null, handBack(f, shadowOf(f.getActivity()).getNextStartedActivityForResult(), new Intent(), "/sync/error"));
    }

    @Test
    public void facebookDialogLogsInNativelyAndHandsTheTokenBack() throws Exception {
        WebAuthorizeFragment f = openWebFlow();
        route(f, "https://www.facebook.com/v3.2/dialog/oauth?client_id=fb-app-7&scope=email,public_profile&redirect_uri=" + WEB);
        ShadowActivity.IntentForResult login = shadowOf(f.getActivity()).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Facebook's login screen answers with a token result for the request it was given.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The method is invoked with a null receiver below, so it is static; setAccessible lets
        // the call go through whatever its access modifier.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // These token and application ids are the values asserted in the stored data below.
        AccessToken token = new AccessToken("fb-token-1", "fb-app-7", "fb-user-9", Arrays.asList("email", "public_profile"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(4102444800000L), new Date(), null);
        // invoke returns Object, so the cast selects the Parcelable overload of putExtra.
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        JsonObject profile = handBack(f, login, result, "/sync/success");
        assertEquals("facebook", profile.get("provider").getAsString());
        JsonObject data = new JsonParser().parse(profile.get("data").getAsString()).getAsJsonObject();
        assertEquals("fb-token-1", data.get("access_token").getAsString());
        assertEquals("fb-app-7", data.get("application_id").getAsString());
    }
}
