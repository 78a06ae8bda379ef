/*
 * Starts the camera only once a start has been requested and the preview surface exists, whichever
 * of the two comes first, then passes the chosen preview size to the overlay so graphics scale to
 * the view. The view's own surface view is the camera's display, and every child is laid out at
 * the screen size if one was given.
 */
package com.syberex.scanner.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView; the camera starts once the surface exists and then
 * tells the overlay its preview size.
 */
public class ScannerCameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    /**
     * Set by start and cleared once the camera starts, so a surface created later does not restart
     * a camera nobody asked for.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;
    private int mScreenWidth;
    private int mScreenHeight;

    public ScannerCameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * The preview and its overlay are laid out at this size.
     */
    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mOverlay = overlay;
        mCameraSource = cameraSource;
        mStartRequested = true;
        // If the surface already exists the camera starts now; otherwise surfaceCreated starts it.
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * Turns the torch on when it is off, and off when it is on.
     */
    public void toggleLight() {
        if (mCameraSource != null) {
            // A null mode counts as off, so the first toggle turns the torch on.
            boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode());
            mCameraSource.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                Camera.Size size = mCameraSource.getPreviewSize();
                // The overlay scales graphics by its own size over this preview size; clear drops
                // graphics left over from an earlier run.
                mOverlay.setCameraInfo(size.width, size.height);
                mOverlay.clear();
            }
            // This is reset only after a successful start; if start throws, the request stays and
            // the next surfaceCreated tries again.
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // The surface callback cannot throw IOException, so a failed start is only logged.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A zero or unset screen size falls back to this view's own bounds, and each child is
        // placed from the top-left corner.
        int width = mScreenWidth > 0 ? mScreenWidth : right - left;
        int height = mScreenHeight > 0 ? mScreenHeight : bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, width, height);
        }
    }
}
