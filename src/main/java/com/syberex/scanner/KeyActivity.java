/*
 * Lets the user type a VIN by hand. OK checks it with VINLookup.checkVIN and, if it passes,
 * returns it to the caller as EXTRA_TEXT with RESULT_OK. Otherwise a toast is shown and the screen
 * stays open. Cancel returns RESULT_CANCELED.
 */
package com.syberex.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class KeyActivity extends Activity {

    private EditText vin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_vin);

        vin = (EditText) findViewById(R.id.key_vin);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void okClick(View v) {
        String vinString = vin.getText().toString();
        // On a failed check nothing is returned and the user can correct the entry.
        if (VINLookup.checkVIN(vinString)) {
            Intent i = new Intent();
            i.putExtra(android.content.Intent.EXTRA_TEXT, vinString);
            setResult(RESULT_OK, i);
            finish();
        } else {
            invalidVIN();
        }
    }

    public void cancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void invalidVIN() {
        Toast.makeText(this, R.string.toast_invalid_vin, Toast.LENGTH_SHORT).show();
    }
}
