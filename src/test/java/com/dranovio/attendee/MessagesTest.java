package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.models.BroadcastMessage;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.webservices.BroadcastMessageListWebAction;
import com.dranovio.attendee.webservices.DataUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Messages: the list (newest first, read rows grey, refresh, filter) and reading one. */
public class MessagesTest extends AppTest {

	static final int GREY = 0xFFE0E0E0;
	static final int GREY_TEXT = 0xFF616161;

	@Before
	public void freshInstallSignedIn() throws Exception {
		ViewersTest.freshInstall();
	}

	static BroadcastMessage stored(String uid) {
		return ManagedObjectContext.getInstance().findBroadcastMessageByUID(uid);
	}

	static Map<String, Object> message(String uid, String subject, String body, String sent) {
		return fields("uid", uid, "subject", subject, "body", body, "sent", sent);
	}

	/** The list as the dashboard's messages tile opens it. */
	ActivityController<MessagesActivity> open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("HOME_TITLE", "Messages");
		ActivityController<MessagesActivity> c = Robolectric.buildActivity(MessagesActivity.class, i).setup();
		waitFor("idle", () -> true);
		return c;
	}

	static ListView list(MessagesActivity a) {
		return (ListView) a.findViewById(R.id.messages_list_view);
	}

	/** The message rows as the list binds them (after the pull-to-refresh header). */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int background(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void listShowsNewestFirstReadRowsGreyRefreshesAndFilters() {
		MessagesActivity a = open().get();
		assertEquals("Messages", a.getSupportActionBar().getTitle());
		assertEquals(View.GONE, a.findViewById(R.id.no_messages_label).getVisibility());
		List<View> rows = rows(list(a));
		// M2 is newer and unread; M1 was read on another device (the server's read mark).
		assertEquals("Shuttle schedule", text(rows.get(0), R.id.messageSubject_TextView));
		assertEquals("Hotel shuttles run every 20 minutes from 7:00 to 19:30.", text(rows.get(0), R.id.messagePreview_TextView));
		assertEquals(Color.WHITE, background(rows.get(0)));
		assertEquals("Welcome to FoodTech Expo 2027", text(rows.get(1), R.id.messageSubject_TextView));
		assertEquals(GREY, background(rows.get(1)));
		assertEquals(GREY_TEXT, ((TextView) rows.get(1).findViewById(R.id.messageSubject_TextView)).getCurrentTextColor());

		// A read row recycled for an unread message turns white with a black subject.
		ListAdapter adapter = list(a).getAdapter();
		View recycled = adapter.getView(list(a).getHeaderViewsCount(), rows.get(1), list(a));
		assertEquals(Color.WHITE, background(recycled));
		assertEquals(Color.BLACK, ((TextView) recycled.findViewById(R.id.messageSubject_TextView)).getCurrentTextColor());

		// Pull to refresh (the header) fetches a new message, which goes on top; its preview is the
		// body without its HTML.
		server.put("messages", message("M3", "Lunch specials", "<b>Half-price</b> tacos at the food court.", "2027-03-10 11:30"));
		list(a).performItemClick(list(a).getChildAt(0), 0, 0);
		waitFor("refresh", () -> rows(list(a)).size() > 2 && text(rows(list(a)).get(0), R.id.messageSubject_TextView).equals("Lunch specials"));
		assertEquals("Half-price tacos at the food court.", text(rows(list(a)).get(0), R.id.messagePreview_TextView));

		// Typing filters by a word of the subject.
		list(a).setFilterText("shut");
		waitFor("filter", () -> rows(list(a)).size() == 1);
		assertEquals("Shuttle schedule", text(rows(list(a)).get(0), R.id.messageSubject_TextView));
	}

	@Test
	public void withoutMessagesTheListSaysSo() throws Exception {
		freshStore();
		server.delete("messages", "M1");
		server.delete("messages", "M2");
		pass(() -> DataUpdater.getInstance().runOnce());
		MessagesActivity a = open().get();
		assertTrue(rows(list(a)).isEmpty());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_messages_label).getVisibility());
		assertEquals("You have no messages.", ((TextView) a.findViewById(R.id.no_messages_label)).getText().toString());
	}

	@Test
	public void readingAMessageShowsItAndSendsTheReadMark() {
		MessagesActivity a = open().get();
		View row = rows(list(a)).get(0);
		assertEquals("Shuttle schedule", text(row, R.id.messageSubject_TextView));
		assertEquals(Color.WHITE, background(row));
		row.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("M2", next.getStringExtra("uid"));

		// It shows the date, the subject and the body (HTML, in a web view); opening it starts a sync.
		MessageViewActivity[] view = new MessageViewActivity[1];
		pass(() -> view[0] = Robolectric.buildActivity(MessageViewActivity.class, next).setup().get());
		MessageViewActivity v = view[0];
		assertEquals("Shuttle schedule", ((TextView) v.findViewById(R.id.message_subject_text_view)).getText().toString());
		assertEquals("Mar 9, 2027 7:00 AM", ((TextView) v.findViewById(R.id.message_date_text_view)).getText().toString());
		assertEquals("Hotel shuttles run every 20 minutes from 7:00 to 19:30.",
				shadowOf((WebView) v.findViewById(R.id.message_web_view)).getLastLoadDataWithBaseURL().data);
		assertTrue(stored("M2").getRead());
		// That sync posted the read mark.
		assertEquals(Boolean.TRUE, ((Map<?, ?>) server.stored("A7F3K9", "reads").get("M2")).get("isRead"));
		assertFalse(stored("M2").getDirty());

		// Back in the list both messages are read.
		a = open().get();
		for (View r : rows(list(a))) {
			assertEquals(GREY, background(r));
		}
	}

	/**
	 * On a first sync signed in, the guest and the signed-in message services both fetch the list
	 * and store it on their own threads at once: each message is kept once.
	 */
	@Test
	public void aListStoredByBothMessageServicesAtOnceHoldsEachMessageOnce() throws Exception {
		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		String reply = "{\"messages\": [{\"uid\": \"M9\", \"subject\": \"Doors\", \"body\": \"Doors open at 8.\", \"isRead\": false, \"datetime\": 1}], \"updateId\": 9}";
		List<Thread> services = new ArrayList<Thread>();
		// Each store waits for the context's lock until both are under way.
		synchronized (moc) {
			for (int i = 0; i < 2; i++) {
				Thread service = new Thread(() -> new BroadcastMessageListWebAction().setResultsData(JSONValue.parse(reply)));
				service.start();
				services.add(service);
				waitFor("a store under way", () -> waitsForLock(service, moc));
			}
		}
		for (Thread service : services) {
			service.join();
		}
		int kept = 0;
		for (BroadcastMessage m : moc.getAllBroadcastMessages()) {
			kept += m.getUID().equals("M9") ? 1 : 0;
		}
		assertEquals(1, kept);
	}
}
