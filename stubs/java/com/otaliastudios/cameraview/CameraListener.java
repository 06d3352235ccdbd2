// Stand-in for cameraview 1.x (not served here): the listener whose callbacks the app overrides.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {
    public void onPictureTaken(byte[] jpeg) {}

    public void onVideoTaken(File video) {}

    public void onCameraError(CameraException exception) {}
}
