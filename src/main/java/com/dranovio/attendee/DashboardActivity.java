/*
 * Runs the home screen of feature tiles: onCreate builds the layout and the grid adapter, and each
 * onResume registers broadcast receivers, shows or hides the sign-in prompt fragment, reloads the
 * tiles, may play a one-time demo scroll under an overlay, starts the sponsor banner and checks
 * email verification. onPause undoes the receivers and the banner timer. A tile click is routed by
 * the identifier that getView stores in the tile's ViewHolder tag. Web action results return
 * through actionCompleted, which writes global AttendeeApp state and updates the prompt fragment's
 * views, the menu and the action bar title.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.ExpandableHeightGridView;
import com.dranovio.attendee.ui.helpers.BitmapRequestManager;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.AsyncTask;
import com.dranovio.attendee.util.GCMUtils;
import com.dranovio.attendee.util.TrackingCursor;
import com.dranovio.attendee.util.UIUtil;
import com.dranovio.attendee.webservices.AccountVerificationWebAction;
import com.dranovio.attendee.webservices.CheckExpressBarCodeWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.VerifyEmailCheckWebAction;
import com.dranovio.webservices.WebAction;
import com.dranovio.webservices.WebActionDelegate;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

public class DashboardActivity extends CSAMenuActivity implements
		AdapterView.OnItemClickListener, WebActionDelegate {

	/**
	 * Application context, set in onCreate.
	 */
	Context context;
	private FadeInNetworkImageView adImageView = null;
	/**
	 * Built by updateSponsor and posted to the banner view by each timer tick; cleared in onPause.
	 */
	private Runnable bannerUpdateRunnable = null;
	/**
	 * Exists only while more than one sponsor rotates; onPause cancels it and sets it to null so
	 * the next updateSponsor call can schedule a new one.
	 */
	private Timer timer;
	private ProgressDialog progressDialog = null;
	/**
	 * The verification-incomplete dialog; its own buttons and onPause dismiss it.
	 */
	private AlertDialog alert = null;
	AtomicInteger msgId = new AtomicInteger();
	/**
	 * Holds the UnauthDialogFragment; actionCompleted and the resend button expect child 0 to be
	 * that fragment's view.
	 */
	public FrameLayout fragmentHolder = null;
	public DashboardAdapter dashboardAdapter;

	private ScrollView mainScrollView;
	private ExpandableHeightGridView featureGridView;

    /**
     * Written by a runnable posted in onResume, which runs only after onResume returns, so the
     * demo check in the same call reads the value left by an earlier resume, or 0 on the first
     * one.
     */
    private int lastVisiblePos;

	public static final String EXTRA_MESSAGE = "message";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard);
		this.getSupportActionBar().setHomeButtonEnabled(false);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setLogo(R.drawable.icon);
		this.context = getApplicationContext();

		Window window = getWindow();

		// A 32-bit window format with dithering, set before any view is drawn.
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		ImageView logoImageView = (ImageView) findViewById(R.id.dashboard_logo_imageview);

		Drawable imageRect = getResources().getDrawable(R.drawable.dashboardlogo);

		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);

		logoImageView.setAdjustViewBounds(true);

		// In landscape the logo may be only half its drawable's height, e.g. a 200 px tall logo is
		// capped at 100 px; the width cap is the same in both orientations.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			logoImageView.setMaxHeight(imageRect.getIntrinsicHeight() / 2);
			logoImageView.setMaxWidth(imageRect.getIntrinsicWidth());
		}
		else
		{
			logoImageView.setMaxHeight(imageRect.getIntrinsicHeight());
			logoImageView.setMaxWidth(imageRect.getIntrinsicWidth());
		}

		dashboardAdapter = new DashboardAdapter(this);

		featureGridView = (ExpandableHeightGridView) findViewById(R.id.featureGrid);
		featureGridView.setAdapter(dashboardAdapter);
		featureGridView.setExpanded(true);
		featureGridView.setOnItemClickListener(this);

		mainScrollView = (ScrollView) findViewById(R.id.dashboard_scroll);
		// Start at the top of the page whatever scroll position the layout comes back with.
		mainScrollView.fullScroll(ScrollView.FOCUS_UP);
		mainScrollView.smoothScrollTo(0, 0);
		fragmentHolder = (FrameLayout) findViewById(R.id.FragmentContainer);

		// The two memory figures are only logged.
		final Runtime rt = Runtime.getRuntime();
		long maxMemory = rt.maxMemory();
		Log.v("onCreate", "maxMemory:" + Long.toString(maxMemory));

		ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		int memoryClass = am.getMemoryClass();
		Log.v("onCreate", "memoryClass:" + Integer.toString(memoryClass));

		// For a deep link, everything after the scheme's colon is opened in the web view, e.g.
		// data "scheme:abc" passes "abc" as the URL; empty parts are ignored.
		Uri data = getIntent().getData();
		if (data != null)
		{
			String url = data.getEncodedSchemeSpecificPart();
			if (!TextUtils.isEmpty(url))
			{
				Intent webIntent = new Intent(this, OpenWebViewActivity.class);
				webIntent.putExtra("URL", url);
				startActivity(webIntent);
			}
		}

		// Runs on each creation of the activity.
		GCMUtils.GCMRegistration(this);
	}

	static final String TAG = "V3";

	@SuppressLint("UseValueOf")
	public static void logHeap() {
		// Bytes become megabytes by dividing by 1048576 (2^20); the native heap values are divided
		// as doubles and keep their fractions.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())
				/ new Double((1048576));
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("tag", "debug. =================================");
		Log.d("tag", "debug.heap native: allocated " + df.format(allocated)
				+ "MB of " + df.format(available) + "MB (" + df.format(free)
				+ "MB free)");
		// These Runtime values are divided as longs before they become Double, so they print as
		// whole megabytes, e.g. 3,670,016 bytes prints 3.00 and 3,800,000 bytes also prints 3.00.
		Log.d("tag",
				"debug.memory: allocated: "
						+ df.format(new Double(Runtime.getRuntime()
								.totalMemory() / 1048576))
						+ "MB of "
						+ df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576))
						+ "MB ("
						+ df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576))
						+ "MB free)");
	}

	@Override
	protected void onStart() {
		// The screen view is sent before super.onStart runs.
		AnalyticUtil.sendScreenView(getEasyTracker(),
				getString(R.string.dashboard_track_screen));
		super.onStart();
	}

	public void hideParent() {
		fragmentHolder.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Sends the user to the home screen instead of finishing, so back never closes the
		// dashboard.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		TrackingCursor.logOpenCursorColumnNames(DashboardActivity.class
				.getSimpleName());
		AnalyticUtil.sendClickEventTrack(getEasyTracker(),
				getString(R.string.identity_category),
				getString(R.string.credential_action),
				SettingsManager.getInstance().getValidEventIds());
		// dismissTimeStamp defaults to 0, so with no dismissal ever stored the 24-hour test
		// passes; 86400000 ms is 24 hours, e.g. a dismissal at time T keeps the prompt hidden
		// until T + 86,400,000.
		SharedPreferences prefs = getSharedPreferences("Settings", 0);
		long dismissTimeStamp = prefs.getLong("dismissTimeStamp", 0);

		// Signed-in users never see the prompt; guests with no verification code see it once 24
		// hours have passed since the last dismissal.
		if (AttendeeApp.isUserAuthenticated())
		{
			fragmentHolder.setVisibility(View.GONE);
		}
		else if (System.currentTimeMillis() > 86400000 + dismissTimeStamp
				&& !AttendeeApp.isUserAuthenticated()
				&& TextUtils.isEmpty(AttendeeApp.getVerficationCode())) // if has not been dismissed the last 24 hours
		{
			fragmentHolder.setVisibility(View.VISIBLE);
			// The holder keeps its fragment across resumes, so a fragment is added only while it
			// is empty.
			if (fragmentHolder.getChildCount() == 0)
			{
				Log.w(TAG, "---Child count :::::::::::::::::::::::::::::::: "
						+ fragmentHolder.getChildCount());
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				UnauthDialogFragment newFragment = UnauthDialogFragment
						.newInstance();
				ft.add(R.id.FragmentContainer, newFragment);
				ft.commit();
			}

		}
		else if (!TextUtils.isEmpty(AttendeeApp.getVerficationCode())
				&& !AttendeeApp.getVerficationCode().equals("verified"))
		{
			// A pending code other than "verified" shows the prompt whatever the dismissal time.
			fragmentHolder.setVisibility(View.VISIBLE);
			if (fragmentHolder.getChildCount() == 0)
			{
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				UnauthDialogFragment newFragment = UnauthDialogFragment
						.newInstance();
				ft.add(R.id.FragmentContainer, newFragment);
				ft.commit();

			}
		}

		if (AttendeeApp.isUserAuthenticated())
		{
			this.getSupportActionBar().setTitle(AttendeeApp.getAttendeeName());
		}

		// The spinner reflects whether an update is already running when the screen returns.
		setSupportProgressBarIndeterminateVisibility(UIUtil.showProgressBar());

		// One receiver takes both the start and the finish actions and tells them apart by action.
		AttendeeApp
				.addObserver(webServicesRunonceBroadcastReceiver,
						new IntentFilter(
								"com.dranovio.attendee.NOTIFY_FINISHED_UPDATING"));
		AttendeeApp
				.addObserver(webServicesRunonceBroadcastReceiver,
						new IntentFilter(
								"com.dranovio.attendee.NOTIFY_START_UPDATING"));
		AttendeeApp.addObserver(showInfoBroadcastReceiver, new IntentFilter(
				"com.dranovio.attendee.SHOWINFO_UPDATED"));

		AttendeeApp.addObserver(expressBarCodeReceiver, new IntentFilter(
				"com.dranovio.attendee.EXPRESS_BARCODE_CHECK"));
		// Changes to the tiles while the screen was away reached no receiver
		showTiles();

        //get the last visible position in the grid
        featureGridView.post(new Runnable() {
            @Override
            public void run() {
                // Read by the demo check on a later resume.
                lastVisiblePos = featureGridView.getLastVisiblePosition();
            }
        });

		supportInvalidateOptionsMenu();

        final List<DashboardItem> dashboardItemsList = DashboardItemsManager.getInstance().dashboardItemsList;

        // The demo runs only until the overlay is touched once, and only if the grid did not
        // already show its last tile.
        if (!AttendeeApp.hasDisplayedDemo() && ((lastVisiblePos < (dashboardItemsList.size() - 1)))) {
            // Tiles and banner cannot be tapped under the demo overlay.
            featureGridView.setEnabled(false);
            adImageView.setEnabled(false);

            final Runnable scrollToTopRunnable = new Runnable() {
                @Override
                public void run() {
                    featureGridView.smoothScrollToPosition(0);
                }
            };

            // After 1.5 s the grid scrolls to the last tile, then scrollToTopRunnable brings it
            // back to the top 2 s later.
            featureGridView.postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    try {
                        // If the grid class lacks this method, NoSuchMethodException is caught and
                        // neither scroll runs.
                        ExpandableHeightGridView.class.getMethod("smoothScrollToPositionFromTop", int.class, int.class, int.class);
                        int lastIndex = dashboardItemsList.size() - 1;
                        // API 11 and up scroll over 2000 ms; API 8 to 10 use
                        // smoothScrollToPosition; older ones jump with setSelection.
                        if (Build.VERSION.SDK_INT >= 11) {
                            featureGridView.smoothScrollToPositionFromTop(lastIndex, 0, 2000);
                        } else if (Build.VERSION.SDK_INT >= 8) {
                            int firstVisible = featureGridView.getFirstVisiblePosition();
                            int lastVisible = featureGridView.getLastVisiblePosition();
                            if (lastIndex < firstVisible) {
                                featureGridView.smoothScrollToPosition(lastIndex);
                            } else {
                                // Aims past the last tile by the visible span less two, e.g. first
                                // 0, last 5, lastIndex 11 gives 11 + 5 - 0 - 2 = 14.
                                featureGridView.smoothScrollToPosition(lastIndex + lastVisible - firstVisible - 2);
                            }
                        } else {
                            featureGridView.setSelection(lastIndex);
                        }
                        featureGridView.postDelayed(scrollToTopRunnable, 2000);

                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }, 1500);

            // The action bar stays hidden while the overlay covers the screen.
            getSupportActionBar().hide();
            final ImageView overlayImage = (ImageView) findViewById(R.id.dashboard_demo);

            overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
            overlayImage.setVisibility(View.VISIBLE);

            overlayImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    // The first touch records the demo as shown and restores the bar and input;
                    // returning false leaves the touch unconsumed.
                    AttendeeApp.SetHasDisplayedDemo(true);
                    overlayImage.setVisibility(View.GONE);
                    adImageView.setEnabled(true);
                    featureGridView.setEnabled(true);
                    getSupportActionBar().show();
                    return false;
                }
            });

        }

		// The banner is started last among the view setup steps.
		updateSponsor(); // start the banner display

		updateMessageButtonTitle();

		AttendeeApp.addObserver(messageBroadcastReceiver, new IntentFilter(
				"com.dranovio.attendee.MESSAGES_UPDATED"));

		// May start a network check whose result arrives in actionCompleted.
		verificationCheck();

	}

	private void verificationCheck() {
		// Guests holding a pending code get a background check of whether the email was confirmed;
		// offline, nothing happens.
		if (!AttendeeApp.isUserAuthenticated()
				&& !TextUtils.isEmpty(AttendeeApp.getVerficationCode())
				&& !AttendeeApp.getVerficationCode().equals("verified"))
		{
			if (AttendeeApp.isConnected())
			{
				VerifyEmailCheckWebAction verficationCheckAction = new VerifyEmailCheckWebAction();
				verficationCheckAction.setDelegate(this);
				verficationCheckAction.execute();

			}
		}
		else if (AttendeeApp.isUserAuthenticated()
				&& !TextUtils.isEmpty(AttendeeApp.getVerficationCode())
				&& AttendeeApp.getVerficationCode().equals("verified")
				&& !AttendeeApp.hasAcknowledgedVerification())
		{
			// hasAcknowledgedVerification is not set here, so this toast repeats on each call
			// until actionCompleted sets it.
			Toast.makeText(getApplicationContext(),
					getString(R.string.verification_success),
					Toast.LENGTH_LONG).show();
			supportInvalidateOptionsMenu();
			refreshExpressBarCodeIcon();
		}
	}

	@Override
	protected void onPause() {
		// Removes each receiver that onResume registered, so broadcasts are not handled while the
		// screen is paused.
		AttendeeApp.removeObserver(messageBroadcastReceiver);
		AttendeeApp.removeObserver(webServicesRunonceBroadcastReceiver);
		AttendeeApp.removeObserver(showInfoBroadcastReceiver);
		AttendeeApp.removeObserver(expressBarCodeReceiver);
		setProgressBarIndeterminateVisibility(false);
        bannerUpdateRunnable = null;

		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		// Dismissed so the dialog is not left open over a paused activity.
		if (alert != null)
		{
			alert.dismiss();
		}

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The refresh item is hidden while an update runs; webServicesRunonceBroadcastReceiver
		// invalidates the menu so this check runs again.
		if (menu.findItem(R.id.refresh_menu_item) != null)
		{
			if (!UIUtil.showProgressBar())
			{
				menu.findItem(R.id.refresh_menu_item).setVisible(true);
			}
			else
			{
				menu.findItem(R.id.refresh_menu_item).setVisible(false);
			}
		}
		// Guests get the login item; signed-in users get settings.
		if (menu.findItem(R.id.login_menu_item) != null && !AttendeeApp.isUserAuthenticated())
		{
			menu.findItem(R.id.login_menu_item).setVisible(true);

		}
		if (menu.findItem(R.id.login_menu_item) != null && AttendeeApp.isUserAuthenticated())
		{
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		}
		return true;
	}

	public void login(View loginButton) {
		Intent intent = new Intent(this, ChooseLoginActivity.class);
		startActivity(intent);
		// The dashboard closes behind the login screen.
		finish();
	}

	private void updateSponsor() {
		// Takes the next sponsor in SponsorsManager's rotation; none means the banner stays
		// hidden.
		displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
		if (displayedSponsor != null)
		{
			bannerUpdateRunnable = new Runnable()
			{
				public void run() {
					displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
					displayBanner();
				}
			};

			// TimerTask runs on the timer's thread, so it only posts the view update to the banner
			// view's UI thread.
			TimerTask task = new TimerTask()
			{
				@Override
				public void run() {
					adImageView.post(bannerUpdateRunnable);
				}
			};

			// With more than one sponsor the timer fires at once and then every
			// banner_rotation_duration ms; since each tick advances the rotation first, the first
			// banner shown is the sponsor after the one taken above.
			if (SponsorsManager.getInstance().getSponsorCount() > 1)
			{
				// An existing timer is left running and this task is not scheduled.
				if (timer == null)
				{
					timer = new Timer();
					timer.schedule(task, 0, getResources().getInteger(
							R.integer.banner_rotation_duration));
				}

			}
			else
			{
				// A single sponsor is shown once, with no timer.
				displayBanner();
			}
		}
		else
		{
			adImageView.setVisibility(View.GONE);
		}
	}

	private void displayBanner() {
		if (displayedSponsor != null )
		{
			adImageView.setVisibility(View.VISIBLE);

			// Loads the banner from the sponsor's server location through the app's shared image
			// loader; the bundled banner image is shown if that load fails.
			adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
			adImageView.setErrorImage(displayedSponsor.getBannerImage());
		}
		else
		{
			adImageView.setVisibility(View.GONE);
		}
	}

	private void updateMessageButtonTitle() {
		// Guests get no redraw, since only signed-in users need the unread count.
		if (AttendeeApp.isUserAuthenticated())
		{
			// Redrawn whatever the count, so the badge also goes when none is left unread
			featureGridView.invalidateViews();
		}
	}

	// ************************************************************************************************************************
	// Methods connected to onClick events of layout buttons
	// ************************************************************************************************************************

	public void viewMessages(View messagesButton) {
		Intent intent = new Intent(this, MessagesActivity.class);
		startActivity(intent);
	}



	// ************************************************************************************************************************
	// * Menu stuff
	// ************************************************************************************************************************

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not listed here.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home reopens the login screen above a cleared stack and finishes the dashboard.
			Intent intent = new Intent(this, ChooseLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			finish();
			break;
		case R.id.refresh_menu_item:

			// The item is hidden and the spinner shown at once; the finish broadcast later clears
			// the spinner and invalidates the menu, which brings the item back.
			if (AttendeeApp.isConnected())
			{
				item.setVisible(false);
				setSupportProgressBarIndeterminateVisibility(true);
				verificationCheck();
				DataUpdater.getInstance().runOnce();
				runExpressBarCodeWebService();
			}
			else
			{
				Toast.makeText(this, getString(R.string.no_conenctivity_message),
						Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.login_menu_item:

			Intent loginIntent = new Intent(this, ChooseLoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loginIntent);
			break;

		case R.id.settings_menu_item:

			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(settingsIntent);
			break;
		}
		return true;
	}

	// ********************************************************************************************************************************************
	// * END: Menu stuff
	// ********************************************************************************************************************************************

	@Override
	public void dataUpdateDidFinish(String notificationKey) {

	}

	private BroadcastReceiver webServicesRunonceBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Invalidating the menu lets onPrepareOptionsMenu match the refresh item to the new
			// state.
			if ("com.dranovio.attendee.NOTIFY_FINISHED_UPDATING".equals(intent.getAction()))
			{
				setSupportProgressBarIndeterminateVisibility(false);
				supportInvalidateOptionsMenu();
			}
			else if ("com.dranovio.attendee.NOTIFY_START_UPDATING".equals(intent.getAction()))
			{
				setSupportProgressBarIndeterminateVisibility(true);
				supportInvalidateOptionsMenu();
			}

		}
	};

	private BroadcastReceiver messageBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws the tiles so the messages badge shows the new unread count.
			updateMessageButtonTitle();
		}
	};

	private BroadcastReceiver showInfoBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Called when the show info changes, so the grid picks up the new tile list.
			showTiles();
		}
	};

	/** The grid gets the current tile list only here, on the main thread, with its notifyDataSetChanged. */
	private void showTiles() {
		dashboardAdapter.items = DashboardItemsManager.getInstance().dashboardItemsList;
		dashboardAdapter.notifyDataSetChanged();
	}

	private BroadcastReceiver expressBarCodeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.dranovio.attendee.EXPRESS_BARCODE_CHECK".equals(intent.getAction()))
			{
				// The express tile is added or removed to match the new express state.
				refreshExpressBarCodeIcon();
			}
		}
	};

	/**
	 * Binds each DashboardItem to a grid tile with a label, an icon and, on the messages tile
	 * only, an unread badge.
	 */
	public static class DashboardAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private Context mContext;

		/**
		 * Holds whichever tile getView bound last; each tile keeps its own holder in its tag.
		 */
		ViewHolder holder;

		/**
		 * Starts as the manager's list; showTiles reassigns it before notifyDataSetChanged.
		 */
		List<DashboardItem> items = DashboardItemsManager.getInstance().dashboardItemsList;

		public DashboardAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns the position itself, not the item; onItemClick reads items by position instead.
		 */
		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// New tile views get a ViewHolder in their tag; recycled ones reuse it.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.dashboard_grid_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.dashboard_grid_label);
				holder.text.setTextColor(Color.WHITE);
				holder.msgLabel = (TextView) convertView.findViewById(R.id.unread_msg_count_label);
				holder.icon = (ImageView) convertView.findViewById(R.id.dashboard_grid_imageview);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			DashboardItem dashboardItem = items.get(position);

			if (dashboardItem.getIdentifier().equals("messages"))
			{
				// Counts matching broadcast messages on each bind of this tile; zero hides the
				// badge.
				int unreadMsgCount = ManagedObjectContext.getInstance().getAllBroadcastMessagesThatMatchPredicate(
						"read=0 dirty=0",
						null,
						true).size();
				if (unreadMsgCount > 0)
				{
					holder.msgLabel.setText(unreadMsgCount + "");
					holder.msgLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.msgLabel.setVisibility(View.GONE);
				}
			}
			else
			{
				// Recycled views may come from the messages tile, so the badge is hidden for every
				// other tile.
				holder.msgLabel.setVisibility(View.GONE);
			}

			// Icon drawables are named from the identifier, e.g. "maps" looks up icon_dash_maps in
			// the app package.
			String resourceName = "icon_dash_" + dashboardItem.getIdentifier();
			holder.text.setText(dashboardItem.getDisplayName());
			if (dashboardItem.getIdentifier().equals("myexhibitors"))
			{
				// Guests see the fixed label "Exhibitors" instead of the manager's custom name.
				holder.text.setText(AttendeeApp.isUserAuthenticated() ? DashboardItemsManager.getInstance().getMyExhibitorsCustomName() : "Exhibitors");
			}

			Resources res = mContext.getResources();
			String appPackageName = res.getResourcePackageName(R.id.used_for_package_name_retrieval);
			String identifier = dashboardItem.getIdentifier();

			// Extra tiles use a downloaded bitmap when BitmapRequestManager holds one for the
			// identifier; otherwise the drawable by name is used.
			if (dashboardItem.isExtra() && BitmapRequestManager.getIconBitmaps().get(identifier) != null)
			{
                // The cast requires the adapter to be built with an Activity, as onCreate does.
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

				Bitmap bitmapOrg = (Bitmap) BitmapRequestManager.getIconBitmaps().get(identifier);
				int width = bitmapOrg.getWidth();

        		int height = bitmapOrg.getHeight();

            	// calculate the scale
            	float scaleWidth = metrics.scaledDensity ;
            	// Both axes scale by scaledDensity, e.g. a 48x48 bitmap at 2.0 becomes 96x96.
            	float scaleHeight = metrics.scaledDensity;

            	// createa matrix for the manipulation
            	Matrix matrix = new Matrix();
            	// resize the bit map
                matrix.postScale(scaleWidth, scaleHeight);

            	// recreate the new Bitmap
            	Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
            	                  width, height, matrix, true);

				holder.icon.setImageBitmap(resizedBitmap);
			}
			else
			{
				if (resourceName != null)
				{
					holder.icon.setImageResource(res.getIdentifier(resourceName, "drawable", appPackageName));
				}
			}
			Log.d(DashboardActivity.class.getSimpleName(), resourceName);
			// onItemClick routes by these two values from the tag.
			holder.id = dashboardItem.getIdentifier();
			holder.extra = dashboardItem.isExtra();

			convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.actionbar_item_background));

			return convertView;
		}

		/**
		 * Kept in each tile view's tag so bindings skip findViewById and clicks can read the
		 * tile's identifier and extra flag.
		 */
		static class ViewHolder {
			TextView text;
			ImageView icon;
			TextView msgLabel;
			String id;
			boolean extra;
		}
	}

	public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {

		// The clicked view's tag is the holder getView set, so the identifier matches the tile
		// tapped.
		DashboardAdapter.ViewHolder viewHolder = (DashboardAdapter.ViewHolder) view.getTag();

		// pos indexes the same list the grid is showing.
		List<DashboardItem> dashboardItemsList = dashboardAdapter.items;

		if (viewHolder.id.equals("maps"))
		{
			Intent mapsList = new Intent(this, MapsListActivity.class);
			mapsList.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			startActivity(mapsList);
		}
		else if (viewHolder.id.equals("myexhibitors"))
		{
			Intent exhList = new Intent(this, ExhibitorsActivity.class);
			exhList.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			startActivity(exhList);
		}

		// Separate from the chain above, so it is tested for every tile.
		if (viewHolder.id.equals("myschedule"))
		{
			// Schedule, exhibitor scan, express registration and survey need a signed-in user;
			// guests get the login dialog.
			if (AttendeeApp.isUserAuthenticated())
			{
				Intent schList = new Intent(this, ScheduleActivity.class);
				startActivity(schList);
			}
			else
			{
				new AttendeeAlertDialog(this,
						0,
						null,
						R.string.guest_login_title,
						R.string.guest_login_message,
						"",
						0,
						R.string.login,
						R.string.cancel_button_text,
						loginClickListener,
						null);
			}
		}
		else if (viewHolder.id.equals("sessions"))
		{
			Intent sessList = new Intent(this, SessionsActivity.class);
			sessList.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			startActivity(sessList);
		}
		else if (viewHolder.id.equals("gamification"))
		{
			Intent gamificationIntent = new Intent(this, GamificationActivity.class);
			startActivity(gamificationIntent);
		}
		else if (viewHolder.id.equals("speakers"))
		{
			Intent spkList = new Intent(this, SpeakersActivity.class);
			spkList.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			startActivity(spkList);
		}
		else if (viewHolder.id.equals("scan_exhibitor"))

		{

			if (AttendeeApp.isUserAuthenticated())
			{

				Intent scanExh = new Intent(this, CaptureActivity.class);
				scanExh.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
				startActivity(scanExh);
			}
			else
			{
				new AttendeeAlertDialog(this,
						0,
						null,
						R.string.guest_login_title,
						R.string.guest_login_message,
						"",
						0,
						R.string.login,
						R.string.cancel_button_text,
						loginClickListener,
						null);
			}
		}
		else if (viewHolder.id.equals("express_reg"))
		{
			if (AttendeeApp.isUserAuthenticated())
			{
				
		        ExpressRegDialogFragment newFragment = ExpressRegDialogFragment.newInstance();
				newFragment.setCancelable(false);
				// Not cancelable, so the user must close it through its own controls.
				newFragment.show(this);
			}
			else
			{
				new AttendeeAlertDialog(this,
						0,
						null,
						R.string.guest_login_title,
						R.string.guest_login_message,
						"",
						0,
						R.string.login,
						R.string.cancel_button_text,
						loginClickListener,
						null);
			}
		}
		else if (viewHolder.id.equals("messages"))
		{
			Intent msgList = new Intent(this, MessagesActivity.class);
			msgList.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			startActivity(msgList);
		}

		// A third chain, also tested for every tile; its final branch excludes gamification, which
		// the chain above handles.
		if (viewHolder.id.equals("aboutapp"))
		{
			Intent abtApp = new Intent(this, AboutAppActivity.class);
			abtApp.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			startActivity(abtApp);
		}
		else if (viewHolder.id.equals("aboutshow"))
		{
			Intent abtShowIntent = new Intent(this, AboutShowActivity.class);
			abtShowIntent.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			startActivity(abtShowIntent);
		}
		else if (viewHolder.id.equals("socialmedia"))
		{
			Intent socialShare = new Intent(this, SocialMediaActivity.class);
			startActivity(socialShare);
		}
		else if (viewHolder.id.equals("survey"))
		{
			if (AttendeeApp.isUserAuthenticated())
			{
				// The event id and authentication token are added as query parameters.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.eventvendor.example/jsp/CEU/EVENT01/ceumain.jsp?evtUid=" + AttendeeApp.getAttendeeEventId() +
						"&regUid=" + AttendeeApp.getAuthenticationToken()));
				startActivity(browserIntent);
			}
			else
			{
				new AttendeeAlertDialog(this,
						0,
						null,
						R.string.guest_login_title,
						R.string.guest_login_message,
						"",
						0,
						R.string.login,
						R.string.cancel_button_text,
						loginClickListener,
						null);
			}

		}
		else if (viewHolder.id.equals("hotels"))
		{
			Intent intent = new Intent(getApplicationContext(), OpenWebViewActivity.class);

			// A fixed URL, with a fixed title shown by the web view.
			intent.putExtra("URL", "https://hotels.reservations.example/compass/external/index.cfm?fuseaction=mobile_entry&Meeting_ID=0000&Meeting_ID_code=000000000&referrer=APP");

			intent.putExtra("TITLE", "HOTELS");

			startActivity(intent);

		}
		else if (viewHolder.id.equals("newproduct"))
		{
			Intent productShowcaseIntent = new Intent(this, ProductShowcaseActivity.class);
			startActivity(productShowcaseIntent);
		}
		else if(viewHolder.id.equals("whwc"))
		{
			Intent whwwcIntent = new Intent(this, WhwcActivity.class);
			whwwcIntent.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			startActivity(whwwcIntent);
		}
		else if (viewHolder.extra && !viewHolder.id.equals("gamification"))
		{
			// Any other extra tile opens the generic page, keyed by its identifier.
			Intent dashboardAdditionalItemIntent = new Intent(getApplicationContext(),
					DashboardAdditionalItemActivity.class);
			dashboardAdditionalItemIntent.putExtra("HOME_TITLE", dashboardItemsList.get(pos).getDisplayName());
			dashboardAdditionalItemIntent.putExtra("IDENTIFIER", dashboardItemsList.get(pos).getIdentifier());
			startActivity(dashboardAdditionalItemIntent);

		}
	}

	private DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which) {
			// Clears the activities above the login screen; the dashboard itself is not finished.
			Intent parentActivityIntent = new Intent(DashboardActivity.this, ChooseLoginActivity.class);
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
		}
	};

	@Override
	public void actionCompleted(WebAction action) {
		// Dismissed if one is open, before either action type is handled.
		if (progressDialog != null)
			progressDialog.dismiss();

		if (action instanceof AccountVerificationWebAction)
		{
			if (action.success())
			{
				// The attendee details are stored off the UI thread; the returned error message
				// decides, once back on the UI thread, whether an error dialog is shown.
				new AsyncTask<Integer, Void, String>()
				{
					@Override
					protected void onPostExecute(String error) {
						if (TextUtils.isEmpty(error))
						{
							super.onPostExecute(error);
						}
						else
						{
							displayErrorMessage(error);
						}
						// Both paths restore the prompt's buttons and text and hide its sending
						// spinner, the state the resend button set.
						fragmentHolder.getChildAt(0).findViewById(R.id.unauth_action_but_layout).setVisibility(View.VISIBLE);
						fragmentHolder.getChildAt(0).findViewById(R.id.sending_progress).setVisibility(View.GONE);
						fragmentHolder.getChildAt(0).findViewById(R.id.textview_msg).setVisibility(View.VISIBLE);
					}

					// Runs on the thread pool: it saves the secure-login flag, event id and name;
					// the email and code are saved only with secure login on and a non-empty
					// email, the code only if it too is non-empty.
					@Override
					protected String doInBackground(Integer... arg0) {

						boolean secureLoginEnabled = ((AccountVerificationWebAction) action).isSecureLoginEnabled();
						AttendeeApp.setSecureLoginEnabled(secureLoginEnabled);

						AttendeeApp.setAttendeeEventId(((AccountVerificationWebAction) action).getEventId());
						String name = ((AccountVerificationWebAction) action).getAttendeeName();
						AttendeeApp.setAttendeeName(name);
						if (secureLoginEnabled)
						{
							String email = ((AccountVerificationWebAction) action).getAttendeeEmail();
							if (!TextUtils.isEmpty(email))
							{
								AttendeeApp.setAttendeeEmail(email);

								String vCode = ((AccountVerificationWebAction) action).getVerificationCode();
								if (!TextUtils.isEmpty(vCode))
								{
									AttendeeApp.setVerficationCode(vCode);
								}
							}
						}

						return ((AccountVerificationWebAction) action).getErrorMessage();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
			}
			else
			{

				// A failed request restores the prompt and shows the default error, since
				// displayErrorMessage swaps null for it.
				fragmentHolder.getChildAt(0).findViewById(R.id.unauth_action_but_layout).setVisibility(View.VISIBLE);
				fragmentHolder.getChildAt(0).findViewById(R.id.sending_progress).setVisibility(View.GONE);
				fragmentHolder.getChildAt(0).findViewById(R.id.textview_msg).setVisibility(View.VISIBLE);
				displayErrorMessage(null);
			}

		}

		else if (action instanceof VerifyEmailCheckWebAction)
		{
			// An automatic check (from resume or refresh) and one from the already-verified button
			// differ only for guests, who on the button path see the incomplete dialog.
			Log.w(TAG, "***** Verified from desktop: authenticated? " + AttendeeApp.isUserAuthenticated());
			Log.w(TAG, "***** isInitiatedFromAlreadyVerifiedButtonClick? " + VerifyEmailCheckWebAction.isInitiatedFromAlreadyVerifiedButtonClick());
			if (!VerifyEmailCheckWebAction.isInitiatedFromAlreadyVerifiedButtonClick())
			{
				if (AttendeeApp.isUserAuthenticated())
				{
					// The first confirmed check marks verification acknowledged, refreshes the
					// express tile, sends the analytics event and starts a data update; later
					// checks only hide the prompt and set the title.
					if (!AttendeeApp.hasAcknowledgedVerification())
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.verification_success),
								Toast.LENGTH_LONG).show();

						AttendeeApp.setHasAcknowledgedVerification(true);
						refreshExpressBarCodeIcon();
						AnalyticUtil.sendClickEventTrack(getEasyTracker(),
								getString(R.string.identity_category),
								getString(R.string.credential_action),
								getString(R.string.login_type2_label)
										+ AttendeeApp.getAuthenticationToken());

						DataUpdater dataUpdater = DataUpdater.getInstance();
						dataUpdater.runOnce();
					}
					fragmentHolder.setVisibility(View.GONE);
					supportInvalidateOptionsMenu();
					this.getSupportActionBar().setTitle(AttendeeApp.getAttendeeName());
				}
				else
				{
					// An automatic check for a guest only refreshes the menu.
					supportInvalidateOptionsMenu();
				}
			}
			else
			{
				// Same as the automatic path but with no analytics event.
				if (AttendeeApp.isUserAuthenticated())
				{
					if (!AttendeeApp.hasAcknowledgedVerification())
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.verification_success),
								Toast.LENGTH_LONG).show();
						AttendeeApp.setHasAcknowledgedVerification(true);
						refreshExpressBarCodeIcon();
						DataUpdater dataUpdater = DataUpdater.getInstance();
						dataUpdater.runOnce();
					}
					fragmentHolder.setVisibility(View.GONE);
					supportInvalidateOptionsMenu();
					this.getSupportActionBar().setTitle(AttendeeApp.getAttendeeName());
				}
				else
				{
					//set buttons visible incase the user clicked "Send it Again?" just before the verification went through
					fragmentHolder.getChildAt(0).findViewById(R.id.unauth_action_but_layout).setVisibility(View.VISIBLE);
					fragmentHolder.getChildAt(0).findViewById(R.id.sending_progress).setVisibility(View.GONE);
					fragmentHolder.getChildAt(0).findViewById(R.id.textview_msg).setVisibility(View.VISIBLE);
					displayUnsuccessfullVerificationErrorMessage();					
				}
			}
			// Reset so the next check counts as automatic unless the button sets it again.
			VerifyEmailCheckWebAction.setInitiatedFromAlreadyVerifiedButtonClick(false);
		}
	}

	private void displayErrorMessage(String error) {
		// A null or empty error falls back to the default verify-email text.
		String message = TextUtils.isEmpty(error) ? getString(R.string.error_verify_email_message) : error;
		new AttendeeAlertDialog(this,
				0,
				null,
				R.string.error_verify_email_title,
				0,
				message,
				0,
				R.string.ok_button,
				R.string.continue_without_loggin_button_text,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				},
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1) {
						// The negative button carries on as a guest.
						continueWithoutLoggin(null);
					}
				});
	}

	private void displayUnsuccessfullVerificationErrorMessage() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The dialog uses a custom layout with three stacked buttons in place of standard ones.
		View layout = inflater.inflate(R.layout.verify_stacked_buttons_dialog, null);

		View.OnClickListener resendLinkClickListener = new View.OnClickListener() {

			public void onClick(View arg0) {
				AnalyticUtil.sendClickEventTrack(
						getEasyTracker(),
						getString(R.string.ui_event_category),
						getString(R.string.button_press_action),
						getString(R.string.resend_link_dashboard_track_button));
				if (AttendeeApp.isConnected())
				{

					// Sends the verification again with the stored last name, the token as badge
					// number and the valid event ids; the result comes back to actionCompleted.
					AccountVerificationWebAction verifyAction = new AccountVerificationWebAction();
					verifyAction.setDelegate(DashboardActivity.this);
					verifyAction.setLastName(AttendeeApp.getLastName());
					verifyAction.setBadgeNumber(AttendeeApp.getAuthenticationToken());
					verifyAction.setEventId(
							SettingsManager.getInstance().getValidEventIds());
					verifyAction.execute();
					// The prompt switches to its sending state until actionCompleted restores it.
					alert.dismiss();
					fragmentHolder.getChildAt(0).findViewById(R.id.textview_msg).setVisibility(View.GONE);
					fragmentHolder.getChildAt(0).findViewById(R.id.unauth_action_but_layout).setVisibility(View.GONE);
					fragmentHolder.getChildAt(0).findViewById(R.id.sending_progress).setVisibility(View.VISIBLE);
					TextView sendingInfo = ((TextView) fragmentHolder.getChildAt(0).findViewById(R.id.sending_info));
					sendingInfo.setText(R.string.unauth_send_verify_mail);
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.error_verify_email_message),
							Toast.LENGTH_LONG).show();
				}

			}
		};
		View.OnClickListener emailBadgeClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				Intent parentActivityIntent = new Intent(DashboardActivity.this, ChooseLoginActivity.class);
				parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(parentActivityIntent);
			}
		};
		View.OnClickListener withoutLogginClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				alert.dismiss();
			}
		};

		layout.findViewById(R.id.dialogButtonResendLink).setOnClickListener(resendLinkClickListener);
		layout.findViewById(R.id.dialogButtonEmailBadge).setOnClickListener(emailBadgeClickListener);
		layout.findViewById(R.id.dialogButtonGuest).setOnClickListener(withoutLogginClickListener);

		// alert is assigned after the listeners are built; they read it only when clicked, by
		// which point it is set.
		alert = new AttendeeAlertDialog(this,
				0,
				layout,
				R.string.verify_email_incomplete_title,
				R.string.verify_email_incomplete_message,
				null,
				0,
				0,
				0,
				null,
				null).dialog;

	}

	public void continueWithoutLoggin(View continueButton) {
		AnalyticUtil.sendClickEventTrack(
				getEasyTracker(),
				getString(R.string.ui_event_category),
				getString(R.string.button_press_action),
				getString(R.string.continue_as_guest_track_button));
		// Starts another dashboard instance over the current one, with no flags.
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
	}

	public void refreshExpressBarCodeIcon() {
		// The express tile is removed only for signed-in users with express off; guests and
		// express-enabled users get it added.
		if (!AttendeeApp.isExpressEnabled() && AttendeeApp.isUserAuthenticated())
		{
			DashboardItemsManager.getInstance().removeExpressBarCodeFromList();
		}
		else
		{
			DashboardItemsManager.getInstance().addExpressBarCodeToList();
		}

		// Pushes the changed list to the grid.
		showTiles();
	}

	public void runExpressBarCodeWebService() {
		// Only signed-in users trigger the express barcode check.
		if (AttendeeApp.isUserAuthenticated())
		{
			CheckExpressBarCodeWebAction action = new CheckExpressBarCodeWebAction();
			action.execute();
		}
	}
}
