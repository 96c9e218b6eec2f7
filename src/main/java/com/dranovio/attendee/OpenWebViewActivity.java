/*
 * Loads the "URL" intent extra into a WebView, or shows a toast and finishes when it is absent.
 * The "LoadProgress" extra picks either a horizontal progress dialog or the action-bar spinner for
 * load progress, and at 100 the title becomes the "TITLE" extra. Only tel: and http(s) links act,
 * load errors appear in an alert, and with an "address" extra each finished page receives its
 * parts through a JavaScript setAddress call. The menu offers settings, home and, on a device with
 * a camera, a scanner.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.widget.Toast;

/**
 *Display WebView Screen of the Attendee App. Showing Website Content
 */

public class OpenWebViewActivity extends CSAMenuActivity
{
	/**
	 * True when an "address" extra is present; onPageFinished then passes it to the page.
	 */
	private boolean mapView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_webview);
		if (getIntent().getStringExtra("address") != null) {
			mapView = true;
		}
			
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);

		if (getIntent().getStringExtra("URL") != null)
		{
			final WebView mWebView = (WebView)findViewById(R.id.webView_attendee_content);
			mWebView.getSettings().setJavaScriptEnabled(true); // Enable JavaScript
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.getSettings().setPluginsEnabled(true);
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setAppCacheEnabled(false);
			boolean LOAD_PROGRESS = getIntent().getBooleanExtra("LoadProgress", false);
			if(LOAD_PROGRESS){
				// Not cancellable, so it stays up until progress reaches 100.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setCancelable(false);					
			mWebView.setWebChromeClient(new WebChromeClient() {
				   public void onProgressChanged(WebView view, int progress) {
					   // The bar is reset to 0 then raised by the new value, so it shows the
					   // absolute percentage: a report of 40 after one of 30 leaves it at 40, not
					   // 70.
					   progressDialog.show();
					   progressDialog.setProgress(0);
				       OpenWebViewActivity.this.setProgress(progress * 1000);
				       OpenWebViewActivity.this.setTitle("Loading...");
				       progressDialog.incrementProgressBy(progress);
				       if(progress == 100 && progressDialog.isShowing()) {
				       	progressDialog.dismiss();
				       	getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));
				       }

				  }});
			} else {
			mWebView.setWebChromeClient(new WebChromeClient() {
				   public void onProgressChanged(WebView view, int progress) {
				       // show the spinner while loading, hide it once progress reaches 100
					   OpenWebViewActivity.this.setSupportProgressBarIndeterminateVisibility(true);
					   OpenWebViewActivity.this.setTitle("Loading...");

					   // The title is set to "Loading..." on every callback and replaced only at
					   // 100.
					   if (progress == 100) {
						   OpenWebViewActivity.this.setSupportProgressBarIndeterminateVisibility(false);
						   getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));
				       }

				  }
				});
			}
			mWebView.setWebViewClient(new WebViewClient() {

				public void onReceivedError(WebView view, int err, String desc, String failedUrl) {
					String title = "Error";

					// Codes not listed, such as a file or unsupported-scheme error, fall to "Error
					// Code" plus the number.
					switch (err) {
						case ERROR_BAD_URL:
							title = "Malformed URL";
							break;
						case ERROR_HOST_LOOKUP:
							title = "Server or proxy hostname lookup failed";
							break;
						case ERROR_CONNECT:
							title = "Failed to connect to the server";
							break;
						case ERROR_TIMEOUT:
							title = "Connection Timed Out";
							break;
						case ERROR_IO:
							title = "Failed to read or write to the server";
							break;
						case ERROR_AUTHENTICATION:
							title = "User Authentication Failed";
							break;
						case ERROR_PROXY_AUTHENTICATION:
							title = "User Authentication on Proxy";
							break;
						case ERROR_FAILED_SSL_HANDSHAKE:
							title = "Failed to perform SSL handshake";
							break;
						case ERROR_TOO_MANY_REQUESTS:
							title = "Too many requests during this load";
							break;
						default: {
							title = "Error Code " + err;
							break;
						}
					}
					new AlertDialog.Builder(OpenWebViewActivity.this).setTitle(title)
					.setMessage(desc).setNeutralButton(R.string.ok_button, null)
					.show();

				}

				public boolean shouldOverrideUrlLoading(
						android.webkit.WebView view, String url)
				{

					Intent callIntent;

					// Returning true for every URL stops the WebView navigating by itself: tel:
					// opens the dialer, http and https load explicitly here, and other schemes
					// such as mailto: are ignored.
					if (url.startsWith("tel:"))
					{
						callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
						startActivity(callIntent);
					}
					else if (url.startsWith("http:") || url.startsWith("https:"))
					{
						view.loadUrl(url);
					}

					return true;
				}

				@SuppressLint("NewApi")
				public void onPageFinished(WebView view, String url) {
					if(mapView){
							// split takes a regex, so the pipe is escaped. Example: "A|B|C" calls
							// setAddress("A","C","B",...), since the second part becomes the third
							// argument and the third part the second.
							String address[] = getIntent().getStringExtra("address").split("\\|");
							String firstParam = "";
							String secondParam = "";
							String thirdParam = "";
							// Fewer than three parts are tolerated: the index error is swallowed
							// and the finally block still makes the call, so "A|B" gives
							// setAddress("A","","B",...).
							try{
								firstParam = address[0];
								thirdParam = address[1];
								secondParam = address[2];
							} catch (Exception ex){

							} finally {
								// The last argument is 1 when AttendeeApp reports a connection,
								// else 0; each text value is escaped to stay inside its
								// double-quoted literal.
								mWebView.loadUrl("javascript:setAddress(\"" + escapeJs(firstParam) + "\",\"" + escapeJs(secondParam) + "\",\"" + escapeJs(thirdParam) + "\"," + (AttendeeApp.isConnected() ? 1 : 0) + ")");
							}
					}

				}
			});
			WebSettings webSettings = mWebView.getSettings();
			WebSettings checkCache = mWebView.getSettings();
			// Along with the app cache being off, this makes each load skip cached copies.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.loadUrl(getIntent().getStringExtra("URL"));
		}
		else
		{
			Toast toast = Toast.makeText(this, getString(R.string.prs_download_error_text), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
			finish();

		}
	}

	// Escapes a value for use inside a double-quoted JavaScript string literal
	private static String escapeJs(String value)
	{
		// Backslashes are doubled first so the ones added by later replacements are not doubled
		// again; for example a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.settings_menu_item).setVisible(true);
		menu.findItem(R.id.home_menu_item).setVisible(true);
		// Settings and home are always shown; the scan entry only when the device reports a
		// camera.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {			
			menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, including unlisted ids, and never calls the superclass.
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.settings_menu_item:
				Intent settingsIntent = new Intent(OpenWebViewActivity.this, SettingsActivity.class);
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(settingsIntent);
				break;
			case R.id.home_menu_item:
				Intent homeIntent = new Intent(OpenWebViewActivity.this, DashboardActivity.class);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);
				finish();
				break;
			case R.id.scan_exhibitors_menu_item:
				// Started for a result with request code 0, carrying this item's title as
				// HOME_TITLE.
				Intent scanIntent = new Intent(OpenWebViewActivity.this, CaptureActivity.class);
				scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				scanIntent.putExtra("HOME_TITLE", item.getTitle());
				startActivityForResult(scanIntent, 0);
				break;
		}
		return true;
	}

	/**
	 * Empty: this screen ignores data-update notifications.
	 */
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}

}
