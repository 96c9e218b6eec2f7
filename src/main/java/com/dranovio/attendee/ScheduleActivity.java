/*
 * Shows the user's own schedule: stored sessions and appointments from ManagedObjectContext are
 * merged into one list through SessionListController, with a rotating sponsor banner above it.
 * onResume queries the store, registers a receiver for update broadcasts and restores the saved
 * scroll position, while onPause stops the banner timer, removes the receiver and saves the
 * position, so the two must stay paired. A pull-to-refresh gesture runs GetDataTask, which calls
 * three web actions in turn on a background thread and reports each step to dataUpdateDidFinish on
 * the UI thread. The options menu opens related screens and can export the schedule to the device
 * calendar, whose outcome comes back through the OnCalendarEventListener callbacks.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.calendar.OnCalendarEventListener;
import com.dranovio.attendee.models.Event;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.AsyncTask;
import com.dranovio.attendee.webservices.AppointmentsWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.SessionFlagsWebAction;
import com.dranovio.attendee.webservices.SessionListWebAction;
import com.dranovio.attendee.webservices.SetAppointmentsWebAction;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.widget.ProgressBar;

public class ScheduleActivity extends CSAMenuActivity implements OnCalendarEventListener {
	
	/**
	 * Sponsor banner view; set to GONE whenever there is no sponsor to show.
	 */
	@SuppressWarnings("deprecation")
	private FadeInNetworkImageView adImageView = null;
	/**
	 * Posted to the UI thread by the timer task; cleared in onPause.
	 */
	private Runnable bannerRefresher = null;
	/**
	 * Non-null only while banners rotate; updateSponsor checks it so only one timer runs, and
	 * onPause cancels and nulls it so the next onResume can start a new one.
	 */
	private Timer timer;
	/**
	 * Request code for screens started for a result; onActivityResult shows its toast only for
	 * this code.
	 */
	private static final int GET_CODE = 0;

    AttendeeAlertDialog mCalendarAlertDialog;
    AttendeeAlertDialog mApptActionAlertDialog = null;
    private List<Event> sessionList;
    private List<Event> appointmentList;
    /**
     * Merged sessions and appointments, rebuilt by onResume and by the calendar export.
     */
    private List<Event> sessions = null;
    private SessionListController sessionListController;
    
    private PullToRefreshListView pullToRefreshListView;
    private GetDataTask getDataTask;
    private ListView sessionListView;

	private ProgressBar progressBar;

	/**
	 * Scroll position saved in onPause: index is the first visible row and top is that row's pixel
	 * offset; both are restored with setSelectionFromTop.
	 */
	private int top = 0;
	private int index = 0;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for items handled here; any other item is passed to the superclass.
		boolean result = true;
		
		switch(item.getItemId())
		{
			case R.id.add_personal_appt_menu_item:
				Intent pAppointmentIntent = new Intent(this, AddPersonalAppointmentActivity.class);
		        pAppointmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivityForResult(pAppointmentIntent, GET_CODE);
				break;
			case R.id.settings_menu_item:
				Intent intent = new Intent(this, SettingsActivity.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
				break;
			case R.id.home_menu_item:
				Intent i = new Intent(this, DashboardActivity.class);
		        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);
		        // Going home also closes this screen.
		        finish();
				break;
			case R.id.scan_exhibitors_menu_item:
		        Intent scanIntent = new Intent(this, CaptureActivity.class);
		        scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        // The menu item's title is passed on as the HOME_TITLE extra.
		        scanIntent.putExtra("HOME_TITLE", item.getTitle());
		        startActivityForResult(scanIntent, GET_CODE);
				break;
			case R.id.export_to_calendar_menu_item:
				exportToCal();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Code dealing with the sponsor ads
	 */
	private void updateSponsor() {
		//first time calling updateSponsor just get one
		displayedSponsor = SponsorsManager.getInstance().getNextSponsor();

		// With no sponsor available the banner is hidden and no timer is created.
		if (displayedSponsor != null) {
			// Touches views, so it must run on the UI thread; the timer thread posts it through
			// adImageView.
			bannerRefresher = new Runnable() {
				@Override
				public void run() {
					displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
					displayBanner();
				}
			};

			TimerTask refresherTask = new TimerTask() {
				@Override
				public void run() {
					adImageView.post(bannerRefresher);
				}
			};

			// Rotation runs only with more than one sponsor, first firing immediately and then
			// every banner_rotation_duration milliseconds; a single sponsor is displayed once
			// without a timer.
			if (SponsorsManager.getInstance().getSponsorCount() > 1) {
				if (timer == null) {
					timer = new Timer();
					timer.schedule(refresherTask, 0, getResources().getInteger(R.integer.banner_rotation_duration));
				}
			} else {
				displayBanner();
			}
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the sponsor's server image through the app's shared image loader, with the sponsor's
	 * banner image set as the image used when loading fails.
	 */
	private void displayBanner() {
		if (displayedSponsor != null) {
			adImageView.setVisibility(View.VISIBLE);
			adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
			adImageView.setErrorImage(displayedSponsor.getBannerImage());
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// The returned intent's action string is used as the toast text.
    	if (requestCode == GET_CODE && resultCode == Activity.RESULT_OK)
    	{
    		Toast toast = Toast.makeText(this, data.getAction(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);

		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);

        getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getMyScheduleCustomName());
        
		progressBar = (ProgressBar) findViewById(R.id.progress_myschedule);
		
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.events_listview);

        pullToRefreshListView.setShowLastUpdatedText(true);
        // Locale.US keeps the last-updated timestamp in a fixed MM/dd/yyyy HH:mm:ss pattern
        // regardless of device language.
        pullToRefreshListView.setLastUpdatedDateFormat(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US));
        // Both fields refer to the same view object.
        sessionListView = pullToRefreshListView;
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            

			@Override
			public void onRefresh() {
				// On API 11 and later the task is run on the thread-pool executor; earlier
				// versions use plain execute.
				if (Build.VERSION.SDK_INT >= 11) {
	                getDataTask = new GetDataTask();
	                getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	            } else {
	                getDataTask = new GetDataTask();             
	                getDataTask.execute();
	            }
				
			}
        });
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		updateSponsor();

		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		// A controller is created here only if at least one of the two queries returned rows;
		// otherwise loadMySessionList creates it later.
		sessionList=moc.getAllSessionsThatMatchPredicate("hidden=0 mine=1","dateTime",true);

		appointmentList=moc.getAllAppointmentsThatMatchPredicate("hidden=0","dateTime",true);
		
		if(!sessionList.isEmpty() || !appointmentList.isEmpty()){
			sessions =new ArrayList<Event>(sessionList.size()+appointmentList.size());
			sessions.addAll(sessionList);
			sessions.addAll(appointmentList);
		    sessionListController = new SessionListController(this,sessions,sessionListView,null);
		}
		
		// Registered here and removed in onPause, so update broadcasts are handled only while the
		// screen is in the foreground.
		IntentFilter localIntentFilt = new IntentFilter();

		localIntentFilt.addAction("com.dranovio.attendee.SESSIONS_UPDATED");
		localIntentFilt.addAction("com.dranovio.attendee.APPOINTMENTS_UPDATED");
		AttendeeApp.addObserver(broadcastReceiver, localIntentFilt);

		
		// Reapplies filter text left from before the pause so the visible list stays filtered.
		if (sessionListController!=null && !TextUtils.isEmpty(sessionListController.adapter.filterConstraint)) {
			sessionListController.adapter.getFilter().filter(sessionListController.adapter.filterConstraint);
		}
		
		// The spinner is shown only when online, the session list and session flag actions have
		// not both run yet, and nothing is stored locally; otherwise the list is shown and its
		// scroll position restored.
		if(AttendeeApp.isConnected() && sessionsAreUpdating() && sessionList.isEmpty() && appointmentList.isEmpty()) {
			progressBar.setVisibility(View.VISIBLE);
			Log.w("V3","Showing off progressbar");
		}
		else {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			sessionListView.setVisibility(View.VISIBLE);
			sessionListView.setSelectionFromTop(index, top);
			progressBar.setVisibility(View.GONE);
		}

        // Rebuilds the list from fresh queries and decides whether the empty placeholder appears.
        loadMySessionList();
	}
	
	@Override
	protected void onPause() {
		// Stops banner rotation for as long as the screen is paused.
		bannerRefresher = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		AttendeeApp.removeObserver(broadcastReceiver);
        DataUpdater.getInstance().setDelegate(null);
        
        // Example: if row 12 is first and scrolled 30 px up, index becomes 12 and top -30, and
        // setSelectionFromTop(12, -30) later restores the same view; an empty list gives top 0.
        index = sessionListView.getFirstVisiblePosition();
        View v = sessionListView.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        
		super.onPause();
	}

	
    /**
     * Fires for either update action: hides the spinner, reloads the list and reapplies any active
     * filter.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.GONE);
            loadMySessionList();
            
            if (!TextUtils.isEmpty(sessionListController.adapter.filterConstraint)) {
                sessionListController.adapter.getFilter().filter(sessionListController.adapter.filterConstraint);
            }
        }
    };
    
    private void displaySessionsNotAvailableLabel(int count) { 	
    	ImageView mynotesPlaceholderImage = (ImageView) findViewById(R.id.sessions_placeholder_image);
    	Log.w("V3", "--total :"+count+"Progressbar shown: "+progressBar.isShown());
		// The placeholder appears only for an empty list while the spinner is not visible, so it
		// stays hidden during the initial load.
		if ((count == 0) && (progressBar.getVisibility() != View.VISIBLE)) {
			mynotesPlaceholderImage.setVisibility(View.VISIBLE);
		} else {
			mynotesPlaceholderImage.setVisibility(View.GONE);
		}
	}

    private void loadMySessionList() {

    	// This local list shadows the sessions field, which this method leaves unchanged.
    	List <Event> sessions = new ArrayList<Event>();
    	
    	ManagedObjectContext moc = ManagedObjectContext.getInstance();

    	List<Event> sessionList = moc.getAllSessionsThatMatchPredicate("hidden=0 mine=1", "dateTime", true);
    	// Appointments come from two queries, type=p with a status condition and type=e, appended
    	// after the sessions.
    	List<Event> appointmentList = moc.getAllAppointmentsThatMatchPredicate("hidden=0 type=p status!=5", "dateTime", true);
    	appointmentList.addAll(moc.getAllAppointmentsThatMatchPredicate("hidden=0 type=e", "dateTime", true));

    	sessions.addAll(sessionList);
    	sessions.addAll(appointmentList);

    	// Created here when onResume found no rows and so made no controller.
    	if(sessionListController == null)
    		sessionListController = new SessionListController(this, sessions, sessionListView,null);
    	
    	sessionListController.updateSessions(sessions);

    	// The scroll position is restored only when there are rows to scroll to.
    	if(sessionListController.getSessionCount()>0) {	
    		sessionListView.setSelectionFromTop(index, top);
    	}

    	displaySessionsNotAvailableLabel(sessionListController.getSessionCount());
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
		// Settings is made visible only for authenticated users; otherwise its visibility is left
		// as the menu defines it.
		if (AttendeeApp.isUserAuthenticated())
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		
		menu.findItem(R.id.add_personal_appt_menu_item).setVisible(true);
		
		SharedPreferences preferences = getSharedPreferences("Settings",Context.MODE_PRIVATE);
		// The export item follows the scheduleExportEnabled preference (default true) and is
		// visible only when the list has rows; with no controller or the preference off, it is
		// left untouched.
		boolean exportCalEnabled = preferences.getBoolean("scheduleExportEnabled",true);
		if (sessionListController!=null && exportCalEnabled) {
			menu.findItem(R.id.export_to_calendar_menu_item).setVisible((sessionListController.getSessionCount()>0)==true?true:false); 
		}
		
		// Scanning requires a camera, the exhibitor feature enabled and an authenticated user.
		boolean showCameraOptions = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && AttendeeApp.isMyExhibitorEnabled() && AttendeeApp.isUserAuthenticated();
		if (showCameraOptions)
			menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
		
		menu.findItem(R.id.home_menu_item).setVisible(true);
		
		return true;
	}

    @Override
    public boolean onSearchRequested() {
        // Instead of the default search, focuses the events list and toggles the soft keyboard,
        // returning true.
        ListView eventsListView = (ListView) this.findViewById(R.id.events_listview);

        eventsListView.setFocusable(true);
        eventsListView.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm!=null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }

        return true;
    }

	/**
	 * True until both the session list and session flags web actions report having executed.
	 */
	private boolean sessionsAreUpdating() {
		return !(SessionListWebAction.hasExecuted() && SessionFlagsWebAction.hasExecuted());
	}
	
	/**
	 * Records an analytics click, then asks for confirmation; only the positive button exports.
	 */
	private void exportToCal(){
        AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action), getString(R.string.export_cal_track_button));
		
		DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					CalendarManager cm = new CalendarManager(ScheduleActivity.this);
					
					cm.setDialogIcon(getResources().getDrawable(R.drawable.icon_notification));
					cm.setOnCalendarEventListener(ScheduleActivity.this);
					
					// The confirmation is dismissed before the export starts.
					dialog.dismiss();

					ManagedObjectContext moc = ManagedObjectContext.getInstance();
					List<Event> sessionList = moc.getAllSessionsThatMatchPredicate("hidden=0 mine=1", "dateTime", true);
					// The export uses its own queries, different from those behind the list, and
					// sends an empty list when both return nothing; times are interpreted in the
					// show's time zone.
					List<Event> appointmentList = moc.getAllAppointmentsThatMatchPredicate("hidden=0 status=2", "dateTime", true);

					if(!sessionList.isEmpty() || !appointmentList.isEmpty()){
						sessions = new ArrayList<Event>(sessionList.size()+appointmentList.size());
						sessions.addAll(sessionList);
						sessions.addAll(appointmentList);
					} else {
						sessions = new ArrayList<Event>();
					}
					
				    cm.exportEventsToCalendar(sessions, TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()), mCalendarAlertDialog.dialog);
				}
				
			}
			
		};
		
		// The same listener handles both buttons; the negative button matches no branch, so it
		// only closes the dialog.
		mCalendarAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.export_calendar_alert_title, R.string.export_calendar_alert_message, "", 0,  R.string.ok_button,  R.string.cancel_button_title, dialogButtonClickListener, dialogButtonClickListener);
				
	}
	
	/**
	 * dataUpdateDidFinish
	 * 
	 * Called after each refresh web action has run.
	 *
	 * @param notificationKey the key of the web action that has run.
	 */
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}


	/**
	 * Runs the set-appointments upload, then the appointments download, then the session flags
	 * request, each on the task's thread; after each one publishProgress sends its key to
	 * onProgressUpdate, which forwards it to dataUpdateDidFinish on the UI thread. The result is
	 * always true.
	 */
	private class GetDataTask extends AsyncTask<Void, String, Boolean> {

		@Override
        protected Boolean doInBackground(Void... params) {
			
			SetAppointmentsWebAction setApptsAction = SetAppointmentsWebAction.createFromContext(ManagedObjectContext.getInstance());
            setApptsAction.executeInSameThread();

            publishProgress("setAppointments.jsp");
            AppointmentsWebAction apptsAction = new AppointmentsWebAction();
            apptsAction.executeInSameThread();
            
            publishProgress("appointmentsList.jsp");
            SessionFlagsWebAction sessAction = new SessionFlagsWebAction();
            
            sessAction.executeInSameThread();
            
            publishProgress("sessionFlags.jsp");
           
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        	
            String key = values[0];
            dataUpdateDidFinish(key);

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Ends the pull-to-refresh header animation once all three actions have run.
            pullToRefreshListView.onRefreshComplete();
            super.onPostExecute(result);
        }
	}


	@Override
	public void onCalendarEventAdded(long eventId) {
		
		Toast toast = Toast.makeText(this, R.string.toast_export_to_calendar, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}


	@Override
	public void onCalendarEventRemoved() {
	}


	@Override
	public void onCalendarEventError(int errorCode) {
		// The error code is not used; every calendar error shows the same toast.
		Toast toast = Toast.makeText(this, R.string.toast_export_to_calendar_error, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}
	
	@Override
	protected void onStart() {
		//GA
		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.myschedule_track_screen));
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A running refresh is cancelled only when the activity is finishing, not on a
		// configuration change.
		if(isFinishing() && getDataTask != null)
			getDataTask.cancel(true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
