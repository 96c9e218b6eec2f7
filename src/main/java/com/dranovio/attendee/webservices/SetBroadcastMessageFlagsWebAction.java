/*
 * Sends the read flags of broadcast messages changed on the device, and clears their dirty mark
 * once the server confirms them. createFromContext gathers every dirty message into the post data
 * and keeps the context. setResultsData looks up the returned uids in that same context, so the
 * action must be made through createFromContext rather than the bare constructor.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.AttendeeAppConstants;
import com.dranovio.attendee.models.BroadcastMessage;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.webservices.JSONWebServiceDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Posts the read marks of the dirty messages, then clears dirty on the uids the server returns.
 */
public class SetBroadcastMessageFlagsWebAction extends AuthenticatedWebAction {

	private ManagedObjectContext context;

	public SetBroadcastMessageFlagsWebAction() {
		super();
		setAction(AttendeeAppConstants.SET_BROADCAST_MESSAGE_FLAGS_ACTION_NAME);
	}

	/**
	 * Builds the post data from the dirty messages of the given context. With none, the post data
	 * stays empty and the execute methods send nothing.
	 */
	public static SetBroadcastMessageFlagsWebAction createFromContext(ManagedObjectContext context) {
		SetBroadcastMessageFlagsWebAction action = new SetBroadcastMessageFlagsWebAction();
		action.context = context;

		List<BroadcastMessage> messages = context.getAllBroadcastMessagesThatMatchPredicate("dirty=1", null, false);
		if (messages.size() > 0) {
			List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>(messages.size());
			for (BroadcastMessage message : messages) {
				Map<String, Object> change = new HashMap<String, Object>();
				change.put(AttendeeAppConstants.BROADCAST_MESSAGES_UID, message.getUID());
				change.put(AttendeeAppConstants.BROADCAST_MESSAGES_IS_READ, message.getRead());
				changes.add(change);
			}
			action.getPostData().put(AttendeeAppConstants.BROADCAST_MESSAGES_CHANGES, changes);
		}
		return action;
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject) resultsData;
		JSONArray uids = (JSONArray) results.get(AttendeeAppConstants.BROADCAST_MESSAGES_IDS);
		// A message the server does not name stays dirty, so the next action built from the
		// context posts it again. A uid no longer in the store is skipped.
		if (uids != null) {
			for (int i = 0; i < uids.size(); i++) {
				BroadcastMessage message = context.findBroadcastMessageByUID((String) uids.get(i));
				if (message != null) {
					message.setDirty(false);
				}
			}
		}
		// Saves even when no uid matched, so any cleared flags reach the database.
		context.save();
	}

	@Override
	public void execute() {
		if (getPostData().size() > 0) {
			super.execute();
		}
	}

	@Override
	public void executeInSameThread() {
		if (getPostData().size() > 0) {
			super.executeInSameThread();
		}
	}

	/**
	 * Hands the action straight to a new JSONWebServiceDAO instead of going through the inherited
	 * execute methods. Like them, it sends nothing when the post data is empty.
	 */
	public void executeTriggeredByGCM() {
		if (getPostData().size() > 0) {
			new JSONWebServiceDAO().performWebService(this);
		}
	}
}
