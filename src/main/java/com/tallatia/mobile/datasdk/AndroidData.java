package com.tallatia.mobile.datasdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.core.TallatiaCoreInfo;
import com.tallatia.mobile.core.TallatiaCoreUtils;
import com.tallatia.mobile.datasdk.core.analytics.AnalyticsTracker;
import com.tallatia.mobile.datasdk.core.analytics.FormFillingAnalytics;
import com.tallatia.mobile.datasdk.core.analytics.VisitorData;
import com.tallatia.mobile.datasdk.listeners.AndroidDataResponseListener;
import com.tallatia.mobile.datasdk.listeners.NetworkCallResponseListener;
import com.tallatia.mobile.datasdk.listeners.OnRegistrationCompleteListener;
import com.tallatia.mobile.datasdk.models.ClientOptions;
import com.tallatia.mobile.datasdk.mpermission.MPermissionActivity;
import com.tallatia.mobile.datasdk.utils.BluetoothInformation;
import com.tallatia.mobile.datasdk.utils.ExifHelper;
import com.tallatia.mobile.datasdk.utils.HardwareInformation;
import com.tallatia.mobile.datasdk.utils.MemoryInformation;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The device data (hardware, screen, volume, memory, Bluetooth), and the start and stop of its
 * collection: register the installation with the gateway, then send the data with its token.
 */
public class AndroidData {

    private static final String TAG = AndroidData.class.getSimpleName();
    private static final long GATHERING_PERIOD = 24 * 60 * 60 * 1000L;
    private static Timer timer;

    private final JsonObject androidDataJSON = new JsonObject();

    public AndroidData(Context context) {
        androidDataJSON.add("device_information", HardwareInformation.INSTANCE.getDeviceInformation(context));
        androidDataJSON.add("screen_information", HardwareInformation.INSTANCE.getScreenInformation(context));
        androidDataJSON.add("volume_information", HardwareInformation.INSTANCE.getVolumeInformation(context));
        MemoryInformation memory = new MemoryInformation(context);
        memory.setDataStat(new StatFs(Environment.getDataDirectory().getPath()));
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            memory.setStorageStat(new StatFs(Environment.getExternalStorageDirectory().getPath()));
        androidDataJSON.add("memory_information", memory.getMemoryInformation());
        if (BluetoothInformation.INSTANCE.isBluetoothSupported(context))
            androidDataJSON.add("bluetooth_information", BluetoothInformation.INSTANCE.getBluetoothInformation());
    }

    public JsonObject getAndroidDataJSON() {
        return androidDataJSON;
    }

    /**
     * Starts collection for the application. When permissions that the options need are declared
     * but not granted, the permission screens come first and the data is sent when they close.
     */
    public static void startAndroidData(Activity activity, String applicationId) {
        Context context = activity.getApplicationContext();
        TallatiaCoreInfo.initCoreInfo(context);
        TallatiaCoreUtils.setApplicationId(context, applicationId);
        AnalyticsTracker.getInstance().init(context, applicationId, VisitorData.ENV_PRODUCTION);
        AnalyticsTracker.getInstance().setDataManager(DataManager.getInstance(context));
        DataManager.isRunning = true;
        if (!MPermissionActivity.getMissingPermissions(context).isEmpty()) {
            activity.startActivity(new Intent(activity, MPermissionActivity.class));
        } else {
            send(context);
        }
        if (DataManager.getInstance(context).getClientOptions().isPeriodicalDataGathering() && timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    send(context);
                }
            }, GATHERING_PERIOD, GATHERING_PERIOD);
        }
    }

    /** Stops collection and forgets its application and the form-filling analytics not yet sent. */
    public static void clear(Context context) {
        if (timer != null) timer.cancel();
        timer = null;
        DataManager.isRunning = false;
        TallatiaCoreUtils.setApplicationId(context, null);
        TallatiaCoreUtils.setIsDataSdkSendingFailed(context, false);
        FormFillingAnalytics.Companion.getInstance(context).reset();
    }

    /** Registers the installation and sends the device data; a failure marks it for resending. */
    public static void send(final Context context) {
        register(context, new Registered(context) {
            @Override
            public void onSuccess(String serviceToken) {
                final Registered failed = this;
                JsonObject payload = ids(context);
                payload.add("android", new AndroidData(context).getAndroidDataJSON());
                payload.add("details", getGalleryMetaData(context, DataManager.getInstance(context).getClientOptions()));
                DataManager.getInstance(context).getClient().sendAndroidData(TAG, serviceToken, payload, new AndroidDataResponseListener() {
                    @Override
                    public void onSuccess(String tag, JsonObject response, int detailsCount) {
                        Log.d(TAG, "Android data sent, details: " + detailsCount);
                        TallatiaCoreUtils.setIsDataSdkSendingFailed(context, false);
                    }

                    @Override
                    public void onError(String tag, int statusCode, String response, int detailsCount) {
                        failed.onError(statusCode, response);
                    }

                    @Override
                    public void onFailure(Throwable t, int detailsCount) {
                        failed.onFailure(t);
                    }
                });
            }
        });
    }

    /** Sends the form-filling analytics recorded so far; they are forgotten once the gateway has them. */
    public static void sendFormFillingAnalytics(final Context context) {
        register(context, new Registered(context) {
            @Override
            public void onSuccess(String serviceToken) {
                final Registered failed = this;
                final FormFillingAnalytics analytics = FormFillingAnalytics.Companion.getInstance(context);
                JsonObject payload = ids(context);
                payload.add("details", analytics.getFormFillingAnalytics());
                DataManager.getInstance(context).getClient().sendFormFillingAnalyticsData(TAG, serviceToken, payload, new NetworkCallResponseListener() {
                    @Override
                    public void onSuccess(String tag, JsonObject response) {
                        analytics.reset();
                    }

                    @Override
                    public void onError(String tag, int statusCode, String response) {
                        failed.onError(statusCode, response);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        failed.onFailure(t);
                    }
                });
            }
        });
    }

    private static JsonObject ids(Context context) {
        JsonObject payload = new JsonObject();
        payload.addProperty("application_id", TallatiaCoreUtils.getApplicationId(context));
        payload.addProperty("installation_id", TallatiaCoreUtils.getInstallationId(context));
        payload.addProperty("device_id", TallatiaCoreInfo.getCoreInfo("device_id"));
        return payload;
    }

    /** While collection runs, registers the installation with the gateway for a service token. */
    private static void register(Context context, Registered listener) {
        if (!DataManager.isRunning) return;
        DataManager.getInstance(context).getClient().verifymeInstallation(TallatiaCoreInfo.getCoreInfo("partner_script_id_data"),
                TallatiaCoreUtils.getInstallationId(context), TallatiaCoreInfo.getCoreInfo("device_id"),
                TallatiaCoreUtils.getApplicationId(context), listener);
    }

    /** A failed registration or send marks the data for resending. */
    private abstract static class Registered implements OnRegistrationCompleteListener {
        private final Context context;

        Registered(Context context) {
            this.context = context;
        }

        @Override
        public void onError(int statusCode, String msg) {
            Log.e(TAG, "send error " + statusCode + ": " + msg);
            TallatiaCoreUtils.setIsDataSdkSendingFailed(context, true);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "send failed: " + t);
            TallatiaCoreUtils.setIsDataSdkSendingFailed(context, true);
        }
    }

    /** The EXIF data of the gallery's pictures, when the options enable it and storage may be read. */
    private static JsonArray getGalleryMetaData(Context context, ClientOptions options) {
        JsonArray details = new JsonArray();
        if (!(options.isEnableGalleryMetaData() || options.isEnableMediaMetaData()) || ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return details;
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.SIZE};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
        if (cursor == null) return details;
        while (cursor.moveToNext()) {
            try {
                ExifHelper.INSTANCE.setExifInterface(new ExifInterface(cursor.getString(0)));
                ExifHelper.INSTANCE.setFilename(cursor.getString(1));
                ExifHelper.INSTANCE.setDatetaken(cursor.getLong(2));
                ExifHelper.INSTANCE.setFilesize(cursor.getLong(3));
                details.add(ExifHelper.INSTANCE.getExifMetaData());
            } catch (IOException e) {
                Log.e(TAG, "EXIF of " + cursor.getString(0) + ": " + e.getMessage());
            }
        }
        cursor.close();
        return details;
    }
}
