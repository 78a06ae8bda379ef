package com.syberex.scanner;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the licences of the third-party software the app uses.
 */
public class LicenseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
    }
}
