/*
 * Handles a request sent by another program. The op, id and pwd extras are read from the starting
 * intent and each is URL-decoded as UTF-8. A "login" op schedules ScannerActivity with the decoded
 * customer id and password. The result is RESULT_OK unless any step throws, which gives
 * RESULT_CANCELED. The activity finishes in every case.
 */
package com.syberex.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.net.URLDecoder;

/**
 * Handles requests from other programs. A "login" request starts the
 * scanner with the supplied customer id and password.
 */
public class ExternalRequestActivity extends Activity {
    /**
     * Extra keys read from the incoming intent; each value is expected to be URL-encoded.
     */
    private static final String REQ_OP_KEY = "op";
    private static final String REQ_CUSTOMER_ID_KEY = "id";
    private static final String REQ_PASSWORD_KEY = "pwd";

    private static final String TAG = "ExternalRequest";
    private static final String REQ_LOGIN = "login";
    private static final String URL_ENCODING = "UTF-8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_external_request);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            Intent tmpIntent = this.getIntent();
            String action = tmpIntent.getAction();

            Log.d(TAG, "action: " + action);

            Bundle extras = tmpIntent.getExtras();
            // Decoding turns "a%20b" or "a+b" into "a b". A null extras bundle fails on the
            // lookup, and an absent key fails in URLDecoder; either exception goes to the catch
            // below.
            String op = URLDecoder.decode(extras.getString(REQ_OP_KEY), URL_ENCODING);
            String id = URLDecoder.decode(extras.getString(REQ_CUSTOMER_ID_KEY), URL_ENCODING);
            String pwd = URLDecoder.decode(extras.getString(REQ_PASSWORD_KEY), URL_ENCODING);

            // Any op other than "login" starts nothing but still reports RESULT_OK.
            if (op.equals(REQ_LOGIN)) {
                final Intent i = new Intent(ExternalRequestActivity.this, ScannerActivity.class);
                i.putExtra("customerId", id);
                i.putExtra("password", pwd);

                // start the scanner after a short delay
                Handler handler = new Handler();
                // The runnable is posted to this thread's looper and runs 10 ms later, after
                // finish() below has already been called.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startActivity(i);
                    }
                }, 10);

            }
            setResult(RESULT_OK);

        } catch (Exception e) {
            Log.e("ExternalRequestActivity", "Error processing request: " + e);
            setResult(RESULT_CANCELED);
        } finally {

            // Runs on success and on failure, so this activity never stays on screen.
            finish();
        }
    }
}
