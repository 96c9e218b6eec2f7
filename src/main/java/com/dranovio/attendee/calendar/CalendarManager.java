package com.dranovio.attendee.calendar;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.dranovio.attendee.AttendeeCalendar;
import com.dranovio.attendee.R;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.Event;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.internal.DialogTitle;

/**
 * Class for making calendar events on the android device.
 **/
public class CalendarManager {

	private final Context context;

	public static final String CALENDARDEBUG = "CALDEBUG";

	private OnCalendarEventListener eventListener = null;

	/**
	 * Errors are negative so callers can tell them apart from ids with a < 0 or <= 0 test.
	 */
	public static final int CALENDAR_SUCCESS = 1;
	public static final int CALENDAR_ERROR_NO_CALENDAR = -1;
	public static final int CALENDAR_ERROR_CANT_ADD_TO_CALENDAR = -2;
	public static final int CALENDAR_ERROR_CANT_REMOVE_FROM_CALENDAR = -3;
	public static final int CALENDAR_ERROR_CANT_FIND_EVENT = -4;

	private Drawable dialogIcon = null;

	/**
	 * Creates a new CalendarManager Event based off the context of the Activity
	 * passed in.
	 * 
	 * @param context
	 *            - Activity Context
	 */
	public CalendarManager(Context context) {
		this.context = context;
	}

	/**
	 * Set the CalendarEventListener on this class by passing in a reference of
	 * the class you implemented the CalendarEvent Listener on.
	 * 
	 * @param listener
	 *            Reference to a Class implementing the CalendarEventListener
	 */
	public void setOnCalendarEventListener(OnCalendarEventListener listener) {
		// A null listener turns off all callbacks, since every call site checks for it first.
		this.eventListener = listener;
	}

	/**
	 * Set the Icon used on the calendar dialogs to pick a calendar.
	 * 
	 * @param icon
	 *            Icon Drawable that is to be used in the dialogs.
	 */
	public void setDialogIcon(Drawable icon) {
		this.dialogIcon = icon;
	}

	/**
	 * Shifts a time by the difference between the offset of the given
	 * timezone and the offset of the app's timezone.
	 * 
	 * @param timeInMillis
	 *            date in milliseconds to offset from timezone
	 * @param timezone
	 *            Java Timezone to offset from
	 * @return new date in milliseconds after offsetting to the app's time
	 *         zone
	 */
	public long adjustTimeZoneOffset(long timeInMillis, TimeZone timezone) {
		Calendar tzCal = Calendar.getInstance(timezone);
		tzCal.setTimeInMillis(timeInMillis);
		long showTzOffset = timezone.getOffset(tzCal.getTimeInMillis());
		long appTzOffset = AttendeeCalendar.getTimeZone().getOffset(
				tzCal.getTimeInMillis());
		long tzOffset = showTzOffset - appTzOffset;

		Log.d("V3", "--cal strat : " + tzCal.get(Calendar.YEAR) + "/"
				+ tzCal.get(Calendar.DATE) + "/"
				+ tzCal.get(Calendar.HOUR) + "/"
				+ tzCal.get(Calendar.MINUTE));
		// Subtracts the gap between the two zones' offsets at this instant. With timezone at UTC+2
		// and the app zone at UTC-5, tzOffset is 7 hours and the result is 7 hours earlier.
		long adjustedTimeInMillis = tzCal.getTimeInMillis() - tzOffset;
		tzCal.setTimeInMillis(adjustedTimeInMillis);
		Log.d("V3", "--cal after : " + tzCal.get(Calendar.YEAR) + "/"
				+ tzCal.get(Calendar.DATE) + "/"
				+ tzCal.get(Calendar.HOUR) + "/"
				+ tzCal.get(Calendar.MINUTE));

		return adjustedTimeInMillis;
	}

	/**
	 * Adds an event to the users calendar. It will ask which calendar to
	 * add the event to in the case the user has multiple calendars. When a
	 * dialog is shown, the id of the event is only known after the user
	 * picks a calendar.
	 * 
	 * @param name
	 *            Name of the Activity
	 * @param description
	 *            Description of the Activity
	 * @param location
	 *            Location of the Activity
	 * @param startTime
	 *            Start date in Milliseconds
	 * @param endTime
	 *            End date in Milliseconds
	 * @param timezone
	 *            Java Timezone to offset from for times
	 * @param parentDialog
	 *            Parent dialog that will need to be dismissed after adding to
	 *            calendar is done.
	 * @param eventID
	 *            ID of the event in the case we need to MODIFY and existing
	 *            event, pass -1 if this is a new event
	 * @return the last stored result when a dialog for choice is shown, the
	 *         result of adding the event, or a negative error.
	 */
	public long addEventToCalendar(final String name,
			final String description, final String location,
			final long startTime, final long endTime,
			final TimeZone timezone, final AlertDialog parentDialog,
			final long eventID) {
		// These go into fields rather than locals, and the click handler below reads the fields.
		// Another call made before the user picks a calendar therefore changes the times that get
		// written.
		eventStartTime = adjustTimeZoneOffset(startTime, timezone);
		eventEndTime = adjustTimeZoneOffset(endTime, timezone);

		Uri calendars = getCalendarUri();

		String displayName = "displayName";
		// The display-name column has a different name from API 14 on, and the picker reads its
		// labels from whichever name is chosen here.
		if (Build.VERSION.SDK_INT >= 14) {
			displayName = "calendar_displayName";
		}
		final String[] projection = new String[] { "_id", displayName };

		Cursor cursor = context.getContentResolver().query(calendars,
				projection, null, null, null);

		long returnVal = 0;

		// A null cursor means no calendar provider answered. Exactly one row adds directly, and
		// any other count, zero included, shows the picker.
		if (cursor == null) {
			if (eventListener != null)
				eventListener.onCalendarEventError(CALENDAR_ERROR_NO_CALENDAR);
			returnVal = CALENDAR_ERROR_NO_CALENDAR;
		} else if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			// Get the field values
			int idColumn = cursor.getColumnIndex("_id");
			String calId = cursor.getString(idColumn);
			result = addEventToSpecificCalendar(calId, name, description,
					location, eventStartTime, eventEndTime, timezone, eventID);

			if (eventListener != null && result < 0)
				eventListener.onCalendarEventError(CALENDAR_ERROR_CANT_ADD_TO_CALENDAR);
			else if (eventListener != null && result > 0) {
				eventListener.onCalendarEventAdded(result);
			}
			cursor.close();
			returnVal = result;
		} else {
			// User has multiple calendars, ask which one they want to add
			// to
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);

			alt_bld.setIcon(dialogIcon);
			alt_bld.setInverseBackgroundForced(true).setTitle(
					"Choose Calendar To Add To");

			// Labels come from the display-name column of the cursor, and -1 leaves no calendar
			// preselected.
			alt_bld.setSingleChoiceItems(cursor, -1, displayName,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							cursor.moveToPosition(item);
							int idColumn = cursor.getColumnIndex("_id");
							String calId = cursor.getString(idColumn);

							parentDialog.dismiss();
							dialog.dismiss();
							result = addEventToSpecificCalendar(calId, name,
									description, location, eventStartTime,
									eventEndTime, timezone, eventID);

							if (eventListener != null && result < 0)
								eventListener
										.onCalendarEventError(CALENDAR_ERROR_CANT_ADD_TO_CALENDAR);
							else if (eventListener != null && result > 0)
								eventListener.onCalendarEventAdded(result);
						}
					});
			// show() must come before the findViewById calls below, because the title and divider
			// views only exist once the dialog is shown.
			AlertDialog alert = alt_bld.create();
			alert.show();

			// Get the alert title and style to our doing
			DialogTitle alertTitle = (DialogTitle) alert
					.findViewById(R.id.alertTitle);
			alertTitle.setTextColor(context.getResources().getColor(
					R.color.toolbarBackgroundColor));
			alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			// Get the alert title divider and style to our doing
			View titleDivider = alert.findViewById(R.id.titleDivider);

			titleDivider.setBackgroundColor(context.getResources().getColor(
					R.color.toolbarBackgroundColor));
			// The picker is asynchronous, so this returns whatever the result field held from an
			// earlier call. The id of the new event reaches only the listener, from the click
			// handler.
			returnVal = result;
		}

		return returnVal;
	}
	
	/**
	 * Adds a list of events to the users calendar. It will ask which calendar to add the events to in the 
	 * case the user has multiple calendars.
	 * 
	 * @param events
	 * 		Sessions and appointments to add
	 * @param timezone
	 * 		Java Timezone to offset from for times
	 * @param parentDialog
	 * 		Parent dialog that will need to be dismissed after a calendar is picked
	 * @return 0 when the export was started, or a negative error.
	 */
	public int exportEventsToCalendar(final List<Event> events, final TimeZone timezone, final AlertDialog parentDialog) {
		Uri calendars = getCalendarUri();
		
		String displayName = "displayName";
		if( Build.VERSION.SDK_INT >= 14 ){
			displayName = "calendar_displayName";
		}
		final String[] projection = new String[] {"_id", displayName};
		
		Cursor cursor = context.getContentResolver().query(calendars, projection,  null, null, null);

		// Stays 0 whenever a calendar list was returned. The outcome of the export reaches only
		// the listener.
		int returnVal = 0;
		
		if (cursor == null) {
		    if (eventListener != null)
				eventListener.onCalendarEventError(CALENDAR_ERROR_NO_CALENDAR);
		    returnVal = CalendarManager.CALENDAR_ERROR_NO_CALENDAR;
		}
		else if (cursor.getCount()==1){
		    cursor.moveToFirst();
		    //Get the field values
		    int idColumn = cursor.getColumnIndex("_id");
		    
		    // addEventsToCal reads calId from this field, so it must be set first.
		    calId = cursor.getString(idColumn);
		    cursor.close();
		    addEventsToCal(events, timezone);
		}else{
			//User has multiple calendars, ask which one they want to add to
			AlertDialog.Builder alt_bld = new AlertDialog.Builder( context );
			
			alt_bld.setIcon(dialogIcon);
	        alt_bld.setInverseBackgroundForced( true ).setTitle("Choose Calendar To Add To");
			
	        alt_bld.setSingleChoiceItems(cursor, -1, displayName, new DialogInterface.OnClickListener() {
	                public void onClick( DialogInterface dialog, int item ) {
	                	cursor.moveToPosition(item);
	                    int idColumn = cursor.getColumnIndex("_id");
	                    
	                    // addEventsToCal reads calId from this field, so it must be set before
	                    // that call.
	                    calId = cursor.getString(idColumn);
	                    
	                    parentDialog.dismiss();
	                    dialog.dismiss();
	                    addEventsToCal(events,timezone);
	            }
	        });
	        // show() must come before the findViewById calls below, because the title and divider
	        // views only exist once the dialog is shown.
	        AlertDialog alert = alt_bld.create();
	        alert.show();
	        
	        //Get the alert title and style to our doing
	        DialogTitle alertTitle = (DialogTitle) alert.findViewById(R.id.alertTitle);
	        alertTitle.setTextColor(context.getResources().getColor(R.color.toolbarBackgroundColor));
	        alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	        
	        //Get the alert title divider and style to our doing
	        View titleDivider = alert.findViewById(R.id.titleDivider);
	        
	        titleDivider.setBackgroundColor(context.getResources().getColor(R.color.toolbarBackgroundColor));
		}
		
	    return returnVal;
	}
	
	static public Date getDate(Date date, TimeZone zone){
		Calendar cal = Calendar.getInstance(zone);
		cal.setTimeInMillis(date.getTime());
		Calendar output = Calendar.getInstance(zone);
		
		// Both calendars use the same zone, so copying every field down to the millisecond yields
		// the same instant as date.
		output.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		output.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		output.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		
		output.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
		output.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
		output.set(Calendar.SECOND, cal.get(Calendar.SECOND));
		output.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
		
		return output.getTime();
	}
	
	public void addEventsToCal(List<Event> events, TimeZone timezone){
		int counter = 0;
		ManagedObjectContext mContext = ManagedObjectContext.getInstance();
		
		for(Event e : events){
			if(e instanceof Session){
				uid = e.getUID();
				name = ((Session) e).getName();
				location = ((Session) e).getLocation();
				
				eventStartTime = adjustTimeZoneOffset(((Session) e).getDateTime().getTime(), timezone);
				eventEndTime = adjustTimeZoneOffset(((Session) e).getEndDateTime().getTime(), timezone);

				description = ((Session) e).getDescription();
				// A stored calendar event id makes the write an update instead of a new insert.
				eventId = e.getCalendarEventId();
			}
			
			if(e instanceof Appointment){
				uid = e.getUID();
				// Appointments of type "e" are titled with the exhibitor's name, and the others
				// use their own title.
				name = ((Appointment) e).getType().equals("e") ? ((Appointment) e).getExhibitor().getName() : ((Appointment) e).getTitle();
				location = ((Appointment) e).getLocation();
				
				eventStartTime = adjustTimeZoneOffset(((Appointment) e).getDateTime().getTime(), timezone);
				eventEndTime = adjustTimeZoneOffset(((Appointment) e).getEndDateTime().getTime(), timezone);

				description = ((Appointment) e).getDescription();
				eventId = e.getCalendarEventId();
			}
			
			long result = addEventToSpecificCalendar(calId, name, description, location,
					eventStartTime, eventEndTime, timezone,eventId);
 			
			if(result > 0){
				// Anything that is not a Session is cast to Appointment, so the list must hold
				// only these two types.
				if(e instanceof Session){
					Session sess = (Session) e;
					sess.setCalendarEventId(result);
					sess.setDirty(true);
				}else{
					Appointment appt = (Appointment) e;
					appt.setCalendarEventId(result);
					appt.setDirty(true);
				}
				counter++;
			}
		}
		// One save after the loop persists every calendar id set above on entries marked dirty.
		mContext.save();
		
		// Success needs every event written. 99 is a fixed value for the whole batch, not a
		// calendar event id. An empty list counts as full success.
		if(eventListener!=null && counter<events.size())
			eventListener.onCalendarEventError(CALENDAR_ERROR_CANT_ADD_TO_CALENDAR);
		else if(eventListener!=null && counter==events.size())
			eventListener.onCalendarEventAdded(99);
	}
	
	/**
	 * Scratch state shared by the export path and the dialog callbacks. Every call overwrites it.
	 */
	private String calId,name,description,location;
	private long eventStartTime,eventEndTime,eventId,result;
	private String uid;

	/**
	 * Adds an event to the users calendar that has been specified by its calendar id, 
	 * or updates the existing event when an event id is given.
	 * 
	 * @param calendarID
	 * 		ID of the calendar that we are going to add to
	 * @param name
	 * 		Name of the Activity
	 * @param description
	 * 		Description of the Activity
	 * @param location
	 * 		Location of the Activity
	 * @param startTime
	 * 		Start date in Milliseconds
	 * @param endTime
	 * 		End date in Milliseconds
	 * @param timezone
	 * 		Java Timezone to offset from for times
	 * @param eventId
	 * 		ID of the event in the case we need to MODIFY and existing event, pass -1 if this is a new event
	 * @return value of event id if it adds to or updates the calendar or negative
	 * error.
	 */
	
	public long addEventToSpecificCalendar(final String calendarID, final String name,
			final String description, final String location, final long startTime,
			final long endTime, final TimeZone timezone, final long eventId) {

		Uri eventsUri = getEventUri();

		ContentValues event = new ContentValues();

		event.put("calendar_id", calendarID);
		event.put("title", name);
		event.put("description", description);
		event.put("eventLocation", location);

		if(Build.VERSION.SDK_INT < 14){
			event.put("transparency", 0);
		}

		event.put("dtstart", startTime);
		event.put("dtend", endTime);
		Log.v("V3", "Calendar startTime: " + startTime);
		Log.v("V3", "Calendar endTime: " + endTime);
		// The provider takes times as UTC milliseconds and needs the zone id stored with them.
		event.put("eventTimezone", timezone.getID());
		
		long returnVal = 0;
		
		// Any id of zero or below inserts a new event. A positive id updates that row and is
		// returned unchanged on success.
		if(eventId <= 0){
			final Uri url = this.context.getContentResolver().insert(eventsUri, event);
			if (url == null) {
				returnVal = CALENDAR_ERROR_CANT_ADD_TO_CALENDAR;
			} else {
				Log.d(CalendarManager.CALENDARDEBUG, url.toString());
				// The new event id is the last path segment of the inserted uri
				returnVal = Long.parseLong(url.getLastPathSegment());
				Log.d(CalendarManager.CALENDARDEBUG, "EventId: " + returnVal);
			}
		}else{
			Uri url = ContentUris.withAppendedId(eventsUri, eventId);
			int rows = this.context.getContentResolver().update(url, event, null, null);

			// Zero rows means no event had this id, and that is reported as an add failure.
			if (rows <= 0) {
				returnVal = CALENDAR_ERROR_CANT_ADD_TO_CALENDAR;
			} else {
				Log.d(CalendarManager.CALENDARDEBUG, url.toString());
				returnVal = eventId;
			}
		}

		return returnVal;
	}

	/**
	 * Removes the event that was added to the calendar by this class.
	 * 
	 * @param calEventId
	 *            Calendar Event ID number that was created by this class when
	 *            the event was created.
	 * @return positive integer value on success, negative values on error.
	 */
	public int removeEventFromCalendar(long calEventId) {
		Uri eventsUri = getEventUri();

		// Rows flagged deleted=1 are skipped, so an event already marked for removal counts as not
		// found.
		long deleteId = findCalendarEvent("deleted!=1 AND _id=?", new String[] {Long.toString(calEventId)});
		// Negative lookup results, whether no provider or no match, become a remove error.
		if(deleteId <= 0)
			return CalendarManager.CALENDAR_ERROR_CANT_REMOVE_FROM_CALENDAR;
		
		Uri url = ContentUris.withAppendedId(eventsUri, deleteId);
		int rows = 0;
		if(deleteId != 0){
			rows = this.context.getContentResolver().delete(url, null, null);
		}

		if (rows <= 0)
			return CalendarManager.CALENDAR_ERROR_CANT_REMOVE_FROM_CALENDAR;
		else {
			if (eventListener != null)
				eventListener.onCalendarEventRemoved();
			return CalendarManager.CALENDAR_SUCCESS;
		}
	}

	/**
	 * Finds a calendar event by the Activity name and date of event. This is to
	 * allow deleting of an event or modifying an event if the user wishes, this
	 * can also be used to find if the user already has an event to prevent
	 * duplicating events.
	 * 
	 * @param name
	 *            Activity Name
	 * @param date
	 *            Date of activity in milliseconds
	 * @return positive if successful, negative value will mean that it has not
	 *         found the event.
	 */
	public long findCalendarEventByNameAndDate(String name, long date) {
		// Matches the exact stored dtstart, so the time must be passed as it was written, after
		// any zone adjustment.
		return findCalendarEvent("title=? and dtstart=?",
				new String[] { name, String.valueOf(date) });
	}

	/**
	 * Finds a calendar event by the query string and an array of arguments.
	 * This method simply helps with working with the Android API and interacts
	 * with the Calendar Content Provider.
	 * 
	 * @param where
	 *            Query String
	 * @param args
	 *            Arguments, String Array of arguments
	 * @return positive if successful, negative value will mean that it has not
	 *         found the event or that no calendar provider is available.
	 */
	public long findCalendarEvent(String where, String[] args) {
		Uri eventsUri = getEventUri();

		ContentProviderClient contentClient = context.getContentResolver()
				.acquireContentProviderClient(eventsUri);
		
		long returnVal = 0;
		
		if (contentClient == null) {
			if (eventListener != null)
				eventListener.onCalendarEventError(CALENDAR_ERROR_NO_CALENDAR);

			returnVal = CalendarManager.CALENDAR_ERROR_NO_CALENDAR;
		} else {
			// The client is acquired only to test that the calendar provider exists. It is
			// released at once, and the query runs through the resolver.
			contentClient.release();

			String[] event_vals = new String[] { "_id" };
			String where_clause = where;
			String whereCluase = where_clause;
			Cursor checkCursor = context.getContentResolver().query(eventsUri,
					event_vals, whereCluase, args, null);

			// When several rows match, the id of the first one is returned.
			if (checkCursor.moveToFirst()) {
				returnVal = checkCursor.getLong(0);
			} else {
				returnVal = CALENDAR_ERROR_CANT_FIND_EVENT;
			}

			checkCursor.close();
		}

		return returnVal;
	}

	/**
	 * Depending on the android version, the Calendar Content Provider might
	 * reside at different URI. This function will return the correct URL for
	 * Android Events.
	 * 
	 * @return Returns the URI to the correct Calendar Content Provider on the
	 *         system we are running on
	 */
	private Uri getEventUri() {
		Uri eventsUri = null;
		String contentProvider = "calendar";
		
		// Above API 7 the provider's authority is com.android.calendar, and older releases use
		// calendar.
		if (android.os.Build.VERSION.SDK_INT > 7)
			contentProvider = "com.android.calendar";

		eventsUri = Uri.parse(String.format("content://%s/events",
				contentProvider));

		return eventsUri;
	}

	/**
	 * Depending on the android version, the Calendar Content Provider might
	 * reside at different URI. This function will return the correct URL for
	 * Android Calendars.
	 * 
	 * @return Returns the URI to the correct Calendar Content Provider on the
	 *         system we are running on
	 */
	private Uri getCalendarUri() {
		Uri calendar = null;
		String contentProvider = "calendar";

		// Above API 7 the provider's authority is com.android.calendar, and older releases use
		// calendar.
		if (android.os.Build.VERSION.SDK_INT > 7)
			contentProvider = "com.android.calendar";

		calendar = Uri.parse(String.format("content://%s/calendars",
				contentProvider));
		
		return calendar;
	}
}
