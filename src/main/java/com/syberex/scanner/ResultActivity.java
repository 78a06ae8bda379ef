package com.syberex.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syberex.scanner.mail.Mail;
import com.syberex.scanner.util.Utilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Handles the user interface for displaying a scanned vin.
 * Depending on the preferences the vin is mailed to SD and/or sent to SDx.
 */
public class ResultActivity extends Activity implements Mail.MailHandler {

	protected boolean sendSD = false;
	protected boolean sendSDX = false;
	protected boolean embedBrowser = true;
	public static final String EXTRA_VIN = "com.syberex.scanner.EXTRA_VIN";
	public static final String EXTRA_VIN_OPTION = "com.syberex.scanner.EXTRA_VIN_OPTION";
	public static final String EXTRA_IGNORE_SCAN = "com.syberex.scanner.EXTRA_IGNORE_SCAN";
	public static final String EXTRA_FIND_PARTS_ONLY = "FIND_PARTS";
	public static final String EXTRA_SEND_SD_ONLY = "SEND_SD";
	public static final String EXTRA_SEND_SDX_ONLY = "SEND_SDX";
	protected Button sendToSDXButton;
	protected TextView resultText;
	protected TextView resultDescription;
	protected TextView resultSent;
	protected TextView resultFailed;
	protected TextView resultScanned;
	protected VINLookup vinLookup;
	protected VINList vinList;
	protected String vin;
	protected ProgressBar resultProgress;
	private boolean handled = false;
	private static final int DIALOG_LOADING_BROWSER = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VINLookup.init(this);
		vinLookup = VINLookup.instance();
		vinList = VINList.instance(this);
		setContentView(R.layout.result);

		resultText = (TextView) findViewById(R.id.result_text);
		resultDescription = (TextView) findViewById(R.id.result_description);
		resultProgress = (ProgressBar) findViewById(R.id.result_progress);
		resultSent = (TextView) findViewById(R.id.result_sent_label);
		resultFailed = (TextView) findViewById(R.id.result_failed_label);
		resultScanned = (TextView) findViewById(R.id.result_scanned_label);
		sendToSDXButton = (Button) findViewById(R.id.send_sdx_button);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String ignore = this.getExtraData(EXTRA_IGNORE_SCAN, "");
		if (ignore.equals(EXTRA_IGNORE_SCAN)) {
			finish();
			return;
		}
		Intent i = getIntent();
		// The scan is looked up, saved and sent once; a later resume (back from SDx or the
		// history) keeps the screen as it is.
		if (i != null && !handled) {
			handled = true;
			SharedPreferences sprefs = getSharedPreferences("com.syberex.scanner.SharedPreferences", MODE_PRIVATE);
			sendSD = sprefs.getBoolean(PrefVINConsumerList.PREF_KEY.VIN_TO_SD_KEY.toString(), true);
			sendSDX = sprefs.getBoolean(PrefVINConsumerList.PREF_KEY.VIN_TO_SDX_KEY.toString(), false);
			String opt = this.getExtraData(EXTRA_VIN_OPTION, "");
			vin = i.getStringExtra(ResultActivity.EXTRA_VIN);
			// Only scans will be sent to SD
			VINLookup.VINDetail vinDetail = null;
			if (!opt.equals(ResultActivity.EXTRA_FIND_PARTS_ONLY)) {
				vinDetail = vinLookup.lookup(vin);
				vinList.addVIN(vinDetail);
			}
			boolean sent = true;
			if (opt.equals(ResultActivity.EXTRA_FIND_PARTS_ONLY)) {
				sendToSDX(i);
			} else if (opt.equals(ResultActivity.EXTRA_SEND_SD_ONLY)) {
				sendToSD(i, vinDetail);
			} else if (opt.equals(ResultActivity.EXTRA_SEND_SDX_ONLY)) {
				sendToSDX(i);
			} else if (sendSD) {
				sendToSD(i, vinDetail);
				if ( sendSDX ) {
					sendToSDX(i);
				}
			} else if (sendSDX) {
				sendToSDX(i);
			} else {
				sent = false;
			}
			// If not sending vin or parts then display the result
			if ( !sent ) {
				displayScan(i, vinDetail);
				resultProgress.setProgress(0);
				resultProgress.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Show the scanned VIN in the result page.
	 */
	private void displayScan(Intent i, VINLookup.VINDetail vinDetail) {
		RelativeLayout rLayout = (RelativeLayout)findViewById(R.id.result_layout);
		rLayout.setVisibility(View.VISIBLE);
		resultText.setText(vin);
		resultDescription.setText(vinDetail.year + " " + vinDetail.make);
		resultProgress.setVisibility(View.VISIBLE);
		resultSent.setVisibility(View.GONE);
		resultFailed.setVisibility(View.GONE);
		resultScanned.setVisibility(View.VISIBLE);
		resultProgress.setProgress(1);
		// If not sending to sdx via preference then display the link
		if ( sendSDX == false ) {
			sendToSDXButton.setVisibility(View.VISIBLE);
		} else {
			sendToSDXButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Show scan and mail the vin to the sales department.
	 */
	private void sendToSD(Intent i, VINLookup.VINDetail vinDetail) {
		String opt = this.getExtraData(EXTRA_VIN_OPTION, "");
		if ( opt.equals(ResultActivity.EXTRA_SEND_SD_ONLY) ) {
			displayScan(i, vinDetail);
		} else if ( sendSD == true && sendSDX == false ) {
			displayScan(i, vinDetail);
		}
		resultScanned.setVisibility(View.GONE);
		mailVIN(vin);
	}

	private SharedPreferences getSharedPreferences() {
		return this.getSharedPreferences("com.syberex.scanner.SharedPreferences", MODE_PRIVATE);
	}
	/**
	 * Send to SDx by launching the web browser.
	 * The user id and password is stored in SharedPreferences.
	 */
	@SuppressWarnings("deprecation")
	private void sendToSDX(Intent i) {
		String vin = i.getStringExtra(ResultActivity.EXTRA_VIN);

		SharedPreferences sprefs = getSharedPreferences();
		String id = sprefs.getString("customerId", "");
		String password = sprefs.getString("password", "");
		if (embedBrowser) {
			launchEmbededSdx(id, password, vin);
		} else {
			launchBrowserSdx(id, password, vin);
		}
	}

	/**
	 * Launches the Embeded web browser and passes the userId, password and vin
	 * to sdx.
	 */
	private void launchEmbededSdx(String userId, String password, String vin) {
		final Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("customerId", userId);
		intent.putExtra("password", password);
		if (vin != null) {
			intent.putExtra(ResultActivity.EXTRA_VIN, vin);
		}
		startActivity(intent);
	}

	/**
	 * Launches the external web browser and passes the userId, password and vin
	 * to sdx.
	 */

	private void launchBrowserSdx(String userId, String password, String vin) {
		this.showDialog(DIALOG_LOADING_BROWSER);
		String uuid = getSDxToken(userId, password, vin);
		this.dismissDialog(DIALOG_LOADING_BROWSER);
		logonSDX(uuid);
	}

	/**
	 * Retrieves the token for logging on to SDX from a web service.
	 * Returns the last line of the response, or an empty string on failure.
	 */
	private String getSDxToken(String userId, String password, String vin) {
		String result = "";
		DataOutputStream dos = null;
		BufferedReader in = null;

		try {
			String strUrl = this.getString(R.string.sdx_host)
					+ this.getString(R.string.sdx_token_page);

			// Create normal http connection
			URL url = new URL(strUrl);

			// Send POST output
			String urlParameters = "user=" + URLEncoder.encode(userId)
					+ "&password=" + URLEncoder.encode(password)
					+ "&vinNumber=" + URLEncoder.encode(vin);

			byte[] postData = urlParameters.getBytes();
			String urlLength = Integer.toString(postData.length);

			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setDoOutput(true);
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");
			urlc.setRequestProperty("Content-Length", urlLength);
			urlc.setRequestProperty("charset", "utf-8");
			urlc.setRequestProperty("Accept", "*/*");
			urlc.setUseCaches(false);
			urlc.setInstanceFollowRedirects(false);

			dos = new DataOutputStream(urlc.getOutputStream());
			dos.writeBytes(urlParameters);
			dos.flush();

			in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));

			String decodedString;
			while ((decodedString = in.readLine()) != null) {
				result = decodedString;
			}

		} catch (Exception ex) {
			Log
					.e(this.getClass() + " Cannot get login.", ex.getMessage());
		} finally {
			closeReader(in);
			closeWriter(dos);
		}
		return result;
	}

	private void closeReader(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (Exception ex) {
			}
		}
	}

	private void closeWriter(DataOutputStream writer) {
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Opens the web browser with the uuid token that is passed to SDx.
	 * The token authenticates the user.
	 */
	@SuppressWarnings("deprecation")
	protected void logonSDX(String uuid) {
		Uri uri = Uri.parse(this.getString(R.string.sdx_host)
				+ this.getString(R.string.sdx_logon_page) + "?uuid=" + uuid);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Log.d("getPackageName(): ", getPackageName());
		intent.putExtra("com.android.browser.application_id", getPackageName());
		boolean isSafe = Utilities.isIntentSafe(getPackageManager(), intent);
		if (isSafe) {
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The user is continuing with the scan process.
	 * Unless only sending to SD was requested, the vin is sent to SDx
	 * when the SDx preference is set.
	 */
	public void scanClick(View view) {
		String opt = this.getExtraData(EXTRA_VIN_OPTION, "");
		if ( !opt.equals(ResultActivity.EXTRA_SEND_SD_ONLY) ) {
			if ( sendSDX == true ) {
				sendToSDX(getIntent());
			}
		}
		finish();
	}

	public void sendSDXClick(View view) {
		sendToSDX(getIntent());
		finish();
	}

	/**
	 * User has clicked to view the history of scanned vins.
	 */
	public void listClick(View view) {
		Intent i = new Intent(this, VINListActivity.class);
		startActivity(i);
	}

	/**
	 * Mails the vin to the sales department.
	 */
	protected void mailVIN(String vin) {
		SharedPreferences sprefs = getSharedPreferences();
		String id = sprefs.getString("customerId", "");
		String password = sprefs.getString("password", "");
		String email = String.format("u%s@custmail.wpac.com", id);
		String subject = String.format("VIN %s", vin);
		Mail mail = new Mail(id, password);
		mail.setRecipient(email);
		mail.setSender(email);
		mail.setSubject(subject);
		mail.setBody(subject);
		Mail.Mailer mailer = Mail.Mailer.instance(this);
		mailer.execute(mail);
	}
	/**
	 * Indicates whether the mail was sent or not.
	 */
	@Override
	public void messageDelivered(Boolean delivered) {
		resultProgress.setProgress(0);
		resultProgress.setVisibility(View.GONE);
		resultScanned.setVisibility(View.GONE);
		if (delivered) {
			resultSent.setVisibility(View.VISIBLE);
			resultFailed.setVisibility(View.GONE);
		} else {
			resultSent.setVisibility(View.GONE);
			resultFailed.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * ResultActivity does not handle login results.
	 */
	@Override
	public void loginResult(Boolean result) {
	}
	/**
	 * ResultActivity does not use the login page.
	 */
	@Override
	public boolean isLoginScreenDisplayed() {
		return false;
	}

	private String getExtraData(String extraData, String defaultVal) {
		String result = getIntent().getStringExtra(extraData);
		if (result == null) {
			result = defaultVal;
		}
		return result;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = null;
		String msg = "Loading web browser. Please wait...";
		if (id == DIALOG_LOADING_BROWSER) {
			progressDialog = ProgressDialog.show(this, "", msg, true);
		}
		return progressDialog;
	}

}
