package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView 1.x's CameraListener: CameraView.capturePicture hands it the JPEG bytes.
 */
public abstract class CameraListener {

    public void onPictureTaken(byte[] jpeg) {
    }
}
