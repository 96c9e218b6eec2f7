package com.dranovio.attendee.calendar;

/**
 * Listener for Calendar Event Listener; various callback methods that will be
 * called on an event for added to a calendar and removed from a calendar.
 * 
 **/
public interface OnCalendarEventListener {
	/**
	 * Class implementing this listener will be notified when the calendar event was successfully added at the reference id.
	 * @param referenceID Reference ID of the calendar event that was just added.
	 */
	public void onCalendarEventAdded(long referenceID);
	
	/**
	 * Class implementing this listener will be notified when the calendar event was successfully removed.
	 */
	public void onCalendarEventRemoved();
	
	/**
	 * Class implementing this listener will be notified when a calendar error occurs.
	 * @param errorSrc Constant number value of the error that occurred in the calendar event. See CalendarManager class for the various error constants.
	 */
	public void onCalendarEventError(int errorSrc);
}
