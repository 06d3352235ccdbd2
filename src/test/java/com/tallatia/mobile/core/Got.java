/*
 * Collects one asynchronous result from any of the SDK callback interfaces so a test can wait for
 * it. Each success callback stores code 200 with its payload. Each error callback stores its
 * status code and body, and each failure callback stores -1 with the throwable. await polls until
 * code is nonzero, running the Robolectric main looper between checks so callbacks posted there
 * can run. until is the shared polling loop, and other tests reuse it for other conditions.
 */
package com.tallatia.mobile.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener;
import com.tallatia.mobile.core.listeners.TokenListener;
import com.tallatia.mobile.core.models.ServiceToken;
import com.tallatia.mobile.onboardingsdk.listeners.OnAutoCompleteSuccessListener;
import com.tallatia.mobile.verifime.listeners.OnVerifiMeQueryCompleteListener;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** A listener of every SDK kind that keeps what it was given: code 200 with the value, or the error code and body. */
class Got implements OnTallatiaQueryCompleteListener, OnVerifiMeQueryCompleteListener, TokenListener, OnAutoCompleteSuccessListener {
    volatile Object value;
    volatile int code;

    /** Waits (idling the main looper) until the result came, and returns it. */
    Object await() {
        until(() -> code != 0);
        return value;
    }

    static void until(BooleanSupplier done) {
        // The deadline is 20 seconds of wall-clock time, checked on each pass, so a result that
        // never comes fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs whatever is queued on the main looper, so callbacks delivered there get a
            // chance to fire between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void set(int c, Object v) {
        // value is written before code. Both fields are volatile, so a thread that sees the new
        // nonzero code in await also sees this value. A result reported with code 0 looks like no
        // result, and await would wait until the timeout.
        value = v;
        code = c;
    }

    public void onComplete(String r) { set(200, r); }
    public void onComplete(JsonElement r) { set(200, r); }
    public void onSuccess(ServiceToken t) { set(200, t); }
    public void onAutoCompleteSuccess(ArrayList<String> l) { set(200, l); }
    public void onError(int c, String r) { set(c, r); }
    public void onError(int c, JsonElement r) { set(c, r); }
    public void onAutoCompleteError(int c, String m) { set(c, m); }
    public void onFailure(Throwable t) { set(-1, t); }
    public void onAutoCompleteFailure(Throwable t) { set(-1, t); }
}
