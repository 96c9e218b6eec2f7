/*
 * Robolectric tests for the exhibitor directory, ExhibitorsActivity, plus static helpers that
 * ExhibitorInfoTest imports. Rows are read by asking each page's adapter for a fresh view and
 * joining its visible text views into one string, which makes a row's header, booth, status and
 * star comparable to plain literals; names() then trims those strings to the exhibitor name.
 * menu() rebuilds the options menu on every call, so item visibility reflects the current state,
 * and click, pick and idle wait for the app to go idle after each action. Tests check rows, tab
 * titles, server flags after sync(), and the requests a refresh sends.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.webservices.DataUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The exhibitor directory (dashboard tile "Exhibitors"): tabs, search, show codes, sort, filters, refresh, removal. */
public class ExhibitorsTest extends AppTest {

	/**
	 * These are the expected All-tab rows for E1001 and E1002 in default order, as rows() joins
	 * them.
	 */
	static final String ACME = "[Featured Exhibitors] Acme Kitchen Systems 101 Visited 3/9/27";
	static final String BRIGHTLINE = "[B] Brightline Refrigeration 105 Appointment - Confirmed";

	/** A fresh server and store each test; the app syncs signed out (as it starts), then Pat signs in and it syncs again. */
	@Before
	public void signIn() throws Exception {
		signInAfresh();
	}

	static JSONObject flag(String uid) {
		// Returns the server's flag record for the signed-in user and that exhibitor, which sync()
		// fills with fields such as "mine" and "visited".
		return (JSONObject) server.stored(PAT, "flags").get(uid);
	}

	/** The dashboard tile's intent. */
	static ActivityController<ExhibitorsActivity> openDirectory() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ExhibitorsActivity.class).putExtra("HOME_TITLE", "Exhibitors");
		return idle(Robolectric.buildActivity(ExhibitorsActivity.class, i).setup());
	}

	static <T> T idle(T t) {
		// The condition is already true, so this returns as soon as waitFor's first check passes;
		// the argument comes back unchanged so a call can be wrapped.
		waitFor("idle", () -> true);
		return t;
	}

	static Fragment page(android.support.v4.app.FragmentActivity a, int pager, int position) {
		// The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" form,
		// and the result is null if that page has not been created.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
	}

	static ListView list(ExhibitorsActivity a, int position) {
		// The position is the pager index; when signed in with My Exhibitors on, All is index 2.
		return (ListView) page(a, R.id.exhibitors_viewpager, position).getView().findViewById(R.id.exhibitorsList);
	}

	/** Each exhibitor row as drawn: [header] name booth status labels, "*" for the star. */
	static List<String> rows(ExhibitorsActivity a, int position) {
		ListView list = list(a, position);
		ListAdapter ad = list.getAdapter();
		List<String> out = new ArrayList<String>();
		// A null adapter yields an empty list instead of failing.
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			View v = ad.getView(i, null, list);
			// Rows without a name view, such as the refresh row at position 0, are skipped.
			if (v.findViewById(R.id.exhibitor_name_text_view) == null) {
				continue;
			}
			StringBuilder s = new StringBuilder();
			// The order of these ids sets the order of the string's parts, and only visible views
			// are added, so a separator "C", a name and booth "210" give "[C] name 210".
			for (int id : new int[] {R.id.separatortext, R.id.exhibitor_name_text_view, R.id.booth_location_text_view,
					R.id.appointment_status_text_view, R.id.visited_label, R.id.visited_date_text_view}) {
				TextView t = (TextView) v.findViewById(id);
				if (t.getVisibility() == View.VISIBLE) {
					s.append(id == R.id.separatortext ? "[" + t.getText() + "] " : t.getText() + " ");
				}
			}
			// trim drops the space after the last part; a visible star adds " *".
			out.add(s.toString().trim() + (v.findViewById(R.id.my_exhibitor_star_icon).getVisibility() == View.VISIBLE ? " *" : ""));
		}
		return out;
	}

	static List<String> names(ExhibitorsActivity a, int position) {
		List<String> out = new ArrayList<String>();
		for (String r : rows(a, position)) {
			// The first pattern drops a leading "[...] " header and the second cuts from the first
			// space followed by a digit to the end, so "[C] X Co. 210 Visited" becomes "X Co.".
			out.add(r.replaceAll("^\\[[^]]*\\] ", "").replaceAll(" \\d.*", ""));
		}
		return out;
	}

	/** The shared options menu as the screen prepares it. */
	static Menu menu(CSAMenuActivity a) {
		// A new MenuBuilder each time means no earlier state carries over; visibility is set in
		// onPrepareOptionsMenu.
		MenuBuilder m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	static void pick(CSAMenuActivity a, int id) {
		com.actionbarsherlock.view.MenuItem item = menu(a).findItem(id);
		// Picking a hidden item fails the test here instead of running its action.
		assertTrue(item.isVisible());
		a.onOptionsItemSelected(item);
		waitFor("idle", () -> true);
	}

	/** The first view under root that is of the type and, if text is given, shows it. */
	static <V extends View> V find(View root, Class<V> type, String text) {
		// The root is tested before its children, so this is a depth-first preorder search; a null
		// text accepts any view of the type, and non-TextViews never match a given text.
		if (type.isInstance(root) && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V v = find(((ViewGroup) root).getChildAt(i), type, text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static void click(View v) {
		// A missing view fails with a clear assertion instead of a NullPointerException.
		assertNotNull(v);
		v.performClick();
		waitFor("idle", () -> true);
	}

	static void confirm() {
		click(((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
	}

	static List<String> tabs(ExhibitorsActivity a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getSupportActionBar().getTabCount(); i++) {
			out.add(a.getSupportActionBar().getTabAt(i).getText().toString());
		}
		return out;
	}

	@Test
	public void directoryShowsTabsRowsAndEmptyLabel() {
		// Signed out: the directory alone, with the categories
		AttendeeApp.setAuthenticationToken(null);
		ActivityController<ExhibitorsActivity> out = openDirectory();
		assertEquals(Arrays.asList("All", "Categories"), tabs(out.get()));
		assertEquals(5, rows(out.get(), 0).size());
		// The signed-out screen is destroyed before the signed-in one is opened.
		out.pause().stop().destroy();

		AttendeeApp.setAuthenticationToken(PAT);
		ExhibitorsActivity a = openDirectory().get();
		assertEquals(Arrays.asList("My Exhibitors", "Recommended", "All", "Categories"), tabs(a));
		// The signed-in screen opens on All, at pager index 2.
		assertEquals(2, a.mPager.getCurrentItem());
		// Featured first; stars for Pat's own (an appointment adds its exhibitor), its status, the visit
		assertEquals(Arrays.asList(ACME + " *", BRIGHTLINE + " *", "[C] Coastal Coffee Co. 210", "[D] Delta Food Safety 214",
				"[E] Evergreen Packaging 220"), rows(a, 2));
		assertEquals(Arrays.asList(ACME, BRIGHTLINE), rows(a, 0));
		assertEquals(Arrays.asList("[C] Coastal Coffee Co. 210"), rows(a, 1));

		SearchView search = (SearchView) menu(a).findItem(R.id.search_menu_item).getActionView();
		search.setQuery("nothing like this", false);
		// A query with no match empties the list, and the page shows its no-exhibitors label.
		waitFor("empty list", () -> rows(a, 2).isEmpty());
		assertEquals(View.VISIBLE, page(a, R.id.exhibitors_viewpager, 2).getView().findViewById(R.id.no_exhibitors_label).getVisibility());

		// Without My Exhibitors, each tab lists what it is named for
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putBoolean("myExhibitorsEnabled", false).commit();
		ExhibitorsActivity b = openDirectory().get();
		assertEquals(Arrays.asList("Recommended", "All", "Categories"), tabs(b));
		assertEquals(Arrays.asList("[C] Coastal Coffee Co. 210"), rows(b, 0));
		assertEquals(5, rows(b, 1).size());
	}

	@Test
	public void searchMatchesNamesWithApostropheAndNewSearchIntents() {
		server.put("exhibitors", fields("uid", "E1003", "name", "Rosa's Coffee Co."));
		sync();
		ActivityController<ExhibitorsActivity> c = openDirectory();
		ExhibitorsActivity a = c.get();
		SearchView search = (SearchView) menu(a).findItem(R.id.search_menu_item).getActionView();
		// The query contains an apostrophe and must still match the stored name.
		search.setQuery("rosa's", false);
		waitFor("filtered list", () -> rows(a, 2).size() == 1);
		assertEquals(Arrays.asList("[R] Rosa's Coffee Co. 210"), rows(a, 2));
		// The search filters the Recommended tab at index 1 as well, not just All.
		assertEquals(Arrays.asList("[R] Rosa's Coffee Co. 210"), rows(a, 1));

		// A search intent delivered to the open screen
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "delta"));
		// A search intent delivered to the running screen replaces the earlier query, and the
		// lowercase "delta" matches.
		waitFor("new search", () -> names(a, 2).equals(Arrays.asList("Delta Food Safety")));
	}

	@Test
	public void showCodeSpinnerPicksShowAndAll() {
		ExhibitorsActivity a = openDirectory().get();
		// The show-code spinner sits in the window decor rather than in the content view, so it is
		// looked up from there.
		IcsSpinner spinner = (IcsSpinner) a.getWindow().getDecorView().findViewById(R.id.colocationspinner);
		assertEquals("All", spinner.getSelectedItem());
		assertEquals(5, rows(a, 2).size());
		// Index 1 limits the list to one show's two exhibitors, index 2 brings all five back, and
		// the pager stays on All throughout.
		spinner.setSelection(1);
		waitFor("show B", () -> names(a, 2).equals(Arrays.asList("Coastal Coffee Co.", "Delta Food Safety")));
		assertEquals(2, a.mPager.getCurrentItem());
		spinner.setSelection(2);
		waitFor("all shows", () -> rows(a, 2).size() == 5);
	}

	@Test
	public void sortsByBoothAndAlphabetically() {
		// Moving E1002 to booth 230 makes booth order differ from alphabetical order.
		server.put("exhibitors", fields("uid", "E1002", "location", "230"));
		sync();
		ExhibitorsActivity a = openDirectory().get();
		pick(a, R.id.sort_by_booth_menu_item);
		// In booth order, featured rows stay first; the "Booth Numbers" header shows only on the
		// first row after them, and booths rise from there.
		assertEquals(Arrays.asList(ACME + " *", "[Booth Numbers] Coastal Coffee Co. 210", "Delta Food Safety 214",
				"Evergreen Packaging 220", "Brightline Refrigeration 230 Appointment - Confirmed *"), rows(a, 2));
		pick(a, R.id.sort_by_alpha_menu_item);
		assertEquals(Arrays.asList("Acme Kitchen Systems", "Brightline Refrigeration", "Coastal Coffee Co.", "Delta Food Safety",
				"Evergreen Packaging"), names(a, 2));
		// In alphabetical order the headers are initial letters again.
		assertEquals("[B] Brightline Refrigeration 230 Appointment - Confirmed *", rows(a, 2).get(1));
	}

	static void check(Fragment filterPage, String name) {
		ListView list = find(filterPage.getView(), ListView.class, null);
		// Only laid-out children are searched, so the filter row must be on screen; the name not
		// being found fails the test.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.filter_name_text_view)).getText().toString())) {
				click(row.findViewById(R.id.filter_checkbox));
				return;
			}
		}
		throw new AssertionError("no filter " + name);
	}

	@Test
	public void filtersByHallAndCategoryThenResets() {
		ExhibitorsActivity a = openDirectory().get();
		pick(a, R.id.filter_menu_item);
		ExhibitorFilterActivity f = next(a, ExhibitorFilterActivity.class);
		// The filter screen has two tabs, with halls at page 0 and categories at page 1.
		assertEquals(2, f.getSupportActionBar().getTabCount());
		check(page(f, R.id.exhibitors_filter_viewpager, 0), "Hall A");
		click(find(f.findViewById(android.R.id.content), Button.class, "Filter"));
		ExhibitorsActivity hallA = next(f, ExhibitorsActivity.class);
		// The Filter button opens a new directory with the filter applied and finishes the filter
		// screen.
		assertTrue(f.isFinishing());
		assertEquals(Arrays.asList("Acme Kitchen Systems", "Brightline Refrigeration", "Evergreen Packaging"), names(hallA, 2));

		pick(a, R.id.filter_menu_item);
		// rotated: the pages the system restores keep their filter type
		f = open(next(a), ExhibitorFilterActivity.class).recreate().get();
		check(page(f, R.id.exhibitors_filter_viewpager, 0), "Hall B");
		// Typing into the category list narrows it to the matching names
		ListView categories = find(page(f, R.id.exhibitors_filter_viewpager, 1).getView(), ListView.class, null);
		categories.setFilterText("cook");
		// "cook" narrows the category list to one item, in both the adapter count and the laid-out
		// rows.
		waitFor("typed filter", () -> categories.getAdapter().getCount() == 1 && categories.getChildCount() == 1);
		check(page(f, R.id.exhibitors_filter_viewpager, 1), "Cooking Equipment");
		// Once the typed text is cleared, the tick stays with its category
		categories.clearTextFilter();
		// After the typed text is cleared, all four categories are laid out again, and the loop
		// checks that only the chosen one is ticked, whatever its row position.
		waitFor("whole list", () -> categories.getChildCount() == 4);
		for (int i = 0; i < 4; i++) {
			View row = categories.getChildAt(i);
			assertEquals("Cooking Equipment".equals(((TextView) row.findViewById(R.id.filter_name_text_view)).getText().toString()),
					((CheckBox) row.findViewById(R.id.filter_checkbox)).isChecked());
		}
		click(find(f.findViewById(android.R.id.content), Button.class, "Filter"));
		ExhibitorsActivity both = next(f, ExhibitorsActivity.class);
		// Hall B and the chosen category together leave a single exhibitor, so the two filters
		// combine.
		assertEquals(Arrays.asList("Delta Food Safety"), names(both, 2));

		// With filters set, the filter item resets them
		pick(both, R.id.filter_menu_item);
		// The pick resets the filters, so all five rows are back.
		assertEquals(5, rows(both, 2).size());
	}

	@Test
	public void pullToRefreshRunsThePullsAndRefreshesTheList() {
		ExhibitorsActivity a = openDirectory().get();
		server.put("exhibitors", fields("uid", "E1005", "name", "Evergreen Packaging Group"));
		// Marking the request count first limits the check below to the requests the refresh sent.
		int mark = server.requests().size();
		ListView list = list(a, 2);
		// Clicking child 0, the refresh row, starts the pulls; that row later shows "Last
		// updated".
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("refreshed list", () -> names(a, 2).contains("Evergreen Packaging Group"));
		waitFor("refresh done", () -> ((TextView) list.getChildAt(0)).getText().toString().contains("Last updated"));
		String done = requestsSince(mark).toString();
		for (String action : new String[] {"exhibitorList_content.jsp", "exhibitorFlags.jsp", "exhContactME.jsp"}) {
			assertTrue(action, done.contains(action));
		}
	}

	/** The colour a placeholder shape shows now. */
	static int color(Drawable d) {
		// getCurrent gives the drawable for the present state, which must be a GradientDrawable
		// for the cast to succeed.
		return ((GradientDrawable) d.getCurrent()).getColor().getDefaultColor();
	}

	/** The contrast ratio of text on a colour laid over white (the lists' and dialogs' ground). */
	static double contrast(int ground, int text) {
		// Each channel is blended over white as c * a + 255 * (1 - a), so alpha 128 (a about
		// 0.502) turns red 0 into 127.
		float a = Color.alpha(ground) / 255f;
		int shown = Color.rgb(Math.round(Color.red(ground) * a + 255 * (1 - a)), Math.round(Color.green(ground) * a + 255 * (1 - a)),
				Math.round(Color.blue(ground) * a + 255 * (1 - a)));
		double g = Color.luminance(shown) + 0.05, t = Color.luminance(text) + 0.05;
		// The ratio is (lighter + 0.05) / (darker + 0.05) of the relative luminances, from 1 for
		// equal colours up to 21 for black on white; the text colour's alpha is not used.
		return Math.max(g, t) / Math.min(g, t);
	}

	@Test
	public void removesSeveralFromMyExhibitors() {
		// Evergreen joins Pat's list first (as the details screen's add does)
		Exhibitor evergreen = ManagedObjectContext.getInstance().findExhibitorByUID("E1005");
		evergreen.setMine(true);
		evergreen.setMatchType("S");
		// The dirty flag queues the change, so the sync after the save sends it.
		evergreen.setDirty(true);
		ManagedObjectContext.getInstance().save();
		sync();
		ExhibitorsActivity a = openDirectory().get();
		// Switching to the My Exhibitors page at index 0.
		a.mPager.setCurrentItem(0);
		waitFor("my list", () -> names(a, 0).equals(Arrays.asList("Acme Kitchen Systems", "Brightline Refrigeration", "Evergreen Packaging")));
		ListView list = list(a, 0);
		// A plain row's name reads on it, and the row turns another colour, still readable, when pressed
		View row = list.getAdapter().getView(2, null, list);
		Drawable ground = row.findViewById(R.id.relativelayout_exhibitor_row).getBackground();
		int name = ((TextView) row.findViewById(R.id.exhibitor_name_text_view)).getCurrentTextColor();
		int idle = color(ground);
		assertTrue(contrast(idle, name) >= 4.5);
		// Setting the pressed state switches the state drawable's current child, so color() reads
		// the pressed colour.
		ground.setState(new int[] {android.R.attr.state_pressed});
		assertTrue(color(ground) != idle && contrast(color(ground), name) >= 3);
		// Position 0 is the refresh row, so 1 and 3 are the first and third exhibitors, E1001 and
		// E1005, whose flags are checked at the end.
		for (int i : new int[] {1, 3}) {
			click(list.getAdapter().getView(i, null, list).findViewById(R.id.remove_exhibitor));
			// a ticked row shows its tick whenever it is bound, in a new view too
			assertTrue(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.remove_exhibitor)).isChecked());
		}
		// The action mode's title and its item read on its bar
		TextView title = find(a.getWindow().getDecorView(), TextView.class, " 2 Selected");
		int bar = color(((View) title.getParent().getParent()).getBackground());
		assertTrue(contrast(bar, title.getCurrentTextColor()) >= 3);
		assertTrue(contrast(bar, find(a.getWindow().getDecorView(), TextView.class, "Delete").getCurrentTextColor()) >= 3);
		click(find(a.getWindow().getDecorView(), View.class, "Delete"));
		confirm();
		// Once the deletion is confirmed, only the unticked exhibitor remains in the list.
		waitFor("shorter list", () -> names(a, 0).equals(Arrays.asList("Brightline Refrigeration")));
		sync();
		// Both removed exhibitors reach the server with "mine" set to false.
		waitFor("flags sent", () -> Boolean.FALSE.equals(flag("E1001").get("mine")) && Boolean.FALSE.equals(flag("E1005").get("mine")));
	}

	@Test
	public void typingIntoTheListFiltersIt() {
		ExhibitorsActivity a = openDirectory().get();
		list(a, 2).setFilterText("Coastal");
		waitFor("typed filter", () -> names(a, 2).equals(Arrays.asList("Coastal Coffee Co.")));
	}

	@Test
	public void filterScreenWaitingForMapsClosesItsProgress() {
		ExhibitorsActivity a = openDirectory().get();
		// Clearing this singleton by reflection removes the map data the filter screen needs, so
		// it shows its progress dialog while it waits.
		ReflectionHelpers.setStaticField(BlockDataSource.class, "sInstance", null);
		pick(a, R.id.filter_menu_item);
		ExhibitorFilterActivity f = next(a, ExhibitorFilterActivity.class);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A single run of the updater brings the maps in, after which both filter tabs appear and
		// every dialog shown must be closed.
		DataUpdater.getInstance().runOnce();
		waitFor("maps", () -> f.getSupportActionBar().getTabCount() == 2);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
	}
}
