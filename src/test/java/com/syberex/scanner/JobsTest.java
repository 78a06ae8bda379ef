/*
 * Robolectric tests that run the app's screens on a faked device, where each test starts with a
 * back camera, fresh singletons and a saved login. They check which typed VINs are refused and how
 * make and year are decoded, then follow a result through the history, the preference list and the
 * pages it opens, the alternate-site form, external requests and the crash handler. Screens are
 * driven by calling their click methods and checking the next started activity, toasts and shared
 * preferences.
 */
package com.syberex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syberex.scanner.error.ScannerExceptionHandler;
import com.syberex.scanner.log.UploadLogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

/** Type a VIN, result, history, preferences, site, external request and crash handler. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String VIN = "1HGCM82633A004352";

    @Before
    public void setUp() {
        Host.device();
        Host.loggedIn("1234", "secret");
    }

    /**
     * Fails unless the next activity started by the screen is of the given type, then builds and
     * sets up that activity from the same intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static KeyActivity typeVin(String vin) {
        KeyActivity key = Robolectric.buildActivity(KeyActivity.class).setup().get();
        ((EditText) key.findViewById(R.id.key_vin)).setText(vin);
        key.okClick(null);
        return key;
    }

    @Test
    public void typedVinGoesBackToTheScannerAndOpensTheResult() {
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        controller.get().clickVINInput(null);
        Intent keyIntent = shadowOf(controller.get()).getNextStartedActivity();
        KeyActivity key = typeVin(VIN);
        assertTrue(key.isFinishing());

        // The key screen's result intent is handed to the scanner as if the key screen had closed,
        // and the scanner is paused and resumed before the test looks for the result screen
        // carrying the typed VIN.
        shadowOf(controller.get()).receiveResult(keyIntent, Activity.RESULT_OK, shadowOf(key).getResultIntent());
        controller.pause().resume();
        Intent result = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VIN, result.getStringExtra(ResultActivity.EXTRA_VIN));
    }

    @Test
    public void typedVinWithAWrongCheckDigitLetterOrLengthIsRefused() {
        // The first differs from VIN only at the ninth place, the check digit; the second has the
        // letter O where a zero stands, a letter VINs do not use; the third has sixteen
        // characters, one too few.
        for (String vin : new String[]{"1HGCM82643A004352", "1HGCM82633A0O4352", "1HGCM82633A00435"}) {
            KeyActivity key = typeVin(vin);
            assertFalse(vin, key.isFinishing());
            assertEquals(key.getString(R.string.toast_invalid_vin), ShadowToast.getTextOfLatestToast());
        }
        // X as a check digit stands for a remainder of ten; the same VIN with 0 in that place
        // fails.
        assertTrue(VINLookup.checkVIN("1M8GDM9AXKP042788"));
        assertFalse(VINLookup.checkVIN("1M8GDM9A0KP042788"));
    }

    @Test
    public void makeAndYearAreDecodedFromTheVin() {
        VINLookup.init(Host.app());
        VINLookup lookup = VINLookup.instance();
        VINLookup.VINDetail honda = lookup.lookup(VIN);
        assertEquals("Honda 2003", honda.make + " " + honda.year);
        // The Ford VIN and the unknown one both have D as tenth character yet expect 2013 and
        // 1983, so the year cannot come from that character alone; an unknown manufacturer code
        // gives "Unknown Make".
        VINLookup.VINDetail ford = lookup.lookup("1FDFW1ET9DFC10312");
        assertEquals("Ford 2013", ford.make + " " + ford.year);
        VINLookup.VINDetail unknown = lookup.lookup("9ZZAB12CXDA000001");
        assertEquals("Unknown Make 1983", unknown.make + " " + unknown.year);
    }

    @Test
    public void resultWithoutSendOptionsShowsTheScanAndSavesItOnce() {
        Host.prefs().edit().putBoolean("VIN_TO_SD_KEY", false).commit();
        ResultActivity result = Host.result(VIN);
        // Opening the same VIN a second time must not add another history entry, as the size check
        // of one shows.
        Host.result(VIN);

        assertEquals(View.VISIBLE, result.findViewById(R.id.result_layout).getVisibility());
        assertEquals(VIN, result.resultText.getText().toString());
        // The description puts the year before the make, unlike the lookup check above.
        assertEquals("2003 Honda", result.resultDescription.getText().toString());
        assertEquals(View.VISIBLE, result.sendToSDXButton.getVisibility());
        assertEquals(1, VINList.instance(Host.app()).getList().size());
        assertTrue(Host.prefs().getString("vin_list", "").contains(VIN));
        result.listClick(null);
        next(result, VINListActivity.class);
        result.scanClick(null);
        assertTrue(result.isFinishing());
    }

    @Test
    public void historyListsSendsAndDeletes() {
        // Two entries are saved as JSON, and the adapter keeps their order, so row 1 is the Ford.
        Host.prefs().edit().putString("vin_list", "[{\"vin\":\"" + VIN + "\",\"year\":\"2003\",\"make\":\"Honda\"},"
                + "{\"vin\":\"1FTFW1ET9DFC10312\",\"year\":\"2013\",\"make\":\"Ford\"}]").commit();
        ActivityController<VINListActivity> controller = Robolectric.buildActivity(VINListActivity.class).setup();
        VINListActivity history = controller.get();
        ListView list = history.getListView();
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("1FTFW1ET9DFC10312 Ford 2013", ((TextView) row.findViewById(R.id.vehicle_vin)).getText() + " "
                + ((TextView) row.findViewById(R.id.vehicle_make)).getText() + " "
                + ((TextView) row.findViewById(R.id.vehicle_year)).getText());

        String[] options = {"SEND_SD", "SEND_SDX"};
        // Dialog items 0 and 1 resend the first VIN with the option at the same index in options;
        // item 2 below deletes it after a confirmation.
        for (int which = 0; which < 2; which++) {
            shadowOf(list).performItemClick(0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            Intent send = shadowOf(history).getNextStartedActivity();
            assertEquals(VIN, send.getStringExtra(ResultActivity.EXTRA_VIN));
            assertEquals(options[which], send.getStringExtra(ResultActivity.EXTRA_VIN_OPTION));
        }

        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        controller.pause().resume(); // the screen is covered for a moment under the confirmation
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // After the positive button only the Ford is left, both in the list and in the saved JSON.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(Host.prefs().getString("vin_list", "").contains(VIN));
    }

    @Test
    public void preferencesAreSavedAndFollowedAndLeadToTheirPages() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        scanner.findViewById(R.id.pref_label).performClick();
        PrefListActivity prefs = next(scanner, PrefListActivity.class);

        assertEquals("Version 1.0", ((TextView) prefs.findViewById(R.id.label_about_value)).getText().toString());
        ListView list = prefs.getListView();
        // Every checked option is unchecked and the send-to-SDX option is clicked, which leaves
        // that one on only if it starts off; the asserts below expect exactly that.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckBox option = list.getAdapter().getView(i, null, list).findViewById(R.id.pref_option);
            if (option.isChecked() || option.getText().equals(prefs.getString(R.string.label_send_to_sdx))) {
                option.performClick();
            }
        }
        assertFalse(Host.prefs().getBoolean("VIN_TO_SD_KEY", true));
        assertTrue(Host.prefs().getBoolean("VIN_TO_SDX_KEY", false));
        ResultActivity result = Host.result(VIN);
        // With only sending to SDX turned on, the result screen opens the web view screen next.
        assertEquals(WebViewActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        prefs.findViewById(R.id.label_about_licenses).performClick();
        next(prefs, LicenseActivity.class);
        prefs.findViewById(R.id.label_set_site).performClick();
        next(prefs, SiteActivity.class);
        prefs.uploadLog(null);
        UploadLogActivity upload = next(prefs, UploadLogActivity.class);
        // The upload page first asks in a dialog, and refusing it closes the page.
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(upload.isFinishing());
        prefs.clickClose(null);
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void alternateSiteNeedsThePasswordAndAValidAddress() {
        String site = "http://localhost:8080/sdx/external.jsp";
        // Refused in turn: the wrong password, an https address, and a page other than
        // external.jsp; the last two carry the accepted password.
        String[][] refused = {{site, "wrong"}, {"https://localhost/sdx/external.jsp", "SITE_PASSWORD_PLACEHOLDER"},
                {"http://localhost/sdx/index.jsp", "SITE_PASSWORD_PLACEHOLDER"}};
        for (String[] entry : refused) {
            SiteActivity activity = Robolectric.buildActivity(SiteActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.new_site)).setText(entry[0]);
            ((EditText) activity.findViewById(R.id.site_password)).setText(entry[1]);
            activity.okClick(null);
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString(R.string.toast_invalid_site_info), ShadowToast.getTextOfLatestToast());
        }
        SiteActivity activity = Robolectric.buildActivity(SiteActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.new_site)).setText(site);
        ((EditText) activity.findViewById(R.id.site_password)).setText("SITE_PASSWORD_PLACEHOLDER");
        activity.okClick(null);
        assertTrue(activity.isFinishing());
        // The accepted address is saved under SITE_KEY exactly as typed.
        assertEquals(site, Host.prefs().getString(SiteActivity.SITE_KEY, ""));
    }

    @Test
    public void externalRequestOtherThanLoginStartsNothing() {
        // A logout with credentials and a login without them; both must finish without starting
        // any other screen.
        Intent[] requests = {new Intent().putExtra("op", "logout").putExtra("id", "1234").putExtra("pwd", "x"),
                new Intent().putExtra("op", "login")};
        for (Intent request : requests) {
            request.setClass(Host.app(), ExternalRequestActivity.class);
            ExternalRequestActivity activity = Robolectric.buildActivity(ExternalRequestActivity.class, request).setup().get();
            // Runs main-looper work posted up to a second ahead, so delayed finishing has happened
            // before the check.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void crashHandlerLeavesTheStartupMarkerAndTheLog() {
        File logs = new File(Environment.getExternalStorageDirectory(), "Download/WPacApp/Logs");
        // Allowing every permission lets the test install and remove this manager; checkExit turns
        // the handler's exit into an exception carrying the status, so the test run keeps going.
        SecurityManager keepRunning = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        String[] messages = {"boom", "Camera setParameters failed"};
        for (String message : messages) {
            System.setSecurityManager(keepRunning);
            try {
                ScannerExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), new RuntimeException(message));
            } catch (SecurityException exited) {
                // If the handler exits, it must do so with status 0; a handler that returns
                // without exiting also gets past this step.
                assertEquals("exit 0", exited.getMessage());
            } finally {
                // Removed after each message so later code and tests run without it.
                System.setSecurityManager(null);
            }
            assertTrue(new File(logs, "WPacAppError.log").exists());
            // The startup marker appears only for the message naming setParameters; "boom" comes
            // first, so the marker is absent after it.
            assertEquals(message.contains("setParameters"), new File(logs, "startUpError.txt").exists());
        }
        // The marker is an empty file.
        assertEquals(0, new File(logs, "startUpError.txt").length());
    }
}
