// Stand-in for cameraview 1.x (not served here): the VideoQuality constants the app sets.
package com.otaliastudios.cameraview;

public enum VideoQuality { MAX_QVGA, MAX_1080P }
