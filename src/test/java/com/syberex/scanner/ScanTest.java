/*
 * Feeds synthetic camera preview frames to the scanner under Robolectric and checks which frames
 * open the result screen and with what VIN. showBarcode draws a Code 39 barcode into the luminance
 * plane of an NV21 buffer and hands it to the shadow camera's preview callback. scannedVin then
 * reads the intent that the scanner started. Other tests cover the help text, repeated autofocus,
 * the tablet autofocus warning, the flash toggle and a denied camera permission. Most tests log in
 * through Host first, because frames are ignored while the login dialog is up.
 */
package com.syberex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The camera and barcode pipeline: a preview frame holding a VIN barcode opens the result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanTest {
    /**
     * A 17-character VIN used as the barcode content.
     */
    private static final String VIN = "1HGCM82633A004352";

    @Before
    public void setUp() {
        Host.device();
    }

    /**
     * The camera preview needs a surface, so Host.createSurface runs after setup and before any
     * frame is shown.
     */
    private ScannerActivity startScanner() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        Host.createSurface(scanner);
        return scanner;
    }

    /** The camera delivers an NV21 frame showing the Code 39 barcode. */
    private static void showBarcode(Camera camera, String code) {
        // The buffer follows the preview size the camera reports, so it has the layout the
        // callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane plus a half-size chroma plane. A 640 by 480
        // preview, for example, needs 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes the luminance plane white, the background the bars are read
        // against.
        Arrays.fill(frame, (byte) 255);
        // The barcode is 40 pixels narrower than the frame, which leaves a 20-pixel margin on each
        // side, and it is 120 rows tall.
        BitMatrix bars = new Code39Writer().encode(code, BarcodeFormat.CODE_39, size.width - 40, 120);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // Bar pixels are set to black in the luminance plane only, shifted 20 right
                    // and 100 down. The preview must be at least 220 rows high for the last
                    // barcode row to stay inside that plane.
                    frame[(y + 100) * size.width + x + 20] = 0;
                }
            }
        }
        // Runs the scanner's preview callback synchronously with this frame.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static String scannedVin(ScannerActivity scanner) {
        Intent next = shadowOf(scanner).getNextStartedActivity();
        // Fails if the scanner started any screen other than the result screen.
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra(ResultActivity.EXTRA_VIN);
    }

    @Test
    public void vinBarcodeInAFrameOpensTheResult() {
        Host.loggedIn("1234", "secret");
        ScannerActivity scanner = startScanner();
        Camera camera = Host.camera(scanner);
        assertTrue(shadowOf(camera).isPreviewing());

        showBarcode(camera, VIN);

        assertEquals(VIN, scannedVin(scanner));
        // The scans counter in preferences reaches 1 after one decoded VIN.
        assertEquals(1, Host.prefs().getInt("scans", 0));
    }

    @Test
    public void longerCodesAreCutToAVin() {
        Host.loggedIn("1234", "secret");
        ScannerActivity scanner = startScanner();
        // 18 characters, with one extra leading letter, are cut back to the 17-character VIN.
        showBarcode(Host.camera(scanner), "I" + VIN);
        assertEquals(VIN, scannedVin(scanner));
        // 19 characters, with two trailing digits, are cut back to the same 17 characters.
        showBarcode(Host.camera(scanner), VIN + "99");
        assertEquals(VIN, scannedVin(scanner));
        // A six-character code is too short for a VIN, so no screen starts.
        showBarcode(Host.camera(scanner), "ABC123");
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void nothingOpensWhileTheLoginDialogIsUp() {
        ScannerActivity scanner = startScanner();
        // There is no Host.loggedIn call here, so the scanner starts with its login screen.
        assertTrue(scanner.isLoginScreenDisplayed());
        showBarcode(Host.camera(scanner), VIN);
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void helpHidesOnTapAndAfterThreeScansAndFocusRepeats() {
        Host.loggedIn("1234", "secret");
        ScannerActivity scanner = startScanner();
        View help = scanner.findViewById(R.id.help_text);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());

        Camera camera = Host.camera(scanner);
        // After 1.5 s of main-looper time, the scanner has asked the camera to focus.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // A successful focus, followed by another 1.5 s, must bring another focus request, so
        // focusing repeats rather than running once.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // With the scans counter at 3, a newly started scanner no longer shows the help text.
        Host.prefs().edit().putInt("scans", 3).commit();
        assertEquals(View.GONE, startScanner().findViewById(R.id.help_text).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletWithoutAutofocusShowsTheWarning() {
        // Leaves the camera as the only system feature, so the device reports no autofocus.
        // Together with the xlarge qualifier, this must show the warning.
        shadowOf(Host.app().getPackageManager()).clearSystemAvailableFeatures();
        FeatureInfo camera = new FeatureInfo();
        camera.name = PackageManager.FEATURE_CAMERA;
        shadowOf(Host.app().getPackageManager()).addSystemAvailableFeature(camera);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.warning_autofocus_label).getVisibility());
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        Host.loggedIn("1234", "secret");
        ScannerActivity scanner = startScanner();
        scanner.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Host.camera(scanner).getParameters().getFlashMode());
        scanner.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Host.camera(scanner).getParameters().getFlashMode());
    }

    @Test
    public void deniedCameraPermissionExplainsAndCloses() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // Setup asks for the camera permission because the app does not hold it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

        // Delivers the denial as the permission result, using the request code 2 that this test
        // passes.
        scanner.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The explanation dialog shows the no_camera_permission string, and confirming it closes
        // the scanner.
        assertEquals(scanner.getString(R.string.no_camera_permission), Host.alertMessage());
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(scanner.isFinishing());
    }
}
