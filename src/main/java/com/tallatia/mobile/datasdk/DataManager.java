package com.tallatia.mobile.datasdk;

import android.content.Context;

import com.tallatia.mobile.datasdk.client.TallatiaClient2;
import com.tallatia.mobile.datasdk.listeners.StatusListener;
import com.tallatia.mobile.datasdk.models.ClientOptions;

/**
 * The data SDK's shared state: its options and its gateway client. One per process.
 */
public class DataManager {

    /** True while data collection is started (AndroidData). */
    public static boolean isRunning = false;

    private static DataManager instance;

    private final ClientOptions clientOptions = new ClientOptions();
    private final Context context;
    private TallatiaClient2 client;

    private DataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) instance = new DataManager(context);
        return instance;
    }

    public ClientOptions getClientOptions() {
        return clientOptions;
    }

    public synchronized TallatiaClient2 getClient() {
        if (client == null) client = new TallatiaClient2(context);
        return client;
    }

    public boolean isWifiOnly() {
        return clientOptions.isWifiOnly();
    }

    /** Asks the gateway's /Status whether it can be reached. */
    public void checkStatus(StatusListener listener) {
        getClient().getStatus(listener);
    }
}
