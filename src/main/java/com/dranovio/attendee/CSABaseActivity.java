/*
 * Base activity that opens the shared backend when it is created, started or resumed and closes it
 * when it pauses. A private flag makes each open and close happen once, so the three opening
 * callbacks cost one real open per visible period. While in the foreground the activity is the
 * DataUpdater delegate and marks the app as foreground; onPause undoes both. Subclasses implement
 * dataUpdateDidFinish, can ask whether a notification key is still loading, and route sponsor
 * banner clicks through userClickAdBanner.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.google.android.gms.analytics.Tracker;

import org.holoeverywhere.app.Activity;

public abstract class CSABaseActivity extends Activity {

	/**
	 * Protected so subclasses can assign it; while it is null, userClickAdBanner does nothing.
	 */
	protected Sponsor displayedSponsor;
	/**
	 * True between a real openBackend and the next closeBackend; it stops onCreate, onStart and
	 * onResume from opening the backend two or three times in a row.
	 */
	private boolean hasOpenedBackend;
	protected Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetched before anything else so getEasyTracker returns a tracker to subclasses from
		// their own onCreate onward.
		tracker = AnalyticUtil.getAnalyticTracker(getApplicationContext());
		
		// A NullPointerException here means getSupportActionBar returned null, as for activities
		// without a title bar; that case and any other exception are absorbed so onCreate still
		// reaches openBackend.
		try {
			// allow an indeterminate progress indicator in the title bar
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			
			// this would allow an activity to handle the click on app logo/back button
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setLogo(R.drawable.one_px);
			
		} catch (NullPointerException e) {
			Log.d("CSABaseActivity", "To handle activity with no title bar"); // for the activities with no title bar
		} catch (Exception e) {
		}
		// The first of three calls; the hasOpenedBackend guard keeps the ones in onStart and
		// onResume from opening again.
		openBackend();
	}

	@Override
	protected void onStart() {
		super.onStart();
		openBackend();
	}
	
	public Tracker getEasyTracker() {
		return tracker;
	}
	
	public void setEasyTracker(Tracker easyTracker) {
		this.tracker = easyTracker;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set here and cleared in onPause, so only the activity in the foreground is DataUpdater's
		// delegate.
		DataUpdater.getInstance().setDelegate(this);
		openBackend();
		AttendeeApp.setApplicationInForeground(true);
	}
	
	@SuppressWarnings("static-access")
	public void userClickAdBanner(View adBannerButton){
		if(displayedSponsor != null){
			// The event label is the target alone.
			AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category),
					getString(R.string.banner_press_action), displayedSponsor.getTarget ());

			Intent intent;
			
			// get the type of activity from the sponsor itself
			if (displayedSponsor.getAdType() == 0) { // open browser
				// display the ad in the browser
				if(displayedSponsor.getTarget() != null && displayedSponsor.getTarget().length() > 0){
					// An ad type of 0 treats the target as a URI and hands it to any app that
					// handles ACTION_VIEW.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(displayedSponsor.getTarget()));
					startActivity(intent);
				} else {
					new AttendeeAlertDialog(this, 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null, R.string.ok_button, 0, 0, null, null);
				}
			}else{ // will go exhibitor info
				String sponsorUID = displayedSponsor.getTarget();
								
				// Any other ad type treats the target as an exhibitor UID, and the info screen
				// opens only if the UID is non-empty and the exhibitor is found; otherwise the
				// same sponsor error dialog appears.
				if(!TextUtils.isEmpty(sponsorUID) && ManagedObjectContext.getInstance().findExhibitorByUID(sponsorUID) != null){
					intent = new Intent(this, ExhibitorInfoActivity.class);
					intent.putExtra ("uid", sponsorUID);
					startActivity(intent);
				} else {
					new AttendeeAlertDialog(this, 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null, R.string.ok_button, 0, 0, null, null);
				}
				
			}
		}
	}
	
	@Override
	protected void onPause() {
		// Cleared before the backend closes so the paused activity no longer gets DataUpdater
		// callbacks; closeBackend also resets the flag, so the next onStart or onResume opens
		// again.
		DataUpdater.getInstance().setDelegate(null);
		closeBackend();
		AttendeeApp.setApplicationInForeground(false);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void setContentView(final int layoutResID) {
		// The layout is inflated with no parent and passed on as a View, so every
		// setContentView(int) call in subclasses goes through this path.
		View view = View.inflate(this, layoutResID, null);

		super.setContentView(view);
	}

	public boolean isLoadingData(String notificationKey) {
		int loadingState = DataUpdater.getInstance().getWebActionState(notificationKey);

		// Both PENDING and UPDATING count as loading; any other state returned for the key gives
		// false.
		return (loadingState == NativeWebAction.STATE_PENDING) || (loadingState == NativeWebAction.STATE_UPDATING);
	}

	public abstract void dataUpdateDidFinish(String notificationKey);
	
	/**
	 * Opens only when the flag is false and then sets it; closeBackend clears it.
	 */
	private void openBackend(){
		if(!hasOpenedBackend){
			ManagedObjectContext.getInstance().openBackend();
			hasOpenedBackend = true;
		}
	}
	
	private void closeBackend(){
		if(hasOpenedBackend){
			ManagedObjectContext.getInstance().closeBackend();
			hasOpenedBackend = false;
		}
	}
}
