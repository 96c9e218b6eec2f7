/*
 * Checks that models written through a ManagedObjectContext survive a reload with their link
 * tables intact. The first test builds speakers, sessions, product categories, an exhibitor with a
 * note and a second exhibitor, saves, deletes the second and saves again, then reads everything
 * back through a second context from loadStore. Partway through it holds the backend's monitor on
 * the test thread and uses ThreadMXBean to see which monitors a note-creating thread already owns
 * while it waits. The second test changes two appointment statuses on the test server and checks
 * that one sync stores both.
 */
package com.dranovio.attendee;

import static com.dranovio.attendee.SyncTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranovio.attendee.models.CSAttendeeSQL;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.Exhibitor_Category;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Note;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.models.Session;
import com.dranovio.attendee.models.Session_Speaker;
import com.dranovio.attendee.models.Speaker;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** The store: models saved through the ManagedObjectContext into SQLite and loaded back as the next start does. */
public class DataStoreTest extends AppTest {

	@Before
	public void freshInstall() throws Exception {
		freshStore();
	}

	@Test
	public void savedModelsComeBackWithTheirRelations() throws Exception {
		ManagedObjectContext ctx = loadStore();
		Speaker dana = Speaker.getSpeaker(ctx, "SPA");
		dana.setName("Dana Whitfield");
		Speaker marcus = Speaker.getSpeaker(ctx, "SPB");
		marcus.setName("Marcus Ortega");
		Session keynote = Session.getSession(ctx, "S1");
		Session kitchens = Session.getSession(ctx, "S2");
		Session workshop = Session.getSession(ctx, "S3");
		// linked out of id order, as a later sync adds a speaker to an older session
		workshop.addSpeaker(dana);
		keynote.addSpeaker(dana);
		kitchens.addSpeaker(dana);
		kitchens.addSpeaker(marcus);
		for (String uid : new String[] {"C1", "C2", "C3"}) {
			ProductCategory.getExhibitorCategoryForExhibitor(ctx, uid, "exh").setName("Category " + uid);
		}
		Exhibitor acme = Exhibitor.getExhibitor(ctx, "E1");
		acme.setName("Acme Kitchen Systems");
		acme.addCategory("C3");
		acme.addCategory("C1");
		acme.addCategory("C2");
		// While a write holds the backend, the new note waits for it holding the context's lock, as
		// save() does (in the other order it deadlocked with a save on another thread)
		CSAttendeeSQL backend = ctx.openBackend();
		// A one-element array lets the lambda hand back its result, since a lambda may only
		// capture effectively final locals.
		Note[] note = new Note[1];
		Thread notes = new Thread(() -> note[0] = Note.getNoteForExhibitor(ctx, acme));
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		// Holding the backend's monitor here makes the note thread block on it, so the check below
		// must run inside this block; once the block exits, the thread moves on.
		synchronized (backend) {
			notes.start();
			waitFor("the note at the backend", () -> waitsForLock(notes, backend));
			// Passing true for lockedMonitors lists the monitors the thread holds; the context is
			// matched by identity hash because MonitorInfo carries no reference to the object.
			MonitorInfo[] held = threads.getThreadInfo(new long[] {notes.getId()}, true, false)[0].getLockedMonitors();
			assertTrue("the note waits for the backend without the context's lock", Arrays.stream(held).anyMatch(m -> m.getIdentityHashCode() == System.identityHashCode(ctx)));
		}
		// Joining only after the monitor is released lets the note creation finish, so note[0] is
		// set before it is used.
		notes.join();
		ctx.closeBackend();
		note[0].setBody("Ask about the grill");
		Exhibitor gone = Exhibitor.getExhibitor(ctx, "E2");
		// Saving before the delete stores E2 first, so the later null check covers removal of a
		// stored row, not just an unsaved one.
		ctx.save();
		ctx.deleteObject(gone);
		ctx.save();

		// A second context loaded from the database stands for the next start, so only what
		// reached SQLite can pass the checks below.
		ManagedObjectContext next = loadStore();
		// The links were added as S3, S1, S2, yet the sessions are expected back as S1, S2, S3.
		assertEquals("[S1, S2, S3]", names(next.<Session>findRelatedEntities(Session_Speaker.class, next.findSpeakerByUID("SPA")), "uid").toString());
		assertEquals("[S2]", names(next.<Session>findRelatedEntities(Session_Speaker.class, next.findSpeakerByUID("SPB")), "uid").toString());
		assertEquals("[Dana Whitfield, Marcus Ortega]", names(next.findAllSpeakersForSession(next.findSessionByUID("S2")), "name").toString());
		// With a null predicate, sorting on "uid" and false as the last argument, the expected
		// order is S3, S2, S1, the reverse of uid order.
		assertEquals(Arrays.asList("S3", "S2", "S1"), Session.sessionsThatMatchPredicate(null, "uid", false).stream().map(Session::getUID).collect(Collectors.toList()));
		Exhibitor stored = next.findExhibitorByUID("E1");
		assertEquals("Acme Kitchen Systems", stored.getName());
		// The categories were added as C3, C1, C2 and are expected back as C1, C2, C3.
		assertEquals("[C1, C2, C3]", names(next.<ProductCategory>findRelatedEntities(Exhibitor_Category.class, stored), "uid").toString());
		assertEquals("Ask about the grill", next.findAllNotesForExibitor(stored).get(0).getBody());
		assertNull(next.findExhibitorByUID("E2"));
	}

	@Test
	public void appointmentsChangedInOnePassAreAllStored() throws Exception {
		// The first sync runs signed out; the sync after login brings in the signed-in user's
		// appointments.
		sync();
		login();
		sync();
		assertEquals("[AP1, AP2]", names(SyncTest.store().getAllAppointments(), "uid").toString());
		// the exhibitor answers the appointment request and the personal one changes alike
		server.setAppointmentStatus(PAT, "AP1", "3");
		server.setAppointmentStatus(PAT, "AP2", "3");
		sync();
		ManagedObjectContext next = loadStore();
		assertEquals(3, next.findAppointmentByUID("AP1").getStatus());
		assertEquals(3, next.findAppointmentByUID("AP2").getStatus());
	}
}
