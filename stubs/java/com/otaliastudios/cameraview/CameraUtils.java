// Stand-in for cameraview 1.x (not served here): decodeBitmap with the callback form the app uses.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class CameraUtils {
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /** Decodes the JPEG and hands the bitmap to the callback on the main thread. */
    public static void decodeBitmap(byte[] source, BitmapCallback callback) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapReady(bitmap));
    }
}
