package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView 1.x's CameraOptions. The stand-in camera has no focus control.
 */
public class CameraOptions {

    public boolean isAutoFocusSupported() {
        return false;
    }
}
