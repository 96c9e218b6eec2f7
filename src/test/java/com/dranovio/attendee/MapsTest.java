package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.MapsGLRenderer;
import com.dranovio.attendee.ui.helpers.BitmapRequestManager;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.MapsWebAction;
import com.dranovio.stubs.host.GLThreadShadow;

import java.lang.reflect.Field;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Floor maps: the maps list, the OpenGL booth map (drawn by the host's GL thread stand-in on the
 * GPU stand-in), locating a booth and tapping one; on a screen of 1080 x 1920 pixels.
 */
@Config(qualifiers = "w1080dp-h1920dp")
public class MapsTest extends AppTest {

	@Before
	public void showAndMapsLoaded() throws InterruptedException {
		DataUpdater.getInstance().runOnce();
		waitFor("the static maps and exhibitors", () -> StaticMapsManager.hasExecuted()
				&& ManagedObjectContext.getInstance().findExhibitorByUID("E1005") != null);
		loadMaps();
	}

	/** Some tests change the show's booths: the next one gets a fresh show. */
	@After
	public void freshShow() throws Exception {
		startServer();
	}

	/** The maps feed as the app fetches it on start (no ETag kept yet), into an emptied store. */
	static void loadMaps() throws InterruptedException {
		serialTasksDone(); // a fetch still under way, or its pictures, would fill the store again
		imageRequestsDone();
		BlockDataSource.getInstance().getData().clear();
		MapsWebAction.getMapsBitmaps().clear();
		new MapsWebAction().execute("");
		waitFor("the maps and their pictures", () -> MapsWebAction.hasExecuted() && MapsWebAction.getMapsBitmaps().size() == BlockDataSource.getInstance().getData().size()
				&& !BlockDataSource.getInstance().getData().isEmpty());
	}

	static List<String> rows(ListView l) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.mapVenue_TextView)).getText().toString());
		}
		return out;
	}

	/** The map screen's renderer or its GL surface view. */
	@SuppressWarnings("unchecked")
	static <T> T field(MapsActivity a, String name) throws Exception {
		Field f = MapsActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(a);
	}

	/** The map screen, once the host's GL thread has made its surface and the exhibitor logos are in. */
	static MapsActivity loaded(ActivityController<MapsActivity> c) throws Exception {
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitFor("the exhibitor logos", BitmapRequestManager::isRequestedCompleted);
		return c.get();
	}

	/** Draws two frames; returns the draw calls of the second (which uses the first one's view). */
	static List<float[]> frame(MapsActivity a) throws Exception {
		GLSurfaceView v = field(a, "glView");
		v.requestRender();
		waitFor("a frame", () -> true);
		v.requestRender();
		waitFor("a frame", () -> true);
		return new ArrayList<float[]>(((GLThreadShadow) Shadow.extract(v)).gpu().frame);
	}

	static BlockDataSource.ExhibitData booth(String map, String orgId) {
		for (BlockDataSource.ExhibitData d : BlockDataSource.getInstance().getData().get(map)) {
			if (d.getOrgId().equals(orgId)) {
				return d;
			}
		}
		throw new AssertionError("no booth of " + orgId);
	}

	static void touch(View v, long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, x, y);
		touch(v, t + 50, MotionEvent.ACTION_UP, x, y);
	}

	/** A booth of the maps feed as the server keeps it (corners x, y as on the floor picture). */
	static Map<String, Object> feedBooth(String uid, String map, double... xy) {
		Map<String, Object> b = new HashMap<String, Object>();
		b.put("uid", uid);
		b.put("map", map);
		JSONArray corners = new JSONArray();
		for (int i = 0; i < xy.length; i += 2) {
			corners.add(Arrays.asList(xy[i], xy[i + 1]));
		}
		b.put("corners", corners);
		return b;
	}

	@Test
	public void mapsListShowsBlockMapsByBoothCountThenStaticMapsAndOpensEach() throws InterruptedException {
		server.put("booths", feedBooth("230", "Hall B", 200, 300, 300, 300, 300, 200, 200, 200));
		server.put("booths", feedBooth("231", "Hall B", 400, 300, 500, 300, 500, 200, 400, 200));
		server.put("booths", feedBooth("232", "Hall B", 600, 300, 700, 300, 700, 200, 600, 200));
		loadMaps();
		MapsListActivity a = open(MapsListActivity.class, tileIntent("maps"));
		ListView l = (ListView) a.findViewById(R.id.maps_list_view);
		assertEquals(Arrays.asList("Hall B", "Hall A", "Venue", "Show Floor Guide"), rows(l));
		assertEquals(View.GONE, a.findViewById(R.id.no_maps_label).getVisibility());

		l.performItemClick(null, 1, 1);
		Intent map = next(a);
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Hall A", map.getStringExtra(MapsActivity.MAP_NAME));
		assertEquals(4, map.getIntExtra("MAPS_COUNT", 0));

		l.performItemClick(null, 2, 2);
		Intent picture = next(a);
		assertEquals(OpenWebViewActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18089/files/1001/maps/venue.jpg", picture.getStringExtra("URL"));
		assertEquals("Venue", picture.getStringExtra("TITLE"));

		l.performItemClick(null, 3, 3);
		Intent pdf = next(a);
		assertEquals(OpenPDFActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18089/files/1001/docs/guide.pdf", pdf.getDataString());
		assertEquals("application/pdf", pdf.getType());
	}

	/** Offline the static maps are left out; a single hall then opens at once. */
	@Test
	public void aSingleMapOpensDirectly() throws InterruptedException {
		server.delete("booths", "210");
		server.delete("booths", "214");
		loadMaps();
		Intent tile = tileIntent("maps");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent map = next(open(MapsListActivity.class, tile));
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Hall A", map.getStringExtra(MapsActivity.MAP_NAME));
		assertEquals(1, map.getIntExtra("MAPS_COUNT", 0));
	}

	@Test
	public void boothMapDrawsPictureBoothsLogosAndLabelsAndFollowsGestures() throws Exception {
		MapsListActivity list = open(MapsListActivity.class, tileIntent("maps"));
		((ListView) list.findViewById(R.id.maps_list_view)).performItemClick(null, 0, 0);
		ActivityController<MapsActivity> c = open(next(list), MapsActivity.class);
		MapsActivity a = loaded(c);
		assertEquals("Hall A", a.getSupportActionBar().getTitle());
		MapsGLRenderer r = field(a, "renderer");

		// The downloaded floor picture (1280 x 1500, its top row at y 1500), then 4 booths, 2 logos
		// and the booth number label of each booth at the opening zoom of 1.5.
		List<float[]> draws = frame(a);
		assertEquals(Arrays.toString(new float[] {0, 0, 0, 1280, 0, 0, 0, 1500, 0, 1280, 1500, 0}), Arrays.toString(draws.get(0)));
		assertEquals(4, r.boothRectangles.size());
		assertEquals(2, r.logos.size());
		assertEquals(1 + 4 + 2 + 4, draws.size());

		View v = field(a, "glView");
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, 500, 900);
		touch(v, t + 20, MotionEvent.ACTION_MOVE, 530, 900);
		touch(v, t + 40, MotionEvent.ACTION_MOVE, 560, 960);
		touch(v, t + 60, MotionEvent.ACTION_UP, 560, 960);
		assertEquals(-460f, r.getCenter().x, 0.01f);
		assertEquals(-840f, r.getCenter().y, 0.01f);

		t += 1000;
		int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(v, t, MotionEvent.ACTION_DOWN, 140, 900);
		touch(v, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << second), 140, 900, 940, 900);
		touch(v, t + 20, MotionEvent.ACTION_MOVE, 190, 900, 890, 900);
		touch(v, t + 30, MotionEvent.ACTION_MOVE, 365, 900, 715, 900);
		touch(v, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << second), 365, 900, 715, 900);
		touch(v, t + 50, MotionEvent.ACTION_UP, 365, 900);
		assertEquals(0.75f, r.getZoom(), 0.01f);
		assertEquals("no labels below zoom 1", 1 + 4 + 2, frame(a).size());

		t += 1000;
		touch(v, t, MotionEvent.ACTION_DOWN, 900, 200);
		touch(v, t + 50, MotionEvent.ACTION_UP, 900, 200);
		touch(v, t + 150, MotionEvent.ACTION_DOWN, 900, 200);
		touch(v, t + 200, MotionEvent.ACTION_UP, 900, 200);
		assertEquals(1.75f, r.getZoom(), 0.01f);

		// Back to the screen: the surface is made again, and the booths and logos are not doubled.
		c.pause().resume();
		loaded(c);
		frame(a);
		assertEquals(4, r.boothRectangles.size());
		assertEquals(2, r.logos.size());
	}

	@Test
	public void locateABoothFromExhibitorDetails() throws Exception {
		ExhibitorInfoActivity info = open(ExhibitorInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExhibitorInfoActivity.class).putExtra("uid", "E1002"));
		MenuBuilder menu = new MenuBuilder(info);
		info.onCreateOptionsMenu(menu);
		info.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.locate_booth_menu_item).isVisible());
		info.onOptionsItemSelected(menu.findItem(R.id.locate_booth_menu_item));
		MapsActivity a = loaded(open(next(info), MapsActivity.class));
		assertEquals("Locate Booth: Hall A - Brightline Refrigeration", a.getSupportActionBar().getTitle());

		// Centred on the booth: the middle of the screen falls in it, zoomed in so its number and
		// name show; only that booth is marked.
		MapsGLRenderer r = field(a, "renderer");
		View v = field(a, "glView");
		frame(a);
		float[] middle = r.getViewRay(new float[] {v.getWidth() / 2, v.getHeight() / 2});
		BlockDataSource.ExhibitData booth = booth("Hall A", "E1002");
		assertTrue(booth.getRect().contains(middle[0], middle[1]));
		assertEquals(7f, r.getZoom(), 0f);
		assertEquals(1 + 4 + 2 + 2, frame(a).size());
		for (BlockDataSource.ExhibitData d : BlockDataSource.getInstance().getData().get("Hall A")) {
			assertEquals(d.getOrgId(), d == booth, d.isSelected());
		}

		MapsActivity none = Robolectric.buildActivity(MapsActivity.class, new Intent(info, MapsActivity.class).putExtra("MAPS_LOCATE_ORG_ID", "E9999")).create().get();
		assertEquals("This booth is not on the floor maps", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	/**
	 * Only the booths of the map shown are hit, and one tap opens one exhibitor: here booth 220 is
	 * L-shaped, so its bounding box takes in a corner of booth 101, as does booth 210 of Hall B.
	 */
	@Test
	public void tappingABoothOpensItsExhibitor() throws Exception {
		server.put("booths", feedBooth("220", "Hall A", 100, 500.5, 480, 500.5, 480, 1100, 420, 1100, 420, 700, 100, 700));
		loadMaps();
		MapsActivity a = loaded(open(new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class).putExtra(MapsActivity.MAP_NAME, "Hall A").putExtra("MAPS_COUNT", 2), MapsActivity.class));
		View v = field(a, "glView");
		frame(a);

		// At the opening view (centre 500, 800, zoom 1.5) map point x, y is on screen at
		// cx + (x - 500) * 1.5, cy - (y - 800) * 1.5 (cx, cy the middle of the view); booth 101
		// has x 100-400 and y 300-499.5.
		float cx = v.getWidth() / 2, cy = v.getHeight() / 2;
		tap(v, cx + (250 - 500) * 1.5f, cy - (450 - 800) * 1.5f);
		Intent exhibitor = next(a);
		assertEquals(ExhibitorInfoActivity.class.getName(), exhibitor.getComponent().getClassName());
		assertEquals("E1001", exhibitor.getStringExtra("uid"));
		assertNull(next(a));

		// Booth 210 of Hall B lies at 540, 600; Hall A has nothing there.
		tap(v, cx + (540 - 500) * 1.5f, cy - (600 - 800) * 1.5f);
		assertNull(next(a));
	}

	/**
	 * Started again with the ETag unchanged, the app takes the booths from its store, each under
	 * its own map, and fetches the floor pictures again (they were only in memory).
	 */
	@Test
	public void restartWithTheSameETagTakesBoothsFromTheStoreAndFetchesPictures() throws Exception {
		String etag = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).getString("MAP_ETAG", "");
		assertTrue(etag.length() > 2);
		BlockDataSource.getInstance().getData().clear();
		MapsWebAction.getMapsBitmaps().clear();
		new MapsWebAction().execute(etag);
		waitFor("the maps from the store", () -> MapsWebAction.hasExecuted() && BlockDataSource.getInstance().getData().size() == 2);
		assertEquals(4, BlockDataSource.getInstance().getData().get("Hall A").size());
		assertEquals(2, BlockDataSource.getInstance().getData().get("Hall B").size());

		waitFor("the pictures", () -> MapsWebAction.getMapsBitmaps().size() == 2);
		MapsActivity a = open(MapsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class).putExtra(MapsActivity.MAP_NAME, "Hall B").putExtra("MAPS_COUNT", 2));
		assertEquals(1280f, frame(a).get(0)[3], 0f);
	}
}
