/*
 * Downloads broadcast messages for the show and stores them in the local ManagedObjectContext,
 * inserting or updating each one by UID. Unauthenticated users can still fetch messages: they send
 * a token of "-1" and the valid event IDs from SettingsManager. The saved update ID limits the
 * reply to new messages, and it is moved forward only when messages arrive. Listeners get a
 * MESSAGES_UPDATED notification after every reply.
 */
package com.dranovio.attendee.webservices;

import android.content.Intent;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeCalendar;
import com.dranovio.attendee.SettingsManager;
import com.dranovio.attendee.models.BroadcastMessage;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.webservices.JSONWebServiceDAO;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BroadcastMessageListWebAction extends AuthenticatedWebAction {
	
	private static int BASE_PROTOCOL_VERSION = 4;
	private static boolean hasExecuted;

	public static boolean hasExecuted() {
		return hasExecuted;
	}

	public BroadcastMessageListWebAction() {
		setCode(200);
		setAction("broadcastMsgFromShow.jsp");
		// Asks the server for protocol version 4.
		setProtocolVersion(BASE_PROTOCOL_VERSION);
		// Replaces the event ID and token left unset by the superclass constructor for users who
		// are not signed in.
		if(!AttendeeApp.isUserAuthenticated()){
			setToken("-1");
			SettingsManager settings = SettingsManager.getInstance();
			setEventId(settings.getValidEventIds());
		}
		setLastUpdateId(savedLastUpdateId());
		hasExecuted = false;
	}

    @SuppressWarnings("unchecked")
    @Override
    public void setResultsData(Object resultsData) {
    	JSONObject results = (JSONObject) resultsData;
        JSONArray messages = (JSONArray) results.get("messages");
        // An empty or missing list leaves both the store and the saved update ID unchanged.
        if (messages != null && messages.size() > 0) {
        	ManagedObjectContext context = ManagedObjectContext.getInstance();
	        for (int i = 0; i < messages.size(); i++) {
	        	JSONObject m = (JSONObject) messages.get(i);
				String uid = (String)m.get("uid");	        	
	        	BroadcastMessage message = BroadcastMessage.getMessage(context, uid);
	        	message.setSubject((String) m.get("subject"));
	        	message.setBody((String) m.get("body"));
	        	// Read state comes from the server, so locally read messages can become unread
	        	// again.
	        	message.setRead((Boolean) m.get("isRead"));
	        	long milliseconds = (Long) m.get("datetime");
				Date date = AttendeeCalendar.getDate(milliseconds);
	        	message.setDateTime(date);
	        	message.setRecordDirty(true);
	        }
			// All messages are saved together once the loop finishes.
			context.save();
	        setLastUpdateId(String.valueOf((Long)results.get("updateId")));
	        saveLastUpdateId();
        }
		hasExecuted = true;
		AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.MESSAGES_UPDATED"));
    }

	@Override
	public void setToken(String value) {
		getParameters().put("token", value);
	}

	/**
	 * Unlike the appointments action, this sets no flag before running through the DAO.
	 */
	public void executeTriggeredByGCM() {
		JSONWebServiceDAO jsonDAO = new JSONWebServiceDAO();
		jsonDAO.performWebService(this);
	}

}
