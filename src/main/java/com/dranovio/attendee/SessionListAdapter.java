/*
 * Binds a list of events to list rows, choosing one of three row layouts for each: exhibitor
 * appointments, sessions, and other (personal) appointments. getItemViewType picks the layout, and
 * getView inflates or reuses a row and fills it through the matching wrapper class from
 * SessionListController. The wrapper stored in the row's tag also keeps the item's id, which the
 * controller's click handler reads later. Each row kind shows a 'Now' icon when the current time
 * falls inside the item's time span, computed by adjustTimeZoneOffset.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovio.attendee.SessionListController.AppointmentRowViewWrapper;
import com.dranovio.attendee.SessionListController.PersonalApptRowViewWrapper;
import com.dranovio.attendee.SessionListController.RowViewWrapper;
import com.dranovio.attendee.SessionListController.SessionRowViewWrapper;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.AppointmentStatus;
import com.dranovio.attendee.models.Event;
import com.dranovio.attendee.models.Session;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

class SessionListAdapter extends ArrayAdapter<Event> {
	/**
	 * Held weakly so the adapter does not keep the activity alive. get() can return null, and then
	 * every session row hides its sold-out/fee label with GONE, because the instanceof checks
	 * fail.
	 */
	public WeakReference<Activity> mViewRoot;
	/**
	 * The same list is handed to the ArrayAdapter super constructor. getCount and getItem read
	 * this field directly rather than the superclass copy.
	 */
	public ArrayList<Event> events;
	private LayoutInflater mInflater;
	
	/**
	 * The ListView uses these type values as indexes into its pools of recycled views, so they
	 * must stay in the range 0 to MAX_ROW_TYPES - 1.
	 */
	private static final int APPOINTMENT_ROW = 0;
	private static final int SESSION_ROW = 1;
	private static final int PERONAL_APPOINTMENT_ROW = 2;
	private static final int MAX_ROW_TYPES = 3;
	
	SessionListAdapter (final Activity viewRoot, ArrayList<Event> events)
	{
        super (viewRoot, R.layout.event_list_item2, events);
        this.mViewRoot = new WeakReference<Activity> (viewRoot);
        this.events = events;
        this.mInflater = (LayoutInflater)viewRoot.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getItemViewType (int position) {
		Event selectedEvent = events.get(position);
		if (selectedEvent instanceof Appointment) {
			// An appointment whose type is "e" gets the exhibitor layout. Any other appointment
			// type gets the personal layout. Every non-Appointment event is treated as a Session.
			return ((Appointment) selectedEvent).getType().equals("e")? APPOINTMENT_ROW : PERONAL_APPOINTMENT_ROW;
		}
		return SESSION_ROW;
	}
	
	@Override
	public int getViewTypeCount() {
	    // Returning 3 lets the ListView keep a separate recycle pool per row type. getView
	    // therefore only receives a convertView inflated for the same type, which makes the tag
	    // casts below valid.
	    return MAX_ROW_TYPES;
	}
	
	@Override
    public int getCount()
    {
        return events.size();
    }

    @Override
    public Event getItem(int position)
    {
        return events.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is only the row's position in this section's list, not an id taken from the
        // event.
        return position;
    }



    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        RowViewWrapper wrapper;
        final int type = getItemViewType(position);
            
        // A new row gets a wrapper in its tag. Recycled rows reuse the wrapper, so every field and
        // id below has to be set again on each bind, or values from the previous item would show.
        if (row == null)
        {
            if (type == APPOINTMENT_ROW) {
            	row = this.mInflater.inflate(R.layout.appointment_list_item, null);
            	wrapper = new AppointmentRowViewWrapper(row);
            }
            else if (type == SESSION_ROW) {
            	row = this.mInflater.inflate(R.layout.event_list_item2, null);
            	wrapper = new SessionRowViewWrapper(row);
            }
            else {
            	row = this.mInflater.inflate(R.layout.personal_appt_list_item2, null);
                wrapper = new PersonalApptRowViewWrapper(row);
            }
            row.setTag(wrapper);
        }
        
		if (type == APPOINTMENT_ROW) {
			wrapper = (RowViewWrapper) row.getTag();
			Appointment theAppointment = (Appointment) events.get(position);
			String startTime = theAppointment.getStartTime();
			((AppointmentRowViewWrapper)wrapper).getAppointmentStartTimeLabel().setText((startTime != null)? startTime : "");
			((AppointmentRowViewWrapper)wrapper).getNewLabel().setVisibility((theAppointment.isRead())? 4 : 0);		
			if (theAppointment.getType() != null && theAppointment.getType().equals("e")) {
				String exhibitorName = theAppointment.getExhibitor().getName();
				((AppointmentRowViewWrapper)wrapper).getAppointmentExhibitorName().setText((exhibitorName != null)? exhibitorName : "");
			}
			int status = theAppointment.getStatus();
			((AppointmentRowViewWrapper)wrapper).getAppointmentActionLabel().setText(AppointmentStatus.getStatusDescription(status));
			// AppointmentStatus returns -1 when a status has no icon. In that case the icon is
			// hidden with INVISIBLE, so it keeps its space and the row layout does not shift.
			int icon = AppointmentStatus.getStatusIcon(status);
			ImageView statusIcon = ((AppointmentRowViewWrapper)wrapper).getAppointmentStatusIcon();
			if (icon != -1) {
				statusIcon.setImageResource(icon);
				statusIcon.setVisibility(View.VISIBLE);
			} else {
				statusIcon.setVisibility(View.INVISIBLE);
			}
			// Show the 'Now' icon while the current show time is within the appointment
			Calendar currentShowTime = Calendar.getInstance(TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
			currentShowTime.setTimeInMillis(System.currentTimeMillis());
			// Both ends of the appointment are shifted by adjustTimeZoneOffset before being
			// compared with the current instant.
			long offsetStTime 	= adjustTimeZoneOffset(theAppointment.getDateTime().getTime(), TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
			long offsetEndTime 	= adjustTimeZoneOffset(theAppointment.getEndDateTime().getTime(), TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
			
			// Both comparisons are strict, so the icon is hidden at exactly the start or the end
			// millisecond.
			if (currentShowTime.getTimeInMillis() > offsetStTime && currentShowTime.getTimeInMillis() < offsetEndTime) {
				((AppointmentRowViewWrapper)wrapper).getNowIcon().setVisibility(View.VISIBLE);
			}
			else {
				((AppointmentRowViewWrapper)wrapper).getNowIcon().setVisibility(View.INVISIBLE);
			}
			
			((AppointmentRowViewWrapper)wrapper).getAppointmentActionLabel().setTextColor(AppointmentStatus.getStatusColorCode(status));
			((AppointmentRowViewWrapper)wrapper).setAppointmentID(theAppointment.getID());
			((AppointmentRowViewWrapper)wrapper).getNewLabel().setVisibility((theAppointment.isRead()) ? 4 : 0);
		}
		else if (type == SESSION_ROW)
        {
			// A session row gets its start and end times from the session's own strings, with null
			// shown as empty text, and stores its UID for the click handler.
			wrapper = (SessionRowViewWrapper) row.getTag();
            Session theSession = (Session) events.get(position);
            String startTime = theSession.getStartTime();
            String endTime = theSession.getEndTime();

            
            ((SessionRowViewWrapper)wrapper).getEventStartTimeLabel().setText((startTime != null)? startTime : "");
            ((SessionRowViewWrapper)wrapper).getEventEndTimeLabel().setText((endTime != null)? endTime : "");
            ((SessionRowViewWrapper)wrapper).getEventNameLabel().setText(theSession.getName());
            ((SessionRowViewWrapper)wrapper).getLocationLabel().setText(theSession.getLocation());          
            ((SessionRowViewWrapper)wrapper).setSessionUID(theSession.getUID());

            
            // Show the 'Now' icon while the current show time is within the session
            Calendar currentShowTime = Calendar.getInstance(TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
            currentShowTime.setTimeInMillis(System.currentTimeMillis());
            long offsetStTime 	= adjustTimeZoneOffset(theSession.getDateTime().getTime(), TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
            long offsetEndTime 	= adjustTimeZoneOffset(theSession.getEndDateTime().getTime(), TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
            
            if (currentShowTime.getTimeInMillis() > offsetStTime && currentShowTime.getTimeInMillis() < offsetEndTime) {
            	((SessionRowViewWrapper)wrapper).getNowIcon().setVisibility(View.VISIBLE);
			}
			else {
				((SessionRowViewWrapper)wrapper).getNowIcon().setVisibility(View.INVISIBLE);
			}
            
            // conference specific things here.
            String labelText = null;
            // The sold-out/fee label is only used when the host activity is SessionsActivity or
            // SpeakerInfoActivity. In other hosts it is GONE and takes no space.
            if (mViewRoot.get() instanceof SessionsActivity || mViewRoot.get() instanceof SpeakerInfoActivity) {
            	if (theSession.isSoldOut) {	
            		// Sold out takes priority over every fee rule. It shows the sold-out string in
            		// red.
            		labelText = mViewRoot.get().getString(R.string.session_soldout_label);
            		((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setVisibility(View.VISIBLE);
            		((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setText(labelText);
            		((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setTextColor(Color.parseColor("#FFCC0000"));
            	}
            	else {
            		if (AttendeeApp.isUserAuthenticated()) {
	            		// For a signed-in user the label is hidden only when the session is
	            		// eligible to add and costs less than 1. For example, an eligible session
	            		// with cost 0.5 shows nothing, while cost 1 or an ineligible free session
	            		// shows the green fee label.
	            		if (theSession.isEligibleToAdd() && !(theSession.getCost() >= 1)) {
	            			((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setVisibility(View.INVISIBLE);
	            		}
	            		else {
                            labelText = mViewRoot.get().getString(R.string.session_has_fee_label);
                            ((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setVisibility(View.VISIBLE);
                            ((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setText(labelText);
                            ((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setTextColor(Color.parseColor("#ff02A209"));

	            		}
	            	}
	            	else {
	            		// A user who is not signed in sees the fee label only when the cost is at
	            		// least 1. Eligibility is not checked here.
	            		if (theSession.getCost() >= 1) {
	            			labelText = mViewRoot.get().getString(R.string.session_has_fee_label);
                            ((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setVisibility(View.VISIBLE);
                            ((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setText(labelText);
                            ((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setTextColor(Color.parseColor("#ff02A209"));

	            		}
	            		else {
	            			((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setVisibility(View.INVISIBLE);
	            		}
	            	}
            	}
            	
            } else {
            	((SessionRowViewWrapper)wrapper).getSoldOutOrHasFeeLabel().setVisibility(View.GONE);
            }
        }
        else    {
        	wrapper = (PersonalApptRowViewWrapper) row.getTag();
        	Appointment theAppointment = (Appointment) events.get(position);
        	String startTime = theAppointment.getStartTime();
        	// The personal row takes its end time by formatting getEndDateTime through
        	// AttendeeApp.formatTime, not from a stored end-time string.
        	String endTime = AttendeeApp.formatTime(theAppointment.getEndDateTime());
        	((PersonalApptRowViewWrapper)wrapper).getEventStartTimeLabel().setText((startTime != null)? startTime : "");
            ((PersonalApptRowViewWrapper)wrapper).getEventEndTimeLabel().setText((endTime != null)? endTime : "");
            ((PersonalApptRowViewWrapper)wrapper).getEventNameLabel().setText(theAppointment.getTitle());
            ((PersonalApptRowViewWrapper)wrapper).getLocationLabel().setText(theAppointment.getLocation());          
            
            // Show the 'Now' icon while the current show time is within the appointment
            Calendar currentShowTime = Calendar.getInstance(TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
            currentShowTime.setTimeInMillis(System.currentTimeMillis());
            long offsetStTime 	= adjustTimeZoneOffset(theAppointment.getDateTime().getTime(), TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
            long offsetEndTime 	= adjustTimeZoneOffset(theAppointment.getEndDateTime().getTime(), TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
            
            if (currentShowTime.getTimeInMillis() > offsetStTime && currentShowTime.getTimeInMillis() < offsetEndTime) {
            	((PersonalApptRowViewWrapper)wrapper).getNowIcon().setVisibility(View.VISIBLE);
			}
			else {
				((PersonalApptRowViewWrapper)wrapper).getNowIcon().setVisibility(View.INVISIBLE);
			}
            
            ((PersonalApptRowViewWrapper)wrapper).setApptUID(theAppointment.getID());
        }
        
        return row;
    }
	
	/**
	 * Shifts an instant by the difference between the given zone's offset and the offset of
	 * AttendeeCalendar.getTimeZone(), both taken at that same instant. For example, with a
	 * given-zone offset of +7,200,000 ms and an app-zone offset of 0, the result is timeInMillis -
	 * 7,200,000. When both zones have the same offset, the input comes back unchanged.
	 */
	public long adjustTimeZoneOffset (long timeInMillis, TimeZone timezone) {
		Calendar tzCal = Calendar.getInstance(timezone);
		tzCal.setTimeInMillis(timeInMillis);
		
		long showTzOffset 	= timezone.getOffset(tzCal.getTimeInMillis());
		long appTzOffset 	= AttendeeCalendar.getTimeZone().getOffset(tzCal.getTimeInMillis());
		
		long tzOffset = showTzOffset - appTzOffset;
		// Subtracting the offset difference moves the timestamp back by however far ahead the
		// given zone is of the app zone.
		long adjustedTimeInMillis = tzCal.getTimeInMillis() - tzOffset;
		
		tzCal.setTimeInMillis(adjustedTimeInMillis);
		return adjustedTimeInMillis;
	}
}
