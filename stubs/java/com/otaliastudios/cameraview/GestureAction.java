package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView 1.x's GestureAction, with the one value the app maps.
 */
public enum GestureAction {
    FOCUS_WITH_MARKER
}
