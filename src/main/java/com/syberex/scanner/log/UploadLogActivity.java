/*
 * Asks the user whether to email the error log. onResume picks the dialog from the ERROR_DETECTED
 * and APP_VERSION intent extras and the start-up error state kept by UploadLogUtility. Every path
 * finishes the activity with a result code. Start-up error prompts and the already-sent notice
 * return RESULT_CANCELED; user-requested prompts and a version mismatch return RESULT_OK. Sending
 * always dumps the log before mailing it. After a start-up error is sent, the app version is
 * stamped, so a later run with the same version shows the already-sent notice instead of asking
 * again.
 */
package com.syberex.scanner.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.syberex.scanner.R;
import com.syberex.scanner.util.UploadLogUtility;

public class UploadLogActivity extends Activity {

    /**
     * Intent extra keys that the launching code sets to choose the dialog.
     */
    public static final String APP_VERSION = "APP_VERSION";
    public static final String ERROR_DETECTED = "ERROR_DETECTED";

    private static final String REPORT_PROBLEM =
        "Report Problem";

    private static final String SELECT_ACTION =
        "Select 'Send Log' to email the error log to ACME Support or 'Cancel' to exit.";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_log);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing extra counts as false, which leads to the plain user-requested prompt.
        boolean errorDetected =
            getIntent().getBooleanExtra(ERROR_DETECTED, false);

        String appVersion =
                    getIntent().getStringExtra(APP_VERSION);

        UploadLogUtility lu = new UploadLogUtility();

        if (errorDetected) {
            if (lu.isStartupError()) {
                // An empty start-up error file means no report has been stamped yet, so the user
                // is offered to send it.
                if (lu.isEmptyStartupErrorFile()) {
                    uploadStartUpError(appVersion);
                }
                else if (lu.isSameVersionStartupErrorFile(appVersion)) {
                    showUploadedMessage();
                }
                else { // Launch the app again
                    // Both files are cleared so the next launch starts without any start-up error
                    // state.
                    lu.deleteLogFile();
                    lu.deleteStartUpFile();
                    setResult(RESULT_OK);
                    finish();
                }
            }
            else {
                uploadUserRequestedLog("An error occurred during the previous run.  " + SELECT_ACTION);
            }
        }
        else {
            uploadUserRequestedLog(SELECT_ACTION);
        }

    }

    private void uploadStartUpError(final String appVersion) {

        new AlertDialog.Builder(UploadLogActivity.this)
                .setTitle(REPORT_PROBLEM)
                .setMessage("An  error occurred during start up.  " + SELECT_ACTION)
                .setPositiveButton("Send Log", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UploadLogUtility lu = new UploadLogUtility();
                        lu.dumpLogFile();
                        lu.sendLogFile();
                        // Stamping comes after sending and records the version that
                        // isSameVersionStartupErrorFile compares against on later runs. The files
                        // are kept, not deleted, so that check can still see them.
                        lu.stampAppVersion(appVersion);
                        // RESULT_CANCELED is returned whether or not the log was sent, so the
                        // caller cannot tell the two buttons apart.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }

    private void uploadUserRequestedLog(String message) {
        new AlertDialog.Builder(UploadLogActivity.this)
                .setTitle(REPORT_PROBLEM)
                .setMessage(message)
                .setPositiveButton("Send Log", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UploadLogUtility lu = new UploadLogUtility();
                        lu.dumpLogFile();
                        lu.sendLogFile();
                        // Unlike the start-up path, both files are deleted once the log is sent.
                        lu.deleteLogFile();
                        lu.deleteStartUpFile();
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel also returns RESULT_OK and leaves the log files in place.
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .show();
    }



    private void showUploadedMessage() {
        new AlertDialog.Builder(UploadLogActivity.this)
                .setTitle(REPORT_PROBLEM)
                .setMessage("The error log was previously sent to ACME Support.  " +
                        "We are currently working on a solution for this error.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The only button returns RESULT_CANCELED, the same as both buttons of the
                        // start-up prompt.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }

}
