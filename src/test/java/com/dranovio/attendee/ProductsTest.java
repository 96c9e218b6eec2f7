/*
 * Drives the product showcase, product list, product detail and What's Hot screens under
 * Robolectric against the test server, and checks what a user would see on them. Records a test
 * adds go through put, which notes each kind and uid in added so removeAdded can delete them and
 * sync once after the test. Screens are mostly reached as a user reaches them: tile syncs and taps
 * a dashboard tile and hands back the intent, which the test then opens. Helpers such as rows,
 * texts and tabs flatten views into strings, so assertions compare plain lists.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.SlideShowScrollView;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.webservices.WebAction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProductsTest extends AppTest {

	/**
	 * Used two ways: as a substring to count product list requests in the server log, and as the
	 * key for DataUpdater's web action state, so both uses must agree on this one value.
	 */
	private static final String NPS = "npsList_nafem.jsp";

	/**
	 * Kind and uid pairs of the records put during the current test, in insertion order; JUnit 4
	 * makes a new test instance for each test, so the list starts empty every time.
	 */
	private final List<String[]> added = new ArrayList<String[]>();

	/** Each test is a fresh install: the store outlives the test's database. */
	@Before
	public void freshInstall() {
		freshStore();
	}

	/** Adds a show record on the server for this test only. */
	void put(String kind, Map<String, Object> fields) {
		// The uid is read from the fields map and cast to String, so a record given here needs a
		// String uid; without one, null is recorded as its uid.
		added.add(new String[] {kind, (String) fields.get("uid")});
		server.put(kind, fields);
	}

	/** Takes this test's records off the server again and lets the app sync the deletes. */
	@After
	public void removeAdded() {
		// All deletes reach the server before the single sync, so the app removes them in one
		// pass; a test that added nothing skips the sync.
		for (String[] r : added) {
			server.delete(r[0], r[1]);
		}
		if (!added.isEmpty()) {
			sync();
		}
	}

	/**
	 * Counts logged requests since mark whose text contains the product list path; with mark taken
	 * just before a pull, a result of 1 means exactly one product list fetch went out.
	 */
	static int requests(int mark) {
		int n = 0;
		for (String r : requestsSince(mark)) {
			n += r.contains(NPS) ? 1 : 0;
		}
		return n;
	}

	/** Syncs, then taps the dashboard tile and returns the intent the dashboard sends. */
	static Intent tile(String id) {
		// The dashboard is built before the sync and the tile is tapped after it, so the screen
		// the intent names opens on synced data.
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		sync();
		GridView g = (GridView) d.findViewById(R.id.featureGrid);
		View tile = dashboardTile(d, id);
		// performItemClick needs the tile's adapter position, taken from the tile view itself, for
		// the grid's item click listener to get the right item.
		g.performItemClick(tile, g.getPositionForView(tile), 0);
		return shadowOf(d).getNextStartedActivity();
	}

	/** The visible texts of each row of a list (section headers left out); none while it is hidden. */
	static List<String> rows(Activity a, int listId) {
		ListView l = (ListView) a.findViewById(listId);
		List<String> out = new ArrayList<String>();
		ListAdapter ad = l.getAdapter();
		// The visibility check sits in the loop condition, so a hidden list gives an empty result
		// rather than its rows. Starting at the header count skips the refresh header, and each
		// row is bound fresh with a null convertView.
		for (int i = l.getHeaderViewsCount(); l.getVisibility() == View.VISIBLE && i < ad.getCount(); i++) {
			out.add(texts(ad.getView(i, null, l)).trim());
		}
		return out;
	}

	static String texts(View v) {
		// Hidden views and section separator texts add nothing, so the section headers inside a
		// list never appear among the rows.
		if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.separatortext) {
			return "";
		}
		// Each TextView adds its text plus a space, and children are walked depth first; a name
		// view and then a booth view give "Acme Kitchen Systems 101 ", which callers trim.
		String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	static void clickRow(Activity a, int listId, int row) {
		ListView l = (ListView) a.findViewById(listId);
		// Rows are counted from zero after the header views, so the row index is shifted by the
		// header count; the same value goes in as both position and id.
		int p = row + l.getHeaderViewsCount();
		l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
	}

	/** Pulls the list to refresh (the stand-in's header tap). */
	static void pull(Activity a, int listId) {
		ListView l = (ListView) a.findViewById(listId);
		l.performItemClick(l.getChildAt(0), 0, 0);
	}

	static boolean refreshing(Activity a, int listId) {
		// Child 0 is read as the header TextView; header text beginning with Loading means a
		// refresh is still running.
		return ((TextView) ((ListView) a.findViewById(listId)).getChildAt(0)).getText().toString().startsWith("Loading");
	}

	static List<String> tabs(Activity a, int tabsId) {
		// The tab strip is the first child of the tabs container, and each of its children is one
		// tab's TextView, read left to right.
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(tabsId)).getChildAt(0);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			out.add(((TextView) strip.getChildAt(i)).getText().toString());
		}
		return out;
	}

	static void selectTab(Activity a, int tabsId, int position) {
		((ViewGroup) ((ViewGroup) a.findViewById(tabsId)).getChildAt(0)).getChildAt(position).performClick();
		waitFor("idle", () -> true);
	}

	static Menu menu(CSAMenuActivity a) {
		// Creates and then prepares the menu, as the framework does, so that item visibility
		// follows the current tab; for example, the sort item is hidden on the categories tab.
		MenuBuilder m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	static Map<String, Object> product(String uid, String name, String exhibitor, long type, String category, String trend, String trendName) {
		// Builds a product in the server's record shape: showCode is fixed to A, the description
		// repeats the name, and categories holds the one given category uid. A trend map is added
		// only for a non-null trend, so passing null gives a product with no trend.
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("uid", uid);
		p.put("name", name);
		p.put("exhibitorId", exhibitor);
		p.put("showCode", "A");
		p.put("desc", name);
		p.put("model#", "");
		p.put("categories", list(category));
		p.put("spec", list());
		p.put("type", type);
		p.put("images", list());
		if (trend != null) {
			Map<String, Object> t = new HashMap<String, Object>();
			t.put("uid", trend);
			t.put("name", trendName);
			t.put("QA", list());
			p.put("trends", t);
		}
		return p;
	}

	@SuppressWarnings("unchecked")
	static JSONArray list(Object... items) {
		JSONArray a = new JSONArray();
		a.addAll(Arrays.asList(items));
		return a;
	}

	static String title(CSABaseActivity a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	@Test
	public void showcaseTabsSearchSortRefreshAndSyncReload() {
		// This exhibitor has no products at first, and the exhibitor tab lists only Acme until P9
		// names E1006 and the list grows to 2.
		put("exhibitors", Map.<String, Object>of("uid", "E1006", "name", "Zenith Grills", "location", "100", "showCode", "A", "isFeatured", false,
				"appointmentsEnabled", false, "categories", list()));
		Intent showcase = tile("newproduct");
		// The More info tab follows this flag at the moment the showcase opens, so the flag is off
		// for one opening and back on for the next.
		AttendeeApp.setProductMoreInfoEnable(false);
		assertEquals(Arrays.asList("Exhibitors", "Products", "Categories"), tabs(open(ProductShowcaseActivity.class, showcase), R.id.sliding_tabs));
		AttendeeApp.setProductMoreInfoEnable(true);
		ProductShowcaseActivity a = open(ProductShowcaseActivity.class, showcase);
		assertEquals("New Products", title(a));
		assertEquals(Arrays.asList("Exhibitors", "Products", "Categories", "More info"), tabs(a, R.id.sliding_tabs));
		assertEquals(Arrays.asList("Acme Kitchen Systems 101"), rows(a, R.id.productexhibitorlist));
		assertEquals(Arrays.asList("FlashGrill 3000 Acme Kitchen Systems"), rows(a, R.id.product_list));
		assertEquals(Arrays.asList("Energy Savers Products :2", "Smart Kitchen Products :2"), rows(a, R.id.productCategoryList));

		// the pages reload when the app's product sync completes
		put("products", product("P9", "Char Oven", "E1006", 1, "N2", null, null));
		// No pull here: the lists must reload on their own once the app's sync stores P9.
		sync();
		waitFor("the new exhibitor", () -> rows(a, R.id.productexhibitorlist).size() == 2);
		assertEquals(Arrays.asList("Acme Kitchen Systems 101", "Zenith Grills 100"), rows(a, R.id.productexhibitorlist));
		assertEquals(Arrays.asList("Char Oven Zenith Grills", "FlashGrill 3000 Acme Kitchen Systems"), rows(a, R.id.product_list));

		// sort on the exhibitors tab
		Menu m = menu(a);
		assertTrue(m.findItem(R.id.sort_by_booth_menu_item).isVisible());
		a.onOptionsItemSelected(m.findItem(R.id.sort_by_booth_menu_item));
		// Booth sort orders by booth number, so 100 comes before 101; alpha sort then restores
		// name order.
		assertEquals(Arrays.asList("Zenith Grills 100", "Acme Kitchen Systems 101"), rows(a, R.id.productexhibitorlist));
		a.onOptionsItemSelected(m.findItem(R.id.sort_by_alpha_menu_item));
		assertEquals(Arrays.asList("Acme Kitchen Systems 101", "Zenith Grills 100"), rows(a, R.id.productexhibitorlist));

		// search filters the current tab only
		selectTab(a, R.id.sliding_tabs, ProductShowcaseActivity.PRODUCT_CATEGORIES);
		m = menu(a);
		assertTrue(!m.findItem(R.id.sort_by_booth_menu_item).isVisible());
		((SearchView) m.findItem(R.id.search_menu_item).getActionView()).setQuery("smart", false);
		waitFor("the filtered categories", () -> rows(a, R.id.productCategoryList).size() == 1);
		assertEquals(Arrays.asList("Smart Kitchen Products :3"), rows(a, R.id.productCategoryList));
		// The product list still holds its 2 rows, so the query filtered only the categories tab.
		assertEquals(2, rows(a, R.id.product_list).size());

		// pull to refresh fetches the product list
		selectTab(a, R.id.sliding_tabs, ProductShowcaseActivity.PRODUCT_LIST);
		// P10 is put on the server without a sync, so only the pull can bring it in; it sorts
		// first by name, giving 3 rows.
		put("products", product("P10", "Aero Fryer", "E1001", 1, "N1", null, null));
		pull(a, R.id.product_list);
		waitFor("the refreshed products", () -> rows(a, R.id.product_list).size() == 3);
		assertEquals("Aero Fryer Acme Kitchen Systems", rows(a, R.id.product_list).get(0));
	}

	/**
	 * java.util.Timer names its threads Timer- followed by a number by default, so this collects
	 * the live timer threads by name.
	 */
	static List<Thread> timers() {
		List<Thread> out = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-")) {
				out.add(t);
			}
		}
		return out;
	}

	@Test
	public void showcaseRotatedStillSortsAndPausedEndsItsBanner() {
		Intent showcase = tile("newproduct");
		List<Thread> before = timers();
		ActivityController<ProductShowcaseActivity> c = open(showcase, ProductShowcaseActivity.class);
		// Recreating the activity simulates a rotation; the sort item is then taken from the new
		// instance's menu and must still sort its list.
		ProductShowcaseActivity a = c.recreate().get();
		a.onOptionsItemSelected(menu(a).findItem(R.id.sort_by_booth_menu_item));
		assertEquals(Arrays.asList("Acme Kitchen Systems 101"), rows(a, R.id.productexhibitorlist));
		// the banner rotates among the sponsors only while the screen is shown
		c.pause();
		// Passes once every Timer thread alive now was already alive before the showcase opened.
		waitFor("the banner timers to end", () -> before.containsAll(timers()));
	}

	@Test
	public void productsAndExhibitorsOfACategory() {
		ProductShowcaseActivity a = open(ProductShowcaseActivity.class, tile("newproduct"));
		clickRow(a, R.id.productCategoryList, 0);
		ProductListActivity products = open(ProductListActivity.class, next(a));
		assertEquals("Energy Savers", title(products));
		assertEquals(Arrays.asList("ColdVault Reach-In Brightline Refrigeration", "FlashGrill 3000 Acme Kitchen Systems"), rows(products, R.id.product_list));

		// exhibitors of an exhibitor category, as the category list of page type 4 asks for them
		Intent intent = new Intent(a, ProductListActivity.class).putExtra("product_title", "Cooking Equipment").putExtra("page_type", 4)
				.putExtra(AttendeeAppConstants.EXHIBITOR_CATEGORY_UID, ManagedObjectContext.getInstance().findExhibitorCategoryByUID("C1", "exh").getID());
		ProductListActivity exhibitors = open(ProductListActivity.class, intent);
		assertEquals("Cooking Equipment", title(exhibitors));
		assertEquals(Arrays.asList("Acme Kitchen Systems 101", "Delta Food Safety 214"), rows(exhibitors, R.id.productexhibitorlist));
	}

	@Test
	public void productDetails() {
		ProductShowcaseActivity showcase = open(ProductShowcaseActivity.class, tile("newproduct"));
		clickRow(showcase, R.id.product_list, 0);
		ProductDetailActivity a = open(ProductDetailActivity.class, next(showcase));
		assertEquals("FlashGrill 3000", ((TextView) a.findViewById(R.id.product_title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.img_right_arrow).getVisibility());
		ViewGroup c = (ViewGroup) a.findViewById(R.id.product_detail_container);
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < c.getChildCount(); i++) {
			sections.add(texts(c.getChildAt(i)).trim());
		}
		// Sections in container order: description, model number, manufacturer, categories and
		// specification; the indexes used below depend on this order.
		assertEquals(Arrays.asList("Infrared grill that heats up in 90 seconds. Details at http://acme-kitchen.example/fg3000", "Model number FG-3000",
				"Manufacturer Acme Kitchen Systems", "Product categories Energy Savers Smart Kitchen", "Specifications View the product specification (PDF)"), sections);

		// the description's link can be followed
		TextView desc = (TextView) c.getChildAt(0).findViewById(R.id.product_info);
		URLSpan[] links = ((Spanned) desc.getText()).getSpans(0, desc.getText().length(), URLSpan.class);
		assertEquals("http://acme-kitchen.example/fg3000", links[0].getURL());
		assertTrue(desc.getMovementMethod() instanceof LinkMovementMethod);

		// Child 2 is the manufacturer section; tapping its text requests the exhibitor screen for
		// E1001.
		c.getChildAt(2).findViewById(R.id.product_info).performClick();
		assertEquals("E1001", next(a).getStringExtra("uid"));
		((View) c.getChildAt(3).findViewById(R.id.product_category).getParent()).performClick();
		Intent category = next(a);
		assertEquals("Energy Savers", category.getStringExtra("product_title"));
		assertEquals(1, category.getIntExtra("page_type", 0));
		assertEquals(2, rows(open(ProductListActivity.class, category), R.id.product_list).size());
		((View) c.getChildAt(4).findViewById(R.id.product_category).getParent()).performClick();
		Intent spec = next(a);
		assertEquals(OpenPDFActivity.class.getName(), spec.getComponent().getClassName());
		assertEquals("application/pdf", spec.getType());
		// The specification opens as a PDF whose path is built from the exhibitor number and the
		// model number.
		assertTrue(spec.getDataString().endsWith("/files/1001/products/FG-3000_spec.pdf"));

		// a trended product: two images with arrows, trend questions that open and close
		ProductDetailActivity t = open(ProductDetailActivity.class, new Intent(a, ProductDetailActivity.class).putExtra(AttendeeAppConstants.PRODUCT_UID, "P2"));
		SlideShowScrollView slides = (SlideShowScrollView) t.findViewById(R.id.Product_img_scrollView);
		t.findViewById(R.id.img_right_arrow).performClick();
		assertEquals(1, slides.getCurrentPosition());
		t.findViewById(R.id.img_left_arrow).performClick();
		assertEquals(0, slides.getCurrentPosition());
		ViewGroup tc = (ViewGroup) t.findViewById(R.id.product_detail_container);
		// The trend section is the last child of the detail container; each tap on its title
		// toggles the question and answer text.
		View trend = tc.getChildAt(tc.getChildCount() - 1);
		assertEquals("Trends Sustainability", texts(trend).trim());
		trend.findViewById(R.id.trend_title).performClick();
		assertEquals("Trends Sustainability Why is it trending? Natural refrigerant and 30% less energy.", texts(trend).trim());
		trend.findViewById(R.id.trend_title).performClick();
		assertEquals("Trends Sustainability", texts(trend).trim());

		// pulling down at the top enlarges the pictures; scrolling pins the title
		int height = slides.getHeight();
		View scroll = t.findViewById(R.id.product_detail_scrollview);
		long now = SystemClock.uptimeMillis();
		// A downward drag of 200 pixels, from y 300 to 500, with the scroll view at its top, sent
		// as 20-pixel moves at rising event times; idling the looper for a second lets the
		// enlargement finish.
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int y = 320; y <= 500; y += 20) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 100, 500, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(slides.getHeight() + " > " + height, slides.getHeight() > height);
		TextView sticky = (TextView) t.findViewById(R.id.sticky_product_title);
		assertEquals(View.GONE, sticky.getVisibility());
		// Scrolling until the in-page title reaches the top makes the pinned title appear with the
		// product's name.
		scroll.scrollTo(0, t.findViewById(R.id.product_title).getTop());
		assertEquals(View.VISIBLE, sticky.getVisibility());
		assertEquals("ColdVault Reach-In", sticky.getText().toString());
	}

	@Test
	public void whatsHot() {
		WhwcActivity a = open(WhwcActivity.class, tile("whwc"));
		// Waits until booth E1002 is stored, since the first trend row opens a map that locates
		// that booth.
		waitFor("the floor maps", () -> ManagedObjectContext.getInstance().findBoothByBoothOrgID("E1002") != null);
		assertEquals("What's Hot", title(a));
		assertEquals(Arrays.asList("Trended booths", "Trends", "Exhibitors", "Products", "Product categories"), tabs(a, R.id.whwc_sliding_tabs));
		assertEquals(Arrays.asList("Sustainability Booth# : 105", "Beverage Innovation Booth# : 210"), rows(a, R.id.trendList));
		assertEquals(Arrays.asList("Sustainability Products :1", "Beverage Innovation Products :1"), rows(a, R.id.productCategoryList));
		assertEquals(Arrays.asList("Brightline Refrigeration 105", "Coastal Coffee Co. 210"), rows(a, R.id.productexhibitorlist));
		assertEquals(Arrays.asList("BrewPoint Cold Brew Tower Coastal Coffee Co.", "ColdVault Reach-In Brightline Refrigeration"), rows(a, R.id.product_list));
		assertEquals(Arrays.asList("Energy Savers Products :1", "Smart Kitchen Products :1"), rows(a, R.id.trendedproductCategoryList));

		clickRow(a, R.id.trendList, 0);
		MapsActivity map = open(MapsActivity.class, next(a));
		assertTrue(!map.isFinishing());
		assertEquals("Locate Booth: Hall A - Brightline Refrigeration", title(map));

		a.findViewById(R.id.about_trend).performClick();
		ProductListActivity about = open(ProductListActivity.class, next(a));
		assertEquals("About trends", title(about));
		assertTrue(texts(about.findViewById(R.id.product_list_frag)).startsWith("FoodTech Expo 2027 Two days of equipment"));

		clickRow(a, R.id.productCategoryList, 0);
		assertEquals(Arrays.asList("ColdVault Reach-In Brightline Refrigeration"), rows(open(ProductListActivity.class, next(a)), R.id.product_list));
	}

	/** Pull to refresh on the trend and category lists fetches the product list they are made from. */
	@Test
	public void trendListsRefreshFromTheProductList() {
		WhwcActivity a = open(WhwcActivity.class, tile("whwc"));
		// Each pull is on a different list, yet each brings in a product added just before it; the
		// new rows and counts show that all three lists refresh from the product list fetch.
		put("products", product("P11", "Fiber Clamshell", "E1005", 2, "N2", null, null));
		pull(a, R.id.trendList);
		waitFor("the new trended product", () -> rows(a, R.id.product_list).contains("Fiber Clamshell Evergreen Packaging"));
		put("products", product("P12", "Ice Bank", "E1002", 2, "N1", "E1002", "Sustainability"));
		pull(a, R.id.productCategoryList);
		waitFor("the new trend count", () -> rows(a, R.id.productCategoryList).contains("Sustainability Products :2"));
		put("products", product("P13", "Solar Kettle", "E1004", 2, "N1", null, null));
		pull(a, R.id.trendedproductCategoryList);
		waitFor("the new category count", () -> rows(a, R.id.trendedproductCategoryList).contains("Energy Savers Products :3"));
	}

	/** While one list's refresh is fetching the products, a refresh of another list skips the fetch. */
	@Test
	public void refreshWhileUpdatingSkipsTheFetch() {
		WhwcActivity a = open(WhwcActivity.class, tile("whwc"));
		int[] lists = {R.id.trendList, R.id.productCategoryList, R.id.productexhibitorlist, R.id.product_list, R.id.trendedproductCategoryList};
		for (int i = 0; i < lists.length; i++) {
			// Pairs each list with the next one, wrapping around so the last list pairs with the
			// first.
			int first = lists[i], second = lists[(i + 1) % lists.length];
			int mark = server.requests().size();
			// Both pulls happen while the test holds the server object's monitor, and the product
			// list is still marked updating when the second pull comes; the end of the first
			// refresh is awaited only after the monitor is released.
			synchronized (server) {
				pull(a, first);
				waitFor("the product list marked updating", () -> DataUpdater.getInstance().getWebActionState(NPS) == WebAction.STATE_UPDATING);
				pull(a, second);
				waitFor("the second refresh skipped", () -> !refreshing(a, second));
			}
			waitFor("the first refresh", () -> !refreshing(a, first));
			// Exactly one product list request for each pair means the second pull ended without a
			// fetch of its own.
			assertEquals(1, requests(mark));
		}
	}
}
