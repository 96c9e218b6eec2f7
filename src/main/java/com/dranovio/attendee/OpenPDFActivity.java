/*
 * Shows a PDF from the local path in the "pathInSD" extra or, without one, downloads the intent's
 * data URI on a background thread behind a progress dialog. The download starts only on the first
 * resume after creation. A failed download finishes the activity, and a readable file reaches a
 * handler that builds the viewer on the UI thread. showPDF builds the layout in code: a PagesView
 * fed by a PDFPagesProvider, with zoom buttons at the bottom centre. onPause deletes the
 * downloaded file.
 */
package com.dranovio.attendee;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dranovio.attendee.pdfview.DownloadHelper;
import com.dranovio.attendee.pdfview.PDF;
import com.dranovio.attendee.pdfview.PDFPagesProvider;
import com.dranovio.attendee.pdfview.PagesView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Toast;

/**
 *Display PDF Screen of the Attendee App. Showing PDF Content
 */

public class OpenPDFActivity extends CSABaseActivity
{

	private PDF pdf = null;
	private PagesView pagesView = null;
	private PDFPagesProvider pdfPagesProvider = null;

	private LinearLayout zoomLayout = null;
	private ImageButton zoomUpButton, zoomDownButton;
	private Animation zoomAnim;

	ProgressDialog progressDialog;
	File tempFile;
	DownloadThread downloader;
	/**
	 * Set in onCreate and cleared once the download starts, so later resumes of the same instance
	 * do not download again.
	 */
	boolean fromOnCreate;

	private String filePath = "/";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		fromOnCreate = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		final Intent intent = getIntent();
		final Uri data = intent.getData();
		data.toString();
		String urlPathSD = intent.getStringExtra("pathInSD");

		// A non-empty local path is shown on every resume and never triggers a download.
		if (!TextUtils.isEmpty(urlPathSD))
		{
			showPDF(Uri.parse(urlPathSD));
		}
		else if (fromOnCreate)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.pdf_downloading_text));
			progressDialog.setIndeterminate(true);
			progressDialog.show();

			String urlPath = data.toString();

			downloader = new DownloadThread(urlPath);
			downloader.start();

			fromOnCreate = false;

		}
	}

	@Override
	public void onBackPressed()
	{
		Intent sintent = getIntent();
		// Back returns to the maps list, or to the dashboard when MAPS_COUNT is at most one; a
		// missing count defaults to 0 and also goes to the dashboard.
		boolean isShowMaps = sintent.getBooleanExtra("IS_SHOW_MAPS", false);
		if(isShowMaps)
		{
			Intent intent = new Intent(this, MapsListActivity.class);
			int mapsCount = sintent.getIntExtra("MAPS_COUNT", 0);
			if(mapsCount <=1)
			{
				intent = new Intent(this,DashboardActivity.class);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Empty: this screen ignores data-update notifications.
	 */
	@Override
	public void dataUpdateDidFinish(String notificationKey)
	{

	}

	private class DownloadThread extends Thread
	{
		private String urlPath;
		private String pdfPath;

		public DownloadThread(String urlPath)
		{
			this.urlPath = urlPath;
		}

		public void run()
		{
			DownloadHelper dHelper = new DownloadHelper(urlPath);
			pdfPath = dHelper.startDownload();

			// An empty path is treated as a failed download; the toast, dismissal and finish run
			// on the UI thread.
			if (pdfPath.equals(""))
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast toast = Toast.makeText(OpenPDFActivity.this, getString(R.string.pdf_download_error_text), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();

						progressDialog.dismiss();
						finish();
					}
				});
			}
			else
			{

				File pdfFile = new File(pdfPath);
				if (pdfFile.canRead())
				{
					progressDialog.dismiss();
					handler.sendEmptyMessage(0);
				}
			}

		}

		/**
		 * Built by the field initializer while the thread object is constructed in onResume, so
		 * the Handler binds to the main looper and handleMessage runs on the UI thread.
		 */
		private Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Recording the file lets onPause delete the downloaded copy.
				tempFile = new File(pdfPath);
				showPDF(Uri.parse(pdfPath));
				progressDialog.dismiss();
			}
		};
	}

	private void showPDF(Uri path)
	{
		RelativeLayout pdfDownloadLayout = new RelativeLayout(this);
		pagesView = new PagesView(this);

		pdf = getPDF(path);
		pdfPagesProvider = new PDFPagesProvider(pdf);
		pagesView.setPagesProvider(pdfPagesProvider);

		pdfDownloadLayout.addView(pagesView);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		android.widget.LinearLayout.LayoutParams buttonParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		zoomLayout = new LinearLayout(this);
		zoomLayout.setOrientation(LinearLayout.HORIZONTAL);
		zoomLayout.setLayoutParams(buttonParams);

		zoomDownButton = new ImageButton(this);
		zoomDownButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_zoom_down_normal));
		zoomDownButton.setBackgroundColor(Color.TRANSPARENT);
		zoomLayout.addView(zoomDownButton, buttonParams);

		zoomUpButton = new ImageButton(this);
		zoomUpButton.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_zoom_up_normal));
		zoomUpButton.setBackgroundColor(Color.TRANSPARENT);
		zoomLayout.addView(zoomUpButton, buttonParams);

		zoomAnim = AnimationUtils.loadAnimation(this, R.anim.zoom);

		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Must come after both buttons exist, since it attaches their click listeners.
		setZoomButtonHandlers();
		pdfDownloadLayout.addView(zoomLayout, layoutParams);
		// Replaces the whole content view, so each call rebuilds the screen.
		setContentView(pdfDownloadLayout);
		pagesView.setFocusable(true);
		pagesView.setFocusableInTouchMode(true);
	}

	private void setZoomButtonHandlers()
	{
		zoomDownButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				pagesView.zoomDown();
			}
		});
		zoomUpButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				pagesView.zoomUp();
			}
		});
	}

	private PDF getPDF(Uri uri)
	{
		filePath = uri.getPath();
		try
		{
			// Fails when the URI has no scheme; then the path is opened as a plain file
			Log.d("CSATTENDEE DEBUG", uri.getScheme());
			if (uri.getScheme().equals("file"))
				;
		}
		catch (Exception e)
		{
			return new PDF(new File(filePath));
		}

		if (uri.getScheme().equals("file"))
		{
			return new PDF(new File(filePath));
		}
		else if (uri.getScheme().equals("content"))
		{
			ContentResolver resolver = getContentResolver();
			FileDescriptor fileDescriptor;
			try
			{
				// Opened read-only; a missing entry is rethrown unchecked, and schemes other than
				// file and content reach the final throw.
				fileDescriptor = resolver.openFileDescriptor(uri, "r").getFileDescriptor();
			}
			catch (FileNotFoundException e)
			{
				throw new RuntimeException(e);
			}
			return new PDF(fileDescriptor);
		}

		throw new RuntimeException("don't know how to get filename from " + uri);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{

		int action = ev.getAction();

		// Each touch during the download re-shows the progress dialog in case it was dismissed.
		if (downloader != null && downloader.isAlive())
		{
			progressDialog.show();
		}

		// zoomAnim stays null until showPDF runs, which also guards the zoomLayout use; every
		// press and release replays the animation, and fillAfter keeps its end state.
		if (zoomAnim != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN))
		{
			zoomAnim.setFillAfter(true);
			zoomLayout.startAnimation(zoomAnim);
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPause()
	{
		// Clears the reference after deleting, so a later pause does nothing; a path from pathInSD
		// is never stored here, so that file is left in place.
		if (tempFile != null)
		{
			tempFile.delete();
			tempFile = null;
		}
		super.onPause();
	}

}
