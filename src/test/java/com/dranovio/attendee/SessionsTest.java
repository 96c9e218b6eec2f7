/*
 * Exercises the Sessions, session filter, session detail and Speakers screens under Robolectric
 * against a stub show server. It also holds the helpers and expected-row constants that
 * ScheduleTest imports statically. The helpers turn views into text: row joins the visible texts
 * with " | ", and rows does this for each list item past the header. Other helpers search view
 * trees depth-first, build a fresh menu to pick items from, and click dialog buttons. The acting
 * helpers pick, click, answer and tapRow each end with a waitFor call. Tests toggle connectivity
 * with setOnline, and stop and restart the server, to reach the failure paths.
 */
package com.dranovio.attendee;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.dranovio.stubserver.ShowServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Sessions (dashboard tile "Sessions"): days, show codes, search, filters, details, My Schedule; speakers. */
public class SessionsTest extends AppTest {

	/** A fresh show and a fresh install each test; the app syncs signed out (as it starts), then Pat signs in. */
	@Before
	public void signIn() throws Exception {
		signInAfresh();
	}

	/**
	 * Reads the local Session by UID from the ManagedObjectContext singleton.
	 */
	static Session session(String uid) {
		return ManagedObjectContext.getInstance().findSessionByUID(uid);
	}

	/**
	 * Returns the server-side copy of a record for PAT, keyed by UID, or null when the server
	 * holds none, as after a refused add.
	 */
	static JSONObject stored(String table, String uid) {
		return (JSONObject) server.stored(PAT, table).get(uid);
	}

	/**
	 * Fakes connectivity: a connected Wi-Fi NetworkInfo when online, and no active network at all
	 * when offline.
	 */
	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the type, the root included, or
	 * null; the loop's instanceof test makes leaf views skip the loop.
	 */
	static <T extends View> T first(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T v = first(((ViewGroup) root).getChildAt(i), type);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The intent the dashboard tile with this identifier sends. */
	static Intent tile(String id) throws Exception {
		// setup() takes a new dashboard through create, start and resume, so each call builds its
		// own dashboard.
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		GridView g = (GridView) d.findViewById(R.id.featureGrid);
		// Waits for more than three grid children before looking the tile up.
		waitFor("tiles", () -> g.getChildCount() > 3);
		View tile = dashboardTile(d, id);
		g.performItemClick(tile, g.getPositionForView(tile), 0);
		waitFor("idle", () -> true);
		// Pops the intent the click started; this is null when the click started nothing, as for a
		// tile that needs a login.
		return shadowOf(d).getNextStartedActivity();
	}

	/**
	 * Builds a fresh MenuBuilder and runs both callbacks, so item visibility reflects the
	 * activity's state at the time of each call; the menu is never shown.
	 */
	static Menu menu(CSAMenuActivity a) {
		MenuBuilder m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	static void pick(CSAMenuActivity a, int id) {
		com.actionbarsherlock.view.MenuItem item = menu(a).findItem(id);
		// Fails, naming the item's resource entry, if the item is hidden, then selects it as a tap
		// would.
		assertTrue(a.getResources().getResourceEntryName(id), item.isVisible());
		a.onOptionsItemSelected(item);
		waitFor("idle", () -> true);
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the argument; partial matches
	 * don't count.
	 */
	static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static void click(View v) {
		// Fails with a clear assertion rather than a NullPointerException when a lookup found
		// nothing.
		assertNotNull(v);
		v.performClick();
		waitFor("idle", () -> true);
	}

	static String text(View root, int id) {
		// Each whitespace character, line breaks included, becomes one space, so wrapped text
		// compares as a single line; runs of spaces are not collapsed.
		return ((TextView) root.findViewById(id)).getText().toString().replaceAll("\\s", " ");
	}

	/** Title of the dialog on top, null when none is showing. */
	static String dialog() {
		// Only a dialog that is still showing counts, so a dismissed latest dialog gives null.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		return text(d.getWindow().getDecorView(), R.id.alertTitle);
	}

	static void answer(int button) {
		// Clicks a button of the latest dialog, which must be a HoloEverywhere AlertDialog. It
		// dismisses the dialog only if the click left it showing, so the next dialog() sees either
		// nothing or a newly shown dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		click(((org.holoeverywhere.app.AlertDialog) d).getButton(button));
		if (d.isShowing()) {
			d.dismiss();
		}
		waitFor("idle", () -> true);
	}

	/** Every visible text of a view, " | " between them, "NOW" where the now icon shows. */
	static String row(View v) {
		List<String> out = new ArrayList<String>();
		texts(v, out);
		View now = v.findViewById(R.id.imageView_now);
		// " NOW" is appended with a plain space, not the separator, as the regex "Demo Stage NOW"
		// in the refresh test expects.
		return String.join(" | ", out) + (now != null && now.getVisibility() == View.VISIBLE ? " NOW" : "");
	}

	private static void texts(View v, List<String> out) {
		// A hidden or gone view drops its whole subtree, and empty TextViews add nothing, so blank
		// fields leave no empty slot.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString().replaceAll("\\s", " "));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The list's rows as drawn, without the pull-to-refresh header. */
	static List<String> rows(ListView list) {
		ListAdapter ad = list.getAdapter();
		List<String> out = new ArrayList<String>();
		// Starts past the header views so the pull-to-refresh header is left out, and gives an
		// empty list when the list has no adapter.
		for (int i = list.getHeaderViewsCount(); ad != null && i < ad.getCount(); i++) {
			out.add(row(ad.getView(i, null, list)));
		}
		return out;
	}

	/** Taps the row whose text contains the name. */
	static void tapRow(ListView list, String name) {
		ListAdapter ad = list.getAdapter();
		// Positions count through the adapter with the headers included, so the index passed to
		// performItemClick is the list position a click there would report.
		for (int i = list.getHeaderViewsCount(); i < ad.getCount(); i++) {
			View v = ad.getView(i, null, list);
			if (row(v).contains(name)) {
				list.performItemClick(v, i, ad.getItemId(i));
				waitFor("idle", () -> true);
				return;
			}
		}
		// Puts every drawn row in the failure message.
		throw new AssertionError("no row " + name + " in " + rows(list));
	}

	static IcsSpinner spinner(Activity a) {
		return (IcsSpinner) a.getWindow().getDecorView().findViewById(R.id.colocationspinner);
	}

	static ListView events(Activity a) {
		return (ListView) a.findViewById(R.id.events_listview);
	}

	/**
	 * Expected rows, each the row() text of a drawn list item, shared with ScheduleTest.
	 */
	static final String DAY1 = "Tue, Mar 09, 2027 | CST";
	static final String KEYNOTE = "9:00 AM | 10:00 AM | Opening Keynote: The Future of Foodservice | Main Stage";
	static final String COLD = "10:30 AM | 11:30 AM | Cold Chain Basics | Room 202";
	static final String ENERGY = "10:30 AM | 11:15 AM | Energy-Smart Kitchens | Room 201";
	static final String ESPRESSO = "2:00 PM | 3:30 PM | Hands-on Espresso Lab | Lab 1 | Fee required";
	static final String DAY2 = "Wed, Mar 10, 2027 | CST";
	static final String MENU = "9:00 AM | 11:00 AM | Menu Engineering Workshop | Lab 2 | Sold out";
	static final String CHEF = "12:00 PM | 12:45 PM | Chef's Table Live | Demo Kitchen";
	static final String RECEPTION = "5:00 PM | 7:00 PM | Closing Reception | Terrace";

	static SessionsActivity openSessions() throws Exception {
		return open(tile("sessions"), SessionsActivity.class).get();
	}

	@Test
	public void sessionsByDayWithLabelsAndPullToRefresh() throws Exception {
		SessionsActivity a = openSessions();
		assertEquals("All", spinner(a).getSelectedItem());
		ListView list = events(a);
		assertEquals(asList(DAY1, KEYNOTE, COLD, ENERGY, ESPRESSO, DAY2, MENU, CHEF, RECEPTION), rows(list));

		// A session running now arrives with a pull to refresh, in today's section, marked now
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("US/Central"));
		// The session started 600000 ms (ten minutes) ago and lasts 60 minutes, so it is running
		// now; clicking child 0, the pull-to-refresh header, fetches it.
		server.put("sessions", fields("uid", "S9", "name", "Live Demo", "start", f.format(new Date(System.currentTimeMillis() - 600000)),
				"minutes", 60, "type", "Demo", "location", "Demo Stage", "isSoldOut", false, "showCode", "B", "speakers", new ArrayList<Object>()));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Eleven rows: the nine above plus today's day header and the new session, which is why
		// the session sits at index 1.
		waitFor("the new session", () -> rows(list).size() == 11);
		assertTrue(rows(list).get(1), rows(list).get(1).matches(".*\\| Live Demo \\| Demo Stage NOW"));
		assertFalse(rows(list).toString(), rows(list).subList(2, 11).toString().contains("NOW"));
		// Reads the header's own text to confirm the refresh finished.
		waitFor("refresh done", () -> ((TextView) list.getChildAt(0)).getText().toString().contains("Last updated"));
	}

	@Test
	public void showPickerAndSearchNarrowTheList() throws Exception {
		ActivityController<SessionsActivity> c = open(tile("sessions"), SessionsActivity.class);
		SessionsActivity a = c.get();
		ListView list = events(a);
		// Position 0 of the show picker leaves only the second day and its reception; position 2
		// brings back all nine rows.
		spinner(a).setSelection(0);
		waitFor("Expo Floor", () -> rows(list).equals(asList(DAY2, RECEPTION)));
		spinner(a).setSelection(2);
		waitFor("all shows", () -> rows(list).size() == 9);

		// newIntent delivers a search to the running activity; "kitch" leaves only the
		// Energy-Smart Kitchens session under its day.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kitch"));
		waitFor("search", () -> rows(list).equals(asList(DAY1, ENERGY)));
		assertEquals(View.GONE, a.findViewById(R.id.no_sessions_available_label).getVisibility());
		// An apostrophe is matched as typed
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "chef's"));
		waitFor("apostrophe", () -> rows(list).equals(asList(DAY2, CHEF)));
		// No match: no rows and the empty label
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zumba"));
		waitFor("no match", () -> rows(list).isEmpty());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_sessions_available_label).getVisibility());
	}

	static void check(SessionsFilterActivity f, int page, String value) {
		// Finds the filter page's fragment by the tag FragmentPagerAdapter gives it,
		// android:switcher:<pager id>:<page>. It then clicks the checkbox of the laid-out row
		// whose name matches, and fails if no row matches.
		ListView list = first(f.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.sessions_filter_viewpager + ":" + page)
				.getView(), ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (value.equals(text(list.getChildAt(i), R.id.filter_name_text_view))) {
				click(list.getChildAt(i).findViewById(R.id.filter_checkbox));
				return;
			}
		}
		throw new AssertionError("no value " + value);
	}

	@Test
	public void filterByTypeAndTrackThenReset() throws Exception {
		SessionsActivity a = openSessions();
		pick(a, R.id.filter_menu_item);
		ActivityController<SessionsFilterActivity> c = open(next(a), SessionsFilterActivity.class);
		SessionsFilterActivity f = c.get();
		assertEquals(2, f.getSupportActionBar().getTabCount());
		assertEquals("Track", f.getSupportActionBar().getTabAt(1).getText());
		check(f, 0, "Workshop");
		// Reset clears the Workshop check, since the filtered list below holds only KEYNOTE and
		// COLD.
		click(find(f.findViewById(android.R.id.content), "Reset"));
		// rotated: the pages the system restores keep their criteria
		f = c.recreate().get();
		check(f, 0, "Keynote");
		check(f, 1, "Food Safety");
		click(find(f.findViewById(android.R.id.content), "Filter"));
		SessionsActivity filtered = next(f, SessionsActivity.class);
		assertEquals(asList(DAY1, KEYNOTE, COLD), rows(events(filtered)));

		// With a filter set, the filter item resets it
		pick(filtered, R.id.filter_menu_item);
		assertEquals(9, rows(events(filtered)).size());
	}

	@Test
	public void filterScreenOpenedWithoutProgressTakesFilterUpdates() throws Exception {
		SessionsActivity a = openSessions();
		pick(a, R.id.filter_menu_item);
		SessionsFilterActivity f = next(a, SessionsFilterActivity.class);
		// The request count taken here makes requestsSince look only at requests made after the
		// Refresh click.
		int mark = server.requests().size();
		click(find(f.findViewById(android.R.id.content), "Refresh"));
		// Waits for a sessionFilters.jsp request and for no web service to be running, then checks
		// that the tabs still hold their values.
		waitFor("filters again", () -> requestsSince(mark).toString().contains("sessionFilters.jsp")
				&& NativeWebAction.getRunningWebservicescount() == 0);
		assertEquals(2, f.getSupportActionBar().getTabCount());
		check(f, 1, "Operations");
	}

	@Test
	public void sessionDetailsAndItsSpeaker() throws Exception {
		SessionsActivity a = openSessions();
		tapRow(events(a), "Energy-Smart Kitchens");
		EventInfoActivity e = next(a, EventInfoActivity.class);
		View root = e.findViewById(R.id.event_details_layout);
		assertEquals("Energy-Smart Kitchens", text(root, R.id.event_title_text_view));
		assertEquals("Room 201", text(root, R.id.event_location_text_view));
		assertEquals("March 9, 2027", text(root, R.id.event_date_text_view));
		assertEquals("10:30 AM - 11:15 AM CST", text(root, R.id.event_time_text_view));
		assertEquals(View.VISIBLE, e.findViewById(R.id.event_description_text_view).getVisibility());
		assertEquals(View.GONE, e.findViewById(R.id.soldout_imageview).getVisibility());
		// row() over the detail layout ends with the speaker and credit-hour texts.
		String all = row(root);
		assertTrue(all, all.endsWith("Speakers | Marcus Ortega | Credit hours | CEU | 0.75"));

		click(find(root, "Marcus Ortega"));
		SpeakerInfoActivity s = next(e, SpeakerInfoActivity.class);
		assertEquals("Marcus Ortega", text(s.getWindow().getDecorView(), R.id.speaker_name_label));

		// Sold out and fee badges
		tapRow(events(a), "Menu Engineering");
		assertEquals(View.VISIBLE, next(a, EventInfoActivity.class).findViewById(R.id.soldout_imageview).getVisibility());
	}

	static EventInfoActivity details(SessionsActivity a, String name) {
		tapRow(events(a), name);
		return next(a, EventInfoActivity.class);
	}

	@Test
	public void addAndRemoveFromMySchedule() throws Exception {
		SessionsActivity a = openSessions();
		// Offline, the add shows No Connection; the sold-out and registration-required sessions
		// are refused as well, and none of the three sends setSessionFlags.
		setOnline(false);
		EventInfoActivity e = details(a, "Energy-Smart Kitchens");
		int mark = server.requests().size();
		pick(e, R.id.add_to_myschedule_menu_item);
		assertEquals("No Connection", dialog());
		answer(Dialog.BUTTON_POSITIVE);
		setOnline(true);
		pick(details(a, "Menu Engineering"), R.id.add_to_myschedule_menu_item);
		assertEquals("Sold Out", dialog());
		answer(Dialog.BUTTON_POSITIVE);
		pick(details(a, "Espresso"), R.id.add_to_myschedule_menu_item);
		assertEquals("Registration Required", dialog());
		answer(Dialog.BUTTON_POSITIVE);
		assertFalse(requestsSince(mark).toString().contains("setSessionFlags"));

		// The server can't be reached: the add fails and the session stays out
		e = details(a, "Energy-Smart Kitchens");
		// With the server stopped the add fails; waiting for isDirty to turn false waits for the
		// attempt to end.
		server.stop();
		pick(e, R.id.add_to_myschedule_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		waitFor("failed add", () -> !session("S2").isDirty());
		assertEquals("Add to My Schedule", dialog());
		assertEquals("No network connection. Please try again later.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
		assertFalse(session("S2").isMine());
		answer(Dialog.BUTTON_POSITIVE);
		server.start(ShowServer.PORT);

		pick(e, R.id.add_to_myschedule_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		waitFor("added", () -> session("S2").isMine() && !session("S2").isDirty());
		assertEquals(true, stored("sessions", "S2").get("mine"));
		assertTrue(menu(e).findItem(R.id.remove_from_myschedule_menu_item).isVisible());

		// Cold Chain Basics overlaps it
		pick(details(a, "Cold Chain"), R.id.add_to_myschedule_menu_item);
		assertEquals("Schedule Conflict", dialog());
		answer(Dialog.BUTTON_POSITIVE);

		// A failed remove keeps it in
		server.stop();
		pick(e, R.id.remove_from_myschedule_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		waitFor("failed remove", () -> !session("S2").isDirty());
		assertEquals("Remove from My Schedule", dialog());
		assertTrue(session("S2").isMine());
		answer(Dialog.BUTTON_POSITIVE);
		server.start(ShowServer.PORT);

		pick(e, R.id.remove_from_myschedule_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		waitFor("removed", () -> !session("S2").isMine() && !session("S2").isDirty());
		assertEquals(false, stored("sessions", "S2").get("mine"));
	}

	@Test
	public void anAddTheServerRefusesLeavesTheSessionOut() throws Exception {
		SessionsActivity a = openSessions();
		EventInfoActivity e = details(a, "Energy-Smart Kitchens");
		// Only the server's copy of S2 is marked sold out, so the app lets the add go ahead and
		// the server refuses it.
		server.put("sessions", fields("uid", "S2", "isSoldOut", true));
		pick(e, R.id.add_to_myschedule_menu_item);
		answer(Dialog.BUTTON_POSITIVE);
		waitFor("answer", () -> !session("S2").isDirty() && "Add to My Schedule".equals(dialog()));
		assertEquals("This session is sold out.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
		assertFalse(session("S2").isMine());
		assertNull(stored("sessions", "S2"));
	}

	@Test
	public void speakersByLetterWithSearchRefreshAndDetails() throws Exception {
		ActivityController<SpeakersActivity> c = open(tile("speakers"), SpeakersActivity.class);
		SpeakersActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.speaker_list_view);
		assertEquals("All", spinner(a).getSelectedItem());
		assertEquals(asList("D | Dana Whitfield", "M | Marcus Ortega", "P | Priya Natarajan"), rows(list));
		// Reads ListView's private mFastScroll field; a non-null value means fast scrolling is on.
		assertNotNull(ReflectionHelpers.getField(list, "mFastScroll"));
		// The header wrapper hides the SectionIndexer, so it is unwrapped first; section "P"
		// starts at position 2, the third speaker.
		SectionIndexer index = (SectionIndexer) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(2, index.getPositionForSection(asList(index.getSections()).indexOf("P")));

		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ort"));
		assertEquals(asList("M | Marcus Ortega"), rows(list));
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nobody"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_speakers_label).getVisibility());
		// An empty query brings back the full list before the refresh check.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));

		// Renamed on the server only; clicking child 0 refreshes, and the first row then shows the
		// new name.
		server.put("speakers", fields("uid", "SP1", "name", "Dana Whitfield-Cruz"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("renamed speaker", () -> rows(list).get(0).equals("D | Dana Whitfield-Cruz"));

		tapRow(list, "Marcus Ortega");
		SpeakerInfoActivity s = next(a, SpeakerInfoActivity.class);
		assertEquals("Marcus Ortega", text(s.getWindow().getDecorView(), R.id.speaker_name_label));
		ListView sessions = (ListView) s.findViewById(R.id.speaker_event_list_view);
		List<String> r = rows(sessions);
		// The speaker's session list ends with the first day's header and that speaker's two
		// sessions.
		assertEquals(asList(DAY1, ENERGY, ESPRESSO), r.subList(r.size() - 3, r.size()));
		tapRow(sessions, "Espresso");
		assertEquals("Hands-on Espresso Lab", next(s, EventInfoActivity.class).getSupportActionBar().getTitle());
	}
}
