package com.syberex.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.syberex.scanner.barcode.BarcodeGraphic;
import com.syberex.scanner.barcode.BarcodeGraphicTracker;
import com.syberex.scanner.barcode.ScannerBarcodeTrackerFactory;
import com.syberex.scanner.mail.Mail;
import com.syberex.scanner.ui.camera.CameraSource;
import com.syberex.scanner.ui.camera.ScannerCameraSourcePreview;
import com.syberex.scanner.ui.camera.ScannerGraphicOverlay;

import java.io.IOException;

public final class ScannerActivity extends AppCompatActivity implements View.OnClickListener, Mail.MailHandler,
        BarcodeGraphicTracker.BarcodeUpdateListener, CameraSource.AutoFocusCallback {

    // constants used to pass extra data in the intent
    public static final String CUSTOMER_ID_KEY = "customerId";
    public static final String PASSWORD_KEY = "password";

    // Scan parameters
    private static final long SCAN_INTERVAL = 1500L;

    public static final String PREFERENCES_NAME = "com.syberex.scanner.SharedPreferences";
    public static final String NO_CUSTOMER_ID = "";
    public static final String UseFlash = "UseFlash";
    public static final String AutoFocus = "AutoFocus";

    private static final int VIN_LENGTH = 17;

    private static final String TAG = "WPAC.Scanner";
    private static final String TEST_EMAIL_SENDER = "noreply@mailer.example";
    private static final String TEST_EMAIL_SUBJECT = "Contact From Mobile VIN Scanner";
    private static final String TEST_EMAIL_BODY = "Your account has been successfully contacted by the SYBEREX mobile VIN scanner.\n\nDevice: %s\n";

    private static final String CUSTOMER_ID_PATTERN = "^\\d{4,7}$";

    private static final int MAX_HELP_DISPLAYS = 3;

    private static final long VIBRATE_DURATION = 200L;

    private static final int RC_HANDLE_GMS = 9001;
    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final int REQ_ID_MANUAL_VIN = 0;

    private Handler mScanHandler = new Handler();
    private Runnable mScanHandlerTask;

    private CameraSource mCameraSource;
    private ScannerCameraSourcePreview mPreview;
    private ScannerGraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    // Dialog constants
    private static final int DIALOG_CUSTOMER_ID = 1;
    private static final int DIALOG_INVALID_ID = 2;
    private static final int DIALOG_AUTHENTICATE = 3;

    // Persistent data
    protected SharedPreferences preferences;
    protected String customerId, password;
    protected int scans;
    protected boolean manualResult;
    protected String manualVIN;
    protected boolean isLoginScreenDisplayed = false;
    protected boolean isLoginSuccessful = false;

    // Main screen components
    protected Button flashButton;
    protected ImageView helpText;
    protected TextView customerLabel;
    protected TextView prefLabel;
    protected TextView warningAutofocusLabel;

    //Login components
    protected LinearLayout loginDialogLayout;
    protected EditText customerIdField;
    protected EditText passwordField;

    private int screenWidth = 1024;
    private int screenHeight = 768;

    /***
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object containing
     * the activity's previous state, if that state was captured. Always followed by onStart().
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner);

        getScreenDimensions();

        mPreview = (ScannerCameraSourcePreview) findViewById(R.id.preview);
        mPreview.setScreenSize(screenWidth, screenHeight);
        mGraphicOverlay = (ScannerGraphicOverlay) findViewById(R.id.graphicOverlay);

        boolean isAutoFocusSupported = isAutoFocusFeatureSupported();
        constructScanAppComponents(isAutoFocusSupported);

        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(isAutoFocusSupported, false);
        }
        else {
            requestCameraPermission();
        }
    }

    private void getScreenDimensions() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            screenHeight = outMetrics.heightPixels;
            screenWidth = outMetrics.widthPixels;
        } catch (Exception e) {
            Log.w(TAG, "Cannot determine screen size.");
        }
    }

    private void constructScanAppComponents(boolean isAutoFocusSupported) {
        constructLoginLayout();

        // construct top and bottom Bars components
        constructTopBarComponents();

        constructMiddleBarComponents();

        constructBottomBarComponents();

        if (!isAutoFocusSupported) {
            constructAutoFocusWarning();
        }
    }

    private boolean isAutoFocusFeatureSupported() {
        boolean status = false;

        // check is auto focus is supported by  available devices
        FeatureInfo[] features = getPackageManager().getSystemAvailableFeatures();
        for (int i = 0; i < features.length; i++) {
            String feature = features[i].toString();
            if (feature.contains(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                status = true;
                break;
            }
        }

        return status;
    }

    // initialize the upper bar components
    private void constructTopBarComponents() {
        // show the flash button
        flashButton = (Button) findViewById(R.id.flash_button);

        try {
            flashButton.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.i(this.getClass().toString(), "Cannot enable flashlight: " + ex);
            ex.printStackTrace();
        }
    }

    private void constructMiddleBarComponents() {
        // look up the help text image
        helpText = (ImageView) findViewById(R.id.help_text);
    }

    // initialize the bottom bar components
    private void constructBottomBarComponents() {
        // show the Customer Label ( bottom bar )
        customerLabel = (TextView) findViewById(R.id.customer_label);
        customerLabel.setOnClickListener(this);

        // show the Preference Button
        prefLabel = (TextView) findViewById(R.id.pref_label);
        prefLabel.setOnClickListener(this);

        prefLabel.setPaintFlags(prefLabel.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
    }

    private void constructAutoFocusWarning() {
        Log.e(TAG, "construct auto-focus warning" );
        int screenLayout = getResources().getConfiguration().screenLayout;
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) { // is Tablet device
            if (!isAutoFocusFeatureSupported()) {
                warningAutofocusLabel = (TextView) findViewById(R.id.warning_autofocus_label);
                warningAutofocusLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void constructLoginLayout() {
        Log.e(TAG, "construct login layout" );
        // construct the login dialog
        loginDialogLayout = new LinearLayout(this);
        loginDialogLayout.setOrientation(LinearLayout.VERTICAL);

        customerIdField = new EditText(this);
        customerIdField.setInputType(InputType.TYPE_CLASS_NUMBER );
        customerIdField.setHint( R.string.customer_id_hint );
        Log.d(TAG, "onCreate(): customerIdField = " + customerIdField );

        passwordField = new EditText(this);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint( R.string.password_hint );

        loginDialogLayout.addView( customerIdField );
        loginDialogLayout.addView( passwordField );
    }

    /**
     * User clicked the customer label or the preferences label.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v == customerLabel) {
            showLoginDialog();
        } else if (v == prefLabel) {
            clickPref(v);
        }
    }

    /**
     * Ask the user to enter a customer id and password to associate with the scanned VIN.
     */
    private void showLoginDialog() {
        // showDialog creates the dialog once and shows that one again later
        prepareLoginScreen();
        showDialog(DIALOG_CUSTOMER_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;

        if (id == DIALOG_CUSTOMER_ID) {
            prepareLoginScreen();

            alertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.user_id_message)
                    .setView(loginDialogLayout)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            login();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setLoginScreenDisplayed(false);

                            if (customerId.equalsIgnoreCase(NO_CUSTOMER_ID)) {
                                finish();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();

        } else if (id == DIALOG_INVALID_ID) {
            alertDialog = new AlertDialog.Builder(this)
                    .setMessage("Logon Failed. Please try again.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(DIALOG_CUSTOMER_ID);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if (id == DIALOG_AUTHENTICATE) {
            alertDialog = ProgressDialog.show(this, "", "Authenticating. Please wait...", true);
        }
        return alertDialog;
    }

    private void prepareLoginScreen() {
        setLoginScreenDisplayed(true);
        customerIdField.setText( customerId );
        passwordField.setText( password );
    }

    /**
     * An external application may pass a customer id and password to be used when a bar code is read.
     */
    public void loginFromExternalApp() {
        // get the pass parameters - customer Id and password
        Intent intent = getIntent();
        String id = intent.getStringExtra(CUSTOMER_ID_KEY);
        String pass = intent.getStringExtra(PASSWORD_KEY);

        customerIdField.setText(id);
        passwordField.setText(pass);

        login();
    }

    public void login() {
        String id = customerIdField.getText().toString();
        String pass = passwordField.getText().toString();

        if (!id.matches(CUSTOMER_ID_PATTERN)) {
            Log.d(TAG, "show login dialog");
            showDialog(DIALOG_INVALID_ID);
        } else {
            Log.d(TAG, "auth " + id);
            showDialog(DIALOG_AUTHENTICATE);

            String deviceName = Build.MODEL;

            Mail mail = new Mail(id, pass);

            String recipient = String.format("u%s@customers.example", id);
            mail.setRecipient(recipient);

            mail.setSender(TEST_EMAIL_SENDER);

            mail.setFromName(deviceName);
            mail.setSubject(TEST_EMAIL_SUBJECT);

            String body = String.format(TEST_EMAIL_BODY, deviceName);
            mail.setBody(body);

            Mail.Mailer mailer = Mail.Mailer.instance(this);
            mailer.execute(mail);
        }
    }

    @Override
    public void loginResult(Boolean result) {
        dismissDialog(DIALOG_AUTHENTICATE);

        if (result) {

            isLoginSuccessful = true;
            String id = customerIdField.getText().toString();
            String pass = passwordField.getText().toString();

            updateLoginCredentials(id, pass);
            setCustomerId();
            setLoginScreenDisplayed(false);
        } else {
            showDialog(DIALOG_INVALID_ID);
        }
    }

    private void updateLoginCredentials(String id, String pass) {
        customerId = id;
        password = pass;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CUSTOMER_ID_KEY, customerId);
        editor.putString(PASSWORD_KEY, password);
        editor.commit();
    }

    protected void setCustomerId() {
        SpannableString underlined = new SpannableString(customerId);
        underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
        customerLabel.setText(underlined);
    }

    private void setLoginScreenDisplayed(boolean isDisplayed) {
        isLoginScreenDisplayed = isDisplayed;
    }

    @Override
    public boolean isLoginScreenDisplayed() {
        return isLoginScreenDisplayed;
    }

    @Override
    public void messageDelivered(Boolean result) {
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final ScannerActivity activity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(activity, permissions, RC_HANDLE_CAMERA_PERM);
            }
        };

        findViewById(R.id.topLayout).setOnClickListener(listener);
        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        ScannerBarcodeTrackerFactory barcodeFactory = new ScannerBarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }

        // Creates the camera source, using the screen size as the requested preview size.

        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                 .setRequestedPreviewSize(screenWidth, screenHeight)
                .setRequestedFps(15.0f);

        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "resume");

        preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        scans = preferences.getInt("scans", 0);

        customerId = preferences.getString(CUSTOMER_ID_KEY, NO_CUSTOMER_ID);
        password = preferences.getString(PASSWORD_KEY, "");

        // check if a sDx application want to request a login
        Intent intent = getIntent();
        String loginReq = intent.getStringExtra(CUSTOMER_ID_KEY);

        if (loginReq != null) {
            Log.d(TAG, "Resuming.  sDx request login." );
            loginFromExternalApp();
            // taken once: a later resume does not log in again
            intent.removeExtra(CUSTOMER_ID_KEY);
            intent.removeExtra(PASSWORD_KEY);
        }

        if (!NO_CUSTOMER_ID.equals(customerId) && !"".equals(password)) {
            setCustomerId();
            isLoginSuccessful = true;
        } else if (loginReq == null) {
            // an external login is answered by loginResult; the dialog would clear its fields
            showLoginDialog();
        }

        if (scans >= MAX_HELP_DISPLAYS) {
            helpText.setVisibility( View.GONE );
        } else {
            helpText.setVisibility( View.VISIBLE );
        }

        if (manualResult) {
            handleDecode(manualVIN);
            manualResult = false;
        }

        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopCameraSource();
    }

    /**
     * stops the camera source
     */
    private void stopCameraSource() {
        removeContinuousScanTask();

        if (mPreview != null) {
            mPreview.stop();
        }

        if (mCameraSource != null) {
            mCameraSource.cancelAutoFocus();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions.  This method is invoked for every call on
     * {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction with the user is
     * interrupted. In this case you will receive empty permissions and results arrays which should be
     * treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestCameraPermission()
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean isAutoFocusSupported = isAutoFocusFeatureSupported();
            boolean useFlash = false;
            createCameraSource(isAutoFocusSupported /*autoFocus*/, useFlash);
            startCameraSource();
            return;
        } else {
            Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                    " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    private void startContinuousScanTask() {
        if (mScanHandlerTask == null) {
            createContinuousScanTask();
        }
        // a second start (permission result, then onResume) keeps a single autofocus loop
        removeContinuousScanTask();
        mScanHandlerTask.run();
    }

    private void createContinuousScanTask() {
        removeContinuousScanTask();

        // Start autofocus task.
        mScanHandlerTask = new Runnable() {
            @Override
            public void run() {
                mCameraSource.autoFocus(ScannerActivity.this);
                mScanHandler.postDelayed(mScanHandlerTask, SCAN_INTERVAL);
            }
        };
    }

    private void removeContinuousScanTask() {
        if (mScanHandler != null && mScanHandlerTask != null) {
            mScanHandler.removeCallbacks(mScanHandlerTask);
        }
    }

    /*
     * Callback for autofocus; the result is ignored.
     */
    @Override
    public void onAutoFocus(boolean success) {
    }

    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
                startContinuousScanTask();
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    //==============================================================================================
    // Detector Calls
    //==============================================================================================

    /**
     * Callback method from the ScannerBarcodeTracker when a bar code is scanned.
     *
     * @param barcode
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (isLoginSuccessful && !isLoginScreenDisplayed && barcode != null) {
            try {
                handleDecode(barcode.displayValue);
            } catch (Exception e) {
                Log.e(TAG, "Cannot read bar code.", e);
            }
        }
    }

    /***
     * The user has scanned a bar code bringing us here.
     *
     * @param result
     */
    private void handleDecode(String result) {
        int vinLengthPlusPrefix = VIN_LENGTH + 1;
        
        final int resultLength = result == null ? 0 : result.length();
        if (result != null && resultLength >= VIN_LENGTH) {
        
        	if( resultLength == vinLengthPlusPrefix )
        	{
        		result = result.substring( 1 );
        	}
            else if( resultLength > vinLengthPlusPrefix )
            {
                result = result.substring( 0,  VIN_LENGTH );
            }
            
            vibrate();

            // Increment the number of scans
            // The help text is hidden once a threshold has been reached
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("scans", ++scans);
            editor.commit();

            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("com.syberex.scanner.EXTRA_VIN", result);
            startActivity(intent);
        }
    }

    protected void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        } catch (Exception e) {
            Log.w(TAG, "Cannot vibrate.");
        }
    }

    /* ********************************************************************************************
     * ** Button handlers                                                                         **
     * ********************************************************************************************/

    public void clickHint( View v )
    {
        helpText.setVisibility(View.GONE);
    }

    public void clickHistory( View v )
    {
        Intent intent = new Intent(this, VINListActivity.class);
        startActivity(intent);
    }

    /**
     * VIN input button clicked: display the manual VIN input screen.
     *
     * @param v
     */
    public void clickVINInput(View v) {
        Intent intent = new Intent(this, KeyActivity.class);
        startActivityForResult(intent, REQ_ID_MANUAL_VIN);
    }

    /**
     * Display parts without a VIN button clicked.
     *
     * @param v
     */
    public void clickFindPartsNow(View v) {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("com.syberex.scanner.EXTRA_VIN_OPTION", "FIND_PARTS");
        intent.putExtra("com.syberex.scanner.EXTRA_VIN", "");
        startActivity(intent);
    }

    public void clickPref( View v )
    {
        Intent intent = new Intent(this, PrefListActivity.class);
        startActivity(intent);
    }

    /**
     * Flash button clicked: turn on/off the flash if it is available.
     *
     * @param v
     */
    public void clickLight(View v) {
        mPreview.toggleLight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ID_MANUAL_VIN && resultCode == RESULT_OK) {
            manualVIN = data.getStringExtra(Intent.EXTRA_TEXT);
            manualResult = true;
        }
    }
}
