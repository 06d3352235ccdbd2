/*
 * A touch-driven signature pad. Each MotionEvent extends one Path that onDraw strokes, and is also
 * stored as a SigOp, so saveSignatureAsJSON can write the strokes and saveSignatureAsBitmap can
 * render the same path onto white. The listener hears about the first touch after creation or
 * clear(), and about each clear().
 */
package com.tallatia.mobile.onboardingsdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A signature pad: draws the strokes as they are made and records each touch event as a SigOp,
 * so the signature can be saved as stroke JSON and as a PNG.
 */
public class SignatureView extends View {
    /**
     * Every touch event since the last clear is kept here, whether down, move or up, so hasSigned
     * is true after even a single tap.
     */
    private final ArrayList<SigOp> ops = new ArrayList<>();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSignStartedListener listener;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3 dp wide, so on a density-2 screen it is 6 px.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnStartSignListener(OnSignStartedListener listener) {
        this.listener = listener;
    }

    public boolean hasSigned() {
        return !ops.isEmpty();
    }

    public void clear() {
        ops.clear();
        path.reset();
        invalidate();
        if (listener != null) listener.onClear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        SigOp op = new SigOp();
        op.setOp(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            path.moveTo(ev.getX(), ev.getY());
            // ops is still empty only on the first touch since creation or clear(), so onStarted
            // fires once per signature, not once per stroke.
            if (ops.isEmpty() && listener != null) listener.onStarted();
        } else {
            // Move events batch the points sampled since the previous event, and drawing through
            // them keeps fast strokes from becoming straight chords.
            for (SigOp.HistoricalOp h : op.getHistoricalOpArrayList()) {
                path.lineTo(h.getHistoricalX(), h.getHistoricalY());
            }
            path.lineTo(ev.getX(), ev.getY());
        }
        ops.add(op);
        invalidate();
        // Returning true for ACTION_DOWN is what makes the view receive the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /**
     * Writes a JSON array with one SigOp object per recorded touch event.
     */
    public void saveSignatureAsJSON(File file) throws IOException {
        JSONArray jsonArray = new JSONArray();
        try {
            for (SigOp op : ops) {
                jsonArray.put(op.toJSON());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileWriter writer = new FileWriter(file);
        writer.write(jsonArray.toString());
        writer.close();
    }

    /**
     * Writes the drawing, on white, at the view's size as a PNG.
     */
    public void saveSignatureAsBitmap(File file) throws IOException {
        // Before layout the size is zero, and createBitmap then throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
