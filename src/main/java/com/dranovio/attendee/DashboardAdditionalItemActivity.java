/*
 * Shows a list of labelled links loaded from DashboardAdditionalItemDownloadManager for the
 * intent's IDENTIFIER and routes each tap by its URL: address rows go to a bundled HTML page,
 * .json rows open a nested copy of this screen in address mode, other links open an in-app web
 * view, and PDFs open a viewer. When the saved downloadPdfEnabled flag is on, a PDF is first saved
 * by DownloadTask into an app-named folder on external storage, and later taps reuse that copy
 * through fileExists. The labels and URLs lists run in parallel by row position and are reloaded
 * in each onResume. selectedPosition carries the tapped row into the download task. A sponsor
 * banner rotates on a Timer that runs from onResume until onPause.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.util.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.ProgressDialog;

public class DashboardAdditionalItemActivity extends CSAMenuActivity {

	private static String						DEBUGTAG					= "DashboardAdditionalItemActivity";
	private ListView							additionalItemsList			= null;
	/**
	 * Parallel to URLs: labels.get(i) is the caption for URLs.get(i), and the adapter and click
	 * handler rely on both lists having the same length.
	 */
	private List<String>						labels						= new ArrayList<String>();
	private List<String>						URLs						= new ArrayList<String>();
	/**
	 * Set from the addresslist extra; when true every row opens the address page, with the row's
	 * URLs entry passed as the address.
	 */
	private boolean								places;
	private String								identifier;
	private FadeInNetworkImageView				adImageView					= null;
	/**
	 * Non-null only while banner rotation is scheduled; onPause cancels and clears it, so the null
	 * check in updateSponsor lets the next onResume schedule a new one.
	 */
	private Timer								timer;
	private Runnable							bannerRunnable				= null;
	/**
	 * Set once any URL ends in pdf and never reset here; it only decides whether the download-PDF
	 * menu item is shown.
	 */
	private boolean								pdfsAvailable;
	private boolean								downloadPdfEnabled;
	SharedPreferences							settings;
	SharedPreferences							preferences;
	/**
	 * Index of the tapped PDF row, written before DownloadTask starts and read later by
	 * fileExists, doInBackground and onPostExecute to build the file name and viewer URL.
	 */
	int											selectedPosition			= 0;
	/**
	 * Created in the click handler and shown, updated and dismissed by DownloadTask, so it must
	 * exist before the task's onPreExecute runs.
	 */
	ProgressDialog								mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_additional_list_view);
		additionalItemsList = (ListView) findViewById(R.id.additional_item_list_view);
		identifier = getIntent().getStringExtra("IDENTIFIER");
		if (getIntent().getBooleanExtra("addresslist", false))
			places = true;
		preferences = getSharedPreferences("Settings", MODE_PRIVATE);
		// Same preferences file and key that the download_pdf_menu_item toggle writes, so the
		// choice persists across screens.
		downloadPdfEnabled = preferences.getBoolean("downloadPdfEnabled", false);
		additionalItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The checks run in a fixed order: address mode wins over every URL test, .json
				// comes before the pdf test, and only URLs ending in pdf reach the download
				// branch.
				if (places) {
					Intent addressIntent = new Intent(DashboardAdditionalItemActivity.this,
							OpenWebViewActivity.class);
					addressIntent.putExtra("URL", "file:///android_asset/address.html");
					addressIntent.putExtra("TITLE", labels.get(position));
					addressIntent.putExtra("address", URLs.get(position));
					startActivity(addressIntent);
				} else if (URLs.get(position).endsWith(".json")) {
					Intent dashboardAdditionalItemIntent = new Intent(getApplicationContext(),
							DashboardAdditionalItemActivity.class);
					dashboardAdditionalItemIntent.putExtra("HOME_TITLE", labels.get(position));
					// The row label doubles as the nested screen's identifier, so the download
					// manager's item lists for .json entries are looked up by that label.
					dashboardAdditionalItemIntent.putExtra("IDENTIFIER", labels.get(position));
					dashboardAdditionalItemIntent.putExtra("addresslist", true);
					startActivity(dashboardAdditionalItemIntent);
				}

				else if (!URLs.get(position).endsWith("pdf")) {
					if (AttendeeApp.isConnected()) {
						Intent browserIntent = new Intent(DashboardAdditionalItemActivity.this,
								OpenWebViewActivity.class);
						browserIntent.putExtra("URL", URLs.get(position));
						browserIntent.putExtra("TITLE", labels.get(position));
						startActivity(browserIntent);
					} else
						Toast.makeText(getApplicationContext(), getString(R.string.no_connectivity_title),
								Toast.LENGTH_SHORT).show();
				} else {

					if (downloadPdfEnabled) {
						selectedPosition = position;
						// fileExists returns an empty string when no saved copy exists for this
						// row's label, which sends control into the download path.
						String filePath = fileExists();

						if (TextUtils.isEmpty(filePath)) {
							mProgressDialog = new ProgressDialog(DashboardAdditionalItemActivity.this);
							mProgressDialog.setMessage("Downloading PDF..");
							mProgressDialog.setIndeterminate(true);
							mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mProgressDialog.setCancelable(true);

							final DownloadTask downloadTask = new DownloadTask(DashboardAdditionalItemActivity.this);
							// The URL is passed as the task's only parameter; the file name comes
							// from selectedPosition instead.
							downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URLs.get(position));
							Log.d(DEBUGTAG, "::Download URL::" + URLs.get(position));
							mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// cancel(true) only sets the flag checked in the read loop and
									// interrupts the thread; the task then removes the partial file.
									downloadTask.cancel(true);
								}
							});

						}

						else {
							// A saved copy exists, so the viewer gets both the remote URL and the
							// local path in pathInSD.
							Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
							intent.setDataAndType(Uri.parse(URLs.get(position)), "application/pdf");
							intent.putExtra("pathInSD", filePath);
							startActivity(intent);
						}

					} else {

						// With downloads off, the viewer gets only the remote URL and no pathInSD
						// extra.
						Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
						Log.d(DEBUGTAG, "Opening:" + URLs.get(position));
						intent.setDataAndType(Uri.parse(URLs.get(position)), "application/pdf");
						startActivity(intent);
					}
				}
			}
		});

		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);
		settings = AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);

		getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE"));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloaded on every resume, so returning from a child screen shows the manager's current
		// lists.
		labels = DashboardAdditionalItemDownloadManager.getInstance().getListItemLabels(identifier);
		URLs = DashboardAdditionalItemDownloadManager.getInstance().getListItemURLs(identifier);
		for (String tempString : URLs) {
			if (tempString.endsWith("pdf")) {
				pdfsAvailable = true;
				break;
			}
		}
		// With exactly one item the list is skipped: the item opens straight away and this
		// activity finishes. finish() does not return early, so the banner and adapter below are
		// still set up.
		if (labels.size() == 1)
			if (!URLs.get(0).endsWith("pdf")) {
				if (AttendeeApp.isConnected()) {
					Intent browserIntent = new Intent(this, OpenWebViewActivity.class);
					browserIntent.putExtra("URL", URLs.get(0));
					browserIntent.putExtra("TITLE", labels.get(0));
					startActivity(browserIntent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_connectivity_title),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
				intent.setDataAndType(Uri.parse(URLs.get(0)), "application/pdf");
				startActivity(intent);
				finish();
			}

		updateSponsor();
		additionalItemsList.setAdapter(new AdditionalItemsListAdapter());
		additionalItemsList.setSelector(getResources().getDrawable(R.drawable.actionbar_item_background));
		displayInformationNotAvailableLabel();
	}

	private void updateSponsor() {
		// A null sponsor hides the banner; otherwise rotation is used only when more than one
		// sponsor exists.
		displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
		if (displayedSponsor != null) {
			bannerRunnable = new Runnable() {
				@Override
				public void run() {
					displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
					displayBanner();
				}
			};
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so the view update is posted to
					// the UI thread; bannerRunnable is read when the task fires, after onPause has
					// set it to null.
					adImageView.post(bannerRunnable);
				}
			};
			if (SponsorsManager.getInstance().getSponsorCount() > 1) {
				if (timer == null) {
					timer = new Timer();
					// Zero delay shows the first banner at once, then it repeats every
					// banner_rotation_duration milliseconds.
					timer.schedule(task, 0, this.getResources().getInteger(R.integer.banner_rotation_duration));
				}
			} else {
				displayBanner();
			}
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}

	private void displayBanner() {
		if (displayedSponsor != null) {
			adImageView.setVisibility(View.VISIBLE);
			adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
			// The sponsor's bundled banner image is shown if the network image cannot be loaded.
			adImageView.setErrorImage(displayedSponsor.getBannerImage());
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		bannerRunnable = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void userClickAdBanner(View adBannerButton) {
		if (displayedSponsor != null) {
			// Ad type 0 treats the target as a web address; any other type treats it as an
			// exhibitor UID.
			if (displayedSponsor.getAdType() == 0) {
				if (displayedSponsor.getTarget() != null && displayedSponsor.getTarget().length() > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(displayedSponsor.getTarget()));
					startActivity(intent);
				} else {
					// An empty target gives the error dialog instead of an intent with an empty
					// URI.
					new AttendeeAlertDialog(this, 0, null, R.string.error_sponsor_title,
							R.string.error_sponsor_msg, null, R.string.ok_button, 0, 0, null, null);
				}
			} else {
				String sponsorUID = displayedSponsor.getTarget();
				// The UID is opened only if the exhibitor exists in ManagedObjectContext;
				// otherwise the same error dialog is shown.
				if (ManagedObjectContext.getInstance().findExhibitorByUID(sponsorUID) != null) {
					Intent intent = new Intent(this, ExhibitorInfoActivity.class);
					intent.putExtra("uid", sponsorUID);
					startActivity(intent);
				} else {
					new AttendeeAlertDialog(this, 0, null, R.string.error_sponsor_title,
							R.string.error_sponsor_msg, null, R.string.ok_button, 0, 0, null, null);
				}
			}
		}
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}

	public class AdditionalItemsListAdapter extends BaseAdapter {

		private LayoutInflater	inflater	= null;

		public AdditionalItemsListAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return labels.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no separate model; the position itself is the item, and the click handler
			// indexes labels and URLs with it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.additional_item_row_layout, null);
			}
			TextView labelTextView = (TextView) vi.findViewById(R.id.additional_item_TextView);
			// Only non-PDF rows set the press-release icon; PDF rows keep whatever icon the row
			// layout or a reused view already shows.
			if (!URLs.get(position).endsWith("pdf")) {
				ImageView labelImageView = (ImageView) vi.findViewById(R.id.additional_item_ImageView);
				labelImageView.setImageResource(R.drawable.icon_exh_info_press_release);
			}
			labelTextView.setText(labels.get(position));
			vi.setBackgroundResource(R.drawable.actionbar_item_background);
			return vi;
		}
	}

	public String fileExists() {
		// The path is relative to external storage: with app name A and label B it is "/A/B.pdf",
		// the same name DownloadTask writes, so a finished download is found on the next tap.
		String pathToSD = "", pathInSD = Character.toString(File.separatorChar) + getString(R.string.app_name)
				+ File.separatorChar + labels.get(selectedPosition) + ".pdf";
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, Character.toString(File.separatorChar) + getString(R.string.app_name));
		File f = new File(root, pathInSD);
		// The saved file is reused only if it exists and its canonical path stays inside the app
		// folder, so a label with ".." segments that climbs out is treated as not saved.
		if (f.exists() && isWithinDirectory(dir, f))
			pathToSD = f.getAbsolutePath();
		return pathToSD;

	}

	private static boolean isWithinDirectory(File dir, File file) {
		try {
			// The trailing separator stops a sibling folder sharing the prefix from matching: for
			// base "/s/App/", "/s/AppX/f.pdf" fails while "/s/App/f.pdf" passes.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// Any failure to resolve a canonical path counts as outside.
			return false;
		}
	}

	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context				context;
		private PowerManager.WakeLock	mWakeLock;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			File pdfFile = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Error:Server returned HTTP " + connection.getResponseCode() + " "
							+ connection.getResponseMessage();
				}
				// -1 when the server sends no length; progress is then not published and the
				// dialog stays indeterminate.
				int fileLength = connection.getContentLength();
				input = connection.getInputStream();

				File root = Environment.getExternalStorageDirectory(), dir = new File(root, Character
						.toString(File.separatorChar) + context.getString(R.string.app_name));
				String pdfFilePath = Character.toString(File.separatorChar) + context.getString(R.string.app_name)
						+ File.separatorChar + labels.get(selectedPosition) + ".pdf";

				pdfFile = new File(root, pdfFilePath);

				Log.d(DEBUGTAG, "::pdfFilePath:" + pdfFilePath);

				// Rejected before any file is created or written, using the same check as
				// fileExists.
				if (!isWithinDirectory(dir, pdfFile)) {
					return "Error:invalid file name " + labels.get(selectedPosition);
				}

				if (!pdfFile.exists()) {
					try {
						pdfFile.createNewFile();
					} catch (IOException e) {
						// the app folder is missing, create it and retry
						dir.mkdirs();
						pdfFile.createNewFile();
					}
				}

				// Writes from the start, replacing any earlier bytes in the file.
				output = new FileOutputStream(pdfFile);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						output.close();
						pdfFile.delete();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				// A plain path marks success; onPostExecute tells it from failures because those
				// contain "Error:".
				return pdfFile.getAbsolutePath();
			} catch (Exception e) {
				if (pdfFile != null)
					pdfFile.delete();
				return "Error:" + e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The lock is held from here until onPostExecute or onCancelled releases it.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
			mProgressDialog.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mWakeLock.release();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to false
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the dialog and toasts can be touched here.
			mWakeLock.release();
			mProgressDialog.dismiss();
			Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
			intent.setDataAndType(Uri.parse(URLs.get(selectedPosition)), "application/pdf");
			// On error the toast is shown and the viewer is still started with only the remote
			// URL; on success pathInSD carries the saved copy.
			if (result.contains("Error:"))
				Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
			else {
				intent.putExtra("pathInSD", result);
				Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
			}
			startActivity(intent);
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The download toggle appears only if this list holds a PDF, and its check mark mirrors
		// the saved setting.
		if (pdfsAvailable) {
			MenuItem downloadPdfMenuItem = menu.findItem(R.id.download_pdf_menu_item);
			downloadPdfMenuItem.setVisible(true);
			downloadPdfMenuItem.setChecked(downloadPdfEnabled);
		}
		if (AttendeeApp.isUserAuthenticated())
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		menu.findItem(R.id.home_menu_item).setVisible(true);
		boolean myExhibitorsOn = preferences.getBoolean("myExhibitorsEnabled", false);
		// Scanning exhibitors needs a camera, the myExhibitorsEnabled setting and a signed-in
		// user.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && myExhibitorsOn
				&& AttendeeApp.isUserAuthenticated()) {
			menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
		}
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.settings_menu_item:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing instance in the back stack and
				// drops the screens above it.
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(settingsIntent);
				break;
			case R.id.scan_exhibitors_menu_item:
				Intent scanIntent = new Intent(this, CaptureActivity.class);
				scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				scanIntent.putExtra("HOME_TITLE", item.getTitle());
				startActivity(scanIntent);
				break;
			case R.id.home_menu_item:
				Intent homeIntent = new Intent(this, DashboardActivity.class);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(homeIntent);
				// Going home also closes this screen so it is not left in the back stack.
				finish();
				break;
			case R.id.download_pdf_menu_item:
				SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The menu item's current check state decides the new value, which is then stored
				// under the key onCreate reads.
				if (!item.isChecked()) {
					downloadPdfEnabled = true;
					item.setChecked(downloadPdfEnabled);
					editor.putBoolean("downloadPdfEnabled", downloadPdfEnabled);
				} else {
					downloadPdfEnabled = false;
					item.setChecked(downloadPdfEnabled);
					editor.putBoolean("downloadPdfEnabled", downloadPdfEnabled);
				}
				// commit writes synchronously, so the flag is stored before the next screen reads
				// it.
				editor.commit();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void displayInformationNotAvailableLabel() {
		TextView noInfoAvailableLabel = (TextView) findViewById(R.id.no_infos_label);
		// Runs after the lists reload in onResume, so an empty list shows the no-information label
		// and a filled one hides it.
		if (labels.size() == 0)
			noInfoAvailableLabel.setVisibility(View.VISIBLE);
		else
			noInfoAvailableLabel.setVisibility(View.GONE);
	}
}
