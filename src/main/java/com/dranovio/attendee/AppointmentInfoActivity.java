/*
 * Shows one stored appointment with an exhibitor and lets the attendee act on it from the options
 * menu. Each onResume reloads the appointment by the "appointment_id" intent extra, marks it read,
 * fills the views and sets five enabled flags from its status code. onPrepareOptionsMenu turns
 * those flags and the stored calendar event id into visible menu items. Accept, decline, cancel,
 * delete and the new-time chain of date, time and duration dialogs write changes through the
 * shared ManagedObjectContext, and the status changes also ask DataUpdater to run once. Calendar
 * add and remove go through CalendarManager, whose callbacks store the event id, and a Timer
 * rotates sponsor banners while the screen is in front.
 */
package com.dranovio.attendee;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.calendar.OnCalendarEventListener;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.GothamDatePickerDialog;
import com.dranovio.attendee.ui.GothamTimePickerDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.DataUpdater;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.NumberPicker;
import org.holoeverywhere.widget.TimePicker;

public class AppointmentInfoActivity extends CSAMenuActivity implements OnCalendarEventListener {
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; proposing a new time opens them
	 * in the order date, time, duration.
	 */
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	static final int DURATION_DIALOG_ID = 2;
	/**
	 * Menu visibility flags, recomputed from the status by updateAppointmentTimeFields and read by
	 * onPrepareOptionsMenu.
	 */
	private boolean proposeNewTimeEnabled;
	private boolean acceptEnabled;
	private boolean rejectEnabled;
	private boolean cancelEnabled;
	private boolean deleteEnabled;
	/**
	 * Reloaded from the store on every onResume, so changes saved elsewhere are picked up when the
	 * screen returns.
	 */
	private Appointment selectedAppointment;
	private FadeInNetworkImageView adImageView=null;
	/**
	 * Posted to the banner view's UI thread by the timer task; onPause sets it to null and cancels
	 * the timer.
	 */
	private Runnable bannerUpdater=null;
	/**
	 * Created only when more than one sponsor exists and only if none is running, so repeated
	 * onResume calls don't stack timers.
	 */
	private Timer timer;
	private GothamDatePickerDialog datePickerDialog;
	/**
	 * Date chosen in the date dialog, held until the duration dialog's Save builds the new start
	 * time; the month is zero-based, as the picker and Calendar use it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private GothamTimePickerDialog timePickerDialog;
	private NumberPicker durationSpinner;
	private AlertDialog durationDialog;
	/**
	 * Labels shown by the duration picker; its index 0 to 3 selects one of these, which is parsed
	 * as minutes when saved.
	 */
	String[] displayDurations = { "15", "30", "45", "60" };
	protected String mDuration;
	private int mHour;
	private int mMinute;
	AttendeeAlertDialog mCalendarAlertDialog;

	AlertDialog alert = null;
	/**
	 * Set to null at the start of each menu selection, because cancelAppointment, delete and
	 * decline only build a new dialog while it is null.
	 */
	AttendeeAlertDialog mApptActionAlertDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.appointment_info_2);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Banner rotation starts before the views are filled; onPause stops it again.
		updateSponsor();
		populateViews();
	}
	
	@Override
	protected void onPause(){
		// Stops rotation while paused. The timer is set to null so the next onResume schedules a
		// fresh one, since a cancelled java.util.Timer can't take new tasks.
		bannerUpdater=null;
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		super.onPause();
	}
	
	private void populateViews() {
		// Looks the appointment up with a predicate string built from the id extra, -1 when the
		// extra is absent, and uses the first match.
		long appointmentID = getIntent().getLongExtra("appointment_id", -1);
		selectedAppointment = (Appointment)ManagedObjectContext.getInstance().getAllAppointmentsThatMatchPredicate("id=" + appointmentID, null, true).get(0);
		
		//Mark as read
		selectedAppointment.setRead(true);
		selectedAppointment.setRecordDirty(true);
		
		// Saving here persists the read flag on every resume, before any view is filled.
		ManagedObjectContext.getInstance().save();
		
		Exhibitor appointmentExhibitor = selectedAppointment.getExhibitor();
		
		TextView exhibitorNameTextView = (TextView)findViewById(R.id.appointment_name_text_view);
		exhibitorNameTextView.setText(appointmentExhibitor.getName());
		
		// Put the booth number into a 'button'
		Button locationButton = (Button) findViewById(R.id.appointment_location_button);
		locationButton.setText(getString(R.string.booth_number_label) + " " + appointmentExhibitor.getLocation());
		ActionBar ab = getSupportActionBar();
		ab.setTitle("Appointment - " + selectedAppointment.getExhibitor().getName());
		getSupportActionBar().setLogo(R.drawable.icon);
		
		// Status-dependent fields and the menu flags are filled last, after the exhibitor fields.
		updateAppointmentTimeFields();
	}

	private void updateAppointmentTimeFields() {
		TextView appointmentDateTextView = (TextView)findViewById(R.id.appointment_date_text_view);
		// The date text comes from the stored date string rather than from getDateTime, so the
		// proposal listener rebuilds that string whenever it moves the start.
		appointmentDateTextView.setText(selectedAppointment.getDateString());
		
		TextView appointmentTimeTextView = (TextView)findViewById(R.id.appointment_time_text_view);
		// Start and end are formatted separately, joined by a dash and followed by the show's time
		// zone for the start date.
		appointmentTimeTextView.setText(AttendeeApp.formatTime(selectedAppointment.getDateTime()) + " - " +
				AttendeeApp.formatTime(selectedAppointment.getEndDateTime()) + " " + AttendeeApp.getShowTimeZoneForDisplay(selectedAppointment.getDateTime()));
		
		TextView appointmentStatusTextView = (TextView)findViewById(R.id.appointment_status_text_view);
		ImageView appointmentStatusImage = (ImageView)findViewById(R.id.appointment_confirmation_icon);
		
		TextView awaitingResponseFromExhibitorLabel = (TextView)findViewById(R.id.awaiting_response_label);
		
		// Status codes 0 to 6 map to label, icon and allowed actions. The enabled flags are
		// cleared here and then set for the current status.
		proposeNewTimeEnabled = false;
		acceptEnabled = false;
		rejectEnabled = false;
		cancelEnabled = false;
		deleteEnabled = false;
		// A code outside 0 to 6 leaves all five flags false and keeps the label, icon and awaiting
		// text as they were.
		switch (selectedAppointment.getStatus()) {
		case 0 :
			// Needs approval is the only status that offers accept and reject.
			proposeNewTimeEnabled = true;
			rejectEnabled = true;
			acceptEnabled = true;
			appointmentStatusTextView.setText(R.string.appointment_status_needs_approval);
			appointmentStatusImage.setImageResource(R.drawable.ico_question_mark);
			awaitingResponseFromExhibitorLabel.setVisibility(View.GONE);
			break;
		case 1 : 
			// Pending: the awaiting-response label ends up visible, because the second visibility
			// call wins.
			cancelEnabled = true;
			proposeNewTimeEnabled = true;
			appointmentStatusTextView.setText(R.string.appointment_status_pending);
			appointmentStatusImage.setImageResource(R.drawable.ico_question_mark);
			awaitingResponseFromExhibitorLabel.setVisibility(View.GONE);
			awaitingResponseFromExhibitorLabel.setVisibility(View.VISIBLE);
			break;
		case 2 : 
			// Confirmed (2) is also the only status for which onPrepareOptionsMenu shows a
			// calendar item.
			cancelEnabled = true;
			proposeNewTimeEnabled = true;
			appointmentStatusTextView.setText(R.string.appointment_status_confirmed);
			appointmentStatusImage.setImageResource(R.drawable.ico_checkmark_green);
			awaitingResponseFromExhibitorLabel.setVisibility(View.GONE);
			break;
		case 3 : 
			// Codes 3 and 4 both read as declined, and codes 5 and 6 as cancelled; each of them
			// allows only delete.
			deleteEnabled = true;
			appointmentStatusTextView.setText(R.string.appointment_status_declined);
			appointmentStatusImage.setImageResource(R.drawable.ico_x_red);
			awaitingResponseFromExhibitorLabel.setVisibility(View.GONE);
			break;
		case 4 : 
			deleteEnabled = true;
			appointmentStatusTextView.setText(R.string.appointment_status_declined);
			appointmentStatusImage.setImageResource(R.drawable.ico_x_red);
			awaitingResponseFromExhibitorLabel.setVisibility(View.GONE);
			break;
		case 5 : 
			deleteEnabled = true;
			appointmentStatusTextView.setText(R.string.appointment_status_cancelled);
			appointmentStatusImage.setImageResource(R.drawable.ico_x_red);
			awaitingResponseFromExhibitorLabel.setVisibility(View.GONE);
			break;
		case 6 : 
			deleteEnabled = true;
			appointmentStatusTextView.setText(R.string.appointment_status_cancelled);
			appointmentStatusImage.setImageResource(R.drawable.ico_x_red);
			awaitingResponseFromExhibitorLabel.setVisibility(View.GONE);
			break;
		}
	}

	public void cancelAppointment() {
		// Yes runs performCancelOrDecline; No is given no listener.
		if (mApptActionAlertDialog == null) {
			mApptActionAlertDialog = new AttendeeAlertDialog(this, 0, null,
					R.string.cancel_appt_button, R.string.cancel_appointment_alert_message, "", 
					0, R.string.yes_button, R.string.no_button,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							performCancelOrDecline();
						}
		
					}, null);
		}
	}

	public void goToBooth(View goToBoothButton) {
		// Passes the exhibitor's UID, not the booth text shown on the button.
		Intent intent = new Intent(this, MapsActivity.class);
		Bundle intentExtras = new Bundle();
		intentExtras.putString("MAPS_LOCATE_ORG_ID", selectedAppointment.getExhibitor().getUID());
		intent.putExtras(intentExtras);
		startActivity(intent);
	}
	
	private void removeEventCal() {
		// The tracking label replaces the (opd_id) placeholder with the UID, or with " New
		// Appointment" when the appointment has none yet.
		AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category),
				getString(R.string.button_press_action),
				getString(R.string.remove_from_calendar_track_button).replace("(opd_id)", (selectedAppointment.getUID() == null ? " New Appointment" : selectedAppointment.getUID())));
		// show dialog
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The same listener handles both buttons, so only the positive one removes the
				// event.
				if(DialogInterface.BUTTON_POSITIVE==which){
					// The activity registers as listener, so onCalendarEventRemoved clears the
					// stored id and refreshes the menu.
					CalendarManager cm = new CalendarManager(AppointmentInfoActivity.this);
					cm.setOnCalendarEventListener(AppointmentInfoActivity.this);
					cm.removeEventFromCalendar(selectedAppointment.getCalendarEventId());
				}
			}
		};
		// One listener is given for both buttons, and it acts only on BUTTON_POSITIVE.
		mCalendarAlertDialog = new AttendeeAlertDialog(this, 0, null,
				R.string.remove_appointment_alert_title, R.string.remove_appointment_alert_message, "",
				0, R.string.remove_btn_text, R.string.cancel_button_title, listener, listener);
	}
	
	private void addEventCal() {
		// Same tracking label rule as removeEventCal, using the add button's string.
		AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category),
				getString(R.string.button_press_action),
				getString(R.string.add_to_calendar_track_button).replace("(opd_id)", (selectedAppointment.getUID() == null ? " New Appointment" : selectedAppointment.getUID())));
		// show dialog
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cancel button shares this listener and does nothing.
				if(DialogInterface.BUTTON_POSITIVE==which){
					CalendarManager cm = new CalendarManager(AppointmentInfoActivity.this);
					// This deprecated getDrawable call is why the listener suppresses deprecation
					// warnings.
					cm.setDialogIcon(getResources().getDrawable(R.drawable.icon_notification));
					cm.setOnCalendarEventListener(AppointmentInfoActivity.this);
					dialog.dismiss();
					// Passes the show time zone, the calendar dialog held in mCalendarAlertDialog
					// and the current stored event id. The id itself is not taken from this return
					// value; it is stored when onCalendarEventAdded fires.
					if(cm.addEventToCalendar(selectedAppointment.getExhibitor().getName(), 
							selectedAppointment.getExhibitor().getDescription(), 
							selectedAppointment.getLocation(),  
							selectedAppointment.getDateTime().getTime(), 
							selectedAppointment.getEndDateTime().getTime(), 
							TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()), 
							mCalendarAlertDialog.dialog, 
							selectedAppointment.getCalendarEventId())>0 &&
						(selectedAppointment.getCalendarEventId()<=0)){
						
					}
				}
			}
		};
		// Reassigned on each call, so the field holds the latest calendar dialog, which the add
		// listener reads only when its button is pressed.
		mCalendarAlertDialog = new AttendeeAlertDialog(AppointmentInfoActivity.this, 0, null,
				R.string.add_calendar_event_alert_title, R.string.add_calendar_event_alert_message, "",
				0, R.string.add, R.string.cancel_button_title, listener, listener);
	}

	public void delete() {
		if (mApptActionAlertDialog == null) {
			mApptActionAlertDialog = new AttendeeAlertDialog(this, 0, null,
					R.string.delete_appointment_alert_title, R.string.delete_appointment_alert_message, "",
					0, R.string.yes_button, R.string.no_button,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Delete hides the record locally and marks it dirty; it leaves the
							// status alone and does not call DataUpdater, and then the screen
							// closes.
							selectedAppointment.setHidden(true);
							selectedAppointment.setRecordDirty(true);
							
							ManagedObjectContext.getInstance().save();
							AppointmentInfoActivity.this.finish();
						}
		
					}, null);
		}
	}

	public void decline() {
		if (mApptActionAlertDialog == null) {
			mApptActionAlertDialog = new AttendeeAlertDialog(this, 0, null,
					R.string.decline_appointment_alert_title, R.string.decline_appointment_alert_message, "",
					0, R.string.yes_button, R.string.no_button,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							performCancelOrDecline();
						}
		
					}, null);
		}
	}

	public void accept() {
		// Sets the confirmed code and saves, then requests one data update run and redraws the
		// status fields and flags.
		selectedAppointment.setStatus(2);	// confirmed
		selectedAppointment.setDirty(true);
		
		ManagedObjectContext.getInstance().save();
		DataUpdater.getInstance().runOnce();
		
		updateAppointmentTimeFields();
	}

	public void newTime() {
		// showDialog builds the date dialog through onCreateDialog the first time, storing it in
		// datePickerDialog, so the field is set before its buttons are styled; later calls reuse
		// the same dialog.
		showDialog(DATE_DIALOG_ID);
		
		Button pButton = datePickerDialog.getButton(Dialog.BUTTON_POSITIVE);
		pButton.setBackgroundResource(R.drawable.actionbar_item_background);
		
		Button nButton = datePickerDialog.getButton(Dialog.BUTTON_NEGATIVE);
		nButton.setBackgroundResource(R.drawable.actionbar_item_background);
		
		TextView  mTitleView = (TextView) datePickerDialog.findViewById(R.id.alertTitle);
		mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));
		View divider = datePickerDialog.findViewById(R.id.titleDivider);
		divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));
	}
	
	/**
	 * Second step of proposing a time: stores the chosen date and opens the time dialog, styling
	 * it the same way newTime styles this one.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			showDialog(TIME_DIALOG_ID);
			
			Button pButton = timePickerDialog.getButton(Dialog.BUTTON_POSITIVE);
			pButton.setBackgroundResource(R.drawable.actionbar_item_background);
			
			Button nButton = timePickerDialog.getButton(Dialog.BUTTON_NEGATIVE);
			nButton.setBackgroundResource(R.drawable.actionbar_item_background);
			
			TextView  mTitleView = (TextView) timePickerDialog.findViewById(R.id.alertTitle);
			mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));
			View divider = timePickerDialog.findViewById(R.id.titleDivider);
			divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));
		}
	};

	/**
	 * Third step: stores hour and minute and opens the duration dialog, whose Save button
	 * completes the proposal.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			showDialog(DURATION_DIALOG_ID);
			
			Button pButton = durationDialog.getButton(Dialog.BUTTON_POSITIVE);
			pButton.setBackgroundResource(R.drawable.actionbar_item_background);
			
			Button nButton = durationDialog.getButton(Dialog.BUTTON_NEGATIVE);
			nButton.setBackgroundResource(R.drawable.actionbar_item_background);
			
			TextView  mTitleView = (TextView) durationDialog.findViewById(R.id.alertTitle);
			mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));
			View divider = durationDialog.findViewById(R.id.titleDivider);
			divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));
		}

	};

	private void performCancelOrDecline() {
		// set the status to DECLINED by ATTENDEE or CANCELLED by ATTENDEE
		int i = (selectedAppointment.getStatus() == 2 ? 5 : 3);
		selectedAppointment.setStatus(i);
		selectedAppointment.setDirty(true);
		
		ManagedObjectContext.getInstance().save();
		DataUpdater.getInstance().runOnce();
		finish();
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}
	
	@Override
	public void onCalendarEventAdded(long eventID) {
		Toast toast = Toast.makeText(this, R.string.toast_appointment_added_to_calendar, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		this.supportInvalidateOptionsMenu();
		selectedAppointment.setCalendarEventId(eventID);
		selectedAppointment.setRecordDirty(true);
		ManagedObjectContext.getInstance().save();
	}

	@Override
	public void onCalendarEventRemoved() {
		Toast toast = Toast.makeText(this, R.string.toast_appointment_removed_from_calendar, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		this.supportInvalidateOptionsMenu();
		// Zero counts as no event, since the menu tests above 0 for remove and 0 or less for add.
		selectedAppointment.setCalendarEventId(0);
		selectedAppointment.setRecordDirty(true);
		ManagedObjectContext.getInstance().save();
	}

	@Override
	public void onCalendarEventError(int reason) {
		// Every error reason shows the same message; the reason code isn't used.
		Toast toast = Toast.makeText(this, R.string.unable_to_find_calendar, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		
		this.supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs again after each supportInvalidateOptionsMenu, so the five flags must already match
		// the current status.
		super.onPrepareOptionsMenu(menu);
	
		menu.findItem(R.id.propose_new_time_menu_item).setVisible(proposeNewTimeEnabled);
		menu.findItem(R.id.accept_appt_menu_item).setVisible(acceptEnabled);
		menu.findItem(R.id.cancel_appt_menu_item).setVisible(cancelEnabled);
		menu.findItem(R.id.delete_appt_menu_item).setVisible(deleteEnabled);
		menu.findItem(R.id.reject_appt_menu_item).setVisible(rejectEnabled);
	
		// Calendar items are shown only for confirmed appointments (status 2); which item is
		// shown depends on whether an event id above 0 is stored.
		menu.findItem(R.id.remove_from_calendar_menu_item).setVisible(selectedAppointment.getStatus()==2 && selectedAppointment.getCalendarEventId()>0);
		menu.findItem(R.id.add_to_calendar_menu_item).setVisible(selectedAppointment.getStatus()==2 && selectedAppointment.getCalendarEventId()<=0);
		
		// Settings is only ever made visible here, never hidden.
		if (AttendeeApp.isUserAuthenticated()) {
			menu.findItem(R.id.settings_menu_item).setVisible(true);			
		}
		// You can always get to Home if you're in here
		menu.findItem(R.id.home_menu_item).setVisible(true);
		
		// Only show the My Exhibitors scanner menu if you have a camera AND
		// are authenticated, AND that option is enabled for your attendee
		if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && AttendeeApp.isUserAuthenticated() && AttendeeApp.isMyExhibitorEnabled()) {
			menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
		}
		menu.findItem(R.id.icon_help_menu_item).setVisible(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Set to null first so the cancel, delete and decline handlers build a fresh confirmation
		// each time.
		mApptActionAlertDialog = null;
	    switch (item.getItemId()) {
	    case android.R.id.home : {
	            Intent sessionsIntent = new Intent(this, ScheduleActivity.class);
	            // CLEAR_TOP with NEW_TASK returns to an existing schedule screen instead of
	            // stacking another one, and this screen then finishes.
	            sessionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);	           
	            startActivity(sessionsIntent);
	            
	            // Finish 'this'
	            this.finish();
	        }
	        break;   
	        
	    case R.id.add_to_calendar_menu_item: {
	    	addEventCal();
	        }
	        break;
		case R.id.remove_from_calendar_menu_item: {
			// No break follows, so control falls into default, which only breaks.
			removeEventCal();
		}
	    default:
	        break;
	    
	    case R.id.settings_menu_item: {
	        // Load the Settings activity
	    	Intent settingsIntent = new Intent(this, SettingsActivity.class);	
			startActivity(settingsIntent);
	        }
	        break;
	    
	    case R.id.home_menu_item: {
	            // Load the Home activity
	            Intent homeIntent = new Intent(this, DashboardActivity.class);
	            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                    Intent.FLAG_ACTIVITY_CLEAR_TOP);	           
	            startActivity(homeIntent);
	            
	            // Finish 'this'
	            this.finish();
	        }
	        break;
	        
	    case R.id.scan_exhibitors_menu_item: {
	            // Load the Scan QRC activity
	            Intent qrcIntent = new Intent(this, CaptureActivity.class);
	            qrcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            // Pass the menu item title along
	            qrcIntent.putExtra("HOME_TITLE", item.getTitle());
	            // The menu title is passed along as HOME_TITLE, and the scanner starts with
	            // request code 0.
	            startActivityForResult(qrcIntent, 0);
	        }
	        break;
	        
	    case R.id.propose_new_time_menu_item: {
	        	newTime();
	        }
	        break;
	        
	    case R.id.delete_appt_menu_item: {
	        	delete();
	        }
	        break;
	        
	    case R.id.cancel_appt_menu_item: {
	        	cancelAppointment();
	        }
	        break;
	        
	    case R.id.reject_appt_menu_item: {
	        	decline();
	        }
	        break;
	        
	    case R.id.accept_appt_menu_item: {
	        	accept();
	        }
	        break;
	        
	    case R.id.icon_help_menu_item: {
	        	Intent iconHelpIntent = new Intent(this, IconsHelpActivity.class);
	        	// The help screen receives the drawable id of the image to show for appointment
	        	// details.
	        	iconHelpIntent.putExtra("resourceId", R.drawable.img_help_appt_details);
	        	startActivity(iconHelpIntent);
	        }
	        break;
	    }
	    return true;
	}
	
	private void updateSponsor(){
        // Each getNextSponsor call advances the rotation; a null first result hides the banner
        // view.
        displayedSponsor = SponsorsManager.getInstance().getNextSponsor();

        if(displayedSponsor!=null){
	        bannerUpdater = new Runnable() {
				public void run() {
					displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
					displayBanner();
				}
			};
			
			TimerTask task = new TimerTask() {
				public void run() { 
					// TimerTask runs on the timer's background thread, so the banner change is
					// posted to the view's UI thread.
					adImageView.post(bannerUpdater); 
				}
			};
	
	        // With one sponsor no timer is made and the banner is shown once; with several, the
	        // timer's runnable fetches and shows the next sponsor on every tick.
	        if(SponsorsManager.getInstance().getSponsorCount() > 1){
	        	/* We have more than one sponsor, so
	        	 * Rotate through sponsors every 'x' secs
	        	 */
	        	if(timer==null){
		        	timer=new Timer();
		        	// The first tick has no delay, so a banner shows at once, and later ticks come
		        	// every banner_rotation_duration milliseconds.
		        	timer.schedule(task, 0, getResources().getInteger(R.integer.banner_rotation_duration));
	        	}
	        }else{
	        	/* Only one sponsor, so just display them */
	        	displayBanner();
	        }
        }else{
        	adImageView.setVisibility(View.GONE);
        }
	}
	
	private void displayBanner(){
		// Set the url to the ad image location
		if(displayedSponsor != null){
			adImageView.setVisibility(View.VISIBLE);
			// The server image loads through the app's shared image loader, and the sponsor's
			// banner image is set as the error image if loading fails.
			adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
			adImageView.setErrorImage(displayedSponsor.getBannerImage());
		}else{
			adImageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    	case TIME_DIALOG_ID:
	    		// The initial time is the appointment start. Managed dialogs are built once per
	    		// id, so later proposals on this screen start from the value taken the first time.
	    		Calendar initialDate = AttendeeCalendar.getNewCalendar();
	    		initialDate.setTime(selectedAppointment.getDateTime());
	    		timePickerDialog = new GothamTimePickerDialog(AppointmentInfoActivity.this, mTimeSetListener, 
	    				initialDate.get(Calendar.HOUR_OF_DAY),
	    				initialDate.get(Calendar.MINUTE),
	    				false);
	    		return timePickerDialog;

	        case DATE_DIALOG_ID:
	        	// Bounds of the appointment window come from the Settings preferences; -1 marks a
	        	// missing bound, which then stays null.
	        	SharedPreferences settings = getSharedPreferences("Settings", 0);
	    		long appointmentStartDate = settings.getLong("appointmentStartDate", -1);
	    		long appointmentEndDate = settings.getLong("appointmentEndDate", -1);
	    		Calendar now = AttendeeCalendar.getNewCalendar();
	        	
	        	Date minDate = null;
	        	Calendar minCalendar = null;
	        	Date maxDate = null;
	        	Calendar maxCalendar = null;
	        	if(appointmentStartDate!=-1){
	        		minDate = AttendeeApp.gmtDateFromAppDate(AttendeeCalendar.getDate(appointmentStartDate));
	        		minCalendar = AttendeeCalendar.getNewCalendar();
	        		minCalendar.setTime(minDate);
	        	}
	        	if(appointmentEndDate!=-1){
	        		maxDate = AttendeeApp.gmtDateFromAppDate(AttendeeCalendar.getDate(appointmentEndDate));
	        		maxCalendar = AttendeeCalendar.getNewCalendar();
	        		maxCalendar.setTime(maxDate);
	        	}

	        	// Don't allow picking a date in the past while inside the appointment window
	        	if(now.after(minCalendar) && now.before(maxCalendar)) minCalendar.setTime(now.getTime());
	        	
	        	Calendar apptDate = AttendeeCalendar.getNewCalendar();
	        	apptDate.setTime(selectedAppointment.getDateTime());
	        	// Opens on the appointment's current date, limited by the min and max calendars
	        	// built above.
	        	datePickerDialog = new GothamDatePickerDialog(this, mDateSetListener, 
	        			apptDate.get(Calendar.YEAR), apptDate.get(Calendar.MONTH), 
	        			apptDate.get(Calendar.DATE), minCalendar, maxCalendar, "Request Exhibitor Appointment:");
	            return datePickerDialog;

	        case DURATION_DIALOG_ID:
	            LayoutInflater inflater = (LayoutInflater) this
	                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	            View layout = inflater.inflate(R.layout.duration_number_picker, null);
	            
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setView(layout);
	            // Both buttons share the listener field below, which acts only on the positive
	            // one.
	            builder.setPositiveButton("Save", listener);
	            builder.setNegativeButton("Cancel", listener);

	            durationDialog = builder.create();
	            durationDialog.setTitle("Duration");

	            durationSpinner = (NumberPicker) layout
	                    .findViewById(R.id.duration_minutes);
	            durationSpinner.setDisplayedValues(displayDurations);
	            // The range 0 to 3 matches the four entries of displayDurations; the picker value
	            // is an index, not minutes.
	            durationSpinner.setMaxValue(3);
	            durationSpinner.setMinValue(0);

	            return durationDialog;
	    }
	    // Any other id yields no dialog.
	    return null;
	}
	
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				// Example: index 1 gives "30", so the end is set 30*60*1000 = 1,800,000 ms after
				// the start.
				mDuration = displayDurations[(int) durationSpinner.getValue()];
				// Starts from a new calendar and overwrites date, hour and minute; seconds and
				// milliseconds keep whatever that calendar held.
				Calendar calendar = AttendeeCalendar.getNewCalendar();
				calendar.set(Calendar.HOUR_OF_DAY, mHour);
				calendar.set(Calendar.MINUTE, mMinute);
				calendar.set(Calendar.DAY_OF_MONTH, mDay);
				calendar.set(Calendar.MONTH, mMonth);
				calendar.set(Calendar.YEAR, mYear);
				selectedAppointment.setDateTime(calendar.getTime());
				selectedAppointment.setEndDateTime(AttendeeCalendar.getDate(calendar.getTime().getTime() + (Integer.parseInt(mDuration)*60*1000)));
				// A proposal sets the pending code 1 whatever the status was, which moves the menu
				// to cancel and propose.
				selectedAppointment.setStatus(1);
				selectedAppointment.setDirty(true);
				// The date string is rebuilt here because updateAppointmentTimeFields displays it
				// instead of formatting the date.
				selectedAppointment.setDateString(android.text.format.DateFormat.format("E, MMM dd, yyyy", calendar.getTime()).toString());
			
				ManagedObjectContext.getInstance().save();
				DataUpdater.getInstance().runOnce();
				AppointmentInfoActivity.this.supportInvalidateOptionsMenu();
				
				// populateViews reloads the appointment from the store, marks it read again and
				// refreshes every field.
				populateViews();
			}
		}
	};
	
	@Override
	protected void onStart() {
		// The screen view is reported before the superclass onStart runs.
		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.exhibitor_appt_track_screen));
		super.onStart();
	}
}
