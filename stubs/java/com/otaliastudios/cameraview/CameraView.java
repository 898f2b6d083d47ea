/*
 * destroy here only stops and drops the listeners; there is no camera to release.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; only 2.x is served, and the app is
 * written for 1.x), with only the members the app calls. There is no camera: the view shows
 * nothing, and capturePicture, while started, hands each listener a small grey JPEG on the main
 * thread.
 */
public class CameraView extends View {

    private final List<CameraListener> listeners = new ArrayList<>();
    private final CameraOptions options = new CameraOptions();
    private volatile boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    public CameraOptions getCameraOptions() {
        return options;
    }

    /**
     * Ignored: a tap never focuses, where the library focuses with a marker.
     */
    public void mapGesture(Gesture gesture, GestureAction action) {
    }

    public void capturePicture() {
        if (!started) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        final byte[] jpeg = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) {
                listener.onPictureTaken(jpeg);
            }
        });
    }
}
