package com.dranovio.attendee.models;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeCalendar;
import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.JoinTable;
import com.dranovio.persistence.annotation.OneToOne;
import com.dranovio.persistence.annotation.Table;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@Table(name = "Appointment")
public class Appointment extends Event {

	// Appointment fields
	@Column(name = Columns.READ)
	public boolean	 read;

	@Column(name = Columns.STATUS)
	public int			 status;

	@Column(name = Columns.TYPE)
	public String		 type;

	@Column(name = Columns.DESC)
	public String		 description;

	@Column(name = Columns.TITLE)
	public String		 title;

	@JoinTable(Appointment_Exhibitor.class)
	@OneToOne
	public Exhibitor exhibitor;

	// Static Init

	public static Appointment getAppointment(final ManagedObjectContext context, final String uid) {

		Appointment appointment = context.findAppointmentByUID(uid);

		if (appointment == null) {
			appointment = createNewAppointment(context, uid);
		}

		return appointment;
	}

	public static Appointment createNewAppointment(final ManagedObjectContext context, final String uid) {

		Appointment appointment = new Appointment(context);

		appointment.setUID(uid);
		appointment.setRecordDirty(false);

		context.addObject(appointment);

		return appointment;
	}

	public static Appointment createNewAppointment(final ManagedObjectContext context, final Exhibitor exhibitor) {

		Appointment appt = new Appointment(context);
		appt.setExhibitor(exhibitor);
		appt.setRecordDirty(false);
		context.addObject(appt);
		exhibitor.addApointment(appt);
		return appt;
	}

	// Init

	public Appointment(final ManagedObjectContext context) {

		super(context);
	}

	// Getters

	public boolean isRead() {

		return this.read;
	}

	public int getStatus() {

		return this.status;
	}

	public Exhibitor getExhibitor() {

		return this.exhibitor;
	}

	// Setters

	public void setRead(final boolean isRead) {

		this.read = isRead;
	}

	public void setStatus(final int newStatus) {

		this.status = newStatus;
	}

	public void setExhibitor(final Exhibitor value) {

		this.exhibitor = value;
	}

	private String	endTime;

	public String getEndTime() {

		if (this.endTime == null) {
			Date endDate = getEndDateTime();

			if (endDate != null) {
				long endTime = endDate.getTime();
				this.endTime = AttendeeApp.formatTime(new Date(endTime));
			}
		}
		return this.endTime;
	}

	@Override
	public String toString() {

		return this.exhibitor == null || this.exhibitor.getName() == null ? "" : this.exhibitor.getName();
	}

	public String getType() {

		return this.type;
	}

	public void setType(final String type) {

		this.type = type;
	}

	public String getDescription() {

		return this.description;
	}

	public void setDescription(final String description) {

		this.description = description;
	}

	@Override
	public Date getEndDateTime() {

		return this.endDateTime;
	}

	@Override
	public void setEndDateTime(final Date endDateTime) {

		this.endDateTime = endDateTime;
		this.endTime = null;
	}

	public String getTitle() {

		return this.title;
	}

	public void setTitle(final String title) {

		this.title = title;
	}

	public static Appointment getNextAppointment() {

		Date now = AttendeeCalendar.getCurrentDate();
		List<Appointment> allAppts = ManagedObjectContext.getInstance().getAllAppointments();
		// Keep only appointments with status 2 that are not in the past

		for (int i = allAppts.size() - 1; i >= 0; i--) {
			Appointment appt = allAppts.get(i);
			int status = appt.getStatus();
			if ((status != 2) || appt.getDateTime().before(now)) {
				allAppts.remove(i);
			}
		}

		Appointment soonestAppoint = null;
		if (!allAppts.isEmpty()) {
			Collections.sort(allAppts, new Comparator<Appointment>() {

				@Override
				public int compare(Appointment a, Appointment b) {

					return a.getDateTime().compareTo(b.getDateTime());
				}
			});
			soonestAppoint = allAppts.get(0);
		}

		return soonestAppoint;
	}

	// Inner Classes

	public static class Columns extends Event.Columns {

		// Appointment

		public static final String READ  = "read";
		public static final String TYPE  = "type";
		public static final String DESC  = "description";
		public static final String TITLE = "title";
		public static final String STATUS = "status";
	}

	public static class JSON extends Event.JSON {

		public static final String STATUS  = "status";
		public static final String TYPE    = "apptType";
		public static final String DESC    = "desc";
		public static final String TITLE   = "title";
		public static final String EXHIBITOR = "exhibitor";

	}
}
