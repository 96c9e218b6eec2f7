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
import org.junit.Test;
import org.robolectric.Robolectric;

public class ProductsTest extends AppTest {

	private static final String NPS = "npsList_nafem.jsp";

	private final List<String[]> added = new ArrayList<String[]>();

	/** Adds a show record on the server for this test only. */
	void put(String kind, Map<String, Object> fields) {
		added.add(new String[] {kind, (String) fields.get("uid")});
		server.put(kind, fields);
	}

	/** Takes this test's records off the server again and lets the app sync the deletes. */
	@After
	public void removeAdded() {
		for (String[] r : added) {
			server.delete(r[0], r[1]);
		}
		if (!added.isEmpty()) {
			sync();
		}
	}

	/**
	 * Runs one data pass of every service of the app's updater and waits until each has finished and
	 * queued its next pass (a test that ends mid-pass would leave the updater without that service).
	 */
	static void sync() {
		int mark = server.requests().size();
		List<Object> before = new ArrayList<Object>(services());
		DataUpdater.getInstance().runOnce();
		waitFor("a data pass", () -> {
			List<Object> now = new ArrayList<Object>(services());
			now.retainAll(before);
			return now.isEmpty() && services().size() == before.size() && requests(mark) > 0;
		});
	}

	@SuppressWarnings("unchecked")
	static List<Object> services() {
		try {
			java.lang.reflect.Field f = DataUpdater.class.getDeclaredField("activeWebServices");
			f.setAccessible(true);
			List<Object> l = (List<Object>) f.get(DataUpdater.getInstance());
			synchronized (l) {
				return new ArrayList<Object>(l);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int requests(int mark) {
		int n = 0;
		for (String r : server.requests().subList(mark, server.requests().size())) {
			n += r.contains(NPS) ? 1 : 0;
		}
		return n;
	}

	/** Syncs, then taps the dashboard tile and returns the intent the dashboard sends. */
	static Intent tile(String id) {
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		sync();
		GridView g = (GridView) d.findViewById(R.id.featureGrid);
		for (int i = 0; i < g.getChildCount(); i++) {
			if (id.equals(((DashboardActivity.DashboardAdapter.ViewHolder) g.getChildAt(i).getTag()).id)) {
				g.performItemClick(g.getChildAt(i), g.getFirstVisiblePosition() + i, i);
				return shadowOf(d).getNextStartedActivity();
			}
		}
		throw new AssertionError("no tile " + id);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		waitFor("idle", () -> true);
		return a;
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The visible texts of each row of a list (section headers left out); none while it is hidden. */
	static List<String> rows(Activity a, int listId) {
		ListView l = (ListView) a.findViewById(listId);
		List<String> out = new ArrayList<String>();
		ListAdapter ad = l.getAdapter();
		for (int i = l.getHeaderViewsCount(); l.getVisibility() == View.VISIBLE && i < ad.getCount(); i++) {
			out.add(texts(ad.getView(i, null, l)).trim());
		}
		return out;
	}

	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.separatortext) {
			return "";
		}
		String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	static void clickRow(Activity a, int listId, int row) {
		ListView l = (ListView) a.findViewById(listId);
		int p = row + l.getHeaderViewsCount();
		l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
	}

	/** Pulls the list to refresh (the stand-in's header tap). */
	static void pull(Activity a, int listId) {
		ListView l = (ListView) a.findViewById(listId);
		l.performItemClick(l.getChildAt(0), 0, 0);
	}

	static boolean refreshing(Activity a, int listId) {
		return ((TextView) ((ListView) a.findViewById(listId)).getChildAt(0)).getText().toString().startsWith("Loading");
	}

	static List<String> tabs(Activity a, int tabsId) {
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
		MenuBuilder m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	static Map<String, Object> product(String uid, String name, String exhibitor, long type, String category, String trend, String trendName) {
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





	/** Pull to refresh on the trend and category lists fetches the product list they are made from. */
	@Test
	public void trendListsRefreshFromTheProductList() {
		WhwcActivity a = open(WhwcActivity.class, tile("whwc"));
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

}
