package com.syberex.scanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.syberex.scanner.error.ScannerExceptionHandler;
import com.syberex.scanner.error.ScannerExceptionHandlerHook;
import com.syberex.scanner.log.UploadLogActivity;
import com.syberex.scanner.util.FeaturesUtility;
import com.syberex.scanner.util.UploadLogUtility;

/** 
 * Implementation of the splash screen activity that installs the global error handler,
 * prints out the list of features and delays the launch (opening) of the scanner activity
 * screen.
 *
 */
public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";
	
	/** @see android.app.Activity#onCreate(Bundle) **/
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Installed first so that an exception thrown during any later startup step reaches the
        // scanner's handler.
        setGlobalErrorHandler();
        
        if (isUploadErrorLog() == false) {
        	runApp();
        } else {
        	UploadLogUtility util = new UploadLogUtility();
        	boolean errorLogExists = util.isErrorLogExists();
        	if (errorLogExists) {
            	showUploadLogDialog();
            }
        }
    }
	
	/**
	 * Normal application flow:
	 *    -- print all of the device's features
	 *    -- start the scanner activity screen
	 */
	private void runApp() {
		printFeatures();
		launchScanner();
	}

	/**
	 * Print out all of the Android device's features to the LogCat debug
	 * console with an info log message.
	 * 
	 * @see FeaturesUtility#printAllFeatures()
	 */
	private void printFeatures() {
		Log.i(TAG, "Printing features for SYBEREX Scanner version " + getAppVersion());
		FeaturesUtility fUtil = new FeaturesUtility(getPackageManager());
        fUtil.printAllFeatures();
	}
	
	/**
	 * Launch (start) an instance of the scanner activity after a short delay.
	 */
	private void launchScanner() {
		Intent intent = new Intent(this, ScannerActivity.class);
		intent.putExtra("AutoFocus", true);
		intent.putExtra("UseFlash", false);
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(intent);				
			}
		}, 3000);
	}
	
	/**
	 * Install the application-wide handler for uncaught exceptions.
	 */
	private void setGlobalErrorHandler() {
        ScannerExceptionHandler scannerExceptionHandler = ScannerExceptionHandler.getInstance();
        Thread.setDefaultUncaughtExceptionHandler(scannerExceptionHandler);
        // Only the hook's class name is stored, not an instance.
        System.getProperties().put("sun.awt.exception.handler", ScannerExceptionHandlerHook.class.getName());
    }
	
	/**
	 * Whether a previous error log should be offered for upload; currently always false.
	 */
	private boolean isUploadErrorLog() {
        return false;
    }
	
	/**
	 * Open the upload log screen, reporting that an error was detected.
	 */
    private void showUploadLogDialog() {
    	Intent intent = new Intent(this, UploadLogActivity.class);
    	intent.putExtra("ERROR_DETECTED", true);
    	intent.putExtra("APP_VERSION", getAppVersion());
        // The request code is 0, but onActivityResult never checks it. Any result returned to this
        // activity takes the same path.
        startActivityForResult(intent, 0);
    }
	
	/**
	 * Continue with the normal flow if the upload screen returned OK, otherwise close.
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any code other than RESULT_OK closes this activity and does not start the scanner. This
		// includes RESULT_CANCELED from a back press.
		if (resultCode == RESULT_OK) {
			runApp();
		} else {
			finish();
		}
    }

    /**
     * The version name of this application package.
     * 
     * @return the version name, or an empty string if the package cannot be found
     */
    private String getAppVersion() {
        // Starts empty so that a missing package gives "" for logging and extras instead of an
        // exception.
        String version = "";
        try {
            String packageName = getPackageName();
            PackageManager pkgMgr = getPackageManager();
            version = pkgMgr.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return version;
    }
}
