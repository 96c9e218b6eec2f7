/*
 * Holds string keys, each equal to the package name, a dot and the constant's own name. They are
 * grouped by topic: update start and finish; exhibitor, product and category data; trended booths
 * and categories; show information; newly added events, appointments and sessions; and message,
 * appointment, session and session-filter updates.
 */
package com.dranovio.attendee;

public class Notification
{
	/**
	 * Private so the class is never instantiated; callers use only the static constants.
	 */
	private Notification()
	{
	}
	
	public static final String NOTIFY_START_UPDATING = "com.dranovio.attendee.NOTIFY_START_UPDATING";
	public static final String NOTIFY_FINISHED_UPDATING = "com.dranovio.attendee.NOTIFY_FINISHED_UPDATING";
	
	public static final String EXHIBITORS_UPDATED = "com.dranovio.attendee.EXHIBITORS_UPDATED";
	public static final String PRODUCT_WEBACTION_COMPLETED = "com.dranovio.attendee.PRODUCT_WEBACTION_COMPLETED";
	public static final String EXPRESS_BARCODE_CHECK = "com.dranovio.attendee.EXPRESS_BARCODE_CHECK";
	public static final String PRODUCT_EXHIBITOR_UPDATED = "com.dranovio.attendee.PRODUCT_EXHIBITOR_UPDATED";
	public static final String PRODUCT_CATEGORIES_UPDATED = "com.dranovio.attendee.PRODUCT_CATEGORIES_UPDATED";
	public static final String PRODUCTS_UPDATED = "com.dranovio.attendee.PRODUCTS_UPDATED";
	
	public static final String TRENDED_BOOTH_UPDATED = "com.dranovio.attendee.TRENDED_BOOTH_UPDATED";
	public static final String TRENDED_PRODUCT_CATEGORIES_UPDATED = "com.dranovio.attendee.TRENDED_PRODUCT_CATEGORIES_UPDATED";
	
	public static final String SHOWINFO_UPDATED = "com.dranovio.attendee.SHOWINFO_UPDATED";
	
	/**
	 * Unlike the other keys, these three carry an ACTION_ prefix in both the constant name and its
	 * string value.
	 */
	public static final String ACTION_MULTIPLE_EVENTS_ADDED = "com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED";
	public static final String ACTION_NEW_APPOINTMENT_ADDED = "com.dranovio.attendee.ACTION_NEW_APPOINTMENT_ADDED";
	public static final String ACTION_NEW_SESSION_ADDED = "com.dranovio.attendee.ACTION_NEW_SESSION_ADDED";
	
	public static final String MESSAGES_UPDATED = "com.dranovio.attendee.MESSAGES_UPDATED";
	public static final String APPOINTMENTS_UPDATED = "com.dranovio.attendee.APPOINTMENTS_UPDATED";
	public static final String SESSIONS_UPDATED = "com.dranovio.attendee.SESSIONS_UPDATED";
	public static final String SESSION_FILTERS_UPDATED = "com.dranovio.attendee.SESSION_FILTERS_UPDATED";
}
