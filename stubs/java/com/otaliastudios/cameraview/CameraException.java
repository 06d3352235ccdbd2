// Stand-in for cameraview 1.x (not served here): the camera error with the reasons the app tells apart.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    public static final int REASON_FAILED_TO_CONNECT = 1;
    public static final int REASON_FAILED_TO_START_PREVIEW = 2;
    public static final int REASON_DISCONNECTED = 3;

    private final int reason;

    public CameraException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
