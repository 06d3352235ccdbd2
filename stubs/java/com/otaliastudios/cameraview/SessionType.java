// Stand-in for cameraview 1.x (not served here): the SessionType constants the app sets.
package com.otaliastudios.cameraview;

public enum SessionType { PICTURE, VIDEO }
