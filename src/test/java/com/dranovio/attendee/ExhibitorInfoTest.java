package com.dranovio.attendee;

import static com.dranovio.attendee.ExhibitorsTest.PAT;
import static com.dranovio.attendee.ExhibitorsTest.click;
import static com.dranovio.attendee.ExhibitorsTest.confirm;
import static com.dranovio.attendee.ExhibitorsTest.fields;
import static com.dranovio.attendee.ExhibitorsTest.flag;
import static com.dranovio.attendee.ExhibitorsTest.idle;
import static com.dranovio.attendee.ExhibitorsTest.list;
import static com.dranovio.attendee.ExhibitorsTest.menu;
import static com.dranovio.attendee.ExhibitorsTest.next;
import static com.dranovio.attendee.ExhibitorsTest.openDirectory;
import static com.dranovio.attendee.ExhibitorsTest.pick;
import static com.dranovio.attendee.ExhibitorsTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Note;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The exhibitor details screen: what it shows, its menu jobs and its document lists. */
public class ExhibitorInfoTest extends AppTest {

	@Before
	public void signIn() throws Exception {
		ExhibitorsTest.signInPat();
	}

	@After
	public void settle() {
		ExhibitorsTest.quiet();
	}

	/** As the directory's rows open it. */
	static ActivityController<ExhibitorInfoActivity> open(String uid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ExhibitorInfoActivity.class).putExtra("uid", uid);
		return idle(Robolectric.buildActivity(ExhibitorInfoActivity.class, i).setup());
	}

	static Exhibitor exhibitor(String uid) {
		return ManagedObjectContext.getInstance().findExhibitorByUID(uid);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static Intent clicked(android.app.Activity a, int id) {
		click(a.findViewById(id));
		return shadowOf(a).getNextStartedActivity();
	}

	static JSONObject stored(String table, String uid) {
		return (JSONObject) server.stored(PAT, table).get(uid);
	}

	static org.holoeverywhere.app.AlertDialog dialog() {
		return (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
	}


	@Test
	public void addsToAndRemovesFromMyExhibitors() {
		ExhibitorInfoActivity a = open("E1005").get();
		pick(a, R.id.add_exhibitor_menu_item);
		confirm();
		waitFor("added toast", () -> "Exhibitor added to My Exhibitors".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(menu(a).findItem(R.id.add_exhibitor_menu_item).isVisible());
		sync();
		assertEquals(true, flag("E1005").get("mine"));

		pick(a, R.id.remove_exhibitor_menu_item);
		confirm();
		waitFor("removed toast", () -> "Exhibitor removed from My Exhibitors".equals(ShadowToast.getTextOfLatestToast()));
		sync();
		assertEquals(false, flag("E1005").get("mine"));
	}

	@Test
	public void visitedIsStoredAndSent() {
		ExhibitorInfoActivity a = open("E1005").get();
		android.widget.CheckBox visited = (android.widget.CheckBox) a.findViewById(R.id.visited_checkedTextView);
		assertTrue(shown(a, R.id.visited_checkedTextView) && !visited.isChecked());
		click(visited);
		assertNotNull(exhibitor("E1005").getVisited());
		sync();
		assertEquals("Y", flag("E1005").get("visited"));
		assertNotNull(stored("visits", "E1005"));
	}

	static EditText noteDialog(ExhibitorInfoActivity a) {
		pick(a, R.id.add_note_menu_item);
		return (EditText) dialog().findViewById(R.id.enter_note_edittext);
	}


	@Test
	public void cancelledNoteIsNotSavedOnBack() {
		ExhibitorInfoActivity a = open("E1005").get();
		noteDialog(a).setText("Not this");
		click(dialog().getButton(Dialog.BUTTON_NEGATIVE));
		a.onBackPressed();
		assertEquals("", Note.getNoteForExhibitor(ManagedObjectContext.getInstance(), exhibitor("E1005")).getBody());
		assertFalse(exhibitor("E1005").isNoteDirty());
	}

	@Test
	public void appointmentRequestIsStoredSentAndViewed() {
		ExhibitorInfoActivity a = open("E1004").get();
		pick(a, R.id.add_appt_menu_item);
		click(dialog().getButton(Dialog.BUTTON_POSITIVE)); // date
		click(dialog().getButton(Dialog.BUTTON_POSITIVE)); // time
		((org.holoeverywhere.widget.NumberPicker) dialog().findViewById(R.id.duration_minutes)).setValue(1);
		click(dialog().getButton(Dialog.BUTTON_POSITIVE)); // 30 minutes
		assertTrue(a.isFinishing());
		Appointment appointment = exhibitor("E1004").getActiveAppointment();
		assertEquals(1, appointment.getStatus());
		assertEquals(30 * 60000L, appointment.getEndDateTime().getTime() - appointment.getDateTime().getTime());
		sync();
		waitFor("appointment sent", () -> server.stored(PAT, "appts").size() == 3);
		for (Object o : server.stored(PAT, "appts").values()) {
			JSONObject sent = (JSONObject) o;
			if ("E1004".equals(sent.get("exhibitor"))) {
				assertEquals("1", sent.get("status"));
				assertEquals(appointment.getDateTime().getTime(), sent.get("start_date"));
			}
		}

		ExhibitorInfoActivity again = open("E1004").get();
		pick(again, R.id.view_appt_menu_item);
		Intent view = shadowOf(again).getNextStartedActivity();
		assertEquals(AppointmentInfoActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(appointment.getID(), view.getLongExtra("appointment_id", -1));
	}

	@Test
	public void contactMeRequestIsSentAndLabelled() {
		// the show has begun
		server.put("showInfo", fields("start", "2026-01-05 08:00"));
		sync();
		waitFor("show start", () -> RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).getLong("showStartDate", -1) < System.currentTimeMillis());
		sync();
		ExhibitorInfoActivity a = open("E1004").get();
		pick(a, R.id.contact_me_menu_item);
		confirm();
		sync();
		assertNotNull(stored("contactMe", "E1004"));
		ActivityController<ExhibitorInfoActivity> again = open("E1004");
		menu(again.get());
		again.pause().resume();
		assertTrue(shown(again.get(), R.id.contactme_requested_textview));
		assertTrue(text(again.get(), R.id.contactme_requested_textview).startsWith("Contact requested on "));
		assertFalse(menu(again.get()).findItem(R.id.contact_me_menu_item).isVisible());
	}

	static List<?> listed(android.app.Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		List<Object> items = new java.util.ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i).toString());
		}
		return items;
	}

}
