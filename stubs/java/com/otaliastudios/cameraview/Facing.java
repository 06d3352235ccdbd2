// Stand-in for cameraview 1.x (not served here): the Facing constants the app sets.
package com.otaliastudios.cameraview;

public enum Facing { BACK, FRONT }
