// Stand-in for cameraview 1.x (not served here): the Audio constants the app sets.
package com.otaliastudios.cameraview;

public enum Audio { ON, OFF }
