/*
 * Tests device-data collection, analytics and connectivity checks against one stub server shared
 * by the whole class. Most tests set up the home screen through the onboarding manager singleton.
 * They then poll the server's stored records with await, running the main looper between checks,
 * because the SDK sends its data in the background. Sends are matched by application id, and each
 * test uses its own id (APP-V12, APP-D1 to APP-D5), so records from different tests in the same
 * server don't get mixed up.
 */
package com.tallatia.mobile.datasdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tallatia.mobile.R;
import com.tallatia.mobile.core.TallatiaCoreInfo;
import com.tallatia.mobile.core.TallatiaCoreUtils;
import com.tallatia.mobile.datasdk.client.TallatiaClient2;
import com.tallatia.mobile.datasdk.core.analytics.ActionData;
import com.tallatia.mobile.datasdk.core.analytics.AnalyticsTracker;
import com.tallatia.mobile.datasdk.core.analytics.TrackerEvents;
import com.tallatia.mobile.datasdk.listeners.NetworkStatusListener;
import com.tallatia.mobile.datasdk.listeners.OnRegistrationCompleteListener;
import com.tallatia.mobile.datasdk.mpermission.MPermissionActivity;
import com.tallatia.mobile.stubs.StubServer;
import com.tallatia.mobile.verifime.AboutYourselfActivity;
import com.tallatia.mobile.verifime.HomeActivity;
import com.tallatia.mobile.verifime.VerifiMe2Manager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DataSdkTest {

    /**
     * Every permission the collector asks for. Tests that expect data to go out at once grant all
     * of them first; the permission-screen test leaves them ungranted so the screen appears.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR};
    /**
     * Started once for the class. Its received and stored lists build up across tests, so
     * assertions filter by id or compare against a count taken before the action.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(new File("stubs/data/partners.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Tries up to 300 times, about 15 seconds of sleeping plus the looper time, and returns null
     * if nothing appears. The caller then fails on its first use of the result.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300 && value.get() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        return value.get();
    }

    /**
     * Returns the first record of that kind whose key holds exactly that string value. The key
     * must be present, so records without it are skipped.
     */
    private static JsonObject stored(String kind, String key, String value) throws InterruptedException {
        return await(() -> server.stored(kind).stream().filter(o -> o.has(key) && o.get(key).getAsString().equals(value))
                .findFirst().orElse(null));
    }

    /** Home as EnterCodeActivity leaves it for ACME01: its data-collection entry and its onboarding entry. */
    private static HomeActivity home(String applicationId) {
        VerifiMe2Manager vm = VerifiMe2Manager.Companion.getInstance(RuntimeEnvironment.getApplication());
        vm.setApplicationCode("ACME01");
        vm.setApplicationId(applicationId);
        vm.setPartnerScriptId("ps-acme-kyc");
        vm.setEnableDataCollection(true);
        vm.setDataCollectionPartnerScriptId("ps-acme-data");
        // setup runs create, start and resume. Data collection for the given application id starts
        // during that run.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void homeSendsTheDeviceDataOfItsDataCollectionEntry() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowBuild.setManufacturer("Acme Devices");
        home("APP-V12");
        // The data record and the installation record are both looked up by application id, so the
        // test waits for each one separately.
        JsonObject data = stored("mobile/Data", "application_id", "APP-V12");
        JsonObject installation = stored("installation", "application_id", "APP-V12");
        assertEquals("ps-acme-data", installation.get("partner_script_id").getAsString());
        // The same installation id must appear in both records, which links the device data to its
        // installation.
        assertEquals(installation.get("installation_id"), data.get("installation_id"));
        assertEquals(TallatiaCoreInfo.getCoreInfo("device_id"), data.get("device_id").getAsString());
        JsonObject device = data.getAsJsonObject("android").getAsJsonObject("device_information");
        assertEquals(Build.PRODUCT, device.get("Product").getAsString());
        assertEquals("Acme Devices", device.get("Manufacturer").getAsString());
        assertTrue(data.getAsJsonObject("android").has("memory_information"));
        JsonObject bluetooth = data.getAsJsonObject("android").getAsJsonArray("bluetooth_information").get(0).getAsJsonObject();
        assertTrue(bluetooth.getAsJsonObject("adapter").has("is_le_2m_phy_supported"));
        // get(0) is the first /mobile/Data request this server received in the whole class.
        assertTrue(server.received("/mobile/Data").get(0).host.equals("gateway.prod.example"));
    }

    @Test
    public void deviceWithBluetoothFeatureButNoAdapterGivesEmptyBluetoothInformation() {
        Application app = RuntimeEnvironment.getApplication();
        // No adapter is available, but the package manager still reports the Bluetooth feature, so
        // the collector must cope with the feature being present and the adapter being absent.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        // The result is an empty array, not a missing key or an exception.
        assertEquals(0, new AndroidData(app).getAndroidDataJSON().getAsJsonArray("bluetooth_information").size());
    }

    @Test
    public void partnerTokenSendsExtraDataThatIsAJsonArray() throws Exception {
        TallatiaClient2 client = new TallatiaClient2(RuntimeEnvironment.getApplication());
        AtomicReference<String> token = new AtomicReference<>();
        // The installation call returns the service token that registerPartnerToken needs, so the
        // token is awaited first.
        client.verifymeInstallation("ps-acme-data", "inst-D5", "device-D5", "APP-D5", new OnRegistrationCompleteListener() {
            public void onSuccess(String serviceToken) { token.set(serviceToken); }
            public void onError(int statusCode, String msg) { }
            public void onFailure(Throwable t) { }
        });
        client.registerPartnerToken(await(token::get), "pt-D5", "google", "", "bearer", "[\"email\",\"profile\"]", 0L, null);
        JsonObject sent = stored("mobile/PartnerToken", "access_token", "pt-D5");
        // toString gives compact JSON. A real array prints as the bare brackets expected here,
        // while a string value would print with surrounding quotes and escaped inner quotes and
        // fail the match.
        assertEquals("[\"email\",\"profile\"]", sent.getAsJsonObject("extra_data").get("extra_data").toString());
    }

    @Test
    public void permissionScreensAskThenCollectWhenClosed() throws Exception {
        HomeActivity home = home("APP-D1");
        // No permissions are granted in this test, so home starts the permission screen instead of
        // collecting.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MPermissionActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MPermissionActivity> controller = Robolectric.buildActivity(MPermissionActivity.class, next).setup();
        MPermissionActivity screen = controller.get();

        // Learn more opens the rationale view, and its back button returns to the intro before
        // continue is pressed.
        screen.findViewById(R.id.btn_perm_intro_learnmore).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_perm_rationale_back).getVisibility());
        screen.findViewById(R.id.btn_perm_rationale_back).performClick();
        shadowOf(getMainLooper()).idle();
        screen.findViewById(R.id.btn_perm_intro_continue).performClick();
        List<String> asked = List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_SMS));

        int[] denied = new int[asked.size()];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // All requested permissions are denied, using the same request code for both results. The
        // SMS group of the rationale must then be visible.
        screen.onRequestPermissionsResult(3057, asked.toArray(new String[0]), denied);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.grp_permission_sms).getVisibility());
        screen.findViewById(R.id.btn_perm_rationale_retry).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every entry.
        screen.onRequestPermissionsResult(3057, asked.toArray(new String[0]), new int[asked.size()]);
        shadowOf(getMainLooper()).idle();
        // Even with every permission granted, nothing is sent while the permission screen is still
        // open.
        assertTrue(server.stored("mobile/Data").stream().noneMatch(o -> o.get("application_id").getAsString().equals("APP-D1")));

        screen.findViewById(R.id.btn_perm_ty_done).performClick();
        assertTrue(screen.isFinishing());
        // Destroying the screen after done triggers the send, so only now must the APP-D1 data
        // record appear.
        controller.pause().stop().destroy();
        assertTrue(stored("mobile/Data", "application_id", "APP-D1").has("android"));
        // The granted-permissions analytics event carries the data-collection partner script and
        // the application id as client id.
        JsonObject granted = stored("services/Stats", "name", TrackerEvents.Android_Permissions_Granted);
        assertEquals("ps-acme-data", granted.getAsJsonObject("visitor_data").get("partner_script_id").getAsString());
        assertEquals("APP-D1", granted.getAsJsonObject("visitor_data").get("client_id").getAsString());
        assertEquals("production", granted.getAsJsonObject("visitor_data").get("deployment_environment").getAsString());
    }

    @Test
    public void failedSendIsMarkedAndClearForgetsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // ps-unknown is a partner script the stub does not accept, so the send fails.
        TallatiaCoreInfo.setDataPartnerScriptId("ps-unknown");
        AndroidData.startAndroidData(Robolectric.buildActivity(Activity.class).setup().get(), "APP-D2");
        // await needs null for "not yet", so false is mapped to null and the test waits until the
        // failed flag turns true.
        assertTrue(await(() -> TallatiaCoreUtils.getIsDataSdkSendingFailed(app) ? true : null));
        assertTrue(server.stored("mobile/Data").stream().noneMatch(o -> o.get("application_id").getAsString().equals("APP-D2")));

        // clear must reset the failed flag, the stored application id and the running state
        // together.
        AndroidData.clear(app);
        assertFalse(TallatiaCoreUtils.getIsDataSdkSendingFailed(app));
        assertEquals("", TallatiaCoreUtils.getApplicationId(app));
        assertFalse(DataManager.isRunning);
    }

    @Test
    public void eventWithoutPartnerScriptReachesStats() throws Exception {
        AnalyticsTracker.getInstance().init(RuntimeEnvironment.getApplication(), "APP-D3", "production");
        ActionData event = new ActionData("android_onboarding_sdk_cancelled");
        // The application id property is null and no partner script is set, yet the event must
        // still reach the stats endpoint.
        event.setEventProperty("application_id", null);
        AnalyticsTracker.getInstance().trackEvent(RuntimeEnvironment.getApplication(), event, null);
        JsonObject visitor = stored("services/Stats", "name", "android_onboarding_sdk_cancelled").getAsJsonObject("visitor_data");
        assertEquals("APP-D3", visitor.get("client_id").getAsString());
        assertEquals("production", visitor.get("deployment_environment").getAsString());
        // Without a partner script, the visitor data leaves that key out instead of holding a null
        // or empty value.
        assertFalse(visitor.has("partner_script_id"));
        assertTrue(visitor.getAsJsonObject("android").has("device_information"));
    }

    @Test
    public void savedFormSendsItsFormFillingAnalytics() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        HomeActivity home = home("APP-D4");
        home.findViewById(R.id.btn_application_form).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        AboutYourselfActivity form = Robolectric.buildActivity(AboutYourselfActivity.class, next).setup().get();
        // The view ids and the values run in parallel arrays, so entry i of one goes with entry i
        // of the other.
        int[] ids = {R.id.tedt_name_first, R.id.tedt_name_last, R.id.tedt_date_of_birth, R.id.tedt_mobile_number, R.id.tedt_email_address};
        String[] values = {"Ana", "Reyes", "1990-01-02", "9171234567", "ana@example.com"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        form.findViewById(R.id.btn_about_yourself_submit).performClick();
        assertTrue(form.isFinishing());

        // Home has already sent an APP-D4 device-data record. The form-analytics record is told
        // apart by its type field.
        JsonObject sent = await(() -> server.stored("mobile/Data").stream().filter(o -> o.has("type")
                && o.get("application_id").getAsString().equals("APP-D4")).findFirst().orElse(null));
        assertEquals("formfilling_analytics", sent.get("type").getAsString());
        JsonObject first = sent.getAsJsonArray("details").get(0).getAsJsonObject();
        assertEquals("first_name", first.get("analytics_data_key").getAsString());
        // The first detail is the first-name field, and its value history ends with the text typed
        // into the form.
        assertEquals("Ana", first.getAsJsonArray("analytics_data_value").get(0).getAsJsonObject().get("ending_value").getAsString());
    }

    @Test
    public void onlineCheckAsksGatewayStatusUnlessWifiOnlyWithoutWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> result = new AtomicReference<>();
        NetworkStatusListener listener = new NetworkStatusListener() {
            public void onConnected() { result.set("connected"); }
            public void onOffline(Throwable t) { result.set("offline"); }
            public void onError(int code, String msg) { result.set("error " + code); }
        };
        // A count taken before the calls, since /Status requests from earlier tests stay on the
        // shared server.
        int before = server.received("/Status").size();
        DataManager.getInstance(app).getClientOptions().setWifiOnly(true);
        TallatiaCoreUtils.isOnline(app, listener);
        // With wifi-only set and no wifi, the listener hears "offline" at once, before any looper
        // run, and no /Status request is made.
        assertEquals("offline", result.get());
        assertEquals(before, server.received("/Status").size());

        // The wifi-only setting lives on the DataManager singleton, so it is set back to false
        // here and not left on for later tests.
        DataManager.getInstance(app).getClientOptions().setWifiOnly(false);
        result.set(null);
        TallatiaCoreUtils.isOnline(app, listener);
        // With wifi-only off, online is decided by one /Status request to the gateway, and its
        // success is reported as connected.
        assertEquals("connected", await(result::get));
        assertEquals(before + 1, server.received("/Status").size());
    }
}
