// Stand-in for firebase-analytics (not served here): logs each event with android.util.Log and keeps it in logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    /** Every event logged so far, oldest first: its name and a copy of its params. */
    public static final List<Pair<String, Bundle>> logged = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        Log.i("FirebaseAnalytics", "event " + name + " " + copy);
        logged.add(Pair.create(name, copy));
    }
}
