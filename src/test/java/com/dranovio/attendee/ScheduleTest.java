/*
 * Drives the My Schedule screen, and the appointment and calendar screens reached from it, under
 * Robolectric. It reuses the view, menu, dialog and server helpers statically imported from
 * SessionsTest. Each test signs in afresh and opens the schedule through its dashboard tile. It
 * then acts through menu picks, dialog answers and row taps. It checks drawn rows, toasts, the
 * DeviceCalendar stub's events table, the local Appointment and Session objects, and what the stub
 * server stored for PAT. The calendar tests set the static DeviceCalendar.available flag to false
 * to cover a device without a calendar.
 */
package com.dranovio.attendee;

import static com.dranovio.attendee.SessionsTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.stubs.host.DeviceCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.NumberPicker;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Schedule (dashboard tile "My Schedule"), personal and exhibitor appointments, the device calendar. */
public class ScheduleTest extends AppTest {

	@Before
	public void signIn() throws Exception {
		signInAfresh();
	}

	/**
	 * Titles of the rows in the stub calendar's events table, in the order its values() yields
	 * them; the export checks compare this as an ordered list, so they rely on that iteration
	 * order.
	 */
	static List<String> titles() {
		List<String> out = new ArrayList<String>();
		for (ContentValues v : DeviceCalendar.table("events").values()) {
			out.add(v.getAsString("title"));
		}
		return out;
	}

	/**
	 * Returns the text of the latest toast Robolectric recorded, so a step that shows no toast
	 * leaves the previous text in place.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Reads the local appointment from the ManagedObjectContext singleton, so these checks see
	 * local state, unlike stored(...), which reads what the server kept.
	 */
	static Appointment appt(String uid) {
		return ManagedObjectContext.getInstance().findAppointmentByUID(uid);
	}

	/**
	 * Opens whatever the My Schedule tile's intent names; tile() gives null when signed out, as
	 * the first test checks.
	 */
	static ScheduleActivity openSchedule() throws Exception {
		return open(tile("myschedule"), ScheduleActivity.class).get();
	}

	/**
	 * Expected drawn rows: row() joins the visible texts with " | ", so "N/A" is the lunch's
	 * location text, and BRIGHTLINE ends with a separator that the status and label texts follow.
	 */
	static final String LUNCH = "12:00 PM | 12:45 PM | Lunch with the team | N/A";
	static final String BRIGHTLINE = "1:00 PM | Appointment | Brightline Refrigeration | ";

	@Test
	public void myScheduleWithRefreshFilterAndExport() throws Exception {
		// Signed out, the tile starts nothing and a dialog shows instead; the token is put back
		// before the schedule is opened.
		AttendeeApp.setAuthenticationToken(null);
		assertNull(tile("myschedule"));
		assertEquals("Log in required", dialog());
		AttendeeApp.setAuthenticationToken(PAT);

		ScheduleActivity a = openSchedule();
		ListView list = events(a);
		// Rows in draw order: the day header, the keynote, the personal lunch, then the exhibitor
		// appointment with its status and label.
		assertEquals(asList(DAY1, KEYNOTE, LUNCH, BRIGHTLINE + "Confirmed | NEW"), rows(list));

		// The status changes only on the server; clicking child 0, the pull-to-refresh header,
		// refreshes the list, after which the fourth row reads Declined.
		server.setAppointmentStatus(PAT, "AP1", "4");
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("declined", () -> rows(list).get(3).startsWith(BRIGHTLINE + "Declined"));

		// The typed filter "bright" leaves two rows, and clearing it brings back all four.
		list.setFilterText("bright");
		waitFor("typed filter", () -> rows(list).size() == 2);
		list.clearTextFilter();
		waitFor("all again", () -> rows(list).size() == 4);

		// Export: my sessions and confirmed appointments; a second export updates the same events
		pick(a, R.id.export_to_calendar_menu_item);
		// AP1 was declined above, so only session S1 and the lunch AP2 reach the calendar, getting
		// event ids 1 and 2 in that order.
		answer(Dialog.BUTTON_POSITIVE);
		assertEquals(asList("Opening Keynote: The Future of Foodservice", "Lunch with the team"), titles());
		assertEquals(1, session("S1").getCalendarEventId());
		assertEquals(2, appt("AP2").getCalendarEventId());
		assertEquals("Your schedule was added to your calendar", toast());
		// Exporting again still leaves two events, and S1 keeps id 1, so existing events are
		// reused rather than added twice.
		pick(a, R.id.export_to_calendar_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertEquals(2, titles().size());
		assertEquals(1, session("S1").getCalendarEventId());
	}

	@Test
	public void sessionToTheCalendarAndBack() throws Exception {
		ScheduleActivity a = openSchedule();
		tapRow(events(a), "Opening Keynote");
		EventInfoActivity e = next(a, EventInfoActivity.class);
		pick(e, R.id.add_to_calendar_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertEquals(asList("Opening Keynote: The Future of Foodservice"), titles());
		assertEquals(1, session("S1").getCalendarEventId());
		assertEquals("Session added to your calendar", toast());
		// The keynote runs from 9:00 to 10:00 AM, so dtend minus dtstart is 60 × 60 × 1000 =
		// 3600000 ms; the location is the session's room text.
		ContentValues v = DeviceCalendar.table("events").get(1L);
		assertEquals(3600000, v.getAsLong("dtend") - v.getAsLong("dtstart"));
		assertEquals("Main Stage", v.getAsString("eventLocation"));

		// Removing empties the events table and resets S1's id to 0, the value these tests treat
		// as not on the calendar.
		pick(e, R.id.remove_from_calendar_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(DeviceCalendar.table("events").isEmpty());
		assertEquals(0, session("S1").getCalendarEventId());

		// No calendar on the device
		DeviceCalendar.available = false;
		// With DeviceCalendar.available false, the add only shows a toast, and S1 keeps id 0.
		pick(e, R.id.add_to_calendar_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertEquals("No calendar was found on this device.", toast());
		assertEquals(0, session("S1").getCalendarEventId());
	}

	/**
	 * Taps the exhibitor appointment's row in the schedule list and returns the detail activity it
	 * started.
	 */
	static AppointmentInfoActivity brightline(ScheduleActivity a) {
		tapRow(events(a), "Brightline");
		return next(a, AppointmentInfoActivity.class);
	}

	@Test
	public void exhibitorAppointmentInTheCalendarKeepsItsIdOnErrors() throws Exception {
		// Inserting a second calendar makes the add show a list of calendars to choose from, as
		// the dialog below shows.
		ContentValues work = new ContentValues();
		work.put("calendar_displayName", "Work");
		RuntimeEnvironment.getApplication().getContentResolver().insert(DeviceCalendar.CALENDARS, work);
		AppointmentInfoActivity i = brightline(openSchedule());
		pick(i, R.id.add_to_calendar_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		// Two calendars: the user picks one
		ListView calendars = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Adapter position 1 is the second calendar listed; the new event's calendar_id "2" shows
		// it was the one used.
		calendars.performItemClick(calendars.getAdapter().getView(1, null, calendars), 1, 1);
		waitFor("idle", () -> true);
		assertEquals(asList("Brightline Refrigeration"), titles());
		assertEquals("2", DeviceCalendar.table("events").get(1L).getAsString("calendar_id"));
		assertEquals(1, appt("AP1").getCalendarEventId());
		pick(i, R.id.remove_from_calendar_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(DeviceCalendar.table("events").isEmpty());
		assertEquals(0, appt("AP1").getCalendarEventId());

		// A failed add while no calendar exists must leave AP1 at id 0; a later add into the first
		// calendar (position 0) gives it id 1 again.
		DeviceCalendar.available = false;
		pick(i, R.id.add_to_calendar_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertEquals("No calendar was found on this device.", toast());
		assertEquals(0, appt("AP1").getCalendarEventId());
		DeviceCalendar.available = true;
		pick(i, R.id.add_to_calendar_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		calendars = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		calendars.performItemClick(calendars.getAdapter().getView(0, null, calendars), 0, 0);
		waitFor("idle", () -> true);
		assertEquals(1, appt("AP1").getCalendarEventId());
		// On the calendar, it can only be removed
		assertFalse(menu(i).findItem(R.id.add_to_calendar_menu_item).isVisible());
		assertTrue(menu(i).findItem(R.id.remove_from_calendar_menu_item).isVisible());
	}
	/**
	 * Sets the time on the topmost dialog, which must be a TimePickerDialog, and confirms it; the
	 * hour runs from 0 to 23, so 15 is 3 PM.
	 */
	static void setTime(int hour, int minute) {
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
		answer(Dialog.BUTTON_POSITIVE);
	}

	/**
	 * Sets the date on the topmost dialog, which must be a DatePickerDialog, and confirms it; the
	 * month is zero-based, so (2027, 2, 10) is March 10, 2027.
	 */
	static void setDate(int year, int month, int day) {
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
		answer(Dialog.BUTTON_POSITIVE);
	}

	/**
	 * Formats epoch milliseconds in US/Central, the zone the screens label CST, so stored times
	 * compare as local wall-clock text; the argument must be a Long.
	 */
	static String showTime(Object millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("US/Central"));
		return f.format(new Date((Long) millis));
	}

	/**
	 * Scans the appointments the server stored for PAT and returns the first whose title matches
	 * exactly, or null if there is none yet, which lets waitFor poll for an upload.
	 */
	static JSONObject storedTitled(String title) {
		for (Object o : server.stored(PAT, "appts").values()) {
			if (title.equals(((JSONObject) o).get("title"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	@Test
	public void createPersonalAppointment() throws Exception {
		ScheduleActivity a = openSchedule();
		pick(a, R.id.add_personal_appt_menu_item);
		Intent request = shadowOf(a).getNextStartedActivity();
		ActivityController<AddPersonalAppointmentActivity> c = open(request, AddPersonalAppointmentActivity.class);
		AddPersonalAppointmentActivity p = c.get();
		// Counted before Done, so the rejected save below can be shown to add nothing.
		int count = ManagedObjectContext.getInstance().getAllAppointments().size();
		pick(p, R.id.done_menu_item);
		assertEquals("Title Required", dialog());
		// Dismissing the Title Required dialog keeps the form open.
		answer(Dialog.BUTTON_NEUTRAL);
		assertFalse(p.isFinishing());
		assertEquals(count, ManagedObjectContext.getInstance().getAllAppointments().size());

		((TextView) p.findViewById(R.id.apptTitle)).setText("Coffee with Sam");
		((TextView) p.findViewById(R.id.apptDescription)).setText("At Coastal Coffee.");
		click(p.findViewById(R.id.apptStartTimePickerSpinner));
		setTime(15, 0);
		// The end can't go before the start
		click(p.findViewById(R.id.apptDurationSpinner));
		// An end of 14:00, before the 15:00 start, becomes the start plus one minute, shown as
		// 03:01 PM.
		setTime(14, 0);
		assertEquals("03:01 PM", text(p.getWindow().getDecorView(), R.id.apptDurationSpinner));
		click(p.findViewById(R.id.apptDurationSpinner));
		setTime(15, 30);
		// The day picked after the times moves the end too
		click(p.findViewById(R.id.apptDatePickerSpinner));
		// Picking March 10 after the times keeps 3:00 to 3:30 PM and moves both onto that day, as
		// the sent start and end show.
		setDate(2027, 2, 10);
		// Leaving the screen for a moment keeps what was typed and picked
		c.pause().resume();
		assertEquals("Coffee with Sam | At Coastal Coffee. | Wed, Mar 10, 2027 | 03:00 PM | 03:30 PM", row(p.findViewById(android.R.id.content)));
		pick(p, R.id.done_menu_item);
		assertTrue(p.isFinishing());
		waitFor("sent", () -> storedTitled("Coffee with Sam") != null);
		JSONObject sent = storedTitled("Coffee with Sam");
		assertEquals("2027-03-10 15:00", showTime(sent.get("start_date")));
		assertEquals("2027-03-10 15:30", showTime(sent.get("end_date")));
		assertEquals("At Coastal Coffee.", sent.get("desc"));
		// Passing the form's result intent back to the schedule is what triggers the "Appointment
		// added" toast.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		assertEquals("Appointment added", toast());
	}

	@Test
	public void personalAppointmentViewEditCancelDelete() throws Exception {
		ScheduleActivity a = openSchedule();
		tapRow(events(a), "Lunch with the team");
		Intent request = shadowOf(a).getNextStartedActivity();
		PersonalAppointmentInfoActivity i = open(request, PersonalAppointmentInfoActivity.class).get();
		View root = i.getWindow().getDecorView();
		assertEquals("Lunch with the team", text(root, R.id.event_title_text_view));
		assertEquals("Tue, Mar 09, 2027", text(root, R.id.event_date_text_view));
		assertEquals("12:00 PM - 12:45 PM CST", text(root, R.id.event_time_text_view));
		assertEquals("Meet at the food court.", text(root, R.id.event_description_text_view));

		pick(i, R.id.edit_appt_menu_item);
		Intent edit = shadowOf(i).getNextStartedActivity();
		AddPersonalAppointmentActivity e = open(edit, AddPersonalAppointmentActivity.class).get();
		assertEquals("Lunch with the team", text(e.getWindow().getDecorView(), R.id.apptTitle));
		((TextView) e.findViewById(R.id.apptTitle)).setText("Lunch with the sales team");
		// Only the day changes: the end moves with it
		click(e.findViewById(R.id.apptDatePickerSpinner));
		setDate(2027, 2, 10);
		pick(e, R.id.done_menu_item);
		// The same result hand-back as in the create test, this time giving the "Appointment
		// updated" toast.
		shadowOf(i).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		assertEquals("Appointment updated", toast());
		assertEquals("Lunch with the sales team", text(root, R.id.event_title_text_view));
		// Only the day moved, so 12:00 to 12:45 stays, while the server copy of AP2 is now on
		// March 10.
		assertEquals("12:00 PM - 12:45 PM CST", text(root, R.id.event_time_text_view));
		waitFor("edit sent", () -> "Lunch with the sales team".equals(stored("appts", "AP2").get("title")));
		assertEquals("2027-03-10 12:00", showTime(stored("appts", "AP2").get("start_date")));
		assertEquals("2027-03-10 12:45", showTime(stored("appts", "AP2").get("end_date")));

		pick(i, R.id.cancel_appt_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(i.isFinishing());
		sync();
		assertEquals("5", stored("appts", "AP2").get("status"));

		// A cancelled one offers only delete
		PersonalAppointmentInfoActivity j = open(request, PersonalAppointmentInfoActivity.class).get();
		assertFalse(menu(j).findItem(R.id.cancel_appt_menu_item).isVisible());
		assertFalse(menu(j).findItem(R.id.edit_appt_menu_item).isVisible());
		pick(j, R.id.delete_appt_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(j.isFinishing());
		// Deleting marks the appointment hidden rather than removing it, so appt("AP2") still
		// finds it.
		assertTrue(appt("AP2").isHidden());
	}

	/**
	 * Returns the resource entry names of the visible appointment actions in this fixed order, so
	 * the expected lists must use the same order.
	 */
	static List<String> actions(CSAMenuActivity a) {
		List<String> out = new ArrayList<String>();
		for (int id : new int[] {R.id.accept_appt_menu_item, R.id.reject_appt_menu_item, R.id.cancel_appt_menu_item,
				R.id.propose_new_time_menu_item, R.id.delete_appt_menu_item}) {
			if (menu(a).findItem(id).isVisible()) {
				out.add(a.getResources().getResourceEntryName(id));
			}
		}
		return out;
	}

	@Test
	public void exhibitorAppointmentDetailsBoothAndNewTime() throws Exception {
		AppointmentInfoActivity i = brightline(openSchedule());
		View root = i.getWindow().getDecorView();
		assertEquals("Brightline Refrigeration", text(root, R.id.appointment_name_text_view));
		assertEquals("Booth 105", text(root, R.id.appointment_location_button));
		assertEquals("Tue, Mar 09, 2027", text(root, R.id.appointment_date_text_view));
		assertEquals("1:00 PM - 1:30 PM CST", text(root, R.id.appointment_time_text_view));
		assertEquals("Confirmed", text(root, R.id.appointment_status_text_view));
		// Of the five actions checked, a confirmed appointment offers only cancel and propose new
		// time.
		assertEquals(asList("cancel_appt_menu_item", "propose_new_time_menu_item"), actions(i));

		// The booth button opens MapsActivity, passing the exhibitor's org id as an extra.
		click(root.findViewById(R.id.appointment_location_button));
		Intent map = shadowOf(i).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("E1002", map.getStringExtra("MAPS_LOCATE_ORG_ID"));

		// A new time: day, start, then a duration of 60 minutes
		pick(i, R.id.propose_new_time_menu_item);
		setDate(2027, 2, 10);
		setTime(14, 0);
		first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(3);
		answer(Dialog.BUTTON_POSITIVE);
		assertEquals("Wed, Mar 10, 2027", text(root, R.id.appointment_date_text_view));
		assertEquals("2:00 PM - 3:00 PM CST", text(root, R.id.appointment_time_text_view));
		assertEquals("Pending", text(root, R.id.appointment_status_text_view));
		assertEquals(View.VISIBLE, root.findViewById(R.id.awaiting_response_label).getVisibility());
		sync();
		assertEquals("1", stored("appts", "AP1").get("status"));
		assertEquals("2027-03-10 14:00", showTime(stored("appts", "AP1").get("start_date")));
		assertEquals("2027-03-10 15:00", showTime(stored("appts", "AP1").get("end_date")));
	}

	@Test
	public void exhibitorAppointmentAcceptCancelDeleteDecline() throws Exception {
		// The status is set on the server and synced before the screen opens, so the details show
		// a request awaiting the attendee.
		server.setAppointmentStatus(PAT, "AP1", "0");
		sync();
		ScheduleActivity a = openSchedule();
		AppointmentInfoActivity i = brightline(a);
		assertEquals("Needs your approval", text(i.getWindow().getDecorView(), R.id.appointment_status_text_view));
		assertEquals(asList("accept_appt_menu_item", "reject_appt_menu_item", "propose_new_time_menu_item"), actions(i));
		pick(i, R.id.accept_appt_menu_item);
		assertEquals("Confirmed", text(i.getWindow().getDecorView(), R.id.appointment_status_text_view));
		assertEquals(asList("cancel_appt_menu_item", "propose_new_time_menu_item"), actions(i));
		sync();
		assertEquals("2", stored("appts", "AP1").get("status"));

		pick(i, R.id.cancel_appt_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(i.isFinishing());
		sync();
		assertEquals("5", stored("appts", "AP1").get("status"));
		// After cancelling, reopening the row shows delete as the only action.
		i = brightline(a);
		assertEquals(asList("delete_appt_menu_item"), actions(i));
		pick(i, R.id.delete_appt_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(i.isFinishing());
		assertTrue(appt("AP1").isHidden());

		// Asked again, the attendee declines
		server.setAppointmentStatus(PAT, "AP1", "0");
		// Syncing the reset status brings AP1 back into the list, since brightline(a) finds its
		// row again after the delete hid it.
		sync();
		i = brightline(a);
		pick(i, R.id.reject_appt_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(i.isFinishing());
		sync();
		assertEquals("3", stored("appts", "AP1").get("status"));
	}
}
