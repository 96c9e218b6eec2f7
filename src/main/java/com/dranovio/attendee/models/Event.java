package com.dranovio.attendee.models;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.persistence.annotation.Column;

import java.util.Date;

/**
 * What sessions and appointments share: a uid, a start and end, a place, the day label they are
 * listed under, the mine/hidden/dirty flags and the id of the device calendar entry made for it.
 * The public fields are read by name by predicates such as "hidden=0 mine=1" and by sorts on
 * "dateTime".
 */
public abstract class Event extends HelperSQLObject {

	public static class JSON {
		public static final String UID = "uid";
	}

	public static class Columns {
		public static final String UID = "uid";
		public static final String DATE_TIME = "dateTime";
		public static final String END_DATE_TIME = "endDateTime";
		public static final String LOCATION = "location";
		public static final String DATE_STRING = "dateString";
		public static final String MINE = "mine";
		public static final String HIDDEN = "hidden";
		public static final String DIRTY = "dirty";
		public static final String CALENDAR_EVENT_ID = "calendarEventId";
	}

	@Column(name = Columns.UID)
	public String uid;

	@Column(name = Columns.DATE_TIME)
	public Date dateTime;

	@Column(name = Columns.END_DATE_TIME)
	protected Date endDateTime;

	@Column(name = Columns.LOCATION)
	public String location;

	@Column(name = Columns.DATE_STRING)
	public String dateString;

	@Column(name = Columns.MINE)
	public boolean mine;

	@Column(name = Columns.HIDDEN)
	public boolean hidden;

	@Column(name = Columns.DIRTY)
	public boolean dirty;

	@Column(name = Columns.CALENDAR_EVENT_ID)
	public long calendarEventId;

	public Event(ManagedObjectContext context) {
		super(context);
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String newUID) {
		uid = newUID;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date value) {
		dateTime = value;
	}

	public Date getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(Date value) {
		endDateTime = value;
	}

	/**
	 * The start time formatted like the end times; null when there is no start.
	 */
	public String getStartTime() {
		return dateTime == null ? null : AttendeeApp.formatTime(dateTime);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String newLocation) {
		location = newLocation;
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String newDateString) {
		dateString = newDateString;
	}

	public boolean isMine() {
		return mine;
	}

	public void setMine(boolean isMine) {
		mine = isMine;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean isHidden) {
		hidden = isHidden;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Marks the record dirty for any value, including false.
	 */
	public void setDirty(boolean value) {
		dirty = value;
		setRecordDirty(true);
	}

	public long getCalendarEventId() {
		return calendarEventId;
	}

	public void setCalendarEventId(long eventId) {
		calendarEventId = eventId;
	}
}
