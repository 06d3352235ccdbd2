// Stand-in for cameraview 1.x (not served here): a camera device that delivers one frame, from the image
// file named by the system property "camera.picture", else a plain grey 640x480 frame.
package com.otaliastudios.cameraview;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private final GenericLifecycleObserver observer = (owner, event) -> {
        if (event == Lifecycle.Event.ON_RESUME) start();
        else if (event == Lifecycle.Event.ON_PAUSE) stop();
        else if (event == Lifecycle.Event.ON_DESTROY) destroy();
    };
    private Lifecycle lifecycle;
    private Facing facing = Facing.BACK;
    /**
     * Flash, sounds, audio, video quality and codec are only stored in this stub, whereas the
     * cameraview library applies them to the camera.
     */
    private Flash flash = Flash.OFF;
    private boolean playSounds = true;
    private int jpegQuality = 100;
    private Audio audio = Audio.ON;
    private SessionType sessionType = SessionType.PICTURE;
    private VideoQuality videoQuality = VideoQuality.MAX_QVGA;
    private VideoCodec videoCodec = VideoCodec.H_264;
    private int videoMaxDuration;
    /** The frame this device sees, while it is started. */
    private byte[] frame;
    private File video;
    private final Runnable videoLimit = this::stopCapturingVideo;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens on resume, closes on pause and is destroyed with the owner. */
    public void setLifecycleOwner(LifecycleOwner owner) {
        if (lifecycle != null) lifecycle.removeObserver(observer);
        lifecycle = owner.getLifecycle();
        lifecycle.addObserver(observer);
    }

    public boolean isStarted() {
        return frame != null;
    }

    public void start() {
        if (frame != null) return;
        String path = System.getProperty("camera.picture");
        try {
            frame = path == null ? jpeg(plainFrame()) : readFrame(new File(path));
            Log.i(TAG, "started, " + facing + " facing, frame of " + frame.length + " bytes");
        } catch (IOException | RuntimeException e) {
            error("Cannot start the preview from " + path, e, CameraException.REASON_FAILED_TO_START_PREVIEW);
        }
    }

    public void stop() {
        if (video != null) stopCapturingVideo();
        frame = null;
    }

    public void destroy() {
        stop();
        listeners.clear();
        if (lifecycle != null) lifecycle.removeObserver(observer);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /**
     * Picture and snapshot both post a copy of the same held frame, unlike the library, which
     * captures from the camera each time.
     */
    public void capturePicture() {
        deliverFrame();
    }

    public void captureSnapshot() {
        deliverFrame();
    }

    public void startCapturingVideo(File file) {
        if (sessionType != SessionType.VIDEO) throw new IllegalStateException("Video needs SessionType.VIDEO");
        if (frame == null || video != null) {
            Log.w(TAG, "startCapturingVideo ignored: " + (frame == null ? "camera not started" : "already recording"));
            return;
        }
        video = file;
        if (videoMaxDuration > 0) main.postDelayed(videoLimit, videoMaxDuration);
    }

    /** Ends the recording: the file gets the frame's bytes and the listeners get the file. */
    public void stopCapturingVideo() {
        if (video == null) return;
        main.removeCallbacks(videoLimit);
        File file = video;
        video = null;
        // The video file gets the JPEG frame bytes, not a recording such as the library writes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(frame);
        } catch (IOException e) {
            error("Cannot write the video " + file, e, CameraException.REASON_DISCONNECTED);
            return;
        }
        main.post(() -> { for (CameraListener l : listeners) l.onVideoTaken(file); });
    }

    public Facing toggleFacing() {
        // Facing changes only the stored value and the start log here, whereas the library reopens
        // the camera on the other side.
        setFacing(facing == Facing.BACK ? Facing.FRONT : Facing.BACK);
        return facing;
    }

    public Facing getFacing() { return facing; }
    public void setFacing(Facing facing) { this.facing = facing; }
    public Flash getFlash() { return flash; }
    public void setFlash(Flash flash) { this.flash = flash; }
    public boolean getPlaySounds() { return playSounds; }
    public void setPlaySounds(boolean playSounds) { this.playSounds = playSounds; }
    public int getJpegQuality() { return jpegQuality; }
    public void setJpegQuality(int jpegQuality) { this.jpegQuality = jpegQuality; }
    public Audio getAudio() { return audio; }
    public void setAudio(Audio audio) { this.audio = audio; }
    public SessionType getSessionType() { return sessionType; }
    public void setSessionType(SessionType sessionType) { this.sessionType = sessionType; }
    public VideoQuality getVideoQuality() { return videoQuality; }
    public void setVideoQuality(VideoQuality videoQuality) { this.videoQuality = videoQuality; }
    public void setVideoCodec(VideoCodec videoCodec) { this.videoCodec = videoCodec; }
    public void setVideoMaxDuration(int millis) { videoMaxDuration = millis; }

    private void deliverFrame() {
        if (frame == null) {
            Log.w(TAG, "capture ignored: camera not started");
            return;
        }
        byte[] jpeg = frame.clone();
        main.post(() -> { for (CameraListener l : listeners) l.onPictureTaken(jpeg); });
    }

    private void error(String message, Throwable cause, int reason) {
        CameraException e = new CameraException(message, cause, reason);
        main.post(() -> { for (CameraListener l : listeners) l.onCameraError(e); });
    }

    /** JPEG files are delivered as they are; other images are decoded and compressed to JPEG. */
    private byte[] readFrame(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) return bytes;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("Not an image: " + file);
        return jpeg(bitmap);
    }

    private static Bitmap plainFrame() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }

    private byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
        return out.toByteArray();
    }
}
