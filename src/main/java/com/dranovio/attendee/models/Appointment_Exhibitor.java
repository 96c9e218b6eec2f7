package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Appointment rows to the Exhibitor each is with. It is written through Exhibitor.addApointment.
 */
@JoinColumns({
	@JoinColumn(name="appointment_id", references=Appointment.class),
	@JoinColumn(name="exhibitor_id", references=Exhibitor.class)
})@Table(name="Appointment_Exhibitor")
public class Appointment_Exhibitor extends LinkTable {

	public Appointment_Exhibitor(ManagedObjectContext context) {
		super(context);
	}
}
