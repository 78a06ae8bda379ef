/*
 * Drives the scanner's login, VIN mail and log upload screens under Robolectric and checks what
 * reaches a local mail server that has two mailboxes, customers and relay. One server serves the
 * whole class and is emptied before each test, so every message count in a test covers only that
 * test's sends. Logins go through loginWith, which fills and confirms the login dialog. Later
 * checks wait on the UI or on preferences through Host.waitFor, because the results arrive after
 * the call that starts them. A refused or malformed login must leave the preferences and the
 * customers mailbox empty.
 */
package com.syberex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.syberex.scanner.log.UploadLogActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jakarta.mail.internet.MimeMessage;
import stubs.MailServer;

/** Login, mail to SD and upload log against the mail servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Static so that one server serves all tests; it is created before the first test and stopped
     * after the last.
     */
    private static MailServer server;

    @BeforeClass
    public static void startServers() {
        // The tests expect id 1234 with password secret to be accepted and the password wrong to
        // be refused.
        server = new MailServer("1234:secret");
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Both mailboxes are emptied because the server outlives each test; otherwise a count such
        // as the single mail in scannedVinIsMailedToSd would include earlier tests' mail.
        server.customers.purgeEmailFromAllMailboxes();
        server.relay.purgeEmailFromAllMailboxes();
        Host.device();
    }

    /**
     * Builds a fresh scanner, whose setup shows the login dialog, then fills both fields and
     * presses OK. The login's outcome is not awaited here, so callers must wait for its effect
     * themselves.
     */
    private ScannerActivity loginWith(String id, String password) {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        AlertDialog login = Host.loginDialog(scanner);
        scanner.customerIdField.setText(id);
        scanner.passwordField.setText(password);
        Host.press(login, DialogInterface.BUTTON_POSITIVE);
        return scanner;
    }

    @Test
    public void acceptedLoginIsSavedAndShownUnderlined() throws Exception {
        ScannerActivity scanner = loginWith("1234", "secret");
        // The label changes only once the login has been answered, so this wait also covers the
        // contact mail.
        Host.waitFor(() -> "1234".equals(scanner.customerLabel.getText().toString()));

        assertEquals("1234", Host.prefs().getString("customerId", ""));
        assertEquals("secret", Host.prefs().getString("password", ""));
        Spanned label = (Spanned) scanner.customerLabel.getText();
        // Exactly one underline span must cover the label text.
        assertEquals(1, label.getSpans(0, label.length(), UnderlineSpan.class).length);
        MimeMessage[] mails = server.customers.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Contact From Mobile VIN Scanner", mails[0].getSubject());
        // The contact mail goes to an address built from the customer id.
        assertEquals("u1234@customers.example", mails[0].getAllRecipients()[0].toString());
    }

    @Test
    public void loginRequestFromAnotherAppLogsTheScannerIn() throws Exception {
        Intent request = new Intent(Host.app(), ExternalRequestActivity.class)
                .putExtra("op", "login").putExtra("id", "1234").putExtra("pwd", "secret");
        // setup runs create through resume; by its end the request screen has already called
        // finish.
        ExternalRequestActivity external = Robolectric.buildActivity(ExternalRequestActivity.class, request).setup().get();
        assertTrue(external.isFinishing());
        // Advances the main looper by one second so that a delayed start of the scanner runs
        // before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent start = shadowOf(external).getNextStartedActivity();
        assertEquals("1234", start.getStringExtra(ScannerActivity.CUSTOMER_ID_KEY));

        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class, start).setup();
        // The password preference is written only after the login passed in through the intent
        // succeeds.
        Host.waitFor(() -> "secret".equals(Host.prefs().getString("password", "")));
        assertEquals("1234", controller.get().customerLabel.getText().toString());

        // A pause and resume must not start a new login, so no progress dialog may be left
        // showing.
        controller.pause().resume();
        assertFalse("resumed, the scanner logs in again", ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    @Test
    public void refusedPasswordGivesLogonFailed() throws Exception {
        loginWith("1234", "wrong");
        // Waits for the failure dialog, whose message begins with Logon Failed.
        Host.waitFor(() -> Host.alertMessage().startsWith("Logon Failed"));

        // A refused login saves no customer id and sends no contact mail.
        assertEquals("", Host.prefs().getString("customerId", ""));
        assertEquals(0, server.customers.getReceivedMessages().length);
    }

    @Test
    public void idThatIsNotFourToSevenDigitsSendsNothing() throws Exception {
        // Three ids outside four to seven digits: three digits, eight digits, and four characters
        // that include a letter.
        for (String id : new String[]{"123", "12345678", "12a4"}) {
            // Clears the recorded dialogs so that each round reads the dialog from its own
            // attempt.
            ShadowAlertDialog.reset();
            loginWith(id, "secret");
            // Checked without waiting, because an id with a bad format is reported at once, before
            // anything is sent.
            assertTrue(Host.alertMessage().startsWith("Logon Failed"));
        }
        // Gives any send started in the background half a second to arrive, so the zero count
        // below means something.
        Thread.sleep(500);
        assertEquals(0, server.customers.getReceivedMessages().length);
    }

    @Test
    public void scannedVinIsMailedToSd() throws Exception {
        // Host.loggedIn sets up the login before the result screen is built for the VIN.
        Host.loggedIn("1234", "secret");
        ResultActivity result = Host.result("1HGCM82633A004352");
        Host.waitFor(() -> result.resultSent.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, result.resultFailed.getVisibility());
        MimeMessage[] mails = server.customers.getReceivedMessages();
        assertEquals(1, mails.length);
        // The subject is the word VIN followed by the scanned code.
        assertEquals("VIN 1HGCM82633A004352", mails[0].getSubject());
    }

    @Test
    public void refusedMailShowsFailedLabel() throws Exception {
        // The wrong password makes the send fail, and only the failed label may show.
        Host.loggedIn("1234", "wrong");
        ResultActivity result = Host.result("1HGCM82633A004352");
        Host.waitFor(() -> result.resultFailed.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, result.resultSent.getVisibility());
    }

    @Test
    public void sendLogMailsTheZippedLogToSupport() throws Exception {
        UploadLogActivity upload = Robolectric.buildActivity(UploadLogActivity.class).setup().get();
        // Confirms the dialog that the log screen shows on start. The screen then finishes while
        // the mail goes out in the background.
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(upload.isFinishing());
        Host.waitFor(() -> server.relay.getReceivedMessages().length == 1);

        // describe turns the message into text. It is also the assertion message, so a failure
        // prints the whole mail.
        String mail = MailServer.describe(server.relay.getReceivedMessages()[0]);
        // Both the support recipient and the zip attachment name must appear in the description.
        assertTrue(mail, mail.contains("[logs@support.example]"));
        assertTrue(mail, mail.contains("attachments [WPacAppError.zip]"));
    }
}
