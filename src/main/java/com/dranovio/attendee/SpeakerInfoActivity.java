/*
 * Shows one speaker, looked up by the "uid" intent extra: the name in the action bar and label,
 * the bio as a WebView header, and the speaker's sessions in a list handed to
 * SessionListController. Menu items are shown depending on camera hardware, sign-in and the
 * exhibitor feature, and a choice opens settings, the dashboard or the scanner. A screen view is
 * sent to analytics on each start.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session;
import com.dranovio.attendee.models.Session_Speaker;
import com.dranovio.attendee.models.Speaker;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.UIUtil;

import java.util.List;

public class SpeakerInfoActivity extends CSAMenuActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		//Initialization task
		this.setContentView(R.layout.speaker_info);
		
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		String speakerUID = getIntent().getStringExtra("uid");
		
		Speaker speaker = context.findSpeakerByUID(speakerUID);
		
		
		// Action bar set up
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	  	getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	  	getSupportActionBar().setLogo(R.drawable.icon);
	  	getSupportActionBar().setTitle(speaker.getName());
		
		TextView speakerNameTextView = (TextView) this.findViewById(R.id.speaker_name_label);
		
		speakerNameTextView.setText(speaker.getName());
		
		// Built in code and attached as a list header only when a bio exists.
		WebView speakerBioWebView = new WebView(this);
		
		if (speaker.getBio() != null) {
			UIUtil.setupWebView(speakerBioWebView, speaker.getBio(), null);
		}
		
		
		List<Session> sessions = context.findRelatedEntities(Session_Speaker.class, speaker);
		ListView sessionList = (ListView) findViewById(R.id.speaker_event_list_view);
		// Added before the controller is built with this list; ListView on older platform releases
		// accepts header views only before an adapter is set.
		if (speaker.getBio() != null) {
			sessionList.addHeaderView(speakerBioWebView);	
		}
		// No reference is kept; the controller works from the activity, sessions and list view
		// passed in.
		new SessionListController(this, sessions, sessionList, null);
		
		
		
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
    	// Scanning needs all three: a camera, a signed-in user and the exhibitor feature enabled.
    	if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) 
    			&& AttendeeApp.isUserAuthenticated()
    			&& AttendeeApp.isMyExhibitorEnabled()) {
    		menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
    	}

    	if (AttendeeApp.isUserAuthenticated()) {
    		menu.findItem(R.id.settings_menu_item).setVisible(true);
    	}
    	
    	// Home is made visible on every call, unlike the two conditional items above.
    	menu.findItem(R.id.home_menu_item).setVisible(true);
    	    		
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent intent;
		// Up just closes this screen; settings, home and scan all start with NEW_TASK and
		// CLEAR_TOP, and home also finishes this screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.settings_menu_item:
			intent = new Intent(this, SettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
			startActivity(intent);
			break;
		case R.id.home_menu_item:
			intent = new Intent(this, DashboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
			startActivity(intent);
			finish();
			break;
		case R.id.scan_exhibitors_menu_item:
			intent = new Intent(this, CaptureActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
			// The tapped item's title is passed as HOME_TITLE; the scan is started for a result
			// with request code 0.
			intent.putExtra("HOME_TITLE", item.getTitle()) ;
			
			startActivityForResult(intent, 0);
			break;
		}
		
		// Returns true for every item, including ones not listed, and the superclass handler is
		// never called.
		return true;
	}
	
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
		// NoOP
	}
	
	@Override
    protected void onStart()
    {
		// The screen view is sent before super.onStart runs.
		AnalyticUtil.sendScreenView(getEasyTracker(), 
				getString(R.string.speaker_detail_track_screen));
        super.onStart();
    }

	


}
