// Stand-in for cameraview 1.x (not served here): the VideoCodec constants the app sets.
package com.otaliastudios.cameraview;

public enum VideoCodec { H_264 }
