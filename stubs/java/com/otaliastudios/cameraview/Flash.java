// Stand-in for cameraview 1.x (not served here): the Flash constants the app sets.
package com.otaliastudios.cameraview;

public enum Flash { OFF }
