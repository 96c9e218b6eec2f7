/*
 * Shows the speaker list from the local database, narrowed by a name search and, when more than
 * one show code is configured, by a show-code spinner in the action bar. Each filter change goes
 * through getNewSpeakersCursor and swaps the adapter's cursor. Text from the search view, the
 * collapse handler, Up and Back is wrapped in a search intent and sent through handleSearchIntent.
 * Pull-to-refresh starts GetDataTask, which fetches speakers in the background and reports back
 * through dataUpdateDidFinish. onPause saves the scroll position and stops the sponsor banner
 * timer; onResume restores the position and restarts the banner.
 */
package com.dranovio.attendee;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Speaker;
import com.dranovio.attendee.ui.AttendeeListCursorAdapter;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.AsyncTask;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.dranovio.attendee.webservices.SpeakerListWebAction;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.widget.ProgressBar;

public class SpeakersActivity extends CSAMenuActivity implements AttendeeListCursorAdapter.AttendeeListCursorAdapterActivity
{
	/**
	 * uid is read when a row is clicked, to open that speaker's details; name is shown, filtered
	 * and sorted on.
	 */
	private static final String[] SPEAKER_COLUMNS = {"_id", "uid", "name"};
	
	private AttendeeListCursorAdapter speakersCursorAdapter;
	
	private PullToRefreshListView pullToRefreshListView;
	private ListView speakersListView;
	
	private TextView noSpeakersLabel;
	private ProgressBar progressBar;
	
	/**
	 * Substring matched against speaker names; an empty value matches every name because the LIKE
	 * pattern becomes "%%".
	 */
	private CharSequence filterConstraint = "";
	/**
	 * Show code to filter on; "All" turns the show-code clause into 1=1, so that clause drops no
	 * rows.
	 */
	private String showCodeSelected = "All";

	private FadeInNetworkImageView adImageView = null;
	/**
	 * Non-null only while banner rotation runs; onPause cancels and nulls it so the next onResume
	 * can schedule a new one.
	 */
	private Timer timer;
	private Runnable sponsorRefreshRunnable = null;
	private SearchView searchView;
	 /**
	  * Current search view text; Up and Back check it to decide whether to clear the search first
	  * or leave the screen.
	  */
	 private String query = "";
	 private GetDataTask getDataTask;
	 /**
	  * Scroll position saved in onPause (first visible row and its top offset in pixels) and
	  * restored with setSelectionFromTop in onResume.
	  */
	 private int top = 0;
	 private int index = 0;
	 
	 @Override
	 protected void onNewIntent(Intent intent) 
	 {
		 // Search intents delivered to the running activity filter the list the same way as the
		 // one that started it.
		 handleSearchIntent(intent);
	 }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speakers);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
		
		pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.speaker_list_view);
		pullToRefreshListView.setShowLastUpdatedText(true);			
		pullToRefreshListView.setLastUpdatedDateFormat(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US));
		speakersListView = pullToRefreshListView;
		progressBar = (ProgressBar)findViewById(R.id.progress_speakers);
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() 
		{
			@Override
			public void onRefresh() 
			{
				// API 11 and later pass the thread-pool executor explicitly, and earlier versions
				// use execute. Both store the task in getDataTask so onSaveInstanceState can
				// cancel it.
				if (Build.VERSION.SDK_INT >= 11) 
				{
					getDataTask = new GetDataTask();
					getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				}
				else
				{
					getDataTask = new GetDataTask();
					getDataTask.execute((Void[])null);
				}
			}
	    });	
		
		noSpeakersLabel = (TextView)findViewById(R.id.no_speakers_label);
		
		// The adapter is built once with the current filtered cursor; later filter changes replace
		// the cursor with changeCursor instead of building a new adapter.
		speakersCursorAdapter = new AttendeeListCursorAdapter(this, R.layout.simple_sectioned_list_row, 
				getNewCursor(), new String[] {"name"}, new int[] {R.id.text1}, 
				0, "name", false);
		speakersListView.setAdapter(speakersCursorAdapter);
		
	    speakersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	forceKeyboardClosed();
            	Cursor cursor = speakersCursorAdapter.getCursor();
        		// The clicked position is used as the cursor row; if the move fails, nothing
        		// opens.
        		if (cursor.moveToPosition(position)) 
        		{
        			String uid = cursor.getString(cursor.getColumnIndex("uid"));

        			Intent intent = new Intent(SpeakersActivity.this, SpeakerInfoActivity.class);
        			
        			intent.putExtra("uid", uid);
        			
        			startActivity(intent);
        		}
    		} 
    	});
	    // The launching intent is handled too, so a screen started by a search opens already
	    // filtered.
	    handleSearchIntent(getIntent());
	}
	
	private void handleSearchIntent(Intent intent) 
	{
		// Intents with any other action leave the filter unchanged.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
		{
			AnalyticUtil.sendClickEventTrack(getEasyTracker(),getString(R.string.ui_event_category), getString(R.string.button_press_action), getString(R.string.search_speaker_track_button));

			String query = intent.getStringExtra(SearchManager.QUERY);
			
			// Make the actual query
			filterConstraint = query;
			// Swapping the cursor reruns the query with the new name filter and the current show
			// code, then rechecks the empty label against the new row count.
			speakersCursorAdapter.changeCursor(getNewSpeakersCursor());
			updateNotAvailableLabelVisibility();
			pullToRefreshListView.invalidate();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		adImageView = (FadeInNetworkImageView)findViewById(R.id.ad_imageview);
		updateSponsor();
		// The progress indicator stays only while a fetch can still bring data: the device is
		// online, at most two rows are listed, and speakerList.jsp is still loading. Otherwise the
		// list is shown and scrolled back to the position saved in onPause.
		if ( (AttendeeApp.isConnected() && (speakersListView.getCount() <= 2) && isLoadingData("speakerList.jsp")))
		{
			setProgressBarVisibility(true);
		}
		else
		{
			pullToRefreshListView.setVisibility(View.VISIBLE);
			speakersListView.setVisibility(View.VISIBLE);
			speakersListView.setSelectionFromTop(index, top);
			progressBar.setVisibility(View.GONE);
			setProgressBarVisibility(false);
		}
		
		// The spinner is built only when the comma-separated list has more than one code; a single
		// code or no list shows the custom speakers title instead.
		if (SettingsManager.getInstance().getValidShowCodes()!=null){
			final String[] showCodesArray = SettingsManager.getInstance().getValidShowCodes().split(",");
			final List<String> showCodesList = new ArrayList<String>();
			final List<String> showCodesDescList = new ArrayList<String>();
			if (showCodesArray.length>1){
				showCodesList.addAll(Arrays.asList(showCodesArray));
				SharedPreferences settings = getSharedPreferences("Settings", 0);
				for (String showCodes : showCodesList) {
					// Descriptions are added in the same order as the codes, so one spinner
					// position indexes both lists.
					showCodesDescList.add(settings.getString("showCodeDesc_"+showCodes, ""));
				}
				
				// "All" is appended last to both lists and selected by default. For valid codes
				// "A,B" the lists become [A, B, All], and the selection index is 3 - 1 = 2, which
				// is "All".
				showCodesDescList.add("All");
				showCodesList.add("All");
				View spinner = LayoutInflater.from(this).inflate(R.layout.colocation_view, null);
				IcsSpinner theSpinner = (IcsSpinner)spinner.findViewById(R.id.colocationspinner);
				ArrayAdapter<CharSequence> colocatedList = new ArrayAdapter<CharSequence>(this, R.layout.sherlock_spinner_item, showCodesDescList.toArray(new String[showCodesDescList.size()]));
				colocatedList.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
				theSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) 
					{
						// The chosen position is mapped back to its code, and the list is queried
						// again.
						showCodeSelected = showCodesList.get(position);
						speakersCursorAdapter.changeCursor(getNewSpeakersCursor());
					}
					public void onNothingSelected(IcsAdapterView<?> parent) 
					{
					}
				});
				theSpinner.setAdapter(colocatedList);
				theSpinner.setSelection(showCodesList.size() - 1);
				getSupportActionBar().setCustomView(spinner);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}else{
				getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getSpeakersCustomName());
				getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
		}
		else
		{
			getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getSpeakersCustomName());
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
		
		// The list is queried again on every resume, so data written while the screen was hidden
		// appears, with the current search and show code applied.
		speakersCursorAdapter.changeCursor(getNewSpeakersCursor());
		updateNotAvailableLabelVisibility();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		if (AttendeeApp.isUserAuthenticated())
		{
			MenuItem settingsMenuItem = menu.findItem(R.id.settings_menu_item);
			settingsMenuItem.setVisible(true);
		}
		MenuItem homeMenuItem = menu.findItem(R.id.home_menu_item);
		homeMenuItem.setVisible(true);
		// Check for camera, user authenticated, and myexhibitor enabled and show scan menu
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) 
				&& AttendeeApp.isUserAuthenticated()
				&& AttendeeApp.isMyExhibitorEnabled())
		{
			MenuItem scanMenuItem = menu.findItem(R.id.scan_exhibitors_menu_item);
			scanMenuItem.setVisible(true);
		}
		
		final MenuItem searchMenuItem = menu.findItem(R.id.search_menu_item);
		// Collapsing the search view clears the query and sends an empty search so the full list
		// returns, then rebuilds the menu.
		searchMenuItem
		.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

		    @Override
		    public boolean onMenuItemActionCollapse(MenuItem item) {
		        // Clear the search when collapsed
		    	query = "";
		    	Intent intent = new Intent();
		      	intent.setAction(Intent.ACTION_SEARCH);
		      	intent.putExtra(SearchManager.QUERY,query);
		      	handleSearchIntent(intent);  
		    	supportInvalidateOptionsMenu();
		        return true;
		    }

		    @Override
		    public boolean onMenuItemActionExpand(MenuItem item) {
		        return true;
		    }
		});
		// Search must show
		MenuItem searchMenu = menu.findItem(R.id.search_menu_item);
		searchMenu.setVisible(true);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String queryText) {
				// Empty or null text becomes "", so the name filter then matches everything.
				if (!TextUtils.isEmpty(queryText))
				{
					query = queryText;
				}
				else
				{
					query = "";
				}
				// Each text change filters the list at once through the same search path;
				// returning false leaves the search view's own handling in place.
				Intent intent = new Intent();
		      	intent.setAction(Intent.ACTION_SEARCH);
		      	intent.putExtra(SearchManager.QUERY,query);
		      	handleSearchIntent(intent); 
				return false;
			}

			@SuppressWarnings("static-access")
			@Override
			public boolean onQueryTextSubmit(String query) 
			{
				// Submit only hides the keyboard, because filtering has already happened on each
				// text change.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
				return true;
			}
		});
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
		switch (item.getItemId()) 
		{
	    case android.R.id.home:
		    // Up first clears an active search; only when no search is active does it return to
		    // the dashboard, clearing the activities above it.
		    if (!TextUtils.isEmpty(query))
	    	{
	    		query = "";
		      	Intent intent2 = new Intent();
		      	intent2.setAction(Intent.ACTION_SEARCH);
		      	intent2.putExtra(SearchManager.QUERY,query);
		      	handleSearchIntent(intent2);  
		      	supportInvalidateOptionsMenu();
	    	}
		    else
		    {
			      // Return to the Dashboard screen when the Home icon in the action bar is pressed
			      intent = new Intent(this, DashboardActivity.class);
			      // The flags reuse an existing dashboard and clear the activities above it.
			      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			      startActivity(intent);
			      finish();
		    }
	      break;
	      
	    case R.id.settings_menu_item:
	      // Goto settings screen
	      intent = new Intent(this, SettingsActivity.class);
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	      startActivity(intent);
	      break;

	    case R.id.home_menu_item:
	      // Return to the Dashboard screen when the Home menu item is pressed
	      intent = new Intent(this, DashboardActivity.class);
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	      startActivity(intent);
	      finish();
	      break;
	    
	    case R.id.scan_exhibitors_menu_item:
	      // Goto capture screen
			intent = new Intent(this, CaptureActivity.class); 
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("HOME_TITLE", item.getTitle());
	    	startActivityForResult(intent, 0);
	      break;

	  }
	  return true;
	}

	@Override
	public boolean onSearchRequested() 
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.speakersListView, 0);
		return true;
	}
	
	@Override
    protected void onPause() 
    {
		setProgressBarIndeterminateVisibility(false);
		sponsorRefreshRunnable = null;
		if (timer!=null)
		{
			timer.cancel();
			timer = null;
		}
		// Saves the scroll position; when the list has no child views, the offset is recorded as
		// 0.
		index = speakersListView.getFirstVisiblePosition();
		View v = speakersListView.getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
		
		super.onPause();
    }
	
	@Override
	public void dataUpdateDidFinish(String notificationKey) 
	{
		// Only the speaker-list action is handled. A failed fetch keeps the current cursor but
		// still hides the progress bar and shows the list, so the screen does not stay in the
		// loading state.
		if (notificationKey.equals("speakerList.jsp"))
		{
			if (DataUpdater.getInstance().getWebActionState("speakerList.jsp") != NativeWebAction.STATE_FAILED) 
			{
				speakersCursorAdapter.changeCursor(getNewSpeakersCursor());
				updateNotAvailableLabelVisibility();
			}
			speakersCursorAdapter.notifyDataSetChanged();
			progressBar.setVisibility(View.GONE);
			pullToRefreshListView.setVisibility(View.VISIBLE);
			speakersListView.setVisibility(View.VISIBLE);
			pullToRefreshListView.invalidate();
			setProgressBarVisibility(false);
		}
	}
	
	@Override
	public Cursor getNewCursor()
	{
		// Part of the adapter's activity interface; it returns the same filtered query used
		// everywhere else in this class.
		return getNewSpeakersCursor();
	}
	
	private Cursor getNewSpeakersCursor()
	{
		// Builds the WHERE clause from both filters, with each value quoted and escaped by
		// sqlEscapeString. With filter "ann" and code "All" it reads name LIKE '%ann%' AND 1=1;
		// with code "ABC" the second part becomes showCode='ABC'. Rows are ordered by name.
		return ManagedObjectContext.getInstance().query(Speaker.class, SPEAKER_COLUMNS, 
				"name LIKE " + DatabaseUtils.sqlEscapeString("%" + filterConstraint + "%") + " AND " + (!showCodeSelected.equals("All")?"showCode="+DatabaseUtils.sqlEscapeString(showCodeSelected):"1=1"), 
				null, "name", true);
	}
	
	private void updateSponsor()
	{
		// With no sponsor the banner is hidden. With more than one, a Timer fires at once and then
		// every banner_rotation_duration milliseconds. Its task runs on the timer thread, so it
		// posts the runnable to the image view, which fetches the next sponsor and draws it there.
		// With exactly one sponsor, the banner is drawn once.
		displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
		if (displayedSponsor != null)
		{
			sponsorRefreshRunnable = new Runnable()
			{
				public void run()
				{
					displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
					displayBanner();
				} 
	        };
	        
	        TimerTask refreshTask = new TimerTask()
	        {
	        	@Override
	        	public void run()
	        	{
	        		adImageView.post(sponsorRefreshRunnable);
	        	}
	        };
	        
			if ((SponsorsManager.getInstance().getSponsorCount() > 1))
			{
				// Checking for an existing timer keeps repeated updateSponsor calls from stacking
				// timers.
				if (timer == null)
				{
					timer = new Timer();
				    timer.schedule(refreshTask, 0, getResources().getInteger(R.integer.banner_rotation_duration));
				}
			}
			else
			{
				displayBanner();
			}
		}
		else
		{
			adImageView.setVisibility(View.GONE);
		}
	}
	
	private void displayBanner()
	{
		if (displayedSponsor != null)
		{
			adImageView.setVisibility(View.VISIBLE);
			// The image loads from the sponsor's server location through the app's image loader,
			// and the sponsor's banner image is set as the error image.
			adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
			adImageView.setErrorImage(displayedSponsor.getBannerImage());
		}
		else
		{
			adImageView.setVisibility(View.GONE);
		}
	}
	
	private void updateNotAvailableLabelVisibility()
	{
		// A count of one or less while no progress bar is visible is treated as no speakers; while
		// loading, the label stays hidden.
		if (speakersListView.getCount() <= 1 && progressBar.getVisibility() != View.VISIBLE)
		{
			noSpeakersLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			noSpeakersLabel.setVisibility(View.GONE);
		}
	}
	
	private void forceKeyboardClosed() 
	{
        InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // Hides the keyboard before the details screen opens over the list.
            imm.hideSoftInputFromWindow(speakersListView.getWindowToken(), 0);
        }
    }
	
	@Override
	public void setFilterConstraint(CharSequence filterConstraint)
	{
		// Only stores the value; the next getNewSpeakersCursor call applies it.
		this.filterConstraint = filterConstraint;
	}
	
	@Override
	protected void onStart()
	{
		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.speaker_list_track_screen));
		super.onStart();
	}
	
	private class GetDataTask extends AsyncTask<Void, String, Boolean> 
	{
		protected Boolean doInBackground(Void... dummy) 
		{
			SpeakerListWebAction spkWebAction = new SpeakerListWebAction();
			// The web action runs synchronously in this background task unless the same action is
			// already updating. Either way, speakerList.jsp is published so the list is queried
			// again.
			if (DataUpdater.getInstance().getWebActionState(spkWebAction.getAction())!= NativeWebAction.STATE_UPDATING)
			{
				spkWebAction.executeInSameThread();
			}
			publishProgress("speakerList.jsp");
			return true;
		}
		
		protected void onProgressUpdate(String... updatedAction) {
			// The published key goes to dataUpdateDidFinish, which updates the cursor and views.
			dataUpdateDidFinish(updatedAction[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			// Ends the pull-to-refresh header's refreshing state once the fetch returns.
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) 
	{
	    super.onSaveInstanceState(state);
	    // The refresh task is cancelled only when the activity is finishing; a state save for
	    // rotation or backgrounding leaves it running.
	    if (isFinishing() && getDataTask != null)
	    {
	    	getDataTask.cancel(true);
	    }
	}
	
	@Override
	public void onBackPressed()
	{
		// Back, like Up, first clears an active search and restores the full list; a second Back
		// leaves the screen.
		if (!TextUtils.isEmpty(query))
    	{
    		query = "";
	      	Intent intent2 = new Intent();
	      	intent2.setAction(Intent.ACTION_SEARCH);
	      	intent2.putExtra(SearchManager.QUERY,query);
	      	handleSearchIntent(intent2);  
	      	supportInvalidateOptionsMenu();
    	}
	    else
	    {
	    	finish();
	    	super.onBackPressed();
	    }
	}
}
