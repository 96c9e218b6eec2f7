/*
 * Shows one personal appointment and lets the user put it on or take it off the device calendar,
 * edit it, cancel it or delete it from the options menu. Each resume looks the appointment up by
 * the id in the launching intent, marks it read, saves it and fills the title, date, time and
 * description views. The same reload runs when an edit or scan screen returns RESULT_OK. Menu
 * items show or hide by the appointment's status and by whether a calendar event id is stored.
 * Calendar callbacks write that id back and rebuild the menu. A sponsor banner rotates on a Timer
 * that lives from resume until pause.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.calendar.OnCalendarEventListener;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.DataUpdater;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.AlertDialog;

/**
 * Registers itself as the calendar listener so CalendarManager can report an added event, a
 * removed event or an error back to this screen.
 */
public class PersonalAppointmentInfoActivity extends CSAMenuActivity implements OnCalendarEventListener {
	private Appointment selectedAppointment;
	/**
	 * Compared with the appointment type in performCancelOrDecline; appointments of this type are
	 * also hidden when cancelled.
	 */
	private static String TYPE_PERSONAL = "p"; 
	/**
	 * One request code is shared by the scan and edit screens, so onActivityResult handles both
	 * results the same way.
	 */
	private final static int GET_CODE = 0; 
	private FadeInNetworkImageView adImageView = null;
	/**
	 * Created only when more than one sponsor exists. It is cancelled and nulled in onPause, so
	 * the next resume builds a new one; a cancelled java.util.Timer cannot be scheduled again.
	 */
	private Timer timer;
	/**
	 * Posted to the banner view by the timer task so the banner is changed on the view's thread,
	 * not on the timer thread.
	 */
	private Runnable bannerRunnable = null;
	AttendeeAlertDialog mCalendarAlertDialog;
	AlertDialog alert = null;
	/**
	 * Reset to null on every menu selection, so delete and cancelAppointment always build a fresh
	 * dialog for the current action.
	 */
	AttendeeAlertDialog mApptActionAlertDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.personal_appt_info);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The banner is set up before the appointment views are filled, on every resume.
		updateSponsor();
		populateViews();
	}

	@Override
	protected void onPause() {
		bannerRunnable = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}

	private void populateViews() {

		// The id becomes a predicate such as "id=42", and the first matching appointment is used.
		long appointmentID = getIntent().getLongExtra("personal_appointment_id", -1);
		selectedAppointment = (Appointment) ManagedObjectContext.getInstance().getAllAppointmentsThatMatchPredicate("id=" + appointmentID, null, true).get(0);
		
		getSupportActionBar().setTitle("Appointment - " + selectedAppointment.getTitle());
		getSupportActionBar().setLogo(R.drawable.icon);
		// Marking the appointment read and saving it happens on every display, including each
		// resume and each successful return from edit.
		selectedAppointment.setRead(true);
		selectedAppointment.setRecordDirty(true);
		ManagedObjectContext.getInstance().save();

		TextView apptNameTextView = (TextView) findViewById(R.id.event_title_text_view);
		apptNameTextView.setText(selectedAppointment.getTitle() == null ? "" : selectedAppointment.getTitle());

		// setting date
		TextView dateView = (TextView) findViewById(R.id.event_date_text_view);
		dateView.setText(selectedAppointment.getDateString());
		
		TextView timeView = (TextView) findViewById(R.id.event_time_text_view);
		// Builds text such as start " - " end followed by the show time zone label, which is taken
		// from the start time.
		timeView.setText(AttendeeApp.formatTime(selectedAppointment.getDateTime()) + " - " + AttendeeApp.formatTime(selectedAppointment.getEndDateTime()) + " " + AttendeeApp.getShowTimeZoneForDisplay(selectedAppointment.getDateTime()));

		TextView eventProfile = (TextView) findViewById(R.id.event_description_text_view);
		eventProfile.setText(selectedAppointment.getDescription()); 

	}

	private void removeEventCal() {
		// Puts the appointment UID in place of the "(opd_id)" placeholder, or " New Appointment"
		// when the UID is null.
		AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action), getString(R.string.add_to_calendar_track_button).replace("(opd_id)", selectedAppointment.getUID() == null ? " New Appointment" : selectedAppointment.getUID()));
		DialogInterface.OnClickListener alertDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both dialog buttons share this listener, so only the positive button acts and
				// the other just closes the dialog.
				if (DialogInterface.BUTTON_POSITIVE == which) {
					CalendarManager cm = new CalendarManager(PersonalAppointmentInfoActivity.this);
					cm.setOnCalendarEventListener(PersonalAppointmentInfoActivity.this);
					int status = cm.removeEventFromCalendar(selectedAppointment.getCalendarEventId());
					// A status below 1 is treated as "no event removed", and a long toast says the
					// event could not be found.
					if(status < 1){
						Toast toast = Toast.makeText(PersonalAppointmentInfoActivity.this, R.string.add_calendar_event_error_cant_find_event, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();						
					}
				}
			}
		};
		
		mApptActionAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.remove_appointment_alert_title, R.string.remove_appointment_alert_message, "", 0, R.string.remove_btn_text, R.string.cancel_button_title, alertDialogListener, alertDialogListener);
	}

	private void addEventCal() {
		AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action), getString(R.string.add_to_calendar_track_button).replace("(opd_id)", selectedAppointment.getUID() == null ? " New Appointment" : selectedAppointment.getUID()));
		DialogInterface.OnClickListener alertDialogListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					CalendarManager cm = new CalendarManager(PersonalAppointmentInfoActivity.this);
					cm.setDialogIcon(getResources().getDrawable(R.drawable.icon_notification));
					cm.setOnCalendarEventListener(PersonalAppointmentInfoActivity.this);
					dialog.dismiss();
					// Start and end are passed as epoch milliseconds in the show's time zone,
					// along with any stored calendar event id.
					cm.addEventToCalendar(selectedAppointment.getTitle(), 
							selectedAppointment.getExhibitor().getDescription(), 
							selectedAppointment.getLocation(), 
							selectedAppointment.getDateTime().getTime(),
							selectedAppointment.getEndDateTime().getTime(),
							TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()),
							mCalendarAlertDialog.dialog,
							selectedAppointment.getCalendarEventId());
				}
			}
		};
		
		// The listener reads mCalendarAlertDialog only when clicked, and by then this assignment
		// has already run.
		mCalendarAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.add_calendar_event_alert_title, R.string.add_calendar_event_alert_message, "", 0, R.string.add, R.string.cancel_button_title, alertDialogListener, alertDialogListener);
		
	}
	
	public void delete() {
		if (mApptActionAlertDialog == null) {
			mApptActionAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.delete_appointment_alert_title, R.string.delete_appointment_alert_message, "", 0, R.string.yes_button, R.string.no_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deleting hides the record and marks it dirty rather than removing it, then
					// saves and closes the screen.
					selectedAppointment.setHidden(true);
					selectedAppointment.setRecordDirty(true);
					ManagedObjectContext.getInstance().save();
					finish();
				}
			}, null);			
		}
	}

	public void cancelAppointment() {
		if (mApptActionAlertDialog == null) {
			mApptActionAlertDialog = new AttendeeAlertDialog(this, 0, null, R.string.cancel_appt_button, R.string.cancel_appointment_alert_message, "", 0, R.string.yes_button, R.string.no_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only a yes listener is given; the no button gets null.
					performCancelOrDecline();
				}
			}, null);			
		}
	}
	
	private void performCancelOrDecline(){
		// Status 2 becomes 5 and any other status becomes 3. For example, a status-2 appointment
		// becomes 5, and 5 is the only status that shows the delete item.
		int newStatus = selectedAppointment.getStatus() == 2 ? 5 : 3;
		
		selectedAppointment.setStatus(newStatus);
		if (selectedAppointment.getType().equals(TYPE_PERSONAL)) {
			selectedAppointment.setHidden(true);
		}
		selectedAppointment.setDirty(true);
		ManagedObjectContext.getInstance().save();
		// Runs after the save so the updater sees the changed status.
		DataUpdater.getInstance().runOnce(); 
		finish();
	}
	
	/****************************************************************
	 * CALENDAR METHODS
	 *****************************************************************/

	@Override
	public void dataUpdateDidFinish(String notificationKey) {

	}
	
	@Override
	public void onCalendarEventAdded(long eventID) {
		Toast toast = Toast.makeText(this, R.string.toast_appointment_added_to_calendar, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		supportInvalidateOptionsMenu();

		// A stored id above zero makes onPrepareOptionsMenu show the remove item instead of the
		// add item.
		selectedAppointment.setCalendarEventId(eventID);
		selectedAppointment.setRecordDirty(true);
		ManagedObjectContext.getInstance().save();
	}
	
	@Override
	public void onCalendarEventRemoved() {
		Toast toast = Toast.makeText(this, R.string.toast_appointment_removed_from_calendar, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		supportInvalidateOptionsMenu();

		// Zero switches the menu back to the add item, because the check is strictly greater than
		// zero.
		selectedAppointment.setCalendarEventId(0);
		selectedAppointment.setRecordDirty(true);
		ManagedObjectContext.getInstance().save();
	}
	
	@Override
	public void onCalendarEventError(int errorCode) {
		// Every error code shows the same message.
		int toastMessage = R.string.unable_to_find_calendar;
		Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		supportInvalidateOptionsMenu();	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// With status 2 and no calendar id, cancel, add-to-calendar and edit show and delete
		// hides; with status 5 only delete shows among these.
		menu.findItem(R.id.cancel_appt_menu_item).setVisible(selectedAppointment.getStatus() == 2);
		menu.findItem(R.id.delete_appt_menu_item).setVisible(selectedAppointment.getStatus() == 5);

		// Only one of the two calendar items is set here; the other keeps the visibility it
		// already had.
		menu.findItem(selectedAppointment.getCalendarEventId() > 0 ? R.id.remove_from_calendar_menu_item : R.id.add_to_calendar_menu_item ).setVisible(selectedAppointment.getStatus() == 2);
		if (AttendeeApp.isUserAuthenticated()) {	
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		}
		
		menu.findItem(R.id.home_menu_item).setVisible(true);
		// need camera to use barcode functionality
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && AttendeeApp.isUserAuthenticated() && AttendeeApp.isMyExhibitorEnabled()) {
			menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
		}
		
		menu.findItem(R.id.icon_help_menu_item).setVisible(true);
		menu.findItem(R.id.edit_appt_menu_item).setVisible(selectedAppointment.getStatus() == 2 ? true : false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		// Clearing the dialog reference lets delete and cancelAppointment create their dialog
		// again on each selection.
		mApptActionAlertDialog = null;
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
	
			case R.id.settings_menu_item:
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
	
			case R.id.home_menu_item:
				intent = new Intent(this, DashboardActivity.class);
				// Clears the activities above the dashboard and then finishes this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
	
			case R.id.scan_exhibitors_menu_item:
				intent = new Intent(this, CaptureActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("HOME_TITLE", item.getTitle());
				startActivityForResult(intent, GET_CODE);
				break;
				
			case R.id.delete_appt_menu_item:
				delete();
				break;

			case R.id.edit_appt_menu_item:
				intent = new Intent(this, AddPersonalAppointmentActivity.class);
				// The edit screen gets the appointment id under "appointment_id", not the
				// "personal_appointment_id" extra this screen reads.
				intent.putExtra("appointment_id", selectedAppointment.getID());
				startActivityForResult(intent, GET_CODE);
				break;

			case R.id.cancel_appt_menu_item:
				cancelAppointment();
				break;

			case R.id.icon_help_menu_item:
				intent = new Intent(this, IconsHelpActivity.class);
				intent.putExtra("resourceId", R.drawable.img_help_appt_details);
				startActivity(intent);
				break;
	
			default:
				break;
		}

		return true;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_CODE) {
			if (resultCode == RESULT_OK) {
				// The result intent's action string is shown as the toast text.
				Toast toast = Toast.makeText(this, data.getAction(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				
				// Reloads the appointment so edits made on the other screen appear.
				populateViews();

			}

		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateSponsor() {
		// With no sponsor the banner is hidden. With one sponsor it is shown once. With more, the
		// timer fires at once and then every banner_rotation_duration milliseconds.
		displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
		if (displayedSponsor != null) {
			bannerRunnable = new Runnable() {

				@Override
				public void run() {
					displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
					displayBanner();
				}
			};

			TimerTask fetchTask = new TimerTask() {

				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so the view change is posted to
					// the view instead of made here.
					adImageView.post(bannerRunnable);
				}
			};

			if (SponsorsManager.getInstance().getSponsorCount() > 1) {

				// The null check stops a second timer from starting if this runs again before
				// onPause clears the field.
				if (timer == null) {
					timer = new Timer();
					timer.schedule(fetchTask, 0, getResources().getInteger(R.integer.banner_rotation_duration));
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
			// The sponsor's own banner image is shown if loading from the server location fails.
			adImageView.setErrorImage(displayedSponsor.getBannerImage());
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart() {
		// A screen view is sent on every start, not only on first creation.
		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.personal_event_track_screen));
		super.onStart();
	}
}
