/*
 * Models one conference session row on top of Event, keeping JSON keys and column names as
 * separate constant sets because several of them differ. Static helpers query sessions through the
 * shared context's backend, or look one up by uid and create and register it when it is missing.
 * Speakers and filter values attach through link-table rows that the context writes. A derived end
 * time is cached in a field that is not persisted and is cleared by the setters it depends on, and
 * two helpers parse the pipe-delimited conflict list and the comma-and-pipe credit-hours string.
 */
package com.dranovio.attendee.models;

import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name="Session")
public class Session extends Event {
	
	public static class JSON extends Event.JSON {
		
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String DURATION = "duration";
		public static final String LOCATION = "location";
		public static final String SPEAKERS = "speakers";
		public static final String IMAGE_URL = "image";
		public static final String COST = "cost";
		public static final String TYPE = "type";
		public static final String MINE = "mine";
		public static final String CONFLICT = "conflict";
		/**
		 * Same key as CONFLICT, so both names read the "conflict" field, whereas
		 * Columns.CONFLICT_UIDS names a distinct conflictUids column.
		 */
		public static final String CONFLICT_UIDS = CONFLICT;
		public static final String EXCLUDE = "exclude";
		public static final String IS_SOLDOUT = "isSoldOut";
		public static final String CREDIT_HOURS = "creditHours";
		public static final String SHOW_CODE = "showCode";
		public static final String ALERTMESSAGE = "alertMessage";
		public static final String ALERTTITLE = "alertTitle";
		public static final String DEPENDENTID =  "dependentId";
		public static final String ELIGIBLETOADD = "eligibleToAdd";
		
	}

	/**
	 * Database column names; some differ from the JSON keys, e.g. the description arrives as
	 * "description" but is stored in "desc", and the image arrives as "image" but is stored in
	 * "imageURL".
	 */
	public static class Columns extends Event.Columns {
		public static final String NAME = "name";
		public static final String DESCRIPTION = "desc";
		public static final String DURATION = "duration";
		public static final String CATEGORY = "category";
		public static final String IMAGE_URL = "imageURL";
		public static final String COST = "cost";
		public static final String TYPE = "type";
		public static final String CONFLICT_UIDS = "conflictUids";
		public static final String EXCLUDE = "excludeFromAllSessions";
		public static final String IS_SOLDOUT = "isSoldOut";
		public static final String CREDIT_HOURS = "creditHours";
		public static final String SHOW_CODE = "showCode";
		public static final String ALERTMESSAGE = "alertMessage";
		public static final String ALERTTITLE = "alertTitle";
		public static final String ELIGIBLETOADD = "eligibleToAdd";
		public static final String DEPENDENTID =  "dependentId";
	}
	
	@Column(name = Columns.NAME)
	public String name;
	
	@Column(name = Columns.DESCRIPTION)	
	public String desc;
	
	@Column(name = Columns.DURATION)
	public long duration;
	
	@Column(name = Columns.CATEGORY)
	public String category;

	@Column(name = Columns.IMAGE_URL)	
	public String imageURL;
	
	@Column(name = Columns.COST)
	public double cost;
	
	@Column(name = Columns.TYPE)
	public String type;
	
	@Column(name = Columns.CONFLICT_UIDS)
	public String conflictUids;
	
	@Column(name = Columns.EXCLUDE)
	public boolean excludeFromAllSessions;
	
	@Column(name = Columns.IS_SOLDOUT)
	public boolean isSoldOut;
	
	@Column(name = Columns.CREDIT_HOURS)
	public String creditHours;
	
	@Column(name = Columns.SHOW_CODE)
	public String showCode;
	
	@Column(name = Columns.ALERTMESSAGE)
	public String alertmessage;
	
	@Column(name = Columns.ALERTTITLE)
	public String alerttitle;
	
	@Column(name = Columns.DEPENDENTID)
	public String dependentId;
	
	@Column(name = Columns.ELIGIBLETOADD)
	public boolean eligibleToAdd;
	
	private String endTime;

    public static List<Session> sessionsThatMatchPredicate(String pred) {

        // With a null sortField the ascending flag is never read, so false here has no effect.
        return sessionsThatMatchPredicate(pred, null, false);

    }

    /**
     * Opens the shared backend for this one query and closes it before returning. A null sortField
     * leaves the rows in _id order; it is the default used by the one-argument overload.
     */
    public static List<Session> sessionsThatMatchPredicate(String pred, String sortField, boolean ascending)
    {
        ManagedObjectContext moContext = ManagedObjectContext.getInstance();
        CSAttendeeSQL backend = moContext.openBackend();

        List<Session> list = backend.getAllEntitiesOfType(Session.class, moContext, pred);

        // The backend is closed before sorting; the sort below works only on the in-memory list
        // already returned.
        moContext.closeBackend();

        // An empty sortField is treated like null and skips sorting.
        if(sortField != null && !sortField.equals("")){
            Collections.sort(list, new ManagedObjectContext.EntityComparator(sortField, ascending));
        }

        return list;

    }
	
	/**
	 * Get-or-create: never returns null, and a miss registers a new dirty Session with the
	 * context.
	 */
	public static Session getSession(ManagedObjectContext context, String uid) {
		Session session = context.findSessionByUID(uid);
		
		if(session == null) {
			session = createNewSession(context, uid);
		}
		
		return session;
	}
	
	/**
	 * Unlike getSession, a miss here creates nothing.
	 */
	public static boolean exists(ManagedObjectContext context, String uid) {
		return context.findSessionByUID(uid) != null;
	}
	
	public static Session createNewSession(ManagedObjectContext context, String uid)
    {
		Session session = new Session(context);
		// Starts with id 0 and the given uid; every other field keeps its Java default (null, 0 or
		// false) until a setter runs.
		session.setID(0L);
		session.setUID(uid);
		session.setRecordDirty(true);
		context.addObject(session);
			
		return session;
	}
	
	public Session(ManagedObjectContext context) {
		super(context);
	}
	
	public String getCategory() {
		return category;
	}
	
	public double getCost() {
		return cost;
	}
	
	public String getDescription() {
		return desc;
	}
	public long getDuration() {
		return duration;
	}
	
	public String getShowCode() {
		return showCode;
	}
	
	public String getAlertmessage() {
		return alertmessage;
	}
	
	public void setAlertmessage(String alertmessage) {
		this.alertmessage = alertmessage;
	}
	
	public String getAlerttitle() {
		return alerttitle;
	}
	
	public void setAlerttitle(String alerttitle) {
		this.alerttitle = alerttitle;
	}
	
	public void setShowCode(String showCode) {
		this.showCode = showCode;
	}
	/**
	 * Retrieves the formatted end time (start time plus duration), cached until
	 * the start time or duration changes.
	 * 
	 * @return String
	 */
	public String getEndTime() {
		if (endTime == null) {
			// If getDateTime() is null nothing is cached, so endTime stays null and each later
			// call retries the computation.
			Date dateTime = getDateTime();
			if (dateTime != null) {
				// Duration is added to epoch milliseconds, so it must be in milliseconds: a 9:00
				// start with a duration of 5400000 gives a 10:30 end.
				long endMillis = dateTime.getTime() + getDuration();
				endTime = AttendeeApp.formatTime(new Date(endMillis));
			}
		}
		return endTime;
	}
	
	public String getImageURL() {
		return imageURL;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
		
	public boolean getIsSoldOut() {
		return isSoldOut;
	}
	public void setIsSoldOut(boolean isSoldOut) {
		this.isSoldOut = isSoldOut;
	}
	
	public boolean isExcludeFromAllSessions() {
		return excludeFromAllSessions;
	}
	
	public void setExcludeFromAllSessions(boolean excludeFromAllSessions) {
		this.excludeFromAllSessions = excludeFromAllSessions;
	}

	@Override
	public void setDateTime(Date value) {
		super.setDateTime(value);
		// Clears the cached end time so the next getEndTime recomputes it from the new start.
		endTime = null;
	}
	
	@Override
	public void setEndDateTime(Date value) {
		// Leaves endTime alone, because getEndTime derives it from start time and duration, not
		// from the stored end date.
		super.setEndDateTime(value);
	}

	public void setCategory(String newCategory) {
		category = newCategory;
	}

	public void setCost(double newCost) {
		cost = newCost;
	}

	public void setDescription(String newDesc) {
		desc = newDesc;
	}

	public void setDuration(long newDuration) {
		duration = newDuration;
		// Clears the cache for the same reason as setDateTime.
		endTime = null;
	}

	public void setImageURL(String newImageURL) {
		imageURL = newImageURL;
	}

	public void setName(String newName) {
		name = newName;
	}

	public void setType(String newType) {
		type = newType;
	}
	
	public String getConflictUids() {
		return conflictUids;
	}

	public void setConflictUids(String conflictUids) {
		this.conflictUids = conflictUids;
	}
	
	public String getCreditHours() {
		return creditHours;
	}

	public void setCreditHours(String creditHours) {
		this.creditHours = creditHours;
	}
	
	public void addSpeaker(Speaker speaker) {
		// Links through a Session_Speaker row created by the context.
		context.addRelationship(Session_Speaker.class, this, speaker);
	}

	public void addFilterCriteriaAndValue(SessionsFilterCriteria_SessionsFilterCriteriaValue filterCriteriaAndValue) {
		// The link targets a criterion-and-value pairing row, not a bare value, so the session is
		// tagged with a value under one specific criterion.
		context.addRelationship(Session_FilterCriteria_FilterCriteriaValue.class, this, filterCriteriaAndValue);
	}
	
	/**
	 * Returns true when any uid in this session's pipe-separated conflict list, e.g. "s12|s40",
	 * belongs to a session matching mine=1; a null or empty list returns false without querying.
	 */
	public boolean conflictsWithAnyMySessions() {
		boolean ret = false;
		String conflictingUids = getConflictUids();
		String[] conflictArray=null;
		
		//parse conflict uids
		if ( !TextUtils.isEmpty( conflictingUids)) {
			// The pipe is escaped because split takes a regular expression, where a bare | matches
			// the empty string and would split between every character.
			conflictArray = conflictingUids.split("\\|");
		}
		
		//check my sessions to see if any of them are in this list
		if (conflictArray != null) {
			// This query runs on every call; nothing is cached between calls.
			List<Event> mySessions = context.getAllSessionsThatMatchPredicate("mine=1", null, true);
			List<String> myUids = new ArrayList<String>();
			//get uids of all my sessions
			for (Event mSession: mySessions) {
				myUids.add(mSession.getUID());
			}
			//determine if any are in the conflicting session list
			for(int i=0;i<conflictArray.length;i++) {
				// Stops at the first conflicting uid; duplicates in either list do not change the
				// result.
				if (myUids.contains(conflictArray[i])) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	//parseCreditHours with keys as credit hour name & value as credit hours
	public Map<String, String> parseCreditHours() {
		// For "CE|1.5,CME|2" this gives {CE=1.5, CME=2}; a later duplicate name overwrites the
		// earlier value, and a null creditHours gives an empty map.
		Map<String, String> creditsMap = new HashMap<String, String>();		
		if (getCreditHours() == null) {
			return creditsMap;
		}
		String[] creditsArray = getCreditHours().split("\\,");
		for(int i =0; i<creditsArray.length; i++) {
			String creditHourKey = "";
			String creditHourValue = "";
			String[] creditHoursArray = creditsArray[i].split("\\|");
			ArrayList<String> creditHoursList = new ArrayList<String>(Arrays.asList(creditHoursArray));
			try {
				 // An entry with no pipe, e.g. "CE", fails at get(1) after the key is set, so it
				 // is logged and stored as CE mapped to an empty string; "CE|" behaves the same
				 // because split drops trailing empty strings.
				 creditHourKey   = creditHoursList.get(0);
				 creditHourValue = creditHoursList.get(1);
			}
			catch (IndexOutOfBoundsException ex) {
				Log.e("Session", "INVALID CREDIT HOURS DATA");
			}
			creditsMap.put(creditHourKey, creditHourValue);
		}		
		return creditsMap;
	}

	public void removeSpeaker(Speaker speaker) {
		context.removeRelationship(Session_Speaker.class, this, speaker);
	}

	public String getDependentId() {
		return dependentId;
	}

	public void setDependentId(String dependentId) {
		this.dependentId = dependentId;
	}

	public boolean isEligibleToAdd() {
		return eligibleToAdd;
	}

	public void setEligibleToAdd(boolean eligibleToAdd) {
		this.eligibleToAdd = eligibleToAdd;
	}

	@Override
	public String toString() {
		// A null name becomes an empty string, so this never returns null.
		return name == null ? "" : name;
	}
}
