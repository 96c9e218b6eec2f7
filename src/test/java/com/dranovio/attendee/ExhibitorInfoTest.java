/*
 * Robolectric tests for ExhibitorInfoActivity and the screens it opens. Each test starts signed
 * in, acts through the shared helpers from ExhibitorsTest, which wait for the app to go idle after
 * each click or menu pick, and then checks one or more of three things: the views on screen, the
 * intents that Robolectric's activity shadow records through getNextStartedActivity, and the
 * records the fake server holds for PAT after sync(). The static helpers here open the screen the
 * way the directory does, read views, the latest dialog, list items and server records, and are
 * used again by other tests.
 */
package com.dranovio.attendee;

import static com.dranovio.attendee.ExhibitorsTest.click;
import static com.dranovio.attendee.ExhibitorsTest.confirm;
import static com.dranovio.attendee.ExhibitorsTest.find;
import static com.dranovio.attendee.ExhibitorsTest.flag;
import static com.dranovio.attendee.ExhibitorsTest.idle;
import static com.dranovio.attendee.ExhibitorsTest.list;
import static com.dranovio.attendee.ExhibitorsTest.menu;
import static com.dranovio.attendee.ExhibitorsTest.openDirectory;
import static com.dranovio.attendee.ExhibitorsTest.pick;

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

import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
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
		signInAfresh();
	}

	/** As the directory's rows open it. */
	static ActivityController<ExhibitorInfoActivity> open(String uid) {
		// The "uid" extra is the only input the screen gets; setup() takes it through create,
		// start and resume before idle lets pending work finish.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ExhibitorInfoActivity.class).putExtra("uid", uid);
		return idle(Robolectric.buildActivity(ExhibitorInfoActivity.class, i).setup());
	}

	static Exhibitor exhibitor(String uid) {
		// This reads from the shared singleton context, the same one the screen writes to, so a
		// local change shows up before any sync.
		return ManagedObjectContext.getInstance().findExhibitorByUID(uid);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static Intent clicked(android.app.Activity a, int id) {
		// getNextStartedActivity also removes the intent from the shadow's queue, so each call
		// yields a newer start, or null if the click started nothing.
		click(a.findViewById(id));
		return shadowOf(a).getNextStartedActivity();
	}

	static JSONObject stored(String table, String uid) {
		// Returns the server's record for the signed-in user in that table, keyed by exhibitor
		// uid.
		return (JSONObject) server.stored(PAT, table).get(uid);
	}

	static org.holoeverywhere.app.AlertDialog dialog() {
		// The cast to the holoeverywhere AlertDialog gives access to getButton and to views inside
		// the latest dialog shown.
		return (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void detailsShowTheExhibitorAndTheirButtonsOpenIntents() {
		// Only fbLink is overridden, so the Facebook button shows while the Twitter one stays
		// hidden.
		server.put("exhibitors", fields("uid", "E1001", "fbLink", "http://facebook.example/acme"));
		sync();
		ExhibitorsActivity directory = openDirectory().get();
		ListView rows = list(directory, 2);
		// Adapter position 0 is the refresh row that the directory's pull-to-refresh test taps, so
		// position 1 is the first exhibitor.
		click(rows.getAdapter().getView(1, null, rows));
		ExhibitorInfoActivity a = next(directory, ExhibitorInfoActivity.class);

		assertEquals("Acme Kitchen Systems", text(a, R.id.exhibitor_name_text_view));
		assertEquals("Acme Kitchen Systems", a.getSupportActionBar().getTitle());
		// The expected text has two spaces between the label and the booth number and must match
		// exactly.
		assertEquals("Booth  101", text(a, R.id.exhibitor_id));
		assertTrue(shown(a, R.id.exhibitor_logo_image_view) && shown(a, R.id.company_details_text));
		assertEquals("Cooking Equipment\nRefrigeration", text(a, R.id.company_product_category_text));
		assertEquals("400 W Market St\nSpringfield, IL 62701\nUSA", text(a, R.id.company_address));
		assertNotNull(find(a.findViewById(R.id.exhibitor_products), TextView.class, "FlashGrill 3000"));
		assertFalse(shown(a, R.id.whwc_layout));
		assertEquals("View all literature  (1)", text(a, R.id.view_literature_button));
		assertEquals("View all press releases  (1)", text(a, R.id.view_pressrelease_button));
		assertEquals("View all videos  (1)", text(a, R.id.view_video_button));
		assertTrue(shown(a, R.id.exh_facebook_button) && !shown(a, R.id.exh_twitter_button));

		Intent web = clicked(a, R.id.company_website_button);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://acme-kitchen.example", web.getDataString());
		Intent call = clicked(a, R.id.call_company_button);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:217-555-0101", call.getDataString());
		// The email button's started intent carries the ACTION_SEND intent as its EXTRA_INTENT, so
		// the address is read from that inner intent.
		Intent mail = clicked(a, R.id.email_company_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("sales@acme-kitchen.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("http://facebook.example/acme", clicked(a, R.id.exh_facebook_button).getDataString());

		// Locate the booth: the map screen for this exhibitor
		pick(a, R.id.locate_booth_menu_item);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		// The map screen receives the exhibitor's uid under MAPS_LOCATE_ORG_ID.
		assertEquals("E1001", map.getStringExtra("MAPS_LOCATE_ORG_ID"));
	}

	@Test
	public void addsToAndRemovesFromMyExhibitors() {
		ExhibitorInfoActivity a = open("E1005").get();
		pick(a, R.id.add_exhibitor_menu_item);
		// The add item first asks for confirmation, and nothing happens until the positive button
		// is clicked.
		confirm();
		waitFor("added toast", () -> "Exhibitor added to My Exhibitors".equals(ShadowToast.getTextOfLatestToast()));
		// menu() rebuilds the menu from the current state, so once the exhibitor is one of the
		// user's own, the add item is hidden.
		assertFalse(menu(a).findItem(R.id.add_exhibitor_menu_item).isVisible());
		sync();
		// The server's flag record gets the "mine" boolean only after a sync sends it.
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
		// The visit is stored locally as soon as the box is clicked, before any sync.
		assertNotNull(exhibitor("E1005").getVisited());
		sync();
		// After the sync the server holds the visit twice: as the flag "Y" and as a record in the
		// visits table.
		assertEquals("Y", flag("E1005").get("visited"));
		assertNotNull(stored("visits", "E1005"));
	}

	static EditText noteDialog(ExhibitorInfoActivity a) {
		pick(a, R.id.add_note_menu_item);
		// The dialog is taken right after the menu pick, so it is the note dialog, and its edit
		// field is returned for typing.
		return (EditText) dialog().findViewById(R.id.enter_note_edittext);
	}

	@Test
	public void noteIsSavedSentShownAgainAndDeletedWhenEmpty() {
		EditText note = noteDialog(open("E1004").get());
		note.setText("Ask about wireless probes");
		click(dialog().getButton(Dialog.BUTTON_POSITIVE));
		sync();
		assertEquals("Ask about wireless probes", stored("notes", "E1004").get("content"));

		note = noteDialog(open("E1004").get());
		// The reopened dialog is expected to show the stored text followed by one space.
		assertEquals("Ask about wireless probes ", note.getText().toString());
		note.setText(" ");
		click(dialog().getButton(Dialog.BUTTON_POSITIVE));
		// Saving text that is only whitespace resets the exhibitor's note id to 0 locally.
		assertEquals(0, exhibitor("E1004").getNoteID());
		sync();
		// The server keeps the note record but with empty content instead of losing it.
		assertEquals("", stored("notes", "E1004").get("content"));
	}

	@Test
	public void cancelledNoteIsNotSavedOnBack() {
		ExhibitorInfoActivity a = open("E1005").get();
		noteDialog(a).setText("Not this");
		click(dialog().getButton(Dialog.BUTTON_NEGATIVE));
		// the Back key closes the dialog too
		noteDialog(a).setText("discard me");
		// After the dialog is dismissed with Back and is no longer showing, the screen's own Back
		// must not save the typed text either.
		dialog().onBackPressed();
		waitFor("cancelled", () -> !dialog().isShowing());
		a.onBackPressed();
		assertEquals("", Note.getNoteForExhibitor(ManagedObjectContext.getInstance(), exhibitor("E1005")).getBody());
		// A note that is not dirty has nothing queued for the next sync.
		assertFalse(exhibitor("E1005").isNoteDirty());
	}

	@Test
	public void appointmentRequestIsStoredSentAndViewed() {
		// a window that starts after the run's date
		java.time.ZoneId chicago = java.time.ZoneId.of("America/Chicago");
		// Both ends of the window are given to the server as local show-time strings in the
		// Chicago zone, and the window ends a day after it starts.
		java.time.LocalDate day = java.time.LocalDate.now(chicago).plusDays(30);
		server.put("showInfo", fields("apptStart", day + " 09:00", "apptEnd", day.plusDays(1) + " 17:00"));
		sync();
		// The stored start preference moves past now only once the sync has applied the new
		// window, so the dialogs below open inside it.
		waitFor("appointment window", () -> RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).getLong("appointmentStartDate", -1) > System.currentTimeMillis());
		ExhibitorInfoActivity a = open("E1004").get();
		pick(a, R.id.add_appt_menu_item);
		// Three dialogs follow in turn (date, time, duration), and the first two are accepted at
		// their initial values.
		click(dialog().getButton(Dialog.BUTTON_POSITIVE)); // date
		click(dialog().getButton(Dialog.BUTTON_POSITIVE)); // time
		((org.holoeverywhere.widget.NumberPicker) dialog().findViewById(R.id.duration_minutes)).setValue(1);
		click(dialog().getButton(Dialog.BUTTON_POSITIVE)); // 30 minutes
		assertTrue(a.isFinishing());
		Appointment appointment = exhibitor("E1004").getActiveAppointment();
		// the pickers open at the window's start: 9:00 AM show time on its first day
		assertEquals(day.atTime(9, 0).atZone(chicago).toInstant().toEpochMilli() / 60000,
				appointment.getDateTime().getTime() / 60000);
		// A new request starts with status 1, which is also sent to the server as the string "1".
		assertEquals(1, appointment.getStatus());
		assertEquals(30 * 60000L, appointment.getEndDateTime().getTime() - appointment.getDateTime().getTime());
		sync();
		// A count of 3 means the new request has joined the two appointments the sign-in syncs
		// brought.
		waitFor("appointment sent", () -> server.stored(PAT, "appts").size() == 3);
		for (Object o : server.stored(PAT, "appts").values()) {
			JSONObject sent = (JSONObject) o;
			if ("E1004".equals(sent.get("exhibitor"))) {
				assertEquals("1", sent.get("status"));
				// The start time is sent as epoch milliseconds, the same value as the local
				// appointment's date.
				assertEquals(appointment.getDateTime().getTime(), sent.get("start_date"));
			}
		}

		ExhibitorInfoActivity again = open("E1004").get();
		// With an active appointment the menu offers a view item, which opens
		// AppointmentInfoActivity with the appointment's id as a long extra.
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
		// This waits until the sync has stored a show start before now in the settings, so the
		// contact-me item is offered.
		waitFor("show start", () -> RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).getLong("showStartDate", -1) < System.currentTimeMillis());
		sync();
		ExhibitorInfoActivity a = open("E1004").get();
		pick(a, R.id.contact_me_menu_item);
		confirm();
		sync();
		assertNotNull(stored("contactMe", "E1004"));
		ActivityController<ExhibitorInfoActivity> again = open("E1004");
		menu(again.get());
		// The label is checked after the menu has been built and the screen has gone through a
		// pause and resume.
		again.pause().resume();
		assertTrue(shown(again.get(), R.id.contactme_requested_textview));
		assertTrue(text(again.get(), R.id.contactme_requested_textview).startsWith("Contact requested on "));
		// Once a request has been made, the contact-me item is hidden from the menu.
		assertFalse(menu(again.get()).findItem(R.id.contact_me_menu_item).isVisible());
	}

	static List<?> listed(android.app.Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		List<Object> items = new java.util.ArrayList<Object>();
		// This walks the adapter's count rather than the list's children, so it includes items not
		// laid out on screen, each as its toString text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i).toString());
		}
		return items;
	}

	static Intent tapFirst(android.app.Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		// This fires the item click for position 0 with id 0, the same path as a tap, and returns
		// the intent it started.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void documentListsOpenThePdfAndPages() {
		ExhibitorInfoActivity a = open("E1001").get();
		click(a.findViewById(R.id.view_literature_button));
		ViewLiteratureActivity literature = next(a, ViewLiteratureActivity.class);
		assertEquals(Arrays.asList("Product Catalog"), listed(literature, R.id.literature_list_view));
		Intent pdf = tapFirst(literature, R.id.literature_list_view);
		assertEquals(OpenPDFActivity.class.getName(), pdf.getComponent().getClassName());
		// PDFs are opened through OpenPDFActivity with the application/pdf type and a file URI
		// under the exhibitor's docs folder.
		assertEquals("application/pdf", pdf.getType());
		assertTrue(pdf.getDataString().endsWith("/files/1001/docs/guide.pdf"));

		click(a.findViewById(R.id.view_pressrelease_button));
		ViewPressReleaseActivity press = next(a, ViewPressReleaseActivity.class);
		assertEquals(Arrays.asList("Acme launches FlashGrill 3000"), listed(press, R.id.press_release_list_view));
		Intent page = tapFirst(press, R.id.press_release_list_view);
		assertEquals(OpenWebViewActivity.class.getName(), page.getComponent().getClassName());
		// Press releases and videos open in OpenWebViewActivity, with the local page path as the
		// "URL" extra.
		assertTrue(page.getStringExtra("URL").endsWith("/files/1001/press/PR1.html"));

		click(a.findViewById(R.id.view_video_button));
		ViewVideoActivity videos = next(a, ViewVideoActivity.class);
		assertEquals(Arrays.asList("FlashGrill in action"), listed(videos, R.id.video_list_view));
		assertTrue(tapFirst(videos, R.id.video_list_view).getStringExtra("URL").endsWith("/files/1001/videos/V1.html"));

		// none: the empty label
		Intent none = new Intent(RuntimeEnvironment.getApplication(), ViewLiteratureActivity.class).putExtra("uid", "E1005");
		// E1005 has no literature, so its list screen shows the no-documents label.
		ViewLiteratureActivity empty = idle(Robolectric.buildActivity(ViewLiteratureActivity.class, none).setup()).get();
		assertTrue(shown(empty, R.id.no_documents_label));
	}
}
