/*
 * Writes device capabilities to the log. It covers the SDK level, every system feature the
 * PackageManager reports, and the first back-facing camera's flash modes, focus modes, picture
 * sizes and preview sizes. printAllFeatures runs the other two printers after the SDK line. The
 * camera is opened only inside printCameraFeatures and released in its finally block. If the
 * camera cannot be opened, for example while another user holds it, the failure is logged rather
 * than thrown.
 */
package com.syberex.scanner.util;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class FeaturesUtility {

    private static final String TAG = "FeaturesUtil";

    private PackageManager packageManager = null;

    /**
     * The PackageManager must be non-null, or printFeatures throws NullPointerException.
     */
    public FeaturesUtility(PackageManager pm) {
        packageManager = pm;
    }

    public void printAllFeatures() {
        Log.i(TAG, "Android SDK_INT: " + Build.VERSION.SDK_INT);
        printFeatures();
        printCameraFeatures();
    }

    public void printFeatures() {
        Log.i(TAG, "Supported device features:");

        FeatureInfo[] featureInfoArray = packageManager.getSystemAvailableFeatures();

        // Each line carries the feature's array index, its name and its full toString form.
        for (int i = 0; i < featureInfoArray.length; i++) {
            Log.i(TAG, "Device Feature " + i + " (" + featureInfoArray[i].name + "): " + featureInfoArray[i].toString());
        }
    }

    public void printCameraFeatures() {
        Log.i(TAG, "Supported rear camera features:");

        Camera cam = null;
        try {
            // Camera.open() without an id opens the first back-facing camera. It returns null if
            // there is none, and the next line's NullPointerException is then caught below.
            cam = Camera.open();
            Camera.Parameters params = cam.getParameters(); // Get camera features
            List<String> flashModes = params.getSupportedFlashModes(); // Check flash modes

            // A null list is logged as not supported, while an empty list logs nothing.
            if (flashModes != null) {
                for (int i = 0; i < flashModes.size(); i++) {
                    Log.i(TAG, "Supported Flash Mode " + i + ": " + flashModes.get(i));
                }
            } else {
                Log.i(TAG, "Flash Mode is NOT supported");
            }

            List<String> focusModes = params.getSupportedFocusModes(); // Check focus modes

            if (focusModes != null) {
                for (int i = 0; i < focusModes.size(); i++) {
                    Log.i(TAG, "Supported Focus Mode " + i + ": " + focusModes.get(i));
                }
            } else {
                Log.i(TAG, "Focus Mode is NOT supported");
            }

            List<Camera.Size> pictureSizes = params.getSupportedPictureSizes(); // Check photo resolutions

            if (pictureSizes != null) {
                for (int i = 0; i < pictureSizes.size(); i++) {
                    // Sizes are logged height first, for example 1080 h x 1920 w.
                    Log.i(TAG, "Supported Picture Size " + i + ": " + pictureSizes.get(i).height + " h x " + pictureSizes.get(i).width + " w");
                }
            } else {
                Log.i(TAG, "Picture Size is NOT supported");
            }

            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes(); // Check frame resolutions

            if (previewSizes != null) {
                for (int i = 0; i < previewSizes.size(); i++) {
                    Log.i(TAG, "Supported Preview Size " + i + ": " + previewSizes.get(i).height + " h x " + previewSizes.get(i).width + " w");
                }
            } else {
                Log.i(TAG, "Preview Size is NOT supported");
            }

        } catch (Exception ex) {
            // Any failure stops the remaining lists from printing, but the finally block still
            // releases the camera.
            Log.e(TAG, "Error printing camera features: " + ex);
        } finally {
            if (cam != null) {
                // Releasing the camera frees it for the app's scanner; the null check covers a
                // failed open.
                cam.release();
            }
        }
    }

}
