/*
 * Date picker dialog that keeps the chosen date within optional minimum and maximum dates by
 * intercepting onDateChanged. previousValidDate records the last accepted date, and each change is
 * compared with it to learn which field the user moved. An out-of-range date is clamped to the
 * bound it crosses and pushed back into the picker with updateDate, while
 * ignoreNextOnDateChangedEvent suppresses the nested callback. Bounds come from the second
 * constructor or from setMinDate and setMaxDate. The first constructor sets none, so no clamping
 * happens there.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.util.Log;

import com.dranovio.attendee.AttendeeCalendar;

import java.util.Calendar;

import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.widget.DatePicker;

public class GothamDatePickerDialog extends DatePickerDialog {

    /**
     * Only the second constructor sets these; they seed previousValidDate in onDateChanged if it
     * is ever null.
     */
    private int monthOfYear;
    private int dayOfMonth;

    private Calendar maxDate;
    private Calendar minDate;

    /**
     * The bounds' fields are kept separately so onDateChanged can assign them directly to the
     * picker's values.
     */
    private int maxYear;
    private int maxMonth;
    private int maxDay;

    private int minYear;
    private int minMonth;
    private int minDay;
    private Calendar previousValidDate;

    /**
     * True only around the updateDate calls in onDateChanged.
     */
    private boolean ignoreNextOnDateChangedEvent;

    public GothamDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, String mTitlePrefix) {
        super(context, theme, callBack, year, monthOfYear, dayOfMonth);
        previousValidDate = AttendeeCalendar.getNewCalendar();
        previousValidDate.set(Calendar.YEAR, year);
        previousValidDate.set(Calendar.MONTH, monthOfYear);
        previousValidDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    public GothamDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, Calendar minDate, Calendar maxDate, String mTitlePrefix) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        Log.i("V3", "####In constructor 2!!");
        if (minDate != null) {
            setMinDate(minDate);
        }

        if (maxDate != null) {
            setMaxDate(maxDate);
        }

        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;

        previousValidDate = AttendeeCalendar.getNewCalendar();
        previousValidDate.set(Calendar.YEAR, year);
        previousValidDate.set(Calendar.MONTH, monthOfYear);
        previousValidDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    }

    /**
     * Keeps only the argument's year, month and day. minDate is built with hour and minute 0, the
     * same way onDateChanged builds the candidate date, so the argument's hour and minute do not
     * affect the comparison.
     */
    public void setMinDate(Calendar minDate) {
        this.minYear = minDate.get(Calendar.YEAR);
        this.minMonth = minDate.get(Calendar.MONTH);
        this.minDay = minDate.get(Calendar.DAY_OF_MONTH);

        this.minDate = AttendeeCalendar.getNewCalendar();
        this.minDate.set(minYear, minMonth, minDay, 0, 0);
    }

    /**
     * Same construction as setMinDate, for the upper bound.
     */
    public void setMaxDate(Calendar maxDate) {
        this.maxYear = maxDate.get(Calendar.YEAR);
        this.maxMonth = maxDate.get(Calendar.MONTH);
        this.maxDay = maxDate.get(Calendar.DAY_OF_MONTH);

        this.maxDate = AttendeeCalendar.getNewCalendar();
        this.maxDate.set(maxYear, maxMonth, maxDay, 0, 0);
    }

    public Calendar getMinDate() {
        return minDate;
    }

    public Calendar getMaxDate() {
        return maxDate;
    }
    
    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {

        // While the flag is set, the callback that updateDate may trigger does nothing, which
        // avoids re-validating and recursing.
        if (!ignoreNextOnDateChangedEvent) {
            if (previousValidDate == null) {
                previousValidDate = AttendeeCalendar.getNewCalendar();
                previousValidDate.set(Calendar.YEAR, year);
                previousValidDate.set(Calendar.MONTH, this.monthOfYear);
                previousValidDate.set(Calendar.DAY_OF_MONTH, this.dayOfMonth);
            }
            // Fields of the previously valid set of date
            int lastValidYear = previousValidDate.get(Calendar.YEAR);
            int lastValidMonth = previousValidDate.get(Calendar.MONTH);
            int lastValidDay = previousValidDate.get(Calendar.DAY_OF_MONTH);

            // Which fields the user changed
            boolean yearChanged = year != lastValidYear;
            boolean monthChanged = month != lastValidMonth;
            boolean dayChanged = day != lastValidDay;

            // Check if this change is valid
            Calendar dateCal = AttendeeCalendar.getNewCalendar();
           
            if(minDate != null) {

                dateCal.set(year, month, day, 0, 0);
                boolean minDateCheck = dateCal.before(minDate);
                if (minDateCheck) {
                    // Example, months counted from 0: min is month 2 day 10 and the last valid
                    // date is month 2 day 20. The user turns the month to 1, giving month 1 day
                    // 20, which is before min and clamps to month 2 day 10. The month now equals
                    // the last valid month the user just moved away from, so the picker returns to
                    // month 2 day 20 instead.
                    year = minYear;
                    month = minMonth;
                    day = minDay;

                    // If clamping to the min date reverts a field the user
                    // just changed, restore the previous valid date.
                    if (yearChanged && year == lastValidYear
                            || monthChanged && month == lastValidMonth
                            || dayChanged && day == lastValidDay) {
                        year = lastValidYear;
                        month = lastValidMonth;
                        day = lastValidDay;
                    }

                    ignoreNextOnDateChangedEvent = true;
                    // Fix the new valid date in the picker
                    view.updateDate(year, month, day);
                    // Stop ignoring events
                    ignoreNextOnDateChangedEvent = false;
                }
            }
            
            if(maxDate != null) {
                // Tests the possibly min-clamped values, so a date already adjusted for the
                // minimum is also checked against the maximum.
                dateCal.set(year, month, day, 0, 0);
                boolean maxDateCheck = dateCal.after(maxDate);
                if (maxDateCheck) {
                    year = maxYear;
                    month = maxMonth;
                    day = maxDay;

                    // If clamping to the max date reverts a field the user
                    // just changed, restore the previous valid date.
                    if (yearChanged && year == lastValidYear
                            || monthChanged && month == lastValidMonth
                            || dayChanged && day == lastValidDay) {
                        year = lastValidYear;
                        month = lastValidMonth;
                        day = lastValidDay;
                    }

                    ignoreNextOnDateChangedEvent = true;
                    // Fix the new valid date in the picker
                    view.updateDate(year, month, day);
                    // Stop ignoring events
                    ignoreNextOnDateChangedEvent = false;
                }
            }

            // Whatever survives the checks becomes the reference for the next change, and only
            // then is the superclass told of it.
            previousValidDate.set(Calendar.YEAR, year);
            previousValidDate.set(Calendar.MONTH, month);
            previousValidDate.set(Calendar.DAY_OF_MONTH, day);

            super.onDateChanged(view, year, month, day);
        }
    }

}
