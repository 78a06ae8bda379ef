package com.syberex.scanner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syberex.scanner.util.StringUtil;
import com.syberex.scanner.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * This class is the web view for the sDx site.
 * Implements code to (re)connect to sDX.
 *
 */
public class WebViewActivity extends Activity {
	
	private static final String TAG = "WebViewActivity";	

	private static final String VIN_FILE_NAME = "vin.jsp";
	private static final String EXTERNAL_FILE_NAME = "external.jsp";
	private static final String SPEED_DIAL = "speeddial";

	private static final String ABOUT_BLANK = "about:blank";
	private static final String BLANK_URL = "";
	private static final String LAST_URL = "lastUrl";
	private static final String LAST_SDX_URL = "lastSdxUrl";

	private static String LAST_CUSTOMER_ID = "lastCustomerId";
	
	private ProgressDialog mProgressDialog;

	private WebView myWebView;
	
	private String lastUrl = BLANK_URL;
	protected String lastSdxUrl = BLANK_URL;
	private boolean isActiveSdxConnection = false;

	private WebView webviewLogin = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Configure cookie handling so that session cookie can be set correctly
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        // This is installed as the process-wide CookieHandler. The HttpURLConnection requests in
        // isActiveSession and DownloadFile go through it.
        WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(null, java.net.CookiePolicy.ACCEPT_ALL);
        java.net.CookieHandler.setDefault(coreCookieManager);
    }

	@Override
	public void onPause() { 
		super.onPause();
	    Log.d(TAG,"onPause(): saving lastUrl: " + lastUrl);
	    Log.d(TAG,"onPause(): saving lastSdxUrl: " + lastSdxUrl);

		SharedPreferences prefs = 
	    	      getSharedPreferences("com.syberex.scanner.SharedPreferences", Context.MODE_PRIVATE); 
	    SharedPreferences.Editor e = prefs.edit();
	    e.putString(LAST_URL, lastUrl);
	    e.putString(LAST_SDX_URL, lastSdxUrl);
	    // commit() writes synchronously, so the urls are stored before onResume reads them again.
	    e.commit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    Log.d(TAG,"onDestroy(): destroying WebViewActivity");
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    SharedPreferences prefs = 
	    	      getSharedPreferences("com.syberex.scanner.SharedPreferences", Context.MODE_PRIVATE); 
	    	    lastUrl = prefs.getString(LAST_URL,lastUrl);
    	        // With no saved sdx url, this falls back to the lastUrl value just read above, not
    	        // to blank.
    	        lastSdxUrl = prefs.getString(LAST_SDX_URL,lastUrl);

	    getWebView( true );

	    // The session check is an HTTP request, so it runs in the background on lastSdxUrl as
	    // loaded above. Its result decides whether to restore the last page or post the
	    // credentials again.
	    new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected Boolean doInBackground(Void... params) {
	            return isActiveSession();
	        }

	        @Override
	        protected void onPostExecute(Boolean isSdxSessionActive) {
	            if( isSdxSessionActive ){
	                showSdx();
	            }
	            else{
	                sendSdxExternal();
	            }
	        }
	    }.execute();
	}

	/**
	 * Displays the sDx page in the web view.
	 *
	 */
	private void showSdx() {

		SharedPreferences prefs = 
	    	      getSharedPreferences("com.syberex.scanner.SharedPreferences", Context.MODE_PRIVATE);
	    
	    // cross reference if sdx is already logged in
	    // if not, send user to external page.
	    
	    String vin = getIntent().getStringExtra("com.syberex.scanner.EXTRA_VIN");

	    // A VIN in the intent always goes to the external page, even when the session is still
	    // active, so that the VIN gets posted.
	    if( !StringUtil.isEmpty( vin ) ){
		    Log.d(TAG,"onResume(): Vin " + vin + " is not null.  Sending user to external page. ");
		    sendSdxExternal();	    	
	    }
	    else if( isUserIDChanged( prefs) || isSdxSiteChanged() ) {
	    	lastUrl = BLANK_URL;
	    	lastSdxUrl = BLANK_URL;
	    	logout();
		    sendSdxExternal();	    	
	    }
	    else{
	    	sendLastUrl();
	    }		
	}
	
	/**
	 * Detects if the sDx host that will be connected to changed.
	 * 
	 * @return true if the sDx host changed.  False otherwise.
	 */
	private boolean isSdxSiteChanged(){
		boolean status = false;
		
	    String sdxHost = getSdxHost();

		// If lastSdxUrl is blank, this reports a change unless the host is blank too. The host
		// check is a plain prefix match.
		if ( !lastSdxUrl.startsWith(sdxHost)) {
		
		    Log.i( TAG, "sDx site changed.  sDx host is '" + sdxHost + "'.  Last SDX url is '" + lastSdxUrl + "'.");

			status = true;    	    	
		}

		return status;
	}
			
	/**
	 * Connect to the sDx site to see if there is an active session.
	 * @return true if the session is active, false if the login page is shown or no sDx url is known.
	 */
	private boolean isActiveSession() {
		boolean isActive = true;

		// The HTTP request below blocks, so onResume calls this from a background task.
		boolean disconnect = false;
		HttpURLConnection urlConnection = null;
		try {
		    Log.d(TAG,"isAcitveSession() testing session using last sDx Url " + lastSdxUrl );
			// A blank url means no sdx page was ever recorded, so the result is false without any
			// network call.
			if( lastSdxUrl.equals( BLANK_URL ) ){
			    Log.d(TAG,"isAcitveSession() session is not active.  last sDx url is blank." );
				isActive = false;
				return isActive;
			}
			else{
				URL url = new URL( lastSdxUrl );
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				String line = "";
				disconnect = true;
				while ((line = reader.readLine()) != null) {
					// The only sign of a lost session is a login form, which is an element with
					// id="password". Any other page counts as active. An exception while
					// connecting or reading also leaves the result true.
					if (line.contains("id=\"password\"")) {
					    Log.d(TAG,"isAcitveSession() session is not active.  login shown." );
						isActive = false;
						break;
					}
				}
			}
		} catch (Throwable e) {
		    Log.e(TAG,"isSessionActive error: ", e );
			disconnect = true;
			e.printStackTrace();
		} 
		finally{
			if( disconnect ){
				if(urlConnection!=null){
				    urlConnection.disconnect();
				}
			}
		}
		Log.d(TAG,"isActiveSession() returning " + isActive);
		return isActive;
	}

	/**
	 *  Construct a custom WebViewClient that handles pdf url's.
	 *  @return the constructed web view client.
	 */
	private WebViewClient constructWebViewClient() {
		WebViewClient webViewClient = new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url){
		    	// Any url containing ".pdf" anywhere is downloaded after it finishes loading in
		    	// the web view.
		    	if (url.contains(".pdf" ) ) {
				    Log.d(TAG,"onPageFinished() url contains .pdf extension " + url + ".  loading pdf." );
		    	    loadPDF(url);
		    	}
		    	else if( url.contains( EXTERNAL_FILE_NAME ) || url.contains("/logout")){
				    Log.d(TAG,"onPageFinished() received but did not further process url " + url);
		    		// don't remember or process external or logout urls as last page.
		    	}
		    	else {
				    Log.d(TAG,"onPageFinished() received url to process " + url);
		    		boolean isSaveURL = true;
		    		if( url.contains( ABOUT_BLANK ) ){
		    			isSaveURL = false;
		    		}
		    		
		    		if( isSaveURL ){
					    Log.d(TAG,"onPageFinished() saving url as last url " + url);		    			
			    		lastUrl = url;
			    		// Only speeddial pages become lastSdxUrl. The host-change check, the back
			    		// key and the sdpromo fallback all rely on this.
			    		if( url.contains( SPEED_DIAL) ){
						    Log.d(TAG,"onPageFinished() saving url as last sdx url " + url);		    			
				    		lastSdxUrl = url;
			    		}
		    		}
		    	}
		    }
		};
		return webViewClient;
	}


	/**
	 * This method creates and configures the webview control.
	 * 
	 * @param isCreateNewClients if true, then new web view client and new chrome client will be created.
	 */
	private void getWebView( boolean isCreateNewClients ){
	    Log.d(TAG,"Getting WebView.");
		myWebView = (WebView) findViewById(R.id.webview);

		if( isCreateNewClients ){
			WebViewClient webViewClient = constructWebViewClient();
		    WebChromeClient webChromeClient = new WebChromeClient();

		    myWebView.setWebViewClient(webViewClient);
			myWebView.setWebChromeClient(webChromeClient);
		}
		updateWebViewSettings( myWebView );
	}
	
	/**
	 * Indicates if the user id changed since it was last saved.
	 * @param prefs the shared preferences.
	 * @return  true if the user id changed.  False if the user id did not change.
	 */
	private boolean isUserIDChanged(SharedPreferences prefs) {
		boolean status = false;
		String newID = getIntent().getStringExtra("customerId");
		String userID = prefs.getString( LAST_CUSTOMER_ID, "" );
    	
		// Needs the "customerId" extra to be present, or newID is null. Ids that differ only in
		// letter case count as unchanged.
		if( !newID.equalsIgnoreCase( userID ) ){
		    Log.d(TAG,"User id changed from userID = '" + userID + "' to newID = '" + newID + "'");
	    	SharedPreferences.Editor e = prefs.edit();
		    e.putString( LAST_CUSTOMER_ID, newID );
		    e.commit();
	    	status = true;
	    }
		else{
			Log.d(TAG,"User id did not change. newID = " + newID + " userID = " + userID );
		}		
		return status;
	}
	
	/**
	 * Downloads the pdf located at the url
	 * and opens it in a pdf viewer.
	 * 
	 * @param url the url of the pdf.
	 */
	private void loadPDF(String url) {

		// The dialog is created once and reused for later downloads.
		if( mProgressDialog == null ){
			createDownloadProgressDialog();
		}		
		
		Log.d(TAG,"downloading pdf " + url );		
		DownloadFile downloadFile = new DownloadFile();
		downloadFile.execute(url);
		
	}
	
	/**
	 *  Updates the webview settings.
	 *  @param myWebView the web view to configure.
	 */
	private void updateWebViewSettings(WebView myWebView) {
		WebSettings webSettings = myWebView.getSettings();
		
		// enable javascript
		webSettings.setJavaScriptEnabled(true);
		
		// enable popup windows
		webSettings.setJavaScriptCanOpenWindowsAutomatically( true );
		
		// enable file access
		webSettings.setAllowFileAccess( true );
		
		// prioritize rendering for faster loading
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);

		// enable database
		String databasePath = this.getFilesDir().getPath() + "/" + myWebView.getContext().getPackageName() + "/databases/";
		webSettings.setDatabasePath( databasePath );			
		webSettings.setDatabaseEnabled( true );

		// enable DOM storage
		webSettings.setDomStorageEnabled( true );

		CookieManager.getInstance().setAcceptCookie( true );

	}
	
	/**
	 * Loads the last url into the web view.
	 */
	private void sendLastUrl() {
		// if the last page is an sdpromo page, load the last sDx url instead.
		
    	if( lastUrl.contains("sdpromo" ) ){
		    Log.d(TAG,"sendLastUrl(): Loading last sdx url " + lastSdxUrl );
	        // sdpromo pages are not restored. The last speeddial page is loaded instead.
	        myWebView.loadUrl( lastSdxUrl );							    		
	    }
	    else{
		    Log.d(TAG,"sendLastUrl(): Loading last url " + lastUrl );
	    	myWebView.loadUrl( lastUrl );				    	
	    }
    	return;
	}

	/**
	 * Returns the sDx host configured in settings.
	 * 
	 * @return sDx host to use to login to sDx.
	 */
	private String getSdxHost(){
		String alternateSite = "";
		
		SharedPreferences prefs = 
			getSharedPreferences("com.syberex.scanner.SharedPreferences", Context.MODE_PRIVATE);
		alternateSite = prefs.getString( "alternateSite", alternateSite );
		
		// With no alternate site set, the built-in host resource is used.
		if( alternateSite != null && !alternateSite.isEmpty() ){
			// get the domain.
			alternateSite = alternateSite.substring(0, alternateSite.lastIndexOf("/") );
		}
		else{
			alternateSite = getString( R.string.sdx_host);
		}
		return alternateSite;
	}
	
	
	/**
	 * Logs the user out of sDx
	 */
	private void logout(){
		if( myWebView != null ){
			String logoutPage = getSdxHost() +  getString( R.string.sdx_logout_page );
			Log.d(TAG,"Loading logout url " + logoutPage );
            // Posts with no body to the configured host plus the logout path.
            myWebView.postUrl( logoutPage, null );							    		
		}
		else{
			Log.d(TAG,"WebView is null.  No need to logout.");				
		}	
	}
	
	/**
	 * Posts user credentials and vin to the external sDx page.
	 *  
	 */
	private void sendSdxExternal(){

		byte[] loginData = null;
		try{
			String userID = getIntent().getStringExtra("customerId");
			String password = getIntent().getStringExtra("password");
		    String vin = getIntent().getStringExtra("com.syberex.scanner.EXTRA_VIN");
			
		    // All three extras are encoded; no VIN (find parts without one) posts an empty one. A
		    // missing id or password makes encode throw, and the catch below finishes the activity.
		    String postData = "user=" + URLEncoder.encode(userID, "UTF-8") + 
		    		"&password=" + URLEncoder.encode(password, "UTF-8") +
		    		"&vinNumber=" + URLEncoder.encode(vin == null ? "" : vin, "UTF-8");
		    
			// After URL encoding the text is ASCII, so the platform default charset gives the same
			// bytes.
			loginData = postData.getBytes();
		}
		catch( Exception e ){
			Log.e(TAG,"Cannot create post data for sDx: " + e );
			this.finish();
		}
				    
		String externalURL = getSdxExternalSite();
	    Log.d(TAG,"sendSdxExternal() posting to url " + externalURL);

        myWebView.postUrl( externalURL, loginData );
    		    	
	}
			
	/**
	 * Retrieves the external site to load.
	 * If there is an alternate site entered via the settings, then it is used.
	 * Otherwise, the default site is used.
	 * @return the external site url.
	 */
	private String getSdxExternalSite() {
		String alternateSite = "";
		
		SharedPreferences prefs = 
			getSharedPreferences("com.syberex.scanner.SharedPreferences", Context.MODE_PRIVATE);
		alternateSite = prefs.getString( "alternateSite", alternateSite );
		
		if( alternateSite == null || alternateSite.isEmpty() ){
			// A non-empty alternateSite is used as the full external page url. getSdxHost derives
			// the host from it by dropping the last path segment.
			alternateSite = getString( R.string.sdx_host) + getString( R.string.sdx_external_page);
		}	
		return alternateSite;
	}


	/**
	 * Overrides the back button key behavior so that we go back to previous page.
	 * If no previous pages, go back to main screen.
	 * 
	 * @param keyCode the key code.
	 * @param event the key event.
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN ) {
                if (myWebView.canGoBack() ) {
                	myWebView.goBack();
                	return true;
                }
                else if( !lastUrl.contains( SPEED_DIAL )){
	            	// speeddial is not in last url.
	                // go back to last sdx url.
				    Log.d(TAG,"onKeyDown() last url not sDx (" + lastUrl + ").  Posting to last sDx url " + lastSdxUrl);
                	myWebView.loadUrl( lastSdxUrl );							    		
	            	return true;
                }
            }
            break;
        }

        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Handles clicks on the back button and calls finish to send to the parent.
	 * @param view Android UI view.
	 */
	public void onClickBackButton( View view ){
	    Log.d(TAG,"onClickBackButton() calling finish()");
		finish();		
	}
	
	/**
	 * Configures the download progess dialog.
	 */
	private void createDownloadProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Please wait");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	
	protected void setActiveSdxStatus( boolean isActiveConnection )
	{
	    Log.i(TAG,"setActiveSdxStatus() setting active flag to " + isActiveConnection );
	    isActiveSdxConnection = isActiveConnection;    
	}
	
    /**
     * Downloads pdf's from the server to the storage device.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
    		String outputFilename = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

	            Log.d(TAG,"doInBackground(): url is " + url.toURI().toString() );
	            Log.d(TAG,"doInBackground(): fileLength is " + fileLength );

	            // download the file
	            String root = Environment.getExternalStorageDirectory().toString();              
	            // The name is fixed, so each download overwrites the previous file.
	            String filename = "WPVinApp.pdf";
	            outputFilename = root + "/Download/" + filename;
	            
	            // The body is read through a second request from url.openStream(). The first
	            // connection only supplies the content length.
	            input = new BufferedInputStream( url.openStream());
                output = new FileOutputStream( outputFilename );

	            Log.d(TAG,"doInBackground(): saving file as " + outputFilename );

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
	                publishProgress( (int) (total * 100 / fileLength));
                	output.write(data, 0, count);
                }
                output.flush();
            } catch (Exception e) {
			    Log.e(TAG, "Cannot download file '" + sUrl[0] + "': " + e );
                outputFilename = null;
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                }
            }
            return outputFilename;

        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
            
        }
        
        
        @Override
        protected void onPostExecute(String filename) {
        	mProgressDialog.dismiss();
        	
        	if( filename != null ){
	        	File file = new File(filename);
	        	Uri uri = Uri.parse( file.toURI().toString() );
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	
	        	// check if app supports this pdf
	        	intent.setDataAndType(uri, "application/pdf");
	        	boolean isIntentSafe = Utilities.isIntentSafe( getPackageManager(), intent );
	            
	            if( isIntentSafe ){
	                startActivity(intent);
	            }
	            else{
	            	// let user know to install an app
	    	        Toast toast = Toast.makeText(getApplicationContext(), 
							"Please install a PDF reader to view this file.", Toast.LENGTH_LONG);
					toast.show();            	
	            }
        	}
        	else{
    	        
	        	// let user know the file could not be downloaded
    	        Toast toast = Toast.makeText(getApplicationContext(), 
						"Cannot view file.  Please try again later.", Toast.LENGTH_LONG);
				toast.show();
                    	
			}
        	// The pdf url was loaded into the web view to trigger the download. Going back returns
        	// to the page that linked to it, whether the viewer opened or not.
        	myWebView.goBack();
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            mProgressDialog.setProgress(progress[0]);
        }
    }
	
}
