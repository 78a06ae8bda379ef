package com.syberex.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.syberex.scanner.ui.camera.CameraSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Does the device's part for the tests: features, camera, surface, waiting for the app. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A back camera with autofocus; the camera permission granted. The app's singletons start
     * anew, as in a new process.
     */
    static void device() {
        ReflectionHelpers.setStaticField(VINList.class, "sharedVINList", null);
        ReflectionHelpers.setStaticField(VINLookup.class, "instance", null);
        ReflectionHelpers.setStaticField(PrefVINConsumerList.class, "sharedPrefList", null);
        FeatureInfo autofocus = new FeatureInfo();
        autofocus.name = PackageManager.FEATURE_CAMERA_AUTOFOCUS;
        shadowOf(app().getPackageManager()).addSystemAvailableFeature(autofocus);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(ScannerActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static void loggedIn(String id, String password) {
        prefs().edit().putString("customerId", id).putString("password", password).commit();
    }

    /** The result screen for a scanned VIN, as the scanner opens it. */
    static ResultActivity result(String vin) {
        Intent scan = new Intent(app(), ResultActivity.class).putExtra(ResultActivity.EXTRA_VIN, vin);
        return Robolectric.buildActivity(ResultActivity.class, scan).setup().get();
    }

    /** The preview surface comes into being. */
    static void createSurface(Activity activity) {
        ViewGroup preview = activity.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera the scanner opened, or null. */
    static Camera camera(ScannerActivity activity) {
        CameraSource source = ReflectionHelpers.getField(activity, "mCameraSource");
        return source == null ? null : (Camera) ReflectionHelpers.getField(source, "mCamera");
    }

    /** The latest alert dialog's message. */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The scanner's login dialog while it shows, or null. */
    static AlertDialog loginDialog(ScannerActivity scanner) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage()
                    .toString().equals(scanner.getString(R.string.user_id_message))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
