/*
 * Applies a server delta of sessions to the local store. Additions and updates both go through
 * sessionFromJSON, which gets the Session for a uid, copies the non-empty fields onto it and
 * relinks its speakers. Deletions remove sessions by uid. The response's updateId is saved as the
 * last update id, and the constructor passes that saved id back to setLastUpdateId for the next
 * run. The store is saved only when one of the three lists had entries. After that a static flag
 * is set and a SESSIONS_UPDATED broadcast goes out.
 */
package com.dranovio.attendee.webservices;

import android.content.Intent;
import android.text.TextUtils;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeCalendar;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session;
import com.dranovio.attendee.models.Session_Speaker;
import com.dranovio.attendee.models.Speaker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SessionListWebAction extends NativeWebAction {

	/**
	 * Response keys. The updateId read in setResultsData uses its own literal rather than
	 * UPDATE_ID.
	 */
	private final static class JSON {
		public static final String ADDS = "adds";
		public static final String UPDATES = "updates";
		public static final String DELETES = "deletes";
		public static final String UPDATE_ID = "updateId";
	}
	
	/**
	 * Static scratch list shared by every sessionFromJSON call. It is overwritten for each session
	 * whose JSON has a speakers array.
	 */
	private static List<Speaker> speakersForSession = new ArrayList<Speaker>();
	
	/**
	 * Static, so it stays set across instances. It becomes true after the first response is
	 * applied, even if that response held no changes.
	 */
	private static boolean hasExecuted = false;
	
	public static boolean hasExecuted() {return hasExecuted;}

	/**
	 * The saved id is passed only when one exists, so a first run sets no last update id.
	 */
	public SessionListWebAction() {
		setAction("new_sessionList.jsp");
		setProtocolVersion(4);
		
		String lastUpdateId = savedLastUpdateId();
		if (lastUpdateId != null) {
			setLastUpdateId(lastUpdateId);
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public void setResultsData(Object resultsData) {
		// Each of the three arrays may be absent or empty. In that case its flag stays false and
		// its loop is skipped.
		JSONObject results = (JSONObject)resultsData;
		
		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		
		boolean hasAdds = false;
		boolean hasUpdates = false;
		boolean hasDeletes = false;
		
		JSONArray adds = (JSONArray)results.get(JSON.ADDS);
		JSONArray updates = (JSONArray)results.get(JSON.UPDATES);
		JSONArray deletes = (JSONArray)results.get(JSON.DELETES);
		
		if (adds != null && !adds.isEmpty()) {
			hasAdds = true;
		}
		
		if (updates != null && !updates.isEmpty()) {
			hasUpdates = true;
		}
		
		if (deletes != null && !deletes.isEmpty()) {
			hasDeletes = true;
		}
		
		// Adds and updates go through the same sessionFromJSON call, so the two lists are handled
		// identically here.
		if (hasAdds) {
			for (int i = 0; i < adds.size(); i++) {
				JSONObject d = (JSONObject) adds.get(i);
				sessionFromJSON(moc, d);
			}
		}
		
		if (hasUpdates) {
			for (int i = 0; i < updates.size(); i++) {
				JSONObject d = (JSONObject) updates.get(i);
				sessionFromJSON(moc, d);
			}
		}
		
		// Deletes are plain uid strings. A uid with no local session is skipped.
		if (hasDeletes) {
			for (int i = 0; i < deletes.size(); i++) {
				String sessionUID = (String)deletes.get(i);
				Session session = moc.findSessionByUID(sessionUID);
				if (session != null) {
					moc.deleteObject(session);
				}
			}
		}
		
		// json-simple returns integer numbers as Long. The id is stored as its decimal text, e.g.
		// 42 becomes "42", and saved before the store is saved.
		Long updateId  = (Long)results.get("updateId");
		if (updateId != null) {
			setLastUpdateId(""+updateId);
			saveLastUpdateId();
		}
			
		// Only the save depends on there being changes. The flag and the broadcast below happen on
		// every response.
		if (hasAdds || hasUpdates || hasDeletes) {
			moc.save();
		}
		hasExecuted = true;
		AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.SESSIONS_UPDATED"));
	}
	
	/**
	 * Maps one session JSON object onto the Session for its uid and returns it. Missing or empty
	 * string fields leave the stored value unchanged, so a partial update keeps older data.
	 */
	private static Session sessionFromJSON(ManagedObjectContext moc, JSONObject d) {
		String cost = (String) d.get("cost");
		Long datetime = (Long) d.get("datetime");
		String description = (String) d.get("description");
		Long duration = (Long) d.get("duration");
		// Null unless both datetime and duration are present. Example: datetime 1000 and
		// duration 500 give an end of 1500.
		Long endDatetime = (datetime != null && duration != null) ? Long.valueOf(datetime + duration) : null; 
		String imageURL = (String) d.get("image");
		String location = (String) d.get("location");
		String name = (String) d.get("name");
		String type = (String) d.get("type");
		String alertmessage = (String) d.get("alertMessage");
		String alerttitle = (String) d.get("alertTitle");
		JSONArray speakers = (JSONArray)d.get("speakers");
		JSONArray conflicts = (JSONArray)d.get("conflict");
		JSONArray creditHours = (JSONArray)d.get("creditHours");
		
		// The uid must be present, because trim is called on it directly.
		String uid = (String)d.get("uid");
		uid=uid.trim();
		
		
		// isSoldOut must be present, since unboxing a null Boolean throws. exclude is optional and
		// defaults to false.
		boolean isSoldOut =(Boolean)d.get("isSoldOut");
		boolean excludeFromAllSessions=false;
		if((Boolean)d.get("exclude")!=null){
			excludeFromAllSessions = (Boolean)d.get("exclude");
		}
		String showCode = (String)d.get("showCode");
		
		
		Session session = Session.getSession(moc, uid);
		if (!TextUtils.isEmpty(description)) {
			session.setDescription(description);
		}
		if (!TextUtils.isEmpty(imageURL)) {
			session.setImageURL(imageURL);
		}
		if (!TextUtils.isEmpty(location)) {
			session.setLocation(location);
		}

		if (!TextUtils.isEmpty(name)) {
			session.setName(name);
		}
		if (!TextUtils.isEmpty(type)) {
			session.setType(type);
		}
		if (!TextUtils.isEmpty(alertmessage)) {
			session.setAlertmessage(alertmessage);
		}
		if (!TextUtils.isEmpty(alerttitle)) {
			session.setAlerttitle(alerttitle);
		}
		session.setExcludeFromAllSessions(excludeFromAllSessions);
		session.setIsSoldOut(isSoldOut);
		if(!TextUtils.isEmpty(showCode)){
			session.setShowCode(showCode);
		}
		// The date string uses the calendar's time zone and US English names: weekday
		// abbreviation, month abbreviation, two-digit day and four-digit year.
		if (datetime != null) {
			session.setDateTime(AttendeeCalendar.getDate(datetime));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
			dateFormatter.setTimeZone(AttendeeCalendar.getTimeZone());
			session.setDateString(dateFormatter.format(session.getDateTime()));
		}
		
		if(endDatetime != null) {
			session.setEndDateTime(AttendeeCalendar.getDate(endDatetime));
		}
		
		if(duration != null) {
			session.setDuration(duration);
		}

		// This runs after the type update, so only a session that still has no type gets the
		// placeholder.
		if (TextUtils.isEmpty(session.getType())) {
			session.setType("Unkown Type");
		}
		
		// A cost that does not parse as a number is ignored, and the old cost stays.
		if (cost != null) {
			try {
				double costVal = Double.parseDouble(cost);
				if (!Double.isNaN(costVal))
					session.setCost(costVal);
			} catch (NumberFormatException nfe) {
				
			}
		}
		
		session.setHidden(false);
		
		// Conflict uids are joined with "|" and the trailing separator is cut off, e.g. ["a","b"]
		// gives "a|b". An absent or empty array leaves the stored value.
		if(conflicts!=null && conflicts.size()>0) {
			String conflictUids = "";
			for(int c=0;c<conflicts.size();c++) {
				conflictUids += (String)conflicts.get(c);
				conflictUids += "|";
			}
			conflictUids = conflictUids.substring(0, conflictUids.length() - 1);
			session.setConflictUids(conflictUids);
		}
		
		// Credit hours are joined the same way with commas, e.g. ["1.5","2"] gives "1.5,2".
		if(creditHours!=null && creditHours.size()>0) {
			String creditHrs = "";
			for(int c=0;c<creditHours.size();c++) {
				creditHrs += (String)creditHours.get(c);
				creditHrs += ",";
			}
			creditHrs = creditHrs.substring(0, creditHrs.length() - 1);
			session.setCreditHours(creditHrs);
		}
		
		session.setRecordDirty(true);
		
		// When a speakers array is present, even an empty one, the current links are removed and
		// saved before the listed speakers are linked. The list therefore replaces the session's
		// speakers rather than adding to them. A missing array keeps the old links.
		if (speakers != null) {
			try{
				speakersForSession = moc.findRelatedEntities(Session_Speaker.class, session);
			}catch(NullPointerException e){}
			for ( int s =0; s< speakersForSession.size(); s++ ){
				session.removeSpeaker(speakersForSession.get(s));
			}
			moc.save();	
			for (int s = 0; s < speakers.size(); s++) {
				String speakerUID = (String)speakers.get(s);
	
				Speaker speaker = Speaker.getSpeaker(moc, speakerUID);
				session.addSpeaker(speaker);
			}
		}
		
		return session;
	}
}
