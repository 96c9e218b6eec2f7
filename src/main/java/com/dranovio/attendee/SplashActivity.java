package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.view.Display;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.DataUpdater;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

/**
 * A Splash Screen Activity Class
 * This will display an image for a given period of time before launching the DashBoard activity or
 * the EULA activity
 * The image is shown for the duration given by the integer resource splash_duration.
 * 
 * 
 */
public class SplashActivity extends CSABaseActivity
{

	/**
	 * Asset Manager to access the Assets Folder.
	 */
	AssetManager		am;

	/**
	 * A List of static Maps.
	 */
	List<String>		mapList								= null;

	/**
	 * Flag set to indicate whether a portrait version of the splash screen exists
	 */
	boolean				portraitImageExist;

	/**
	 * Flag set to indicate whether a landscape version of the splash screen exists
	 */
	boolean				landscapeImageExists;

	/**
	 * Imageview to render images inside.
	 */
	private ImageView	imgView;

	/**Flag set to true when the EULA activity is displayed.*/
	boolean				showingEula	= false;

	private Tracker	easyTracker	= null;

	private Handler	handler		= null;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		
		//Get an Analytics tracker. 
		easyTracker = AnalyticUtil.getAnalyticTracker(this);

		imgView = (ImageView) findViewById(R.id.splash);

		Resources res = getResources();
		String appPackageName = res.getResourcePackageName(R.id.used_for_package_name_retrieval); // The
																									// used_for_package_name_retrieval
																									// is
																									// just
																									// used
																									// to
																									// get
																									// app
																									// package
																									// name

		portraitImageExist = getResources().getIdentifier("image_splash_portrait", "drawable", appPackageName) != 0;

		landscapeImageExists = getResources().getIdentifier("image_splash_landscape", "drawable", appPackageName) != 0;

		Bundle extra = getIntent().getExtras();
		Uri dataUri = getIntent().getData();

		if ((extra != null && (extra.containsKey("token") || extra.containsKey("verificationCode"))))
		{

			String token = extra.getString("token");
			String verficationCode = extra.getString("verificationCode");

			if (token != null && verficationCode != null && !AttendeeApp.hasAcknowledgedVerification())
			{
				if (verficationCode.equals(AttendeeApp.getVerficationCode()))
				{
					AttendeeApp.setAuthenticationToken(token);
					DataUpdater dataUpdater = DataUpdater.getInstance();
					dataUpdater.runOnce();
					AttendeeApp.setVerficationCode("verified");
					Toast.makeText(getApplicationContext(), getString(R.string.verification_success), Toast.LENGTH_LONG).show();
					AttendeeApp.setHasAcknowledgedVerification(true);
					AnalyticUtil.sendClickEventTrack(easyTracker, getString(R.string.identity_category), getString(R.string.credential_action), getString(R.string.login_type2_label));
				}
				else if ("verified".equals(AttendeeApp.getVerficationCode()))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.verified_already), Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
				}
			}
			else if (token != null && verficationCode != null && AttendeeApp.hasAcknowledgedVerification())
			{
				Toast.makeText(getApplicationContext(), getString(R.string.verified_already), Toast.LENGTH_LONG).show();
			}
			else if (token == null || verficationCode == null)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
			}
		}
		else if (dataUri != null)
		{
			String token = dataUri.getQueryParameter("token");
			String verficationCode = dataUri.getQueryParameter("verificationCode");

			if (token != null && verficationCode != null && !AttendeeApp.hasAcknowledgedVerification())
			{
				if (verficationCode.equals(AttendeeApp.getVerficationCode()))
				{
					AttendeeApp.setAuthenticationToken(token);
					DataUpdater dataUpdater = DataUpdater.getInstance();
					dataUpdater.runOnce();
					AttendeeApp.setVerficationCode("verified");
					Toast.makeText(getApplicationContext(), getString(R.string.verification_success), Toast.LENGTH_LONG).show();
					AttendeeApp.setHasAcknowledgedVerification(true);
					AnalyticUtil.sendClickEventTrack(easyTracker, getString(R.string.identity_category), getString(R.string.credential_action), getString(R.string.login_type2_label));
				}
				else if ("verified".equals(AttendeeApp.getVerficationCode()))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.verified_already), Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
				}
			}
			else if (token != null && verficationCode != null && AttendeeApp.hasAcknowledgedVerification())
			{
				Toast.makeText(getApplicationContext(), getString(R.string.verified_already), Toast.LENGTH_LONG).show();
			}
			else if (token == null || verficationCode == null)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
			}
		}

		// get screen size
		Display display = getWindowManager().getDefaultDisplay();

		int width;
		int height;
		Point size = new Point();

		try
		{
			display.getSize(size);
			width = size.x;
			height = size.y;
		}
		catch (NoSuchMethodError e)
		{
			width = display.getWidth();
			height = display.getHeight();
		}

		if (!portraitImageExist && !landscapeImageExists)
		{
			Intent i = new Intent(SplashActivity.this, DashboardActivity.class);
			startActivity(i);
			finish();
		}

		if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (!portraitImageExist)
			{
				// Set requested orientation to landscape and display landscapre if only the landscape version
				// of the image exists.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				imgView.setImageBitmap(decodeSampledBitmapFromResource(res, res.getIdentifier("image_splash_landscape", "drawable", appPackageName), width, height));
			}
			else
			{
				// Otherwise just display the portrait version
				imgView.setImageBitmap(decodeSampledBitmapFromResource(res, res.getIdentifier("image_splash_portrait", "drawable", appPackageName), width, height));
			}
		}

		if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (!landscapeImageExists)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				imgView.setImageBitmap(decodeSampledBitmapFromResource(res, res.getIdentifier("image_splash_portrait", "drawable", appPackageName), width, height));
			}
			else
			{
				imgView.setImageBitmap(decodeSampledBitmapFromResource(res, res.getIdentifier("image_splash_landscape", "drawable", appPackageName), width, height));
			}
		}
		setSupportProgressBarIndeterminateVisibility(true);
		getSupportActionBar().hide();

		if (!EulaHelper.hasAcceptedEula(this))
		{
			showingEula = true;
			EulaHelper.showEula(false, this);
		}
	}

	/**
	 * A helper method that is used to calculate the appropriate sample size of an image to be loaded.
	 * 
	 * @param options
	 * @param reqWidth
	 *            the width of the image to be displayed
	 * @param reqHeight
	 *            the height of the image to be displayed
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee a final image
			// with both dimensions larger than or equal to the requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
	return inSampleSize;
}
public static Bitmap decodeSampledBitmapFromResource( Resources res,int resId,int reqWidth,int reqHeight){
	// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
	
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res,resId,options);
	
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options,reqWidth,reqHeight);
	
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res,resId,options);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case android.R.id.home:
			handled = true;
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			// Use NavUtils in the Support Package to ensure proper handling of Up.
			NavUtils.navigateUpFromSameTask(SplashActivity.this);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onResume()
	{
		handler = new Handler();
		if (EulaHelper.hasAcceptedEula(getApplicationContext()))
		{
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					Intent i = new Intent(SplashActivity.this, DashboardActivity.class);
					startActivity(i);
					finish();
				}
			}, getResources().getInteger(R.integer.splash_duration));
		}
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}
		super.onPause();
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey)
	{

	}
}
