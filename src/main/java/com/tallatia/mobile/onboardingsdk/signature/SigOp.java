/*
 * Records one touch event of a signature as a point with action, position, pressure and time, plus
 * the batched historical points Android attaches to that event. setOp fills an instance from a
 * live MotionEvent. toJSON writes it as an object with a "history" array, and fromJSON rebuilds it
 * from that same shape. Because of this, both must keep the keys action, X, Y, eventTime, pressure
 * and history in step. Coordinates and pressure are stored as floats throughout.
 */
package com.tallatia.mobile.onboardingsdk.signature;

import android.view.MotionEvent;

import com.tallatia.mobile.core.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigOp {

    /**
     * Class.toString prefixes "class ", so the tag reads "class
     * com.tallatia.mobile.onboardingsdk.signature.SigOp".
     */
    private static final String TAG = SigOp.class.toString();
    /**
     * fromJSON replaces this list wholesale, but setOp appends without clearing, so a second setOp
     * call adds its points after the first event's.
     */
    ArrayList<HistoricalOp> historicalOpArrayList = new ArrayList<>();
    private int action;
    private float eventX;
    private float eventY;
    private float pressure;
    private long eventTime;
    private int opCode;

    public SigOp() {

    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public float getEventX() {
        return eventX;
    }

    public float getEventY() {
        return eventY;
    }

    /**
     * Returns the live list, so a caller that modifies it changes what toJSON writes.
     */
    public ArrayList<HistoricalOp> getHistoricalOpArrayList() {
        return historicalOpArrayList;
    }

    /**
     * Copies the primary pointer's current sample, then its historical samples in MotionEvent
     * index order, oldest first.
     */
    public void setOp(MotionEvent ev) {
        // getAction keeps the pointer index bits for multi-pointer actions, so a second finger
        // going down is stored as 261 rather than the masked 5.
        setAction(ev.getAction());
        setEventX(ev.getX());
        setEventY(ev.getY());
        this.setPressure(ev.getPressure());
        this.setEventTime(ev.getEventTime());

        // batched points the event collected since the previous one
        int len = ev.getHistorySize();
        // A history size of zero skips the loop and leaves the list as it was.
        for (int i = 0; i < len; i++) {
            float hx = ev.getHistoricalX(i);
            float hy = ev.getHistoricalY(i);
            float pressure = ev.getHistoricalPressure(i);
            long historicalEventTime = ev.getHistoricalEventTime(i);
            HistoricalOp historicalOp = new HistoricalOp();
            historicalOp.setHistoricalX(hx);
            historicalOp.setHistoricalY(hy);
            historicalOp.setEventTime(historicalEventTime);
            historicalOp.setHistoricalPressure(pressure);
            historicalOpArrayList.add(historicalOp);
        }
    }

    /**
     * Inverse of toJSON. The action, X, Y, eventTime and history keys are required, and their get
     * calls throw JSONException when one is missing. The top-level pressure is optional and
     * defaults to 1.0.
     */
    public static SigOp fromJSON(JSONObject jsonObject) throws JSONException {
        // Builds the full JSON text, history included, into the debug message on every call.
        Log.d(TAG, "fromJSON " + jsonObject.toString());
        SigOp sigOp = new SigOp();
        sigOp.setAction(jsonObject.getInt("action"));

        // getDouble followed by setEventX narrows to float, so a stored 120.123456789 reads back
        // as about 120.12346.
        sigOp.setEventX(jsonObject.getDouble("X"));
        sigOp.setEventY(jsonObject.getDouble("Y"));
        sigOp.setEventTime(jsonObject.getLong("eventTime"));
        sigOp.setPressure((float) jsonObject.optDouble("pressure", 1.0f));

        // An empty array yields an empty, non-null history list.
        JSONArray historyJsonArray = jsonObject.getJSONArray("history");
        ArrayList<HistoricalOp> historyList = new ArrayList<>();
        for (int x = 0; x < historyJsonArray.length(); x++) {
            JSONObject historyJson = historyJsonArray.getJSONObject(x);
            HistoricalOp historicalOp = new HistoricalOp();
            // There is no fallback, so a missing pressure becomes NaN. A missing history
            // eventTime stays 0.
            historicalOp.setHistoricalPressure((float) historyJson.optDouble("pressure"));
            historicalOp.setEventTime(historyJson.optLong("eventTime"));
            historicalOp.setHistoricalX((float) historyJson.getDouble("X"));
            historicalOp.setHistoricalY((float) historyJson.getDouble("Y"));
            historyList.add(historicalOp);
        }
        // Replaces the list instance rather than appending to it, unlike setOp.
        sigOp.setHistory(historyList);
        return sigOp;
    }

    /**
     * Private, so inside this class only fromJSON swaps the list instance.
     */
    private void setHistory(ArrayList<HistoricalOp> historicalOpArrayList) {
        this.historicalOpArrayList = historicalOpArrayList;
    }

    /**
     * Takes a double so both JSON values and MotionEvent floats fit. The cast drops precision
     * beyond float's roughly seven significant digits.
     */
    public void setEventX(double x) {
        eventX = (float) x;
    }

    public void setEventY(double y) {
        eventY = (float) y;
    }

    /**
     * Float fields widen to double when put, so 0.1f is written as 0.10000000149011612.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("action", action);
        jsonObject.put("X", eventX);
        jsonObject.put("Y", eventY);
        jsonObject.put("eventTime", eventTime);
        // JSONObject.put rejects NaN and infinite doubles with a JSONException, both here and for
        // each history pressure below.
        jsonObject.put("pressure", pressure);
        JSONArray historicalJA = new JSONArray();
        // The array is attached before it is filled, and its entries still appear because the
        // object holds the array itself.
        jsonObject.put("history", historicalJA);
        for (int x = 0; x < historicalOpArrayList.size(); x++) {
            JSONObject historyJO = new JSONObject();
            HistoricalOp historicalOp = historicalOpArrayList.get(x);
            float hx = historicalOp.getHistoricalX();
            float hy = historicalOp.getHistoricalY();

            historyJO.put("X", hx);
            historyJO.put("Y", hy);
            historyJO.put("pressure", historicalOp.getHistoricalPressure());
            historyJO.put("eventTime", historicalOp.getEventTime());

            historicalJA.put(historyJO);
        }
        return jsonObject;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getAction() {
        return this.action;
    }

    /**
     * One batched sample from a MotionEvent's history: position, pressure, and its own timestamp
     * from getHistoricalEventTime.
     */
    public static class HistoricalOp {
        private float historicalX;
        private float historicalY;
        private long eventTime;
        private float historicalPressure;

        public void setHistoricalX(float historicalX) {
            this.historicalX = historicalX;
        }

        public float getHistoricalX() {
            return historicalX;
        }

        public void setHistoricalY(float historicalY) {
            this.historicalY = historicalY;
        }

        public float getHistoricalY() {
            return historicalY;
        }

        public void setEventTime(long eventTime) {
            this.eventTime = eventTime;
        }

        public long getEventTime() {
            return eventTime;
        }

        public void setHistoricalPressure(float historicalPressure) {
            this.historicalPressure = historicalPressure;
        }

        public float getHistoricalPressure() {
            return historicalPressure;
        }
    }
}
