package com.dranovio.attendee;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A wrapper for getting calendar-ish objects, either in the fixed
 * America/Chicago time zone or in the show's time zone.
 */
public class AttendeeCalendar {

    /**
     * The fixed zone used by getDate, getNewCalendar and getCurrentDate. It is independent of both
     * the device default zone and the show's zone.
     */
    private static final TimeZone timeZone = TimeZone.getTimeZone("America/Chicago");

    /**
     * Return the fixed time zone
     * @return time zone
     */
    public static TimeZone getTimeZone()
    {
        return timeZone;
    }

    /**
     * Returns the date for the given epoch time, read from a calendar in the fixed time zone
     * @param epochTimeInMillis
     * @return
     */
    public static Date getDate(long epochTimeInMillis)
    {
        // A Date holds only an instant, so the calendar's zone does not change the result.
        // getDate(1000) equals new Date(1000), and getShiftedDate returns the same Date.
        Date date;
        Calendar cal = getNewCalendar();
        cal.setTimeInMillis(epochTimeInMillis);
        date = cal.getTime();

        return date;
    }

    /**
     * @param epochTimeInMillis
     * @return the date for the given epoch time, read from a calendar in the show timeZone
     */
    public static Date getShiftedDate(long epochTimeInMillis)
    {
        Date date;
        Calendar cal = getNewCalendarInShowTz();
        cal.setTimeInMillis(epochTimeInMillis);
        date = cal.getTime();

        return date;
    }

    /**
     * Return a calendar in the fixed timezone
     * @return calendar in timezone
     */
    public static Calendar getNewCalendar()
    {
        // Returns a new Calendar on every call, because Calendar is mutable; a caller can change
        // its copy without affecting others.
        return Calendar.getInstance(timeZone);
    }

    /**
     * Returns the calendar which is set to the showTimeZone
     * @return
     */
    public static Calendar getNewCalendarInShowTz()
    {
        // The show zone ID is read on every call. TimeZone.getTimeZone returns GMT for an
        // unrecognised ID and throws on null.
        return Calendar.getInstance(TimeZone.getTimeZone(AttendeeApp.getShowTimeZone()));
    }

    /**
     * Returns the current date from a calendar in the fixed timezone
     * @return current date
     */
    public static Date getCurrentDate()
    {
        return getNewCalendar().getTime();
    }

    /**
     * Returns the current date according to the show timeZone
     * @return showTime in Date
     */
    public static Date getCurrentDateInShowTz()
    {
        return getNewCalendarInShowTz().getTime();
    }

    /**
     * The private constructor prevents instances; the class offers only static methods.
     */
    private AttendeeCalendar(){

    }
}
