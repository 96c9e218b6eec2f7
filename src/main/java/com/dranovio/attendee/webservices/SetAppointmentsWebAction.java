package com.dranovio.attendee.webservices;

import com.dranovio.attendee.AttendeeAppConstants;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.Event;
import com.dranovio.attendee.models.ManagedObjectContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Posts the dirty appointments with the fields appointmentsList.jsp sends, keyed by their local
 * id. The server answers each saved one with its uid; a new appointment takes that uid, and dirty
 * is cleared.
 */
public class SetAppointmentsWebAction extends AuthenticatedWebAction {

	private ManagedObjectContext context;

	/**
	 * The posted appointments by local id, to match the server's answers.
	 */
	private Map<Long, Appointment> posted = new HashMap<Long, Appointment>();

	public SetAppointmentsWebAction() {
		super();
		setAction(AttendeeAppConstants.SET_APPOINTMENTS_ACTION_NAME);
	}

	/**
	 * Builds the post data from the dirty appointments of the given context, which must be saved
	 * so each has its local id. With none, the execute methods send nothing.
	 */
	public static SetAppointmentsWebAction createFromContext(ManagedObjectContext context) {
		SetAppointmentsWebAction action = new SetAppointmentsWebAction();
		action.context = context;

		List<Event> appointments = context.getAllAppointmentsThatMatchPredicate("dirty=1", null, false);
		if (appointments.size() > 0) {
			List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>(appointments.size());
			for (Event event : appointments) {
				Appointment appointment = (Appointment) event;
				Map<String, Object> change = new HashMap<String, Object>();
				change.put("id", appointment.getID());
				// Absent for an appointment the server has not seen yet.
				change.put("uid", appointment.getUID());
				change.put("exhibitor", appointment.getExhibitor().getUID());
				change.put("apptType", appointment.getType());
				change.put("location", appointment.getLocation());
				change.put("title", appointment.getTitle());
				change.put("desc", appointment.getDescription());
				change.put("status", Integer.toString(appointment.getStatus()));
				change.put("start_date", appointment.getDateTime().getTime());
				change.put("end_date", appointment.getEndDateTime().getTime());
				changes.add(change);
				action.posted.put(appointment.getID(), appointment);
			}
			action.getPostData().put(AttendeeAppConstants.CHANGES, changes);
		}
		return action;
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject) resultsData;
		JSONArray ids = (JSONArray) results.get("ids");
		if (ids != null) {
			for (int i = 0; i < ids.size(); i++) {
				JSONObject saved = (JSONObject) ids.get(i);
				Appointment appointment = posted.get((Long) saved.get("id"));
				if (appointment != null) {
					appointment.setUID((String) saved.get("uid"));
					appointment.setDirty(false);
					appointment.setRecordDirty(true);
				}
			}
		}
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
}
