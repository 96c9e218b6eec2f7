/*
 * Lets the user create a personal appointment or edit an existing one by entering a title and
 * description and picking a date, a start time and an end time, then saves it locally and sends it
 * to the server. Each picker writes into the shared mYear/mMonth/mDay/mHour/mMinute fields. The
 * update*Display methods turn those fields into the startApptTime and endApptTime millisecond
 * values that editEvent or addNewEvent store. On its first resume the form is filled from the
 * "appointment_id" intent extra and the show dates kept in the "Settings" preferences. While
 * resumed, a timer can rotate sponsor banners.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.GothamDatePickerDialog;
import com.dranovio.attendee.ui.GothamTimePickerDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.SetAppointmentsWebAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.NumberPicker;
import org.holoeverywhere.widget.TimePicker;

public class AddPersonalAppointmentActivity extends CSAMenuActivity {


	/**
	 * Clickable text views that show the chosen date and times and open the matching picker
	 * dialogs; the two time views are looked up in onResume.
	 */
	TextView apptDatePickerSpinner;
	TextView apptStartTimePickerSpinner;
	/**
	 * Bound to the view with id apptDurationSpinner, but it shows and opens the end time.
	 */
	TextView appEndTimePickerSpinner;
	private NumberPicker durationSpinner;
	private EditText title;
	private EditText desc;

	/**
	 * Filled by saveEvent from the text fields just before editEvent or addNewEvent reads them.
	 */
	private String apptTitle;
	private String apptDescription;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	static final int DURATION_DIALOG_ID = 2;
	/**
	 * Epoch milliseconds that are saved as the appointment's start and end. The display update
	 * methods and the date listener recompute them.
	 */
	private long startApptTime;
	private long endApptTime;

	/**
	 * Start date and time being edited; mMonth is zero-based as in Calendar, and mHour is 0–23.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	List<String> freeHoursArr = new ArrayList<String>();
	List<String> freeMinutesArr = new ArrayList<String>();

	private final Callback callback = new Callback();


	/**
	 * Stays null in add mode; set in onResume when the intent carries a positive appointment id.
	 */
	private Appointment selectedAppointment;
	/**
	 * Created only when more than one sponsor exists; onPause cancels and nulls it so the next
	 * resume can build a fresh one.
	 */
	private Timer timer;

	/**
	 * Holds the selected appointment's start while its fields are copied into mYear..mMinute.
	 */
	private Calendar c;


	/**
	 * datePickerDialog and timePickerDialog are assigned in onCreateDialog; endtimePickerDialog
	 * may also be created by the start-time listener.
	 */
	private GothamDatePickerDialog datePickerDialog;
    private GothamTimePickerDialog timePickerDialog;
	private GothamTimePickerDialog endtimePickerDialog;

	/**
	 * Shared scratch value; both time display methods set it before building their text.
	 */
	private String am_pm = "";

	private FadeInNetworkImageView adImageView = null;

	private Runnable bannerRunnable = null;

	/**
	 * Stay null when the matching show date is missing from preferences; both are passed to the
	 * date picker as its bounds.
	 */
	Calendar minCalendar = null;
	Calendar maxCalendar = null;

	/**
	 * While true and editing, end-time defaults come from the stored end time. Picking a start
	 * time sets it to false, and after that the default is one minute after the start.
	 */
	private boolean timeEditFlag = true;

	/**
	 * Makes the form setup in onResume run once, so returning to the activity keeps the user's
	 * edits.
	 */
	private boolean formLoaded = false;

	private final class Callback implements NumberPicker.OnValueChangeListener {
		@Override
		public void onValueChange(final NumberPicker picker, final int oldVal,
				final int newVal) {
		}
	}


	/**
	 * Inflates the layout, configures the action bar and binds the text fields, the banner view
	 * and the date view. Click listeners are attached later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_personal_appt);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.add_personal_appt_label);
		getSupportActionBar().setLogo(R.drawable.icon);

		title = (EditText) this.findViewById(R.id.apptTitle);
		desc = (EditText) this.findViewById(R.id.apptDescription);

		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);

		apptDatePickerSpinner = (TextView) findViewById(R.id.apptDatePickerSpinner);

	}

	@Override
	protected void onResume(){
		super.onResume();
		// Listeners are set on every resume; the form, the selected appointment and the date
		// bounds are built from the intent and stored settings on the first resume only.
		apptDatePickerSpinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// showDialog calls onCreateDialog only the first time for this id, which stores
				// the dialog in datePickerDialog; later clicks reshow that same instance.
				showDialog(DATE_DIALOG_ID);

				// The dialog is already shown at this point, so its buttons and title views exist
				// and can be restyled.
				Button pButton = (Button) datePickerDialog.getButton(Dialog.BUTTON_POSITIVE);
				pButton.setBackgroundResource(R.drawable.actionbar_item_background);

				Button nButton = (Button) datePickerDialog.getButton(Dialog.BUTTON_NEGATIVE);
				nButton.setBackgroundResource(R.drawable.actionbar_item_background);

				TextView mTitleView = (TextView) datePickerDialog.findViewById(R.id.alertTitle);
				mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));

				View divider = datePickerDialog.findViewById(R.id.titleDivider);
				divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));
			}
		});

		apptStartTimePickerSpinner = (TextView) findViewById(R.id.apptStartTimePickerSpinner);
		apptStartTimePickerSpinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
				Button pButton = (Button) timePickerDialog.getButton(Dialog.BUTTON_POSITIVE);
				pButton.setBackgroundResource(R.drawable.actionbar_item_background);

				Button nButton = (Button) timePickerDialog.getButton(Dialog.BUTTON_NEGATIVE);
				nButton.setBackgroundResource(R.drawable.actionbar_item_background);

				TextView mTitleView = (TextView) timePickerDialog.findViewById(R.id.alertTitle);
				mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));

				View divider = timePickerDialog.findViewById(R.id.titleDivider);
				divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));
			}
		});

		// Opening this picker computes a default end time. When editing with the start untouched
		// it uses the stored end; otherwise it uses one minute after the start.
		appEndTimePickerSpinner = (TextView) findViewById(R.id.apptDurationSpinner);
		appEndTimePickerSpinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DURATION_DIALOG_ID);
				int minute;
				int hour;
				if(selectedAppointment!=null && timeEditFlag){
					Calendar apptTime = AttendeeCalendar.getNewCalendar();
					apptTime.setTime(selectedAppointment.getEndDateTime());
					hour = apptTime.get(Calendar.HOUR_OF_DAY);
					minute = apptTime.get(Calendar.MINUTE);
				}
				else {
					minute = mMinute;
					hour = mHour;
					// Worked rollover: 14:59 becomes 15:00, and 23:59 becomes 00:00 with no change
					// to the date fields.
					if (minute >= 59) {
						minute = 0;
						if (hour == 23) {
							hour = 0;
						} else {
							++hour;
						}
					} else {
						++minute;
					}
				}

				if(endtimePickerDialog == null)
					endtimePickerDialog = new GothamTimePickerDialog(AddPersonalAppointmentActivity.this, mEndTimeSetListener, hour, minute, false);
				else
					endtimePickerDialog.updateTime(hour, minute);

				endtimePickerDialog.setMin(hour, minute);
				Button pButton = (Button) endtimePickerDialog.getButton(Dialog.BUTTON_POSITIVE);
				pButton.setBackgroundResource(R.drawable.actionbar_item_background);

				Button nButton = (Button) endtimePickerDialog.getButton(Dialog.BUTTON_NEGATIVE);
				nButton.setBackgroundResource(R.drawable.actionbar_item_background);

				TextView mTitleView = (TextView) endtimePickerDialog.findViewById(R.id.alertTitle);
				mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));

				View divider = endtimePickerDialog.findViewById(R.id.titleDivider);
				divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));
			}
		});
		// On later resumes only the banner is restarted, because onPause cancelled its timer.
		if (formLoaded) {
			updateSponsor();
			return;
		}
		formLoaded = true;
		// Get the appointment that was selected to be showed.
		long appointmentID = getIntent().getLongExtra("appointment_id", -1);
		// The default of -1 and any non-positive id mean add mode; otherwise the first appointment
		// matching the id is loaded.
		if (appointmentID > 0)
			selectedAppointment = (Appointment) ManagedObjectContext.getInstance()
					.getAllAppointmentsThatMatchPredicate("id=" + appointmentID, null,
							true).get(0);


		// Retrieve the show's start and end dates, if they have been set
		SharedPreferences settings = getSharedPreferences(
				"Settings", MODE_PRIVATE);
		long appointmentStartDate= settings.getLong(
				"showStartDate", -1l);
		long appointmentEndDate = settings.getLong(
				"showEndDate", -1l);

		Calendar now = AttendeeCalendar.getNewCalendar();

		Date minDate = null;
		Date maxDate;

		// A stored value of -1 means the show date was never saved, which leaves that bound null.
		if(appointmentStartDate != -1l) {
			minDate = AttendeeCalendar.getDate(appointmentStartDate);
			minCalendar = AttendeeCalendar.getNewCalendar();
			minCalendar.setTime(minDate);
		}

		if(appointmentEndDate != -1l) {
			maxDate = AttendeeCalendar.getDate(appointmentEndDate);
			maxCalendar = AttendeeCalendar.getNewCalendar();
			maxCalendar.setTime(maxDate);
		}

		// The current moment is the default; the branches below override it.
		mYear = now.get(Calendar.YEAR);
		mMonth = now.get(Calendar.MONTH);
		mDay = now.get(Calendar.DAY_OF_MONTH);
		mHour = now.get(Calendar.HOUR_OF_DAY);
		mMinute = now.get(Calendar.MINUTE);

		// Calendar.before and Calendar.after return false for a null argument, so a missing bound
		// turns the check into a no-op. If the show has not started yet, the default becomes the
		// show's start.
		if(now.before(minCalendar)){
			now.setTime(minDate);
			mYear = now.get(Calendar.YEAR);
			mMonth = now.get(Calendar.MONTH);
			mDay = now.get(Calendar.DAY_OF_MONTH);
			mHour = now.get(Calendar.HOUR_OF_DAY);
			mMinute = now.get(Calendar.MINUTE);

		}
		// After the branch above, now equals minCalendar and this check fails. When today falls
		// inside the show, the lower bound for the date picker is moved up to now, so past show
		// days cannot be picked.
		if(now.after(minCalendar) && now.before(maxCalendar)){

			minCalendar.setTime(now.getTime());

			mYear = minCalendar.get(Calendar.YEAR);
			mMonth = minCalendar.get(Calendar.MONTH);
			mDay = minCalendar.get(Calendar.DAY_OF_MONTH);
			mHour = minCalendar.get(Calendar.HOUR_OF_DAY);
			mMinute = minCalendar.get(Calendar.MINUTE);

		}
		// After the show has ended, the default is the show's end moment.
		if(now.after(maxCalendar)){

			mYear = maxCalendar.get(Calendar.YEAR);
			mMonth = maxCalendar.get(Calendar.MONTH);
			mDay = maxCalendar.get(Calendar.DAY_OF_MONTH);
			mHour = maxCalendar.get(Calendar.HOUR_OF_DAY);
			mMinute = maxCalendar.get(Calendar.MINUTE);

		}

		/* get the current date */
		c = AttendeeCalendar.getNewCalendar();

		// In edit mode the stored start overrides every default chosen above.
		if (this.selectedAppointment != null) {
			this.title.setText(selectedAppointment.getTitle());
			this.desc.setText(selectedAppointment.getDescription());
			c.setTime(selectedAppointment.getDateTime());
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);

			Log.i("V3", "((---------------While initializing: " + mYear + "/"
					+ mMonth + "/" + mDay + "/" + mHour + "/" + mMinute);
		}

		// display the current date
		updateDateDisplay();
		// Both calls set startApptTime. The end call passes 0, 0, which updateEndTimeDisplay
		// treats as a request to derive a default end, so a chosen end of 00:00 is handled the
		// same way.
		updateTimeDisplay();
		updateEndTimeDisplay(0, 0);
		updateSponsor();

	}

	@Override
	protected void onPause() {
		bannerRunnable = null;
		// Stops banner rotation while the activity is not visible; updateSponsor only schedules a
		// timer when this field is null.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();

	}

	/**
	 * Builds each picker from the current field values. Managed dialogs call this once per id, and
	 * the end-time listener also refreshes the end picker's time on every click.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// open a new date picker dialog.
			// it's onDateSet method will handle when the
			// date is chosen
			this.datePickerDialog = new GothamDatePickerDialog(AddPersonalAppointmentActivity.this,
					mDateSetListener, mYear, mMonth, mDay, minCalendar, maxCalendar, "Set Event: ");

			return datePickerDialog;
		case TIME_DIALOG_ID:
			this.timePickerDialog = new GothamTimePickerDialog(AddPersonalAppointmentActivity.this,
					mTimeSetListener, mHour, mMinute, false);
			return timePickerDialog;
		// Same default end rule as the end-time click listener, so the first opening and later
		// openings agree.
		case DURATION_DIALOG_ID:
			int minute;
			int hour;

			if (selectedAppointment != null && timeEditFlag) {
				Calendar apptTime = AttendeeCalendar.getNewCalendar();
				apptTime.setTime(selectedAppointment.getEndDateTime());
				hour = apptTime.get(Calendar.HOUR_OF_DAY);
				minute = apptTime.get(Calendar.MINUTE);
			} else {
				minute = mMinute;
				hour = mHour;
				if (minute >= 59) {
					minute = 0;
					if (hour == 23) {
						hour = 0;
					} else {
						++hour;
					}
				} else {
					++minute;
				}
			}

			if(endtimePickerDialog == null)
				endtimePickerDialog = new GothamTimePickerDialog(AddPersonalAppointmentActivity.this, mEndTimeSetListener, hour, minute, false);
			else
				endtimePickerDialog.updateTime(hour, minute);

			endtimePickerDialog.setMin(hour, minute);
			return endtimePickerDialog;
		}
		return null;
	}

	/**
	 * Stores the chosen date and refreshes the date display
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// A new date changes the start through updateDateDisplay and moves the end to the same
			// day.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
			// The end moves to the chosen day and keeps its clock time.
			Calendar end = AttendeeCalendar.getNewCalendar();
			end.setTimeInMillis(endApptTime);
			// Only year, month and day change, so the end keeps its clock time; an end at 10:00
			// stays at 10:00 on the new day.
			end.set(year, monthOfYear, dayOfMonth);
			endApptTime = end.getTimeInMillis();
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// Changing the start resets the end display and endApptTime to one minute later. For
		// example, a 09:30 start gives a 09:31 AM end on the start's date.
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			updateTimeDisplay();

			// The end time defaults to one minute after the start time
			int endMinute = mMinute;
			int endHour = mHour;
			if (endMinute >= 59) {
				endMinute = 0;
				if (endHour == 23) {
					endHour = 0;
				} else {
					++endHour;
				}
			} else {
				++endMinute;
			}

			// From now on the stored end time of an edited appointment is no longer used as a
			// default.
			timeEditFlag = false;

			if (endtimePickerDialog == null)
				endtimePickerDialog = new GothamTimePickerDialog(AddPersonalAppointmentActivity.this, mEndTimeSetListener, endHour, endMinute, false);
			else
				endtimePickerDialog.updateTime(endHour, endMinute);

			// A 23:59 start yields 0, 0 here. updateEndTimeDisplay treats that as its derive case
			// and recomputes the same 00:00 from mHour and mMinute.
			updateEndTimeDisplay(endHour, endMinute);
		}
	};;

	/**
	 * The chosen end time is always placed on the start's date by updateEndTimeDisplay.
	 */
	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			updateEndTimeDisplay(hourOfDay, minute);
		}
	};;

	/** Updates the date in the TextView */
	protected void updateDateDisplay() {

		// Starts from a fresh calendar and overwrites date, hour and minute, so seconds and
		// milliseconds keep whatever that calendar held.
		Calendar mCalendar = AttendeeCalendar.getNewCalendar();
		mCalendar.set(Calendar.YEAR, mYear);
		mCalendar.set(Calendar.MONTH, mMonth);
		mCalendar.set(Calendar.DAY_OF_MONTH, mDay);
		mCalendar.set(Calendar.HOUR_OF_DAY, mHour);
		mCalendar.set(Calendar.MINUTE, mMinute);
		String title = DateUtils.formatDateTime(this, mCalendar.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
						| DateUtils.FORMAT_ABBREV_MONTH);

		// A date change alone therefore also updates the start that will be saved.
		startApptTime = mCalendar.getTimeInMillis();
		apptDatePickerSpinner.setText(title);

	}

	/** Updates the time in the TextView */
	protected void updateTimeDisplay() {

		Calendar mCalendar = AttendeeCalendar.getNewCalendar();
		mCalendar.set(Calendar.YEAR, mYear);
		mCalendar.set(Calendar.MONTH, mMonth);
		mCalendar.set(Calendar.DAY_OF_MONTH, mDay);
		mCalendar.set(Calendar.HOUR_OF_DAY, mHour);
		mCalendar.set(Calendar.MINUTE, mMinute);
		// The AM/PM marker comes from the calendar, not from mHour directly.
		if (mCalendar.get(Calendar.AM_PM) == Calendar.AM)
			am_pm = "AM";
		else if (mCalendar.get(Calendar.AM_PM) == Calendar.PM)
			am_pm = "PM";

		startApptTime = mCalendar.getTimeInMillis();


		// Calendar.HOUR runs 0–11, so 0 is shown as 12. For example, 00:05 shows as "12:05 AM" and
		// 13:07 as "01:07 PM".
		String title = pad(mCalendar.get(Calendar.HOUR) != 0 ? mCalendar.get(Calendar.HOUR): 12) + ":" + pad(mMinute) +
				" " + am_pm;

		apptStartTimePickerSpinner.setText(title);


	}

	/** Updates the end time in the TextView */
	protected void updateEndTimeDisplay(int hourOfDay, int minute) {

		// An hour of 0 and a minute of 0 together act as the request for a default end. Any other
		// pair is used as given, and in every case the result is written to endApptTime.
		Calendar mCalendar = AttendeeCalendar.getNewCalendar();

		int hour;

		// In edit mode with the start untouched, the stored end is used as a whole, including its
		// own date.
		if(this.selectedAppointment != null && timeEditFlag && hourOfDay == 0 && minute ==0) {

			mCalendar = AttendeeCalendar.getNewCalendar();
			mCalendar.setTime(selectedAppointment.getEndDateTime());
			hour = mCalendar.get(Calendar.HOUR_OF_DAY);
			minute = mCalendar.get(Calendar.MINUTE);
		}
		else {
			// Default end is one minute after the start, with the same rollover as elsewhere
			// (10:59 becomes 11:00).
			if (hourOfDay == 0 && minute == 0) {
				hour = mHour;
				minute = mMinute;
				if (minute >= 59) {
					minute = 0;
					if (hour == 23) {
						hour = 0;
					} else {
						++hour;
					}
				} else {
					++minute;
				}
			}
			else{
				// The minute parameter is kept as passed; only the hour needs assigning here.
				hour = hourOfDay;
			}

			// The end always takes the start's year, month and day.
			mCalendar.set(Calendar.YEAR, mYear);
			mCalendar.set(Calendar.MONTH, mMonth);
			mCalendar.set(Calendar.DAY_OF_MONTH, mDay);
			mCalendar.set(Calendar.HOUR_OF_DAY, hour);
			mCalendar.set(Calendar.MINUTE, minute);
		}

		if (mCalendar.get(Calendar.AM_PM) == Calendar.AM)
			am_pm = "AM";
		else if (mCalendar.get(Calendar.AM_PM) == Calendar.PM)
			am_pm = "PM";

		endApptTime = mCalendar.getTimeInMillis();

		String title = pad(mCalendar.get(Calendar.HOUR) != 0 ? mCalendar.get(Calendar.HOUR) : 12) + ":" + pad(minute) +
				" " + am_pm;

		appEndTimePickerSpinner.setText(title);

	}

	/**
	 * Ensures that numbers in the date/time picker are two digits
	 */
	private static String pad(int c) {
		// Left-pads single digits: 7 becomes "07", while 12 stays "12".
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Both the done and discard items are made visible only when the menu contains
		// done_menu_item.
		if (menu.findItem(R.id.done_menu_item) != null)
			menu.findItem(R.id.done_menu_item).setVisible(true);
		if (menu.findItem(R.id.done_menu_item) != null)
			menu.findItem(R.id.discard_menu_item).setVisible(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home returns to ScheduleActivity, clearing activities above it, without saving.
		if (item.getItemId() == R.id.home_menu_item) {
			Intent parentActivityIntent = new Intent(this, ScheduleActivity.class);
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
		}
		else if (item.getItemId() == R.id.done_menu_item) {
			saveEvent();
		} else if (item.getItemId() == R.id.discard_menu_item) {
			// Discard saves nothing. The result intent's action carries the cancel message, which
			// differs between edit and add mode.
			if(this.selectedAppointment!=null)
				setResult(
						RESULT_OK,
						new Intent()
								.setAction(getResources()
										.getString(
												R.string.toast_edit_event_cancelled)));
			else
				setResult(
						RESULT_OK,
						new Intent()
								.setAction(getResources()
										.getString(
												R.string.toast_add_new_event_cancelled)));

			finish();
		}
		return true;
	}

	/**
	 *  Confirm event details and save the event locally and on the server
	 */
	public void saveEvent() {
		// The title is trimmed before the empty check, so a title of only spaces is rejected. The
		// description is trimmed later, in editEvent or addNewEvent.
		apptTitle = title.getText().toString().trim();
		apptDescription = desc.getText().toString();
		// With no title an alert is shown and the activity stays open.
		if (TextUtils.isEmpty(apptTitle)) {
			mApptActionAlertDialog = new AttendeeAlertDialog(this, 0, null,
					R.string.appointment_error_alert_title,
					R.string.appointment_error_alert_message, "",
					R.string.ok_button, 0, 0, null, null);

		} else {
			final SharedPreferences prefs = getSharedPreferences(
					"Settings", MODE_PRIVATE);

			// The save goes ahead at once when the device is connected or the user has turned off
			// the warning. Otherwise it waits for the warning dialog to close and then saves
			// anyway.
			if (AttendeeApp.isConnected()
					|| prefs.getBoolean("doNotShowNoConnectionMessage", false)) {
				if (selectedAppointment != null) {
					editEvent();
				} else {
					addNewEvent();
				}
			} else {
				final SharedPreferences.Editor editor = prefs.edit();
				new DoNotShowAgainDialog(this,
						R.string.no_connection_title,
						R.string.no_connection_message,
						new DoNotShowAgainDialog.DoNotShowAgainDialogDismissed() {

							@Override
							public void dialogDismissedWithDoNotShowStatus(
									boolean isChecked) {
								editor.putBoolean("doNotShowNoConnectionMessage",
										isChecked);
								// commit writes the preference synchronously before the save runs.
								editor.commit();
								if (selectedAppointment != null) {
									editEvent();
								} else {
									addNewEvent();
								}
							}
						});
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back saves instead of discarding. With an empty title the alert appears and the activity
		// stays.
		saveEvent();
	}

	AttendeeAlertDialog mApptActionAlertDialog = null;

	/**
	 * Copies the form into the loaded appointment, saves the local context, starts the upload
	 * action built from that context, and finishes with an edit result.
	 */
	private void editEvent() {
		selectedAppointment.setLocation("N/A");
		selectedAppointment.setDescription(TextUtils.isEmpty(apptDescription) ? ""
				: apptDescription.trim());
		selectedAppointment.setTitle(apptTitle.trim());
		selectedAppointment.setStatus(2);
		try {
			long milliseconds = this.startApptTime;
			Date date = new Date(milliseconds);
			this.selectedAppointment.setDateTime(date);
			// The date string uses the US locale and AttendeeCalendar's time zone, with the
			// weekday, abbreviated month, two-digit day and four-digit year.
			SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
			sdf.setTimeZone(AttendeeCalendar.getTimeZone());
			this.selectedAppointment.setDateString(sdf.format(this.selectedAppointment
					.getDateTime()));

		} catch (NumberFormatException ne) {

		}

		try {
			long milliseconds = this.endApptTime;
			Date date = new Date(milliseconds);
			this.selectedAppointment.setEndDateTime(date);
		} catch (NumberFormatException ne) {
			Log.i("V3", "@@Exception caught for endTime!!");
		}

		selectedAppointment.setType("p");
		selectedAppointment.setRead(false);
		selectedAppointment.setHidden(false);
		selectedAppointment.setDirty(true);
		// The result is set before finish so that the caller receives the edit message.
		setResult(
				RESULT_OK,
				new Intent().setAction(getResources().getString(
						R.string.toast_edit_event)));
		ManagedObjectContext.getInstance().save();
		SetAppointmentsWebAction setApptsAction = SetAppointmentsWebAction
				.createFromContext(ManagedObjectContext.getInstance());
		setApptsAction.execute();
		finish();
	}

	/**
	 * Creates a new appointment under the exhibitor named "OTHER", linking it from both sides,
	 * then fills and saves it the same way editEvent does.
	 */
	private void addNewEvent() {
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		Exhibitor exhibitor = Exhibitor.getExhibitor(context,
				"OTHER");
		Appointment appointment = Appointment.createNewAppointment(context,
				exhibitor);
		appointment.setLocation("N/A");
		appointment.setDescription(TextUtils.isEmpty(apptDescription) ? ""
				: apptDescription.trim());
		appointment.setTitle(apptTitle.trim());
		appointment.setStatus(2);
		appointment.setExhibitor(exhibitor);
		exhibitor.addApointment(appointment);

		try {
			long milliseconds = this.startApptTime;
			Date date = AttendeeCalendar.getDate(milliseconds);
			appointment.setDateTime(date);
			SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
			sdf.setTimeZone(AttendeeCalendar.getTimeZone());
			appointment.setDateString(sdf
					.format(appointment.getDateTime()));
		} catch (NumberFormatException ne) {

		}

		try {
			long milliseconds = this.endApptTime;
			Date date = AttendeeCalendar.getDate(milliseconds);
			appointment.setEndDateTime(date);
		} catch (NumberFormatException ne) {
			Log.i("V3", "@@Exception caught for endTime!!");
		}

		appointment.setType("p");
		appointment.setRead(false);
		appointment.setHidden(false);
		appointment.setDirty(true);
		setResult(
				RESULT_OK,
				new Intent().setAction(getResources().getString(
						R.string.toast_add_new_event)));
		context.save();
		SetAppointmentsWebAction setApptsAction = SetAppointmentsWebAction
				.createFromContext(ManagedObjectContext.getInstance());
		setApptsAction.execute();
		finish();
	}

	/**
	 * With no sponsor the banner is hidden. With exactly one sponsor it is shown once. With more
	 * than one, a timer rotates the banners.
	 */
	private void updateSponsor() {
		this.displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
		if (displayedSponsor != null) {
			this.bannerRunnable = new Runnable() {
				@Override
				public void run() {
					displayedSponsor = SponsorsManager.getInstance()
							.getNextSponsor();
					displayBanner();
				}
			};
			// TimerTask runs on the timer's background thread, so the banner update is posted to
			// the view's UI thread.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					adImageView.post(bannerRunnable);
				}
			};

			if (SponsorsManager.getInstance().getSponsorCount() > 1) {
				if (timer == null) {
					timer = new Timer();
					// The first run has zero delay; later runs come every banner_rotation_duration
					// milliseconds, each fetching the next sponsor.
					timer.schedule(timerTask, 0, getResources().getInteger(
							R.integer.banner_rotation_duration));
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
			// The banner image loads from the sponsor's server location, and the sponsor's bundled
			// banner image is shown if that load fails.
			adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
			adImageView.setErrorImage(displayedSponsor.getBannerImage());
			adImageView.setVisibility(View.VISIBLE);
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey) {

	}

	@Override
	protected void onStart() {
		// Reports a screen view under the edit-event tracking name each time the activity starts.
		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.edit_event_track_screen));
		super.onStart();
	}
}
