/*
 * Checks the app's sync against the test server: what lands in the shared store, in its database,
 * and in the per-attendee records the server keeps. Setup empties the store and registers a
 * receiver that writes the short names of four update broadcasts into heard. Tests change the
 * server's data with put and delete, sync again, and compare the live store, a reloaded copy and
 * the server's records. Other cases stop the server to check how failure is reported, and follow
 * push registration through sign-in and the settings switch.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CompoundButton;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.Exhibitor_Category;
import com.dranovio.attendee.models.HelperSQLObject;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Note;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.models.Session;
import com.dranovio.attendee.models.Session_Speaker;
import com.dranovio.attendee.models.SessionsFilterCriteria;
import com.dranovio.attendee.models.SessionsFilterCriteriaValue;
import com.dranovio.attendee.util.GCMUtils;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.ExhibitorListWebAction;
import com.dranovio.attendee.webservices.MapsWebAction;
import com.dranovio.attendee.webservices.ShowInfoWebAction;
import com.dranovio.webservices.WebAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The data layer's jobs: DataUpdater passes through the app's web actions against the replacement server. */
public class SyncTest extends AppTest {

	/**
	 * Each JUnit test runs on a new instance, so receivers added by earlier tests write into their
	 * own lists and never into this one.
	 */
	final List<String> heard = new ArrayList<String>();

	@Before
	public void freshInstall() throws Exception {
		freshStore();
		// A new receiver is added on every setup. Its filter limits it to the four update
		// notifications these tests assert on.
		AttendeeApp.addObserver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Strips the app's package prefix, e.g. com.dranovio.attendee.SESSIONS_UPDATED
				// becomes SESSIONS_UPDATED. An action without that prefix is kept whole.
				heard.add(i.getAction().replace("com.dranovio.attendee.", ""));
			}
		}, filter(Notification.EXHIBITORS_UPDATED, Notification.SESSIONS_UPDATED, Notification.MESSAGES_UPDATED,
				Notification.SESSION_FILTERS_UPDATED));
	}

	/**
	 * Builds one filter that matches any of the given actions. With no arguments it matches
	 * nothing.
	 */
	static IntentFilter filter(String... actions) {
		IntentFilter f = new IntentFilter();
		for (String a : actions) {
			f.addAction(a);
		}
		return f;
	}

	// ---- helpers: the store and the DataUpdater live across tests in one JVM -------------------

	static ManagedObjectContext store() {
		return ManagedObjectContext.getInstance();
	}

	/**
	 * Reads the named public field of each object by reflection and collects String.valueOf of it
	 * into a sorted set, so a result compares to a fixed string like [E1001, E1002] whatever the
	 * list order. Duplicates collapse, a null field becomes "null", and a name that is not a
	 * public field throws NoSuchFieldException.
	 */
	static <T extends HelperSQLObject> TreeSet<String> names(List<T> list, String field) throws Exception {
		TreeSet<String> s = new TreeSet<String>();
		for (T o : list) {
			s.add(String.valueOf(o.getClass().getField(field).get(o)));
		}
		return s;
	}

	// ---- the jobs -------------------------------------------------------------------------------

	@Test
	public void firstSyncStoresTheShow() throws Exception {
		sync();
		ManagedObjectContext m = store();
		// OTHER sits beside the five exhibitor uids, so the stored exhibitor list holds six
		// entries.
		assertEquals("[E1001, E1002, E1003, E1004, E1005, OTHER]", names(m.getListForType(Exhibitor.class), "uid").toString());
		Exhibitor acme = m.findExhibitorByUID("E1001");
		assertEquals("*Acme Kitchen Systems", acme.getName());
		// Categories are reached through the Exhibitor_Category link table; E1001 links to exactly
		// these two.
		assertEquals("[Cooking Equipment, Refrigeration]", names(m.<ProductCategory>findRelatedEntities(Exhibitor_Category.class, acme), "name").toString());
		assertEquals("[S1, S2, S3, S4, S5, S6, S7]", names(m.getListForType(Session.class), "uid").toString());
		assertEquals("[Dana Whitfield, Priya Natarajan]", names(m.findAllSpeakersForSession(m.findSessionByUID("S5")), "name").toString());
		// Speaker links are checked in both directions: speakers of session S5, and sessions of
		// speaker SP2 through the Session_Speaker link table.
		assertEquals("[S2, S4]", names(m.<Session>findRelatedEntities(Session_Speaker.class, m.findSpeakerByUID("SP2")), "uid").toString());
		assertEquals(3, m.getAllSpeakers().size());
		assertEquals("[P1, P2, P3]", names(m.getListForType(Product.class), "uid").toString());
		assertEquals("[M1, M2]", names(m.getAllBroadcastMessages(), "uid").toString());
		assertEquals(6, m.getAllBooths().size());
		// Map bitmaps, sponsors and static maps arrive in the background. The test polls until two
		// bitmaps exist and both managers report they have run.
		waitFor("the map pictures, sponsors and static maps", () -> MapsWebAction.getMapsBitmaps().size() == 2 && SponsorsManager.hasExecuted()
				&& StaticMapsManager.hasExecuted());
		assertEquals("[Hall A, Hall B]", new TreeSet<String>(MapsWebAction.getMapsBitmaps().keySet()).toString());
		// containsAll tolerates repeats and any order; the failure message lists everything that
		// was heard.
		assertTrue(heard.toString(), heard.containsAll(Arrays.asList("EXHIBITORS_UPDATED", "SESSIONS_UPDATED", "SESSION_FILTERS_UPDATED", "MESSAGES_UPDATED")));
		// in the database, as the next start loads it
		ManagedObjectContext reloaded = loadStore();
		// Comparing the name and uid sets of the live store with a store loaded afresh shows the
		// sync reached the database.
		assertEquals(names(m.getListForType(Exhibitor.class), "name"), names(reloaded.getListForType(Exhibitor.class), "name"));
		assertEquals(names(m.getListForType(Session.class), "uid"), names(reloaded.getListForType(Session.class), "uid"));
		// runOnce loaded the sponsors and static maps again: each once
		assertEquals(2, SponsorsManager.getInstance().getSponsorCount());
		assertEquals(2, StaticMapsManager.getInstance().getStaticMapsList().size());
	}

	@Test
	public void secondSyncAppliesUpdatesAndDeletes() throws Exception {
		sync();
		// The update id after the first sync. The second sync must send it as lastUpdateId to ask
		// only for later changes.
		long first = server.updateId();
		// Server-side changes: one exhibitor renamed and moved, one deleted, a session moved to
		// another room, another deleted, a filter deleted and a message added.
		server.put("exhibitors", fields("uid", "E1002", "name", "Brightline Cold Systems", "location", "107"));
		server.delete("exhibitors", "E1004");
		server.put("sessions", fields("uid", "S2", "location", "Room 210"));
		server.delete("sessions", "S6");
		server.delete("filters", "F2");
		server.put("messages", MessagesTest.message("M3", "Doors open early", "Hall B opens at 8:30 tomorrow.", "2027-03-09 17:00"));
		// Cleared so the later assertion sees only notifications from the second sync.
		heard.clear();

		// sync returns the requests it made; their text is searched for the incremental exhibitor
		// request.
		String requests = sync().toString();
		assertTrue(requests, requests.contains("exhibitorList_content.jsp?eventId=1001&lastUpdateId=" + first));
		ManagedObjectContext m = store();
		assertEquals("Brightline Cold Systems", m.findExhibitorByUID("E1002").getName());
		assertEquals("107", m.findExhibitorByUID("E1002").getLocation());
		assertNull(m.findExhibitorByUID("E1004"));
		assertEquals("Room 210", m.findSessionByUID("S2").getLocation());
		assertNull(m.findSessionByUID("S6"));
		assertEquals("[M1, M2, M3]", names(m.getAllBroadcastMessages(), "uid").toString());
		// the filters are rebuilt from the list: the deleted one and the value no session has left are gone
		assertEquals("[F1]", names(m.getListForType(SessionsFilterCriteria.class), "uid").toString());
		assertEquals("[Education, Keynote, Workshop]", names(m.getListForType(SessionsFilterCriteriaValue.class), "name").toString());
		assertTrue(heard.toString(), heard.containsAll(Arrays.asList("EXHIBITORS_UPDATED", "SESSIONS_UPDATED", "SESSION_FILTERS_UPDATED", "MESSAGES_UPDATED")));
		// The updates and deletes must also hold in a store loaded from the database.
		ManagedObjectContext reloaded = loadStore();
		assertNull(reloaded.findExhibitorByUID("E1004"));
		assertNull(reloaded.findSessionByUID("S6"));
		assertEquals("Brightline Cold Systems", reloaded.findExhibitorByUID("E1002").getName());
	}

	@Test
	public void postedFlagsAndNotesComeBackOnTheNextPull() throws Exception {
		// The first sync runs before login. After login a second sync runs with the attendee's
		// token, so the pushes below are stored under PAT.
		sync();
		login();
		sync();
		// as the exhibitor screen does: visited ticked on one, a note written on another
		Exhibitor evergreen = store().findExhibitorByUID("E1005");
		evergreen.setVisited(new Date());
		evergreen.setMine(true);
		evergreen.setMatchType("S");
		// Sets the dirty marks the next sync is expected to pick up: setDirty for the flags, and
		// setRecordDirty with setNoteDirty for the note.
		evergreen.setDirty(true);
		Exhibitor brightline = store().findExhibitorByUID("E1002");
		Note note = Note.getNoteForExhibitor(store(), brightline);
		note.setBody("Ask for the R-290 spec sheet");
		note.setRecordDirty(true);
		brightline.setMine(true);
		brightline.setMatchType("S");
		brightline.setNoteDirty(true);
		// Saves the edits to the store before the sync runs.
		store().save();

		sync();
		// stored(PAT, kind) gives that attendee's records keyed by exhibitor uid. mine arrives as
		// a boolean and visited as "Y".
		assertEquals(Boolean.TRUE, ((Map<?, ?>) server.stored(PAT, "flags").get("E1005")).get("mine"));
		assertEquals("Y", ((Map<?, ?>) server.stored(PAT, "flags").get("E1005")).get("visited"));
		assertEquals("Ask for the R-290 spec sheet", ((Map<?, ?>) server.stored(PAT, "notes").get("E1002")).get("content"));
		// After the push the dirty marks are cleared on the same in-memory objects the test
		// edited.
		assertFalse(evergreen.getDirty());
		assertFalse(brightline.isNoteDirty());

		// a fresh install of the same attendee pulls them back
		freshStore();
		// Local records are gone but the sign-in still applies, so everything checked below must
		// come back from the server.
		sync();
		evergreen = store().findExhibitorByUID("E1005");
		assertTrue(evergreen.isMine());
		assertNotNull(evergreen.getVisited());
		// the visit counts as a contact-me request, dated (the exhibitor screen shows the date)
		assertTrue(evergreen.isContactME());
		assertNotNull(evergreen.getContactMEDate());
		assertEquals("Ask for the R-290 spec sheet", Note.getNoteForExhibitor(store(), store().findExhibitorByUID("E1002")).getBody());
		// No note was written for E1001 in this test, so this body comes from data the server
		// already held for PAT.
		assertEquals("Ask about the 3-phase model.", Note.getNoteForExhibitor(store(), store().findExhibitorByUID("E1001")).getBody());
	}

	@Test
	public void refusedConnectionReportsFailure() throws Exception {
		// With the server stopped every request is refused. The finally block restarts it so later
		// tests still have one.
		server.stop();
		try {
			ExhibitorListWebAction list = new ExhibitorListWebAction();
			list.executeInSameThread();
			// The code is part of the message so a failure shows what was reported.
			assertFalse("code " + list.getCode(), list.success());
			assertTrue(store().getListForType(Exhibitor.class).isEmpty());
			// A failed fetch stores neither exhibitors nor an update id.
			assertNull(list.savedLastUpdateId());

			// A one-element array lets the lambda write the result; -1 means the delegate has not
			// run yet.
			int[] finished = {-1};
			ShowInfoWebAction info = new ShowInfoWebAction();
			info.setDelegate(a -> finished[0] = a.getCode());
			// Unlike executeInSameThread above, execute does not finish before returning, so the
			// test waits for the delegate.
			info.execute();
			waitFor("the show info action to finish", () -> finished[0] != -1);
			// A refused connection reports code 0 to the delegate.
			assertEquals(0, finished[0]);
			// The failure is also logged in WebAction's static exception list, tagged with the
			// page name.
			assertTrue(WebAction.exceptionArrayList.toString(), WebAction.exceptionArrayList.toString().contains("Exception|showInfo.jsp"));
		} finally {
			startServer();
		}
	}

	@Test
	public void pushRegistrationReachesTheServer() throws Exception {
		// The registration id expected in the test environment; registration(regId) finds the
		// server's record by it.
		String regId = "YOUR_GCM_SENDER_ID:com.dranovio.attendee";
		GCMUtils.registerInBackground(RuntimeEnvironment.getApplication());
		// Waits for both the server's record and the id stored on the device, since registration
		// runs in the background.
		waitFor("the registration", () -> registration(regId) != null && !GCMUtils.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());
		assertEquals("1001", registration(regId).get("eventId"));
		// Before sign-in the record carries the event id but no token.
		assertNull(registration(regId).get("token"));
		// signing in sends it again with the attendee's token
		AttendeeApp.setAuthenticationToken(PAT);
		waitFor("the registration with the token", () -> registration(regId) != null && PAT.equals(registration(regId).get("token")));
		// turning notifications off in the settings unregisters
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CompoundButton) settings.findViewById(R.id.push_notification_switch)).setChecked(false);
		waitFor("the unregistration", () -> registration(regId) == null);
	}

	/**
	 * Returns the first server registration whose regId matches, or null if none does; the
	 * unregistration wait relies on that null.
	 */
	static Map<?, ?> registration(String regId) {
		for (Map<?, ?> r : server.registrations()) {
			if (regId.equals(r.get("regId"))) {
				return r;
			}
		}
		return null;
	}
}
