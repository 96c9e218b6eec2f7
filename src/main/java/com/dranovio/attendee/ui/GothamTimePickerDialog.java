package com.dranovio.attendee.ui;

import android.content.Context;

import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.TimePicker;

/**
 * Time picker that keeps the chosen time at or after an optional min time, snapping back when the
 * user scrolls before it, as GothamDatePickerDialog does for dates.
 */
public class GothamTimePickerDialog extends TimePickerDialog {

    private boolean hasMin;
    private int minHour;
    private int minMinute;

    private boolean ignoreNextOnTimeChangedEvent;

    public GothamTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }

    public void setMin(int hourOfDay, int minute) {
        this.minHour = hourOfDay;
        this.minMinute = minute;
        hasMin = true;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (!ignoreNextOnTimeChangedEvent && hasMin && hourOfDay * 60 + minute < minHour * 60 + minMinute) {
            // Setting the picker fires onTimeChanged again; the flag makes those calls do nothing.
            ignoreNextOnTimeChangedEvent = true;
            view.setCurrentHour(minHour);
            view.setCurrentMinute(minMinute);
            ignoreNextOnTimeChangedEvent = false;
        }
        super.onTimeChanged(view, hourOfDay, minute);
    }
}
