/*
 * Starts the app from its launcher screen under Robolectric with native graphics. The splash
 * screen installs the app's uncaught exception handler and starts nothing until 3 seconds of
 * main-looper time have passed; then it starts the scanner. The scanner built from that intent
 * gets a surface, previews the camera and shows the login dialog, and its drawn window is saved to
 * target/screen.png.
 */
package com.syberex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/** The start: the launcher opens the scanner after 3 s. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void splashOpensScannerWithLoginDialog() throws Exception {
        Host.device();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()
                instanceof com.syberex.scanner.error.ScannerExceptionHandler);
        // Nothing may start before the delay has passed.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Advances the main looper by exactly the 3-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class, next);
        ScannerActivity scanner = controller.setup().get();
        Host.createSurface(scanner);
        assertTrue(shadowOf(Host.camera(scanner)).isPreviewing());

        assertTrue(Host.loginDialog(scanner) != null);
        // Printed so a run from the command line shows that the screen came up.
        System.out.println("Screen up: " + scanner.getClass().getSimpleName() + " with the login dialog");

        View root = scanner.getWindow().getDecorView();
        // The decor view has been laid out at the size given by the qualifiers, so the bitmap
        // matches that screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
