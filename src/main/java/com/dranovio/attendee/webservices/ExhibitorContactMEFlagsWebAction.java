/*
 * Fetches the exhibitors the attendee asked to be contacted by, starting from the last saved
 * update id. It flags each of them in the store and moves the saved id forward. The constructor
 * reads the saved id, and setResultsData applies the reply and then saves the context.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.AttendeeAppConstants;
import com.dranovio.attendee.AttendeeCalendar;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Pulls the exhibitors the attendee asked to be contacted by, changed since the saved update ID,
 * and marks them contactME with the request date.
 */
public class ExhibitorContactMEFlagsWebAction extends AuthenticatedWebAction {

	public ExhibitorContactMEFlagsWebAction() {
		super();
		setAction(AttendeeAppConstants.EXHIBITOR_CONTACT_ME_ACTION_NAME);
		// The request carries the id that an earlier reply stored through saveLastUpdateId.
		setLastUpdateId(savedLastUpdateId());
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject) resultsData;
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		JSONArray contactMEs = (JSONArray) results.get(AttendeeAppConstants.EXHIBITOR_CONTACT_ME_UIDS);
		if (contactMEs != null) {
			for (int i = 0; i < contactMEs.size(); i++) {
				JSONObject c = (JSONObject) contactMEs.get(i);
				Exhibitor exhibitor = Exhibitor.getExhibitor(context, (String) c.get(AttendeeAppConstants.EXHIBITOR_CONTACT_ME_ID));
				exhibitor.setContactME(true);
				Long date = (Long) c.get("date");
				// The date is optional, so an entry without one keeps the exhibitor's earlier
				// contact date.
				if (date != null) {
					exhibitor.setContactMEDate(AttendeeCalendar.getDate(date));
				}
				exhibitor.setRecordDirty(true);
			}
		}
		Long updateId = (Long) results.get(AttendeeAppConstants.EXHIBITOR_CONTACT_ME_UPDATE_ID);
		// The id is stored only when the reply carries one; otherwise the next action starts from
		// the same id again.
		if (updateId != null) {
			setLastUpdateId(updateId.toString());
			saveLastUpdateId();
		}
		context.save();
	}
}
