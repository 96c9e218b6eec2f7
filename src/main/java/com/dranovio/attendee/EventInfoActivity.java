/*
 * Shows the details of one conference session and lets the user add it to or remove it from their
 * schedule and the device calendar. onCreate looks up the session by the "session_uid" intent
 * extra in the shared ManagedObjectContext, and populateFields builds the title, location, date
 * and time, HTML description, speaker buttons and credit-hour rows from it. Menu actions go
 * through confirmation dialogs. Schedule changes are sent with SetSessionFlagsWebAction and come
 * back in actionCompleted. Calendar changes go through CalendarManager and come back through the
 * OnCalendarEventListener callbacks. A sponsor banner is rebuilt in onResume and its rotation
 * timer is stopped in onPause.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.calendar.OnCalendarEventListener;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session;
import com.dranovio.attendee.models.Speaker;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.UIUtil;
import com.dranovio.attendee.webservices.SetSessionFlagsWebAction;
import com.dranovio.webservices.WebAction;
import com.dranovio.webservices.WebActionDelegate;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.ProgressDialog;

/**
 * The activity is its own item-click listener, calendar listener and web-action delegate, so the
 * results of calendar and schedule operations return here and update selectedSession.
 */
public class EventInfoActivity extends CSAMenuActivity implements AdapterView.OnItemClickListener, OnCalendarEventListener,
		WebActionDelegate {

	/**
	 * Set once in onCreate and assumed non-null afterwards; the menu actions and callbacks all
	 * read and change this same object and persist it through ManagedObjectContext.save().
	 */
	private Session selectedSession;
	/**
	 * Drives both the speaker buttons in populateFields and the position lookup in onItemClick.
	 */
	private List<Speaker> speakers;
	/**
	 * Shown while a schedule web action runs and cancelled in actionCompleted; removeEvent
	 * replaces it with a new instance before showing it.
	 */
	private ProgressDialog progressDialog;
	private FadeInNetworkImageView adImageView = null;
	/**
	 * Non-null only while banner rotation is scheduled; onPause cancels and nulls it because a
	 * cancelled Timer cannot be scheduled again, so updateSponsor must create a fresh one.
	 */
	private Timer timer;
	/**
	 * Kept in a field so the positive-button listener built in addEventCal can hand this dialog to
	 * CalendarManager when it is clicked.
	 */
	AttendeeAlertDialog mCalendarAlertDialog;
	/**
	 * Bundle key shared by actionCompleted, which stores the toast text, and
	 * addorRemoveFromSchHandler, which reads it.
	 */
	private static final String TOAST_MESSAGE_KEY = "toastMessage";
	private ImageView soldout_hasfee_image = null;

	/**
	 * EXTRA_EMAIL and EXTRA_CC take String arrays, so each address is wrapped in a one-element
	 * array; a null cc leaves the CC extra null. The message/rfc822 type limits the chooser to
	 * apps that handle email.
	 */
	public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] {cc});
		intent.setType("message/rfc822");
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info);
		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);
		soldout_hasfee_image = (ImageView) findViewById(R.id.soldout_imageview);
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		String sessionId = getIntent().getStringExtra("session_uid");
		selectedSession = context.findSessionByUID(sessionId);
		speakers = context.findAllSpeakersForSession(selectedSession);

		// Sold out wins over everything else and uses the image the layout already gives the view.
		// Otherwise the fee image is shown when cost is at least 1.0, for example 1.0 but not
		// 0.99. For signed-in users it is also shown when the session is not eligible to add.
		if (selectedSession.getIsSoldOut()) {
			soldout_hasfee_image.setVisibility(View.VISIBLE);
		} else {
			if (AttendeeApp.isUserAuthenticated()) {
				if (!selectedSession.isEligibleToAdd() || (selectedSession.getCost() >= 1.0)) {
					soldout_hasfee_image.setImageResource(R.drawable.img_session_fee_);
					soldout_hasfee_image.setVisibility(View.VISIBLE);
				}
			} else {
				if ((selectedSession.getCost() >= 1.0)) {
					soldout_hasfee_image.setImageResource(R.drawable.img_session_fee_);
					soldout_hasfee_image.setVisibility(View.VISIBLE);
				}
			}
		}

		// With no speakers populateFields adds no buttons, so the header alone would be left
		// empty.
		if (speakers.size() == 0) {
			findViewById(R.id.speaker_section_header).setVisibility(View.GONE);
		}
		// Created here so addEvent can configure and show it without creating its own.
		progressDialog = new ProgressDialog(this);

		getSupportActionBar().setTitle(selectedSession.getName());
		getSupportActionBar().setLogo(R.drawable.icon);
		populateFields();
	}
	
	@Override
	protected void onPause(){
		// Clearing the runnable and cancelling the timer stop the banner rotation while paused.
		// onResume calls updateSponsor, which builds both again.
		bannerRefreshRunnable = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}

	/**
	 * Each section hides its header and body when its data is empty. All the work sits in one try
	 * that catches NullPointerException, so a missing view or value stops the filling at that
	 * point without any message.
	 */
	private void populateFields() {
		try {
			TextView eventTitle = (TextView) findViewById(R.id.event_title_text_view);
			eventTitle.setText(selectedSession.getName());
			TextView eventLocation = (TextView) findViewById(R.id.event_location_text_view);
			if (!TextUtils.isEmpty(selectedSession.getLocation())) {
				eventLocation.setText(selectedSession.getLocation());
			} else {
				eventLocation.setVisibility(View.GONE);
				TextView eventLocationHeader = (TextView) findViewById(R.id.location_header);
				eventLocationHeader.setVisibility(View.GONE);
			}
			
			
			Date sessionDate = selectedSession.getDateTime();
			// Duration is added as milliseconds. A 10:00 start with a duration of 5,400,000 gives
			// an end of 11:30.
			Date sessionEndDate = sessionDate == null ? null : new Date(sessionDate.getTime() + selectedSession.getDuration());
			
			TextView dateView = (TextView) findViewById(R.id.event_date_text_view);
			TextView timeView = (TextView) findViewById(R.id.event_time_text_view);
			
			// The calendars are moved only when there is a start date. Comparing YEAR and
			// DAY_OF_YEAR then chooses between a single date with a time range and separate Start
			// and End lines.
			Calendar cal1 = AttendeeCalendar.getNewCalendar(); 
			Calendar cal2 = AttendeeCalendar.getNewCalendar();
			if (sessionDate != null) {
				cal1.setTimeInMillis(sessionDate.getTime());
				cal2.setTimeInMillis(sessionDate.getTime() + selectedSession.getDuration());
			}
			// A session starting at 23:00 with a two-hour duration ends on the next day of the
			// year, so sameDay is false and the Start/End format is used.
			boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
			if(sameDay)
			{
				if (sessionDate != null) {
					dateView.setText(AttendeeApp.formatLongDate(sessionDate));
				} else {
					TextView headerDateView = (TextView) findViewById(R.id.event_date_header_view);
					headerDateView.setVisibility(View.GONE);
					dateView.setVisibility(View.GONE);
				}
				if (sessionEndDate != null && sessionDate != null) {
					// Start and end times are followed by a time-zone label taken from the start
					// date.
					timeView.setText(AttendeeApp.formatTime(sessionDate) + " - " + AttendeeApp.formatTime(sessionEndDate) + " "
							+AttendeeApp.getShowTimeZoneForDisplay(selectedSession.getDateTime()));
				} else {
					timeView.setVisibility(View.GONE);
				}
			}
			else
			{
				if (sessionDate != null) {
					// For a multi-day session each line carries its own full date, time and zone.
					// The end line's text comes from start plus duration, but its zone label comes
					// from getEndDateTime.
					dateView.setText("Start: " + DateFormat.format("E, MMM dd, yyyy",sessionDate).toString()+" " + AttendeeApp.formatTime(sessionDate) + " " +AttendeeApp.getShowTimeZoneForDisplay(selectedSession.getDateTime()));
				} else {
					TextView headerDateView = (TextView) findViewById(R.id.event_date_header_view);
					headerDateView.setVisibility(View.GONE);
					dateView.setVisibility(View.GONE);
				}
				if (sessionEndDate != null) {
					timeView.setText("End: " + DateFormat.format("E, MMM dd, yyyy",sessionEndDate).toString()+ " " +AttendeeApp.formatTime(sessionEndDate) + " " +AttendeeApp.getShowTimeZoneForDisplay(selectedSession.getEndDateTime()));
				} else {
					timeView.setVisibility(View.GONE);
				}
			}
			

			// The description is HTML, so it is rendered in a WebView through UIUtil.setupWebView
			// instead of a TextView.
			WebView eventProfileWebView = (WebView) findViewById(R.id.event_description_text_view);
			if (!TextUtils.isEmpty(selectedSession.getDescription())) {
				UIUtil.setupWebView(eventProfileWebView, selectedSession.getDescription(), null);
			} else {
				TextView eventProfileHeader = (TextView) findViewById(R.id.event_profile_header);
				eventProfileHeader.setVisibility(View.GONE);
				eventProfileWebView.setVisibility(View.GONE);
			}

			// Dynamically add speaker views here
			LayoutInflater inflator = null;
			inflator = getLayoutInflater();
			LinearLayout eventDetailLayout = (LinearLayout) findViewById(R.id.event_details_layout);
			// Each speaker gets an inflated button tagged with its Speaker object; goToSpeaker
			// reads the tag back to know which speaker was tapped.
			for (Speaker speaker : speakers) {
				View currentView = inflator.inflate(R.layout.speaker_button_list_item, null);
				Button speakerButton = (Button) currentView.findViewById(R.id.speakers_button);
				speakerButton.setText(speaker.getName());
				speakerButton.setTag(speaker);
				eventDetailLayout.addView(currentView);
			}

			// The map goes from credit name to credit value text. The header is added only when
			// there is at least one entry, followed by one row per key in the map's iteration
			// order.
			Map<String, String> creditHrsMap = selectedSession.parseCreditHours();
			Set<String> creditHrKeys = creditHrsMap.keySet();
			if (!creditHrKeys.isEmpty()) {
				Iterator<String> creditHours = creditHrKeys.iterator();
				View creditHrsHeaderView = inflator.inflate(R.layout.credit_hours_headerview, null);
				eventDetailLayout.addView(creditHrsHeaderView);

				while (creditHours.hasNext()) {
					View currentView1 = inflator.inflate(R.layout.credit_hour_list_item, null);
					TextView creditLabel = (TextView) currentView1.findViewById(R.id.credit_hours_label);
					TextView creditNumberLabel = (TextView) currentView1.findViewById(R.id.credits_number_label);
					String creditNameLabel = (String) creditHours.next();
					creditLabel.setText(creditNameLabel);
					creditNumberLabel.setText(creditHrsMap.get(creditNameLabel));
					eventDetailLayout.addView(currentView1);
				}
			}

		} catch (NullPointerException ex) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSponsor();
	}

	/**
	 * Reads the Speaker stored as the tag in populateFields and opens its detail screen by uid.
	 */
	public void goToSpeaker(View button) {
		Speaker speaker = (Speaker) button.getTag();
		Intent intent = new Intent(this, SpeakerInfoActivity.class);
		intent.putExtra("uid", speaker.getUID());
		startActivity(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		try {
			if (AttendeeApp.isUserAuthenticated()) {
				// Signed-in users see either the add or the remove schedule item, chosen by
				// whether the session is already theirs.
				menu.findItem(selectedSession.isMine() ? R.id.remove_from_myschedule_menu_item : R.id.add_to_myschedule_menu_item).setVisible(true);
			}
			// A calendar item appears for sessions the user owns or that already have a calendar
			// event. A stored event id above 0 means remove, otherwise add.
			if (selectedSession.isMine() || selectedSession.getCalendarEventId() > 0) {
				menu.findItem(selectedSession.getCalendarEventId() > 0 ? R.id.remove_from_calendar_menu_item : R.id.add_to_calendar_menu_item).setVisible(true);
			}

			// This check comes after the authentication check so that the preference can hide the
			// item that was just made visible.
			if (isFirstAuthSessionCall()) {
				menu.findItem(selectedSession.isMine() ? R.id.remove_from_myschedule_menu_item : R.id.add_to_myschedule_menu_item)
						.setVisible(false);
			}

			if (AttendeeApp.isUserAuthenticated()) {
				menu.findItem(R.id.settings_menu_item).setVisible(true);
			}
			menu.findItem(R.id.home_menu_item).setVisible(true);
			// Scanning needs a camera, a signed-in user and the exhibitor feature all at once.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && AttendeeApp.isUserAuthenticated()
					&& AttendeeApp.isMyExhibitorEnabled()) {
				menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
			}
			menu.findItem(R.id.icon_help_menu_item).setVisible(true);
		} catch (NullPointerException ex) {

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every id, including unknown ones, reports the selection as handled by returning true.
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case R.id.add_to_calendar_menu_item:
			addEventCal();
			break;
		case R.id.remove_from_calendar_menu_item:
			removeEventCal();
			break;
		case R.id.add_to_myschedule_menu_item:
			addEvent();
			break;
		case R.id.remove_from_myschedule_menu_item:
			removeEvent();
			break;
		case R.id.settings_menu_item: {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
		}
			break;
		case R.id.home_menu_item: {
			Intent homeIntent = new Intent(this, DashboardActivity.class);
			// CLEAR_TOP brings an existing dashboard to the front and drops the activities above
			// it; finish also closes this screen.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			finish();
		}
			break;
		case R.id.scan_exhibitors_menu_item: {
			Intent scanIntent = new Intent(this, CaptureActivity.class);
			scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			scanIntent.putExtra("HOME_TITLE", item.getTitle());
			startActivityForResult(scanIntent, 0);
		}
			break;
		case R.id.icon_help_menu_item: {
			Intent iconHelpIntent = new Intent(this, IconsHelpActivity.class);
			iconHelpIntent.putExtra("resourceId", R.drawable.img_help_event_details);
			startActivity(iconHelpIntent);
		}
			break;
		default:
			break;
		}
		return true;
	}

	AttendeeAlertDialog mAddorRemoveEventAlertDialog = null;

	/**
	 * The analytics label fills its "(opd_id)" placeholder with the session UID and "(paid/fee)"
	 * with "free" when the session is eligible and costs under 1.0, else "paid". For example, cost
	 * 0.99 gives free and 1.0 gives paid. Only the positive button of the confirmation removes the
	 * event; the result arrives in onCalendarEventRemoved or onCalendarEventError.
	 */
	private void removeEventCal() {
		AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action),
				getString(R.string.remove_from_calendar_track_button).replace("(opd_id)", selectedSession.getUID()).replace("(paid/fee)",
						((selectedSession.isEligibleToAdd() && !(selectedSession.getCost() >= 1.0)) ? "free" : "paid")));

		android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					CalendarManager cm = new CalendarManager(EventInfoActivity.this);
					cm.setOnCalendarEventListener(EventInfoActivity.this);
					dialog.dismiss();
					cm.removeEventFromCalendar(selectedSession.getCalendarEventId());
				}
			}
		};
		@SuppressWarnings("unused")
		AttendeeAlertDialog eventDetailsRemoveAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.remove_event_alert_title,
				R.string.remove_event_calendar_alert_message, "", 0, R.string.remove_btn_text, R.string.cancel_button_title, listener, listener);

	}

	/**
	 * Builds the same free/paid analytics label as removeEventCal, then asks for confirmation. On
	 * the positive button, start and end are passed as epoch milliseconds in the show's time zone,
	 * along with the existing calendar event id. The result arrives in onCalendarEventAdded or
	 * onCalendarEventError.
	 */
	private void addEventCal() {
		AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action),
				getString(R.string.add_to_schedule_track_button).replace("(opd_id)", selectedSession.getUID()).replace("(paid/fee)",
						((selectedSession.isEligibleToAdd() && !(selectedSession.getCost() >= 1.0)) ? "free" : "paid")));

		android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					CalendarManager cm = new CalendarManager(EventInfoActivity.this);
					cm.setDialogIcon(getResources().getDrawable(R.drawable.icon_notification));
					cm.setOnCalendarEventListener(EventInfoActivity.this);
					dialog.dismiss();
					cm.addEventToCalendar(selectedSession.getName(), selectedSession.getDescription(), selectedSession.getLocation(), selectedSession
							.getDateTime().getTime(), selectedSession.getEndDateTime().getTime(), TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()),
							mCalendarAlertDialog.dialog, selectedSession.getCalendarEventId());
				}
			}
		};
		// The listener reads this field only when clicked, which happens after this assignment.
		mCalendarAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.add_calendar_event_alert_title, R.string.add_calendar_event_alert_message,
				"", 0, R.string.add, R.string.cancel_button_title, listener, listener);

	}

	@Override
	public void onCalendarEventAdded(long eventID) {
		Toast toast = Toast.makeText(this, R.string.toast_session_added_to_calendar, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		supportInvalidateOptionsMenu();
		selectedSession.setCalendarEventId(eventID);
		selectedSession.setRecordDirty(true);
		ManagedObjectContext.getInstance().save();
	}

	@Override
	public void onCalendarEventRemoved() {
		Toast toast = Toast.makeText(this, R.string.toast_session_removed_from_calendar, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		supportInvalidateOptionsMenu();
		selectedSession.setCalendarEventId(0);
		selectedSession.setRecordDirty(true);
		ManagedObjectContext.getInstance().save();
	}

	@Override
	public void onCalendarEventError(int errorCode) {
		Toast toast = Toast.makeText(this, R.string.unable_to_find_calendar, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		supportInvalidateOptionsMenu();

	}

	/**
	 * Posted to the banner view by the timer task, so each rotation step runs on the UI thread. It
	 * picks the next sponsor and then displays it.
	 */
	private Runnable bannerRefreshRunnable = null;

	/**
	 * If there is no sponsor the banner is hidden. With one sponsor it is shown once. With more
	 * than one, a Timer fires at once and then every banner_rotation_duration milliseconds, and
	 * each tick fetches the next sponsor itself. The timer is created only when none exists, so
	 * repeated resumes do not stack timers.
	 */
	private void updateSponsor() {
		{
			displayedSponsor = SponsorsManager.getInstance().getNextSponsor();

			if (displayedSponsor != null) {
				bannerRefreshRunnable = new Runnable() {
					public void run() {
						displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
						displayBanner();
					}
				};

				TimerTask doAsynchronousTask = new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the Timer's own thread, and views may only be changed
						// on the UI thread, so the work is posted to the view.
						adImageView.post(bannerRefreshRunnable);
					}
				};

				if (SponsorsManager.getInstance().getSponsorCount() > 1) {
					if (timer == null) {
						timer = new Timer();
						timer.schedule(doAsynchronousTask, 0, getResources().getInteger(R.integer.banner_rotation_duration));
					}
				} else {
					displayBanner();
				}
			} else {
				adImageView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Loads the sponsor's server image through the app's shared Volley ImageLoader, with the
	 * sponsor's banner image set as the error image.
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

	@SuppressWarnings("unused")
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {

		// List positions count header views, so they are subtracted. With one header, position 3
		// maps to speakers.get(2).
		int headerPosition = ((ListView) a).getHeaderViewsCount();

		Intent intent = new Intent(this, SpeakerInfoActivity.class);
		intent.putExtra("uid", speakers.get(position - headerPosition).getUID());
		startActivity(intent);
	}

	/**
	 * Read through the application context from the "Settings" preferences; it is false when the
	 * key was never written.
	 */
	private static boolean isFirstAuthSessionCall() {
		return AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean(
				"firstAuthSessionCall", false);
	}

	/**
	 * Checks run in a fixed order: offline, then sold out, then free and eligible, and finally a
	 * paid or restricted message. Only the free and eligible path can reach the server, and it
	 * first shows a conflict warning if the session overlaps one already in the schedule.
	 */
	private void addEvent() {
		AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action),
				getString(R.string.add_to_schedule_track_button).replace("(opd_id)", selectedSession.getUID()).replace("(paid/fee)",
						((selectedSession.isEligibleToAdd() && !(selectedSession.getCost() >= 1.0)) ? "free" : "paid")));
		if (!AttendeeApp.isConnected()) {
			final SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
			// The offline notice appears until the user ticks do-not-show-again; the choice is
			// committed when the dialog is dismissed.
			if (prefs.getBoolean("doNotShowNoConnectionMessage", false) == false) {
				final SharedPreferences.Editor editor = prefs.edit();
				@SuppressWarnings("unused")
				DoNotShowAgainDialog donotshowDialog = new DoNotShowAgainDialog(this, R.string.no_connection_title, R.string.no_conenctivity_message,
						new DoNotShowAgainDialog.DoNotShowAgainDialogDismissed() {

							@Override
							public void dialogDismissedWithDoNotShowStatus(boolean doNotShowValue) {
								editor.putBoolean("doNotShowNoConnectionMessage", doNotShowValue);
								editor.commit();
							}
						});
			}
		} else if (selectedSession.getIsSoldOut()) {
			mAddorRemoveEventAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.soldout_event_title, R.string.soldout_event_message, "",
					R.string.ok_button, 0, 0, null, null);
		} else if (selectedSession.isEligibleToAdd() && !(selectedSession.getCost() >= 1.0)) {
			if (selectedSession.conflictsWithAnyMySessions()) {
				mAddorRemoveEventAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.session_conflict_title, R.string.session_conflict_message,
						"", R.string.ok_button, 0, 0, null, null);
			} else {
				android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (DialogInterface.BUTTON_POSITIVE == which) {
							// The session is marked dirty and saved before the request, so the
							// pending change is stored. actionCompleted later reads the flag, and
							// a session still dirty there is reported as a network failure.
							selectedSession.setDirty(true);
							progressDialog.setMessage(getString(R.string.adding_session_message));
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
							ManagedObjectContext.getInstance().save();
							SetSessionFlagsWebAction setSessionFlagsWebAction = new SetSessionFlagsWebAction();
							setSessionFlagsWebAction.addUpdatedSession(selectedSession);
							setSessionFlagsWebAction.setAddOperation(true);
							setSessionFlagsWebAction.execute();
							setSessionFlagsWebAction.setDelegate(EventInfoActivity.this);
						}
						dialog.dismiss();
					}
				};
				mAddorRemoveEventAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.add_event_alert_title, R.string.add_event_alert_message, "",
						0, R.string.add, R.string.cancel_button_title, listener, listener);
			}
		} else {
			mAddorRemoveEventAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.paid_restricted_event_title,
					R.string.paid_restricted_event_add_message, "", R.string.ok_button, 0, 0, null, null);
		}
	}

	/**
	 * Only free, eligible sessions can be removed from the schedule here; any other session just
	 * gets an explanatory dialog.
	 */
	private void removeEvent() {
		AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action),
				getString(R.string.remove_from_schedule_track_button).replace("(opd_id)", selectedSession.getUID()).replace("(paid/fee)",
						((selectedSession.isEligibleToAdd() && !(selectedSession.getCost() >= 1.0)) ? "free" : "paid")));
		if (selectedSession.isEligibleToAdd() && !(selectedSession.getCost() >= 1.0)) {
			android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (DialogInterface.BUTTON_POSITIVE == which) {
						selectedSession.setDirty(true);
						// A new ProgressDialog replaces the field, so actionCompleted cancels this
						// instance and not the one made in onCreate.
						progressDialog = new ProgressDialog(EventInfoActivity.this);
						progressDialog.setMessage(getString(R.string.remove_session_message));
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
						ManagedObjectContext.getInstance().save();
						SetSessionFlagsWebAction setSessionFlagsWebAction = new SetSessionFlagsWebAction();
						setSessionFlagsWebAction.addUpdatedSession(selectedSession);
						setSessionFlagsWebAction.setAddOperation(false);
						setSessionFlagsWebAction.execute();
						setSessionFlagsWebAction.setDelegate(EventInfoActivity.this);
					}
					dialog.dismiss();
				}
			};
			mAddorRemoveEventAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.remove_event_alert_title, R.string.remove_event_alert_message,
					"", 0, R.string.remove_btn_text, R.string.cancel_button_title, listener, listener);
		} else {
			AttendeeAlertDialog eventDetailsRemoveAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.paid_restricted_event_title,
					R.string.paid_event_remove_message, "", R.string.ok_button, 0, 0, null, null);
		}

	}

	@Override
	protected void onStart() {
		// The screen view is recorded each time the activity starts, including on return from
		// other screens.
		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.session_detail_track_screen));
		super.onStart();
	}

	/**
	 * The no-argument Handler is bound to the Looper of the thread that builds the activity, so
	 * the toast and menu refresh run there whatever thread delivers the message.
	 */
	final Handler addorRemoveFromSchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String toastMessage = msg.getData().getString(TOAST_MESSAGE_KEY);
			Toast toast = Toast.makeText(EventInfoActivity.this, toastMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			supportInvalidateOptionsMenu();
		}
	};

	@Override
	public void dataUpdateDidFinish(String notificationKey) {

	}

	@Override
	public void actionCompleted(WebAction webaction) {
		// Three cases are handled. A successful, no-longer-dirty result shows either the
		// per-session error text from the response or a success toast. A still-dirty session shows
		// a retry alert and clears the flag. Any other combination does nothing.
		if (webaction.success() && webaction instanceof SetSessionFlagsWebAction && !selectedSession.isDirty()) {
			final String errorMsg = ((SetSessionFlagsWebAction) webaction).getErrorDescription(selectedSession.getUID());
			if (!TextUtils.isEmpty(errorMsg)) {
				mAddorRemoveEventAlertDialog = new AttendeeAlertDialog(this, 0, null, selectedSession.isMine() ? R.string.remove_event_alert_title
						: R.string.add_event_alert_title, 0, errorMsg, R.string.ok_button, 0, 0, null, null);
			} else {
				// The toast goes through the handler instead of being shown directly. After the
				// operation isMine tells the two cases apart: true means added, with the session's
				// own alert message used when it is not empty, and false means removed.
				Message theMessage = addorRemoveFromSchHandler.obtainMessage();
				String toastMessage;
				if (selectedSession != null && selectedSession.isMine()) {
					if (selectedSession.getAlertmessage() != null && !(selectedSession.getAlertmessage().equals(""))) {
						toastMessage = selectedSession.getAlertmessage();
					} else {
						toastMessage = getResources().getString(R.string.toast_session_added_to_schedule);
					}
				} else {
					toastMessage = getResources().getString(R.string.toast_session_removed_from_schedule);
				}
				Bundle messageBundle = new Bundle(1);
				messageBundle.putString(TOAST_MESSAGE_KEY, toastMessage);
				theMessage.setData(messageBundle);
				addorRemoveFromSchHandler.sendMessage(theMessage);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} else if (webaction instanceof SetSessionFlagsWebAction && selectedSession.isDirty()) {
			mAddorRemoveEventAlertDialog = new AttendeeAlertDialog(this, 0, null, selectedSession.isMine() ? R.string.remove_event_alert_title
					: R.string.add_event_alert_title, R.string.nonetwork_try_again, "", R.string.ok_button, 0, 0, null, null);
			// mine keeps its value (the server never confirmed the change) and dirty is cleared, so
			// the session is no longer pending.
			selectedSession.setDirty(false);
			ManagedObjectContext.getInstance().save();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	}

}
