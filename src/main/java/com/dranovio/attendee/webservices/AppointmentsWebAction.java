/*
 * Merges appointment changes sent by the server into the local ManagedObjectContext. Only changes
 * since the saved last update ID are requested. Exhibitor appointments are attached to exhibitors
 * that already exist locally. Personal appointments go under the exhibitor with UID "OTHER". When
 * the action is started through executeTriggeredByGCM, an unread broadcast message is also created
 * for each status change. After processing, the new update ID is saved, listeners are told through
 * a broadcast and a notification, and the static hasExecuted flag is set.
 */
package com.dranovio.attendee.webservices;

import android.content.Intent;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeCalendar;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.AppointmentStatus;
import com.dranovio.attendee.models.BroadcastMessage;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.webservices.JSONWebServiceDAO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AppointmentsWebAction extends AuthenticatedWebAction {
	/**
	 * Set by executeTriggeredByGCM; each new action clears it in the constructor.
	 */
	private static boolean isTriggeredByGCM;
	/**
	 * Separate from AuthenticatedWebAction's flag of the same name. The superclass constructor
	 * resets that flag, and this constructor resets this one.
	 */
	private static boolean hasExecuted;

	public static boolean hasExecuted() {
		return hasExecuted;
	}

	public AppointmentsWebAction() {
		setAction("appointmentsList.jsp");
		// Sends the last saved update ID, so the server can reply with only what changed since
		// then.
		setLastUpdateId(savedLastUpdateId());
		hasExecuted = false;
		isTriggeredByGCM = false;
	}

    @SuppressWarnings("unchecked")
    @Override
    public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject) resultsData;
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		JSONArray exhAdds = (JSONArray) results.get(JSON.EXH_APPT);
		JSONArray psnAdds = (JSONArray) results.get(JSON.PERSONAL_APPT);

		boolean hasExhAdds = exhAdds != null && !exhAdds.isEmpty();
		boolean hasPersonalApptAdds = psnAdds != null && !psnAdds.isEmpty();
		if (hasExhAdds) {
			for (int i = 0; i < exhAdds.size(); i++) {
				JSONObject a = (JSONObject) exhAdds.get(i);
				String uid = (String) a.get("uid");
				String exhibitorUID = (String) a.get("exhibitor");
				String appointmentType = (String) a.get("apptType");

				//We attempt to retrieve an exhibitor object with the UID we received in the JSON object.
				if (Exhibitor.exists(context, exhibitorUID)) {
					Exhibitor exhibitor = Exhibitor.getExhibitor(context, exhibitorUID);
					Appointment appointment = Appointment.getAppointment(context, uid);
					// The status is captured before any update, so the hidden reset below can tell
					// whether the server changed it.
					int oldStatus = appointment.getStatus();


                    appointment.setLocation((String) a.get("location"));
                    appointment.setType(appointmentType);
					appointment.setExhibitor(exhibitor);
					exhibitor.addApointment(appointment);
					try {
						long milliseconds = (Long) a.get("start_date");
						Date date = AttendeeCalendar.getDate(milliseconds);
						appointment.setDateTime(date);

						// Formats the day string in US English from the show's time zone:
						// abbreviated weekday, abbreviated month, two-digit day and four-digit
						// year. The GCM message body uses this string.
						SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
						sdf.setTimeZone(AttendeeCalendar.getTimeZone());
						appointment.setDateString(sdf.format(appointment.getDateTime()));
					} catch (NumberFormatException e) {
					}
					try {
						Date date = AttendeeCalendar.getDate((Long) a.get("end_date"));
						appointment.setEndDateTime(date);
					} catch (NumberFormatException e) {
					}
					int newStatus = Integer.parseInt((String) a.get("status"));
					// Only if the appointment status changed we reset its read value:
					if(appointment.getStatus() != newStatus){
						appointment.setRead(false);
					}
					appointment.setStatus(newStatus);
					// Only if the appointment status changed we reset its hidden value:
					if(oldStatus != appointment.getStatus()){
						appointment.setHidden(false);
					}
					appointment.setRecordDirty(true);

					// A visible appointment adds its exhibitor to the user's own list.
					if(!appointment.isHidden() && !exhibitor.isMine()){
						exhibitor.setMine(true);
						exhibitor.setDirty(true);
					}
                    // When triggered by GCM, create a message for an unread status update (status 2 to 6)
                    if (isTriggeredByGCM && !appointment.isHidden() && !appointment.isRead() && appointment.getStatus() >= 2 && appointment.getStatus() <= 6) {
                        // The message ID is the UID followed by the status, so "A12" with status 3
                        // gives "A123". Each status therefore gets its own message, and a repeat
                        // of the same status reuses it.
                        BroadcastMessage message = BroadcastMessage.getMessage(context, uid + appointment.getStatus());
                        // Format message
                        message.setSubject("Appointment Status Update");
                        StringBuilder msgBody = new StringBuilder();

						Long startTime = (Long) a.get("start_date");

						DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(AttendeeApp.getContext());
						timeFormatter.setTimeZone(AttendeeCalendar.getTimeZone());

						// The body uses HTML line breaks and lists, in order: exhibitor name, day,
						// start and end times with the show time zone, and the status text.
						msgBody.append(exhibitor.getName()).append("<br/>").append(appointment.getDateString()).append("<br/>").
								append(timeFormatter.format(appointment.getDateTime()))
								.append(" - ").append(timeFormatter.format(appointment.getEndDateTime()))
								.append(" " + AttendeeApp.getShowTimeZoneForDisplay(appointment.getDateTime()))
								.append("<br/>").append(AppointmentStatus.getStatusDescription(appointment.getStatus()));

                        message.setBody(msgBody.toString());
                        message.setDateTime(AttendeeCalendar.getDate(startTime));
                        message.setRead(false);
                        message.setRecordDirty(true);
                        context.save();

                    }
				}
			}
		}
		if (hasPersonalApptAdds) {
			for (int i = 0; i < psnAdds.size(); i++) {
				JSONObject u = (JSONObject) psnAdds.get(i);
				String uid = (String) u.get("uid");
				// Personal appointments are dropped unless an exhibitor with UID "OTHER" exists
				// locally.
				if (Exhibitor.exists(context, "OTHER")) {
					Exhibitor exhibitor = Exhibitor.getExhibitor(context, "OTHER");
					Appointment appointment = Appointment.getAppointment(context, uid);
					appointment.setLocation("N/A");
					appointment.setDescription((String) u.get("desc"));
                    appointment.setTitle((String) u.get("title"));
                    appointment.setStatus(Integer.parseInt((String) u.get("status")));
					appointment.setExhibitor(exhibitor);
					exhibitor.addApointment(appointment);
					try {
						Date date = AttendeeCalendar.getDate((Long) u.get("start_date"));
						appointment.setDateTime(date);

						SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
						sdf.setTimeZone(AttendeeCalendar.getTimeZone());
						appointment.setDateString(sdf.format(appointment.getDateTime()));
					} catch (NumberFormatException e) {
					}
					try {
						Date date = AttendeeCalendar.getDate((Long) u.get("end_date"));
						appointment.setEndDateTime(date);
					} catch (NumberFormatException e) {
					}
					String appointmentType = (String) u.get("apptType");
					appointment.setType(appointmentType);
                    appointment.setStatus(Integer.parseInt((String) u.get("status")));
					// Every personal appointment from the server is reset to unread, mine and
					// visible, whatever its earlier local state.
					appointment.setRead(false);
					appointment.setMine(true);
					appointment.setHidden(false);
					appointment.setRecordDirty(true);
					// This marks the exhibitor dirty without setting it as mine, which differs
					// from the exhibitor branch above.
					if(!appointment.isHidden() && !exhibitor.isMine()){
						exhibitor.setDirty(true);
					}
					context.save();
				}
			}
		}
		Long newUpdateId = (Long) results.get(JSON.UPDATE_ID);
		// The stored update ID advances only when the reply includes one, so the next request
		// resends the old ID otherwise.
		if (newUpdateId != null) {
			setLastUpdateId(newUpdateId.toString());
			saveLastUpdateId();
		}
		//Save and broadcast only if some new info was added or modified.
		if (hasExhAdds || hasPersonalApptAdds) {
			context.save();
			AttendeeApp.getContext().sendBroadcast(new Intent("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED"));
		}
		// Sent on every reply, even an empty one. The multiple-events broadcast above is sent only
		// when records changed.
		AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.APPOINTMENTS_UPDATED"));
		hasExecuted = true;
	}

	/**
	 * Sets the static flag before this instance runs through a new JSONWebServiceDAO. The flag
	 * stays set until the next AppointmentsWebAction is constructed.
	 */
	public void executeTriggeredByGCM() {
		isTriggeredByGCM = true;
		JSONWebServiceDAO jsonDAO = new JSONWebServiceDAO();
		jsonDAO.performWebService(this);
	}
	private static class JSON {
		public static final String PERSONAL_APPT	= "psnAppt";
		public static final String EXH_APPT		= "exhAppt";
		public static final String UPDATE_ID		= "updateId";
	}
}
