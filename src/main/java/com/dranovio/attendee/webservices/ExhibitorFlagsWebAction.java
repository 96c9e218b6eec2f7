/*
 * Fetches per-exhibitor flag changes for the signed-in user, applies them to Exhibitor records,
 * and then stores the new updateId with the saved context.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExhibitorFlagsWebAction extends AuthenticatedWebAction {

	/**
	 * Reset to false by each new instance and set to true only after a response is fully applied,
	 * so it shows whether the latest instance has finished.
	 */
	private static boolean hasExecuted;

	public static boolean hasExecuted() {
		return hasExecuted;
	}

	public ExhibitorFlagsWebAction() {

		super();
		setAction("exhibitorFlags.jsp");
		setLastUpdateId(savedLastUpdateId());
		hasExecuted = false;
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject)resultsData;
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		JSONArray changes = null;
		changes = (JSONArray)results.get("changes");
		if (changes != null) {
			for (int i = 0; i < changes.size(); ++i) {
				JSONObject u = (JSONObject) changes.get(i);
				String uid = (String) u.get("uid");
				Exhibitor exhibitor = Exhibitor.getExhibitor(context, uid);
				exhibitor.setMine((Boolean) u.get("mine"));

				// matchType is overwritten only when the key is present, so an absent key keeps
				// the existing value; mine and prematched are always written.
				if(u.get("matchType") != null)
				{
					exhibitor.setMatchType((String)u.get("matchType"));
				}

                exhibitor.setPrematched((Boolean)u.get("prematched"));

				exhibitor.setRecordDirty(true);
			}
		}
		String lastUpdateTime = null;
		// A missing updateId is caught, leaving the id loaded in the constructor to be saved.
		try { lastUpdateTime = Long.toString((Long)results.get("updateId")); } catch(NullPointerException e) {}
		if (lastUpdateTime != null) {
			setLastUpdateId(lastUpdateTime);
		}
		saveLastUpdateId();
		context.save();
		hasExecuted = true;
	}
}
