/*
 * Settings screen listing the after-scan options held by the PrefVINConsumerList singleton. It
 * also shows the app version and links to the licenses, site and log-upload screens. A checkbox
 * tap flows through clickOption to selectOption. There the singleton persists the new state and
 * updates its shared PrefDetail, and notifyDataSetChanged redraws the rows.
 */
package com.syberex.scanner;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syberex.scanner.log.UploadLogActivity;

public class PrefListActivity extends ListActivity {
    private TextView siteLabel;
    private TextView aboutLabel;
    private TextView licensesLabel;
    private TextView activityLabel;
    private static final String TAG = "PrefListActivity";
    private PrefAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pref_list);

        // The singleton's list goes to the adapter by reference, so selections saved later are
        // visible after notifyDataSetChanged.
        final PrefVINConsumerList prefList = PrefVINConsumerList.instance(this);
        adapter = new PrefAdapter(this, R.layout.pref_list_item,
                R.id.pref_option, prefList.getList());
        setListAdapter(adapter);

        activityLabel = (TextView) findViewById(R.id.activity_label);
        activityLabel.setText(getString(R.string.title_activity_pref_list));

        aboutLabel = (TextView) findViewById(R.id.label_about_value);
        // If the package info cannot be read, the version label keeps its layout text and the
        // error is only logged.
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            aboutLabel.setText("Version " + packageInfo.versionName);
        } catch (Exception e) {
            Log.d(getClass().toString(), "Unable to retrieve build info: " + e);
        }

        // These getters attach the click listeners as a side effect and look up views, so they
        // must run after setContentView.
        licensesLabel = getLicensesLabel();

        siteLabel = getSiteLabel();
    }

    public void clickOption(final View v) {
        // The clicked view must be a CheckBox, or the cast throws ClassCastException.
        CheckBox checkbox = (CheckBox) v;
        selectOption(checkbox);
    }

    public TextView getLicensesLabel() {
        TextView tmpTextView  = (TextView) findViewById(R.id.label_about_licenses);
        tmpTextView.setText(getString(R.string.label_licenses));
        // A failure to start LicenseActivity is logged and otherwise ignored.
        tmpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        Intent i = new Intent(getBaseContext(), LicenseActivity.class);
                        startActivity(i);
                    } catch (Exception e) {
                        Log.i(TAG, "Cannot load license page: " + e);
                    }
                }
            });

        return tmpTextView;
    }

    public TextView getSiteLabel() {
        TextView tmpTextView  = (TextView) findViewById(R.id.label_set_site);
        tmpTextView.setText(getString(R.string.label_advanced));
        // Same pattern as the licenses link, opening SiteActivity instead.
        tmpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        Intent i = new Intent(getBaseContext(), SiteActivity.class);
                        startActivity(i);
                    } catch (Exception e) {
                        Log.i(TAG, "Cannot load site page: " + e);
                    }
                }
            });

        return tmpTextView;
    }

    protected void selectOption(final CheckBox checkbox) {
        Log.d(TAG, "selected After VIN Scan option: " + checkbox.getText());

        PrefVINConsumerList prefList = PrefVINConsumerList.instance(this);
        // The singleton matches the checkbox by its visible label, so the label text must equal a
        // mapped label for anything to be saved.
        prefList.setSelected(checkbox);
        adapter.notifyDataSetChanged();
    }

    public void clickClose(final View v) {
        finish();
    }

    public void onClickGoBackVin(View view) { finish(); }

    /**
     * Opens the log upload screen on top of this one.
     */
    public void uploadLog(View v) {
        Intent intent = new Intent(this, UploadLogActivity.class);
        startActivity(intent);
    }
}
