/*
 * Sends add or remove requests for the sessions a caller queues with addUpdatedSession.
 * addOperation decides whether the whole batch is sent with mine 1 or 0, so it must be set before
 * execute. For each uid the server confirms, the local session takes that mine value and loses its
 * dirty mark, and a broadcast carries its id, title and start and end times. Error entries also
 * clear dirty and store their description under the error code, where getErrorDescription reads
 * it.
 */
package com.dranovio.attendee.webservices;

import android.content.Intent;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SetSessionFlagsWebAction extends AuthenticatedWebAction {

	/**
	 * Keys of the response, except CHANGES, which is the request key.
	 */
	private final static class JSON {
		public static final String CHANGES = "changes";
		public static final String UIDS = "ids";
		public static final String ERROR = "error";
		public static final String DESCRIPTION = "description";
		public static final String CODE = "code";
	}
	
	/**
	 * Applies to the whole batch: one action either adds or removes all queued sessions.
	 */
	boolean addOperation;
	
	/**
	 * Filled by the caller and never cleared here, so reusing an instance resends earlier
	 * sessions.
	 */
	List<Session> updatedSessions ;

	public SetSessionFlagsWebAction() {
		super();
		setAction("setSessionFlags.jsp");
		updatedSessions = new ArrayList<Session>();
	}
	
	public void addUpdatedSession(Session session) {
		updatedSessions.add(session);
	}

	/**
	 * @return the addOperation
	 */
	public boolean isAddOperation() {
		return addOperation;
	}

	/**
	 * @param addOperation the addOperation to set
	 */
	public void setAddOperation(boolean addOperation) {
		this.addOperation = addOperation;
	}
	
	private void buildPostData() {
		Map<String, Object> jsonRoot = new HashMap<String, Object>();
		
		Log.v ("V3", "**** Any dirty sessions: "+ updatedSessions);
		if (updatedSessions.size() > 0) {
			List<Map<String, Object>> flagChanges = new ArrayList<Map<String, Object>>();
			
			for (Session session: updatedSessions) {
				
				// The same value is used for each session in the batch.
				int mine =  isAddOperation() ? 1 : 0;
				
				Map<String, Object> change = new HashMap<String, Object>();
				change.put("uid", session.getUID());
				change.put("mine", mine);
				flagChanges.add(change);
				
			}
			
			jsonRoot.put(JSON.CHANGES, flagChanges);
		}
		
		Log.v ("V3", "**** post sessions: " + jsonRoot );
		setPostData(jsonRoot);
	}
	
	/**
	 * Descriptions go into the map returned by getParameters, keyed by the error code.
	 */
	public void setErrorDescription(String code, String description) {
		getParameters().put(code, description);
	}
	
	public String getErrorDescription(String code) {	
		return (String) getParameters().get(code);
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject)resultsData;
		Log.v ("V3", "**** Setting result sessions: "+ results );
		JSONArray uids = (JSONArray)results.get(JSON.UIDS);		
		
		if (uids != null) {
			ManagedObjectContext moc = ManagedObjectContext.getInstance();
			for (int i = 0; i < uids.size(); i++) {
				String uid = (String)uids.get(i);
				
				if (uid != null) {
					Session session = Session.getSession(moc, uid);
					
					// The broadcast below is sent for both adds and removes.
					session.setMine(isAddOperation());
					session.setDirty(false);
					
					Intent intent = new Intent("com.dranovio.attendee.ACTION_NEW_SESSION_ADDED");
					
					// set intent extras
					intent.putExtra("com.dranovio.attendee.extra.EVENT_ID", session.getUID());
					intent.putExtra("com.dranovio.attendee.extra.EVENT_TITLE", session.getName());
					// Both the start and end dates must be set on a confirmed session, since their
					// millisecond values are read here.
					intent.putExtra("com.dranovio.attendee.extra.EVENT_START", session.getDateTime().getTime());
					intent.putExtra("com.dranovio.attendee.extra.EVENT_END",session.getEndDateTime().getTime());
						
					AttendeeApp.getContext().sendBroadcast(intent);
	
				}
			}
			
			moc.save();
		}
		
		// Errors are applied after the confirmed uids and saved separately.
		JSONArray error = (JSONArray)results.get(JSON.ERROR);
		
		if (error != null) {
			ManagedObjectContext moc = ManagedObjectContext.getInstance();
			for (int i = 0; i < error.size(); i++) {
				JSONObject err = (JSONObject)error.get(i);
				
				if (err != null) {
					// The error's "code" field is used as the session uid. mine keeps its value
					// and dirty is cleared, so the change is not retried.
					Session session = Session.getSession(moc, (String)err.get(JSON.CODE));
					session.setDirty(false);
					setErrorDescription((String)err.get(JSON.CODE), (String)err.get(JSON.DESCRIPTION));
				}
			}
			
			moc.save();
		}
	}

	@Override
	public void execute() {
		buildPostData();
		
		if (getPostData().size() > 0) {
			super.execute();
		}
		
		return;
	}

	@Override
	public void executeInSameThread() {
		buildPostData();
		
		if (getPostData().size() > 0) {		
			super.executeInSameThread();
		}
		
		return;
	}
}
