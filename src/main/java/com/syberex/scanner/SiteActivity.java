/*
 * Lets the user view and change an alternate site address and its password, both kept in the
 * scanner's shared preferences file. onResume reloads the saved values into the two fields;
 * okClick writes them back and closes only when the password equals a fixed string and isSiteValid
 * accepts the site, otherwise it shows a toast and stays open.
 */
package com.syberex.scanner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SiteActivity extends Activity {

    public static final String SITE_KEY = "alternateSite";
    public static final String SITE_PASSWORD_KEY = "alternateSitePwd";

    private EditText newSite, sitePassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site);

        newSite = (EditText)findViewById(R.id.new_site);
        sitePassword = (EditText)findViewById(R.id.site_password);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reading here rather than in onCreate refreshes the fields each time the screen returns;
        // missing keys give empty fields.
        SharedPreferences prefs =
                getSharedPreferences(ScannerActivity.PREFERENCES_NAME, MODE_PRIVATE);

        String site = prefs.getString(SITE_KEY, "");
        newSite.setText(site);
        String pwd = prefs.getString(SITE_PASSWORD_KEY, "");
        sitePassword.setText(pwd);
    }

    public void okClick( View v )
    {
        String pwd = sitePassword.getText().toString();
        // Only the site is trimmed; the password is compared exactly as typed.
        String site = newSite.getText().toString().trim();

        if ("SITE_PASSWORD_PLACEHOLDER".equals(pwd) && isSiteValid(site)) {
            SharedPreferences.Editor editor =
                    getSharedPreferences(ScannerActivity.PREFERENCES_NAME, MODE_PRIVATE).edit();
            editor.putString(SITE_KEY, site);
            editor.putString(SITE_PASSWORD_KEY, pwd);
            editor.commit();

            Toast.makeText(this, "Applied new site " + site, Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            Toast.makeText(this,
                    R.string.toast_invalid_site_info,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isSiteValid(String site) {
        return site.isEmpty() || (site.startsWith("http://") && site.endsWith("external.jsp"));
    }

    public void cancelClick( View v )
    {
        finish();
    }
}
