/*
 * Owns a ListView of events, sorting them by start time and grouping them into one section per
 * date string. Each section is backed by its own SessionListAdapter inside a SectionedAdapter,
 * whose headers show the section caption and a show time zone. The constructor and updateSessions
 * both rebuild that structure through prepareList, which also reapplies the adapter's current
 * filter. Taps on a row read the wrapper stored in the row's tag and open a detail activity for
 * the session, exhibitor appointment or personal appointment. The nested wrapper classes look up
 * each row's child views lazily and carry the id that the click handler sends on.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.models.Event;
import com.dranovio.attendee.models.Session;
import com.dranovio.attendee.ui.helpers.AlphanumComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class SessionListController implements AdapterView.OnItemClickListener {
	/**
	 * Section key for events whose date string is null or empty.
	 */
	private static final String UNCATEGORIZED_KEY = "Uncategorized";
	/**
	 * A private copy of the caller's list, so sorting never reorders the list that was passed in.
	 */
	private List<Event> events = null;
	private ListView sessionList = null;
	private Context context = null;
	
	/**
	 * Header views come from the anonymous subclass below, and each section's rows come from a
	 * SessionListAdapter.
	 */
	SectionedAdapter adapter;
	
	public SessionListController(Context context, List<? extends Event> events, ListView sessionList, SectionedAdapter.SessionListInterface activity) {
		this.context = context;
		this.events = new ArrayList<Event>();
		// The events are copied before prepareList sorts them in place.
		this.events.addAll(events);
		this.sessionList = sessionList;
		

		this.sessionList.setScrollbarFadingEnabled(true);
		this.sessionList.setOnItemClickListener(this);
		this.sessionList.setTextFilterEnabled(true);
		this.sessionList.setFastScrollEnabled(true);
		
		// Only headers are built here. Row views are built by the section adapters added in
		// prepareList.
		this.adapter = new SectionedAdapter() {
            class ViewHolder {
                TextView eventDateHeader;
                TextView timezoneHeader;
            }
			// A single holder field on the adapter, reassigned on every header bind to the holder
			// of the view being filled.
			ViewHolder holder;
            @Override
            @SuppressLint("SimpleDateFormat") 
            protected View getHeaderView(String caption, Date startDate, int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The context is cast to Activity to reach its inflater, so it must be an
                    // Activity. The list and the section adapters make the same assumption.
                    convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_header, null);
                    holder = new ViewHolder();
                    holder.eventDateHeader = (TextView) convertView.findViewById(R.id.list_header_title);
                    holder.timezoneHeader = (TextView) convertView.findViewById(R.id.list_header_timezone_textview);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.eventDateHeader.setText(caption);
                // The time zone caption is taken for the section's start date rather than for the
                // current instant.
                holder.timezoneHeader.setText(AttendeeApp.getShowTimeZoneForDisplay(startDate));
               return convertView;    
            }     
		};
		if (activity != null) {
		    // A null activity skips this call and leaves the adapter's activity unset.
		    adapter.setActivity(activity);
		}
		prepareList();

	}
    public void refilterList() {
        // Runs the filter again with the constraint it already holds, for example after the
        // underlying data has changed.
        adapter.getFilter().filter(adapter.filterConstraint);
    }
	
	private void prepareList() {
		// sorts the events by their start date
		this.sortList();

		// LinkedHashMap keeps the order in which keys were first added. Because the events are
		// sorted first, sections appear in date order, and each section's events stay in sorted
		// order.
		LinkedHashMap<String, ArrayList<Event>> sections = new LinkedHashMap<String, ArrayList<Event>>();
		
		for(Event theEvent  : this.events) {
			String key = theEvent.getDateString(); // look by day
			// Events with no date string are grouped together under UNCATEGORIZED_KEY instead of
			// getting a section with an empty name.
			if (key == null || key.length() == 0) {
				key = UNCATEGORIZED_KEY;
			}
			
			if (sections.containsKey(key)) {// already exists in section list
				ArrayList<Event> sessionSection = sections.get(key); // get that list
				sessionSection.add(theEvent);			// add to list
			}
			else { 		// new section
				ArrayList<Event> eventSection = new ArrayList<Event>();
				eventSection.add(theEvent);
				sections.put(key, eventSection);
			}
			
		}
		
		
		
		// Each section gets its own SessionListAdapter over just that section's sublist.
		for (String sectionkey : sections.keySet()) {
			adapter.addSection( sectionkey, 
					new SessionListAdapter((Activity)this.context, sections.get(sectionkey)));
		}
		// The adapter is attached before clearOriginalValues and the filter run, so filtering
		// works on the sections built just above.
		sessionList.setAdapter(adapter);
		adapter.clearOriginalValues();
		adapter.getFilter().filter(adapter.filterConstraint);
	}
	
    private void sortList() {
    	
    	// Collections.sort is stable, so events that compare equal keep their order from the input
    	// list.
    	Collections.sort(this.events, new Comparator<Event>() {
                public int compare(Event s1, Event s2) {
                    int sortResult;
                    // Events with a null date sort before dated ones, and two null dates compare
                    // as equal.
                    if (s1.getDateTime() == null) {
                        sortResult = s2.getDateTime() == null ? 0 : -1;
                    } else if (s2.getDateTime() == null) {
                        sortResult = 1;
                    } else {
                        sortResult = s1.getDateTime().compareTo(s2.getDateTime());
                    }
                    
                    // Ties in start time are broken by name with AlphanumComparator, but only
                    // between two Sessions that both have non-empty names. Every other tie keeps
                    // its input order.
                    if (sortResult == 0 && s1 instanceof Session && s2 instanceof Session){
	                    if (!TextUtils.isEmpty(((Session) s1).getName()) && !TextUtils.isEmpty(((Session)s2).getName())){
	                        sortResult = new AlphanumComparator().compare(((Session) s1).getName(), ((Session) s2).getName());
	                    }
                    }

                    return sortResult;
                }
        });
    }
    
    public void updateSessions(List<? extends Event> updatedSessionList) {
    	this.events = new ArrayList<Event>();
    	this.events.addAll(updatedSessionList);
        // Sections are cleared first so that prepareList starts from an empty sectioned adapter.
        adapter.clearSections();
    	prepareList();
    }
    
    public int getSessionCount() {
    	return this.events.size();
    }
			
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The keyboard is hidden before any navigation, so it does not stay open over the detail
		// screen.
		forceKeyboardClosed();
		// The row's tag decides the target screen. Header rows carry a ViewHolder tag, so tapping
		// a header matches no branch and does nothing.
		if (view.getTag () instanceof SessionRowViewWrapper) {		// has a session
	        Intent intent = new Intent(this.context, EventInfoActivity.class);
	        intent.putExtra("session_uid", ((SessionRowViewWrapper)view.getTag()).getSessionUID());
	        // parentclass is the package name joined to the activity's simple class name, for
	        // example com.dranovio.attendee.SessionsActivity.
	        intent.putExtra("parentclass", context.getPackageName() + "." + ((Activity)context).getClass().getSimpleName().toString());
	        context.startActivity(intent);
		}
		else if (view.getTag () instanceof AppointmentRowViewWrapper) {	// it's an appointment
			Intent intent = new Intent(context, AppointmentInfoActivity.class);
			// The id comes from the wrapper, which getView resets on every bind, so it always
			// belongs to the item currently shown in the row.
			intent.putExtra("appointment_id", ((AppointmentRowViewWrapper)view.getTag()).getAppointmentID());
			context.startActivity(intent);
		}
		else if (view.getTag () instanceof PersonalApptRowViewWrapper) {
			Intent intent = new Intent(context, PersonalAppointmentInfoActivity.class);
			intent.putExtra("personal_appointment_id", ((PersonalApptRowViewWrapper)view.getTag()).getApptUID());
			context.startActivity(intent);
		}
	}
	
	/**
	 * Uses the list's window token to hide the soft keyboard for that window.
	 */
	private void forceKeyboardClosed() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		if(imm !=null)
			imm.hideSoftInputFromWindow(sessionList.getWindowToken(), 0);
	}

	/****** INNER CLASSES ***************/
	static class RowViewWrapper {
		 /**
		  * The inflated row view. Every lazy lookup in the subclasses searches within it.
		  */
		 View base;
		 
		 RowViewWrapper (View base)  {
			 this.base = base;
		 }
	}
	
	/**
	 * Lazy getters: each calls findViewById on the first request and then returns the cached view,
	 * so later binds of a recycled row skip the lookup.
	 */
	static class SessionRowViewWrapper  extends RowViewWrapper {
		TextView eventStartTimeLabel = null;
		TextView soldOutLabel = null;
        TextView dummyLabel = null;
		TextView eventEndTimeLabel = null;
		TextView newLabel = null;
		TextView eventNameLabel = null;
		TextView locationLabel = null;
		/**
		 * Set on every bind by SessionListAdapter and read by onItemClick to pass session_uid.
		 */
		String sessionUID = null;
		private ImageView nowIcon;

		
		SessionRowViewWrapper (View base) {
			super (base);	
		}
		 
		TextView getEventStartTimeLabel() {
			 if (eventStartTimeLabel == null) {
				 eventStartTimeLabel = (TextView)base.findViewById(R.id.speaker_event_start_time_label);
			 }
			 return eventStartTimeLabel;
		}
		 
		TextView getEventEndTimeLabel() {
			 if (eventEndTimeLabel == null) {
				 eventEndTimeLabel = (TextView)base.findViewById(R.id.speaker_event_end_time_label);
			 }
			 return eventEndTimeLabel;
		}
		
		TextView getNewLabel() {
			 if (newLabel == null) {
				 newLabel = (TextView)base.findViewById(R.id.new_label);
			 }
			 return newLabel;
		}
		
		TextView getEventNameLabel() {
			 if (eventNameLabel == null) {
				 eventNameLabel = (TextView)base.findViewById(R.id.event_name_text_view);
			 }
			 return eventNameLabel;
		}
			
		TextView getLocationLabel() {
			 if (locationLabel == null) {
				 locationLabel = (TextView)base.findViewById(R.id.location_text_view);
			 }
			 return locationLabel;
		}
		
		ImageView getNowIcon() {
			if (nowIcon == null) {
				nowIcon = (ImageView)base.findViewById(R.id.imageView_now);
			}
			return nowIcon;
		}
		
		public void setSessionUID(String uid) {
			this.sessionUID = uid;
		}
		public String getSessionUID() {
			return this.sessionUID;
		}



		/**
		 * Backed by the soldOutLabel field. The same TextView shows either the sold-out text or
		 * the fee text.
		 */
		TextView getSoldOutOrHasFeeLabel() {
			if (soldOutLabel == null) {
				soldOutLabel = (TextView)base.findViewById(R.id.soldout_fee_label);
			}
			return soldOutLabel;
		}
	}
	
	static class PersonalApptRowViewWrapper  extends RowViewWrapper {
		TextView apptStartTimeLabel = null;
		TextView apptEndTimeLabel = null;
		TextView newLabel = null;
		TextView apptNameLabel = null;
		TextView locationLabel = null;
		/**
		 * The personal appointment id sent as personal_appointment_id when the row is tapped.
		 */
		long apptUID;
		private ImageView nowIcon;

		
		PersonalApptRowViewWrapper (View base) {
			super (base);	
		}
		 
		TextView getEventStartTimeLabel() {
			 if (apptStartTimeLabel == null) {
				 apptStartTimeLabel = (TextView)base.findViewById(R.id.personal_appt_start_time_label);
			 }
			 return apptStartTimeLabel;
		}
		 
		TextView getEventEndTimeLabel() {
			 if (apptEndTimeLabel == null) {
				 apptEndTimeLabel = (TextView)base.findViewById(R.id.personal_appt_end_time_label);
			 }
			 return apptEndTimeLabel;
		}
		
		TextView getNewLabel() {
			 if (newLabel == null) {
				 newLabel = (TextView)base.findViewById(R.id.new_label);
			 }
			 return newLabel;
		}
		
		TextView getEventNameLabel() {
			 if (apptNameLabel == null) {
				 apptNameLabel = (TextView)base.findViewById(R.id.personal_appt_name_text_view);
			 }
			 return apptNameLabel;
		}
			
		TextView getLocationLabel() {
			 if (locationLabel == null) {
				 locationLabel = (TextView)base.findViewById(R.id.location_text_view);
			 }
			 return locationLabel;
		}
		
		ImageView getNowIcon() {
			if (nowIcon == null) {
				nowIcon = (ImageView)base.findViewById(R.id.imageView_now);
			}
			return nowIcon;
		}
		
		public void setApptUID(long uid) {
			this.apptUID = uid;
		}
		public long getApptUID() {
			return this.apptUID;
		}		
	}
	
	/**
	 * Same lazy lookup and caching pattern as the other wrappers, for the exhibitor appointment
	 * layout.
	 */
	static class AppointmentRowViewWrapper  extends RowViewWrapper {
		private TextView appointmentStartTimeLabel = null;
		private TextView appointmentLabel = null;
		private TextView appointmentExhibitorName = null;
		private TextView newLabel = null;
		private TextView appointmentActionLabel = null;
		private ImageView appointmentStatusIcon = null;
		/**
		 * Read by onItemClick and sent as appointment_id. It is a primitive, so it reads 0 until
		 * setAppointmentID is called.
		 */
		private long appointmentID;
		private ImageView nowIcon;

		AppointmentRowViewWrapper (View base) {
			super (base);
		}
		
		TextView getAppointmentStartTimeLabel() {
			 if (appointmentStartTimeLabel == null) {
				 appointmentStartTimeLabel = (TextView)base.findViewById(R.id.appointment_start_time_label);
			 }
			 return appointmentStartTimeLabel;
		}
		
		TextView getNewLabel() {
			 if (newLabel == null) {
				 newLabel = (TextView)base.findViewById(R.id.new_label);
			 }
			 return newLabel;
		}
		
		TextView getAppointmentLabel() {
			 if (appointmentLabel == null) {
				 appointmentLabel = (TextView)base.findViewById(R.id.appointment_label);
			 }
			 return appointmentLabel;
		}
		
		TextView getAppointmentExhibitorName() {
			 if (appointmentExhibitorName == null) {
				 appointmentExhibitorName = (TextView)base.findViewById(R.id.appointment_exhibitor_name);
			 }
			 return appointmentExhibitorName;
		}
		
		TextView getAppointmentActionLabel() {
			 if (appointmentActionLabel == null) {
				 appointmentActionLabel = (TextView)base.findViewById(R.id.appointment_action_label);
			 }
			 return appointmentActionLabel;
		}
				
		ImageView getAppointmentStatusIcon() {
			 if (appointmentStatusIcon == null) {
				 appointmentStatusIcon = (ImageView)base.findViewById(R.id.appointment_status_icon);
			 }
			 return appointmentStatusIcon;
		}
		
		ImageView getNowIcon() {
			if (nowIcon == null) {
				nowIcon = (ImageView)base.findViewById(R.id.imageView_now);
			}
			return nowIcon;
		}
		
		public void setAppointmentID(long id) {
			this.appointmentID = id;
		}
		
		public long getAppointmentID() {
			return this.appointmentID;
		}
	}


}
