/*
 * Shows the event's Learn More web page. The URL comes from the settings manager with the valid
 * event ids appended as an eventId query parameter, and the cache is bypassed on every load. A
 * chrome client drives the action-bar spinner and a "Loading..." title while the page loads, and a
 * view client turns load errors into an alert whose title names the failure. The options menu
 * always offers settings and home, and adds scanning when the device has a camera.
 */
package com.dranovio.attendee;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The activity that displays the Learn More page.
 */
public class LearnMoreActivity extends CSAMenuActivity {
	/**
	 * The title is set to a string resource. The loading callbacks below replace it for a while
	 * and restore it at 100 percent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learn_more);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);

		final WebView mWebView = (WebView)findViewById(R.id.webView_learnmore);
		mWebView.getSettings().setJavaScriptEnabled(true);
		getSupportActionBar().setTitle(R.string.toast_info_icon);
		  
	    mWebView.setWebChromeClient(new WebChromeClient() {
	        // The indeterminate spinner and the "Loading..." title are set on every progress
	        // callback. At 100 the spinner is hidden and the title restored.
	        public void onProgressChanged(WebView view, int progress) {
	        	// Show the indeterminate progress until the page has fully loaded
	        	setSupportProgressBarIndeterminateVisibility(true);
	        	setTitle("Loading...");
	            // Below 100 the spinner stays on. At 100 the same call turns it on and then off
	            // again and puts the resource title back.
	            if (progress == 100) {
	            	setSupportProgressBarIndeterminateVisibility(false);
	            	setTitle(R.string.toast_info_icon);
	            }
	        }
	    });
	    
	    mWebView.setWebViewClient(new WebViewClient() {
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	
	        	String titleString;
	        	// Codes with a known meaning get a readable title, while the rest and any unlisted
	        	// code get "Error Code " followed by the number. For example, ERROR_TIMEOUT gives
	        	// "Connection Timed Out", and ERROR_FILE gives "Error Code" plus its numeric
	        	// value.
	        	switch (errorCode) {
		        	case WebViewClient.ERROR_AUTHENTICATION:
		        		// User authentication failed on server
		        		titleString = "User Authentication Failed";
		        		break;
		        	case WebViewClient.ERROR_BAD_URL:
		        		// Malformed URL
		        		titleString = "Malformed URL";
		        		break;
		        	case WebViewClient.ERROR_CONNECT:
		        		// Failed to connect to the server
		        		titleString = "Failed to connect to the server";
		        		break;
		        	case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
		        		// Failed to perform SSL handshake
		        		titleString = "Failed to perform SSL handshake";
		        		break;
		        	case WebViewClient.ERROR_FILE:
		        		// Generic file error
		        		titleString = "Error Code " + errorCode;
		        		break;
		        	case WebViewClient.ERROR_FILE_NOT_FOUND:
		        		// File not found
		        		titleString = "Error Code " + errorCode;
		        		break;
		        	case WebViewClient.ERROR_IO:
		        		// Failed to read or write to the server
		        		titleString = "Failed to read or write to the server";
		        		break;
		        	case WebViewClient.ERROR_PROXY_AUTHENTICATION:
		        		// User authentication on proxy server
		        		titleString = "User Authentication on Proxy";
		        		break;
		        	case WebViewClient.ERROR_REDIRECT_LOOP:
		        		// Too many redirects
		        		titleString = "Error Code " + errorCode;
		        		break;
		        	case WebViewClient.ERROR_TIMEOUT:
		        		// Connection timed out
		        		titleString = "Connection Timed Out";
		        		break;
		        	case WebViewClient.ERROR_TOO_MANY_REQUESTS:
		        		// Too many requests during this load
		        		titleString = "Too many requests during this load";
		        		break;
		        	case WebViewClient.ERROR_UNKNOWN:
		        		// Generic error
		        		titleString = "Error Code " + errorCode;
		        		break;
		        	case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
		        		// Found an unsupported authentication scheme
		        		titleString = "Error Code " + errorCode;
		        		break;
		        	case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
		        		// Unsupported URI scheme
		        		titleString = "Error Code " + errorCode;
		        		break;
		        	case WebViewClient.ERROR_HOST_LOOKUP:
		        		// Server or proxy hostname lookup failed
		        		titleString = "Server or proxy hostname lookup failed";
		        		break;
		        	default:
		        		titleString = "Error Code " + errorCode;
		        }
	        	// The WebView's description becomes the message, and the OK button only dismisses
	        	// the dialog. A new dialog opens for each error callback.
	        	new AlertDialog.Builder(LearnMoreActivity.this)
	        		.setTitle(titleString)
	        		.setMessage(description)
	        		.setNeutralButton(R.string.ok_button, null)
	        		.show();
	        }
	    });
	        
	    
		Log.w("V3", "88888 Learn more URL: "+ SettingsManager.getInstance().getLearnMoreURL());

	    WebSettings settings = mWebView.getSettings();
	    // LOAD_NO_CACHE sends every load to the network, so changes to the page on the server
	    // appear without clearing any cache.
	    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

	    // The event ids are joined by string concatenation, so whatever getValidEventIds returns
	    // appears in its string form after "?eventId=".
	    mWebView.loadUrl(SettingsManager.getInstance().getLearnMoreURL() + "?eventId=" + SettingsManager.getInstance().getValidEventIds());
	}
	

    @Override
    public void dataUpdateDidFinish(String notificationKey) {
    	
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
        // Allow any user to go to settings
        super.onPrepareOptionsMenu(menu);
        
    	// Unlike the gamification screen, this menu shows settings and scanning without checking
    	// whether the user is authenticated.
    	menu.findItem(R.id.settings_menu_item).setVisible(true);
        menu.findItem(R.id.home_menu_item).setVisible(true);

    	if (getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
    		menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        } 	
    	
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_menu_item:
            	
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(settingsIntent);
                break;

            case R.id.home_menu_item:
            	
            	// Home
            	Intent homeIntent = new Intent(this, DashboardActivity.class);
            	homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(homeIntent);
            	finish();
            	break;
            	
            case R.id.scan_exhibitors_menu_item:
            	
            	// Scan exhibitors barcode
            	Intent scanExh = new Intent(this, CaptureActivity.class);
            	scanExh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            		Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	scanExh.putExtra("HOME_TITLE", item.getTitle());
            	// The scanner is started with request code 0, so a result comes back to this
            	// activity when it finishes.
            	startActivityForResult(scanExh, 0);
            	break;
            	
			// The action-bar up button just closes this screen.
			case android.R.id.home:
				finish();
            	break;
        }
        // Every item, unrecognized ones included, is reported as handled, so the superclass never
        // sees them.
        return true;
    }
}
