package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView 1.x's Gesture, with the one value the app maps.
 */
public enum Gesture {
    TAP
}
