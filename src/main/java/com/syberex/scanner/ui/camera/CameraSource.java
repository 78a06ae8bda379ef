/*
 * Opens the first device camera with the requested facing, chooses the supported preview size and
 * frame-rate range closest to the request, and feeds each NV21 preview frame to the detector
 * through two reused buffers. Builder fills in the request before start; start opens the camera
 * once, stop frees it, and release also frees the detector. Every use of mCamera is guarded by
 * mCameraLock, so calls from other threads cannot interleave with opening or closing it.
 */
package com.syberex.scanner.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Drives the device camera: opens it with the requested facing, preview size, frame rate and
 * flash mode, and hands every preview frame to the detector on the thread the camera calls back
 * on.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Object mCameraLock = new Object();
    private Camera mCamera;
    /**
     * Set by createCamera, so it is null until the first start; the frame callback reads it to
     * describe each buffer.
     */
    private Camera.Size mPreviewSize;

    private int mFacing = CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    /**
     * Null leaves the camera's own flash mode unchanged when it opens.
     */
    private String mFlashMode;
    private Detector<?> mDetector;

    /**
     * Callback for the end of an auto focus run.
     */
    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    public static class Builder {
        /**
         * The builder fills one instance in place, so build returns that same object every time.
         */
        private final CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            mCameraSource.mDetector = detector;
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Opens the camera and starts the preview on the given surface.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            // A second start while the camera is open does nothing and keeps the first surface.
            if (mCamera == null) {
                mCamera = createCamera();
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
            }
        }
        return this;
    }

    /**
     * Stops the preview and frees the camera; the detector stays for a later start.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                mCamera.stopPreview();
                // Clearing the callback before release means no further frames reach the detector
                // from this camera.
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        synchronized (mCameraLock) {
            stop();
            // The lock is reentrant, so the nested stop takes it again without blocking.
            mDetector.release();
        }
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    public String getFlashMode() {
        return mFlashMode;
    }

    public void setFlashMode(String mode) {
        synchronized (mCameraLock) {
            // The mode is kept even with no camera open and is applied when createCamera next
            // opens one; getFlashMode returns this stored value.
            mFlashMode = mode;
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        }
    }

    public void autoFocus(final AutoFocusCallback callback) {
        synchronized (mCameraLock) {
            // With no open camera the callback is never called.
            if (mCamera != null) {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        callback.onAutoFocus(success);
                    }
                });
            }
        }
    }

    public void cancelAutoFocus() {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                mCamera.cancelAutoFocus();
            }
        }
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The loop stops at the first camera whose facing matches; if none matches, an IOException
        // is thrown.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        mPreviewSize = closestSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        // A null range means no supported ranges were listed, and the camera keeps its default
        // frame rate.
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        if (mFlashMode != null) {
            parameters.setFlashMode(mFlashMode);
        }
        camera.setParameters(parameters);

        // With a buffer callback the camera only fills buffers it has been given. Two buffers let
        // it fill one while the detector reads the other.
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21)
                        .build();
                mDetector.receiveFrame(frame);
                // Handing the buffer back after receiveFrame returns it to the queue; without this
                // the camera would run out after two frames and deliver no more.
                camera.addCallbackBuffer(data);
            }
        });
        // NV21 uses 12 bits per pixel, so a 960x720 preview needs 960*720*12/8 = 1,036,800 bytes,
        // plus one.
        int bufferSize = mPreviewSize.width * mPreviewSize.height
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        return camera;
    }

    /**
     * The supported size nearest to the requested one, in either orientation.
     */
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        // Comparing the longer requested side with each width and the shorter with each height
        // makes 768x1024 and 1024x768 requests behave the same.
        int wanted = Math.max(mRequestedPreviewWidth, mRequestedPreviewHeight);
        int wantedShort = Math.min(mRequestedPreviewWidth, mRequestedPreviewHeight);
        // An empty list throws here; on a tie the earlier size is kept.
        Camera.Size best = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // With the default 1024x768 request, 1280x720 scores 256+48=304 and 960x720 scores
            // 64+48=112, so 960x720 is chosen.
            int diff = Math.abs(size.width - wanted) + Math.abs(size.height - wantedShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Camera frame-rate ranges are in thousandths of a frame per second, so 30 fps becomes
        // 30000.
        int wanted = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            // For 30000, range 15000-30000 scores 15000+0=15000 and range 30000-30000 scores 0 and
            // wins; an empty list returns null.
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }
}
