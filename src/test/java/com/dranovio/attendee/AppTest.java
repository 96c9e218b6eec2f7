package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;
import com.dranovio.attendee.models.CSAttendeeSQL;
import com.dranovio.attendee.models.HelperSQLObject;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.MapsWebAction;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.dranovio.stubserver.ShowServer;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: each test class gets a fresh replacement server on the port the app's
 * settings name, and waits for the app's background work by running the main looper. The app's
 * DataUpdater is a singleton that outlives each test's app: every test ends by stopping it and
 * letting its passes end, so the next test's app start runs it afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ShowServer server;

	/** Pat Rivera's token. */
	static final String PAT = "A7F3K9";

	@BeforeClass
	public static void startServer() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new ShowServer();
		server.start(ShowServer.PORT);
		// The app's crash reporter hands crashes on to this one: a test's log shows them, and a
		// timed-out wait names the last
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			crash = e;
			e.printStackTrace();
		});
	}

	/** The last crash on a background thread (a service's pass that throws ends the service). */
	static volatile Throwable crash;

	/** Screens a test left resumed. */
	private final List<Activity> resumed = new ArrayList<Activity>();

	@Before
	public void trackScreens() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) { resumed.add(a); }
			public void onActivityPaused(Activity a) { resumed.remove(a); }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/**
	 * Pauses the screens a test left resumed: their sponsor banner timers and observers would
	 * otherwise run on into later tests (the banner index is shared). Cleanup only: a screen that
	 * fails to pause here does not fail the test.
	 */
	@After
	public void pauseScreens() {
		for (Activity a : new ArrayList<Activity>(resumed)) {
			try {
				InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
			} catch (RuntimeException e) {
				System.err.println("pauseScreens: " + a + ": " + e);
			}
		}
	}

	/**
	 * Lets the image requests end (a request whose reply the next test drops would hold back its
	 * repeats for good), then stops the DataUpdater and waits, without running the main looper
	 * (whose pending callbacks the next test drops), until its tasks and the serial tasks have ended.
	 */
	@After
	public void stopUpdater() throws InterruptedException {
		serialTasksDone();
		imageRequestsDone();
		DataUpdater.getInstance().stop();
		long end = System.currentTimeMillis() + 60000;
		while (!services().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		serialTasksDone();
		// A pass that died with its action leaves the count up for good
		ReflectionHelpers.setStaticField(NativeWebAction.class, "runningWebservicescount", 0);
	}

	/** Runs the main looper until the app's Volley requests (the pictures among them) have had their replies, or 30 s. */
	static void imageRequestsDone() throws InterruptedException {
		RequestQueue images = ReflectionHelpers.getStaticField(AttendeeApp.class, "mRequestQueue");
		Set<?> inFlight = images == null ? Collections.emptySet() : ReflectionHelpers.getField(images, "mCurrentRequests");
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (inFlight) {
				if (inFlight.isEmpty()) {
					break;
				}
			}
		}
	}

	/** Waits until the tasks queued so far on the serial executor (the maps fetch among them) have run. */
	static void serialTasksDone() {
		CountDownLatch serial = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(serial::countDown);
		try {
			serial.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The DataUpdater's tasks, one per service, each waiting for or running its pass. */
	static List<Object> services() {
		List<?> tasks = ReflectionHelpers.getField(DataUpdater.getInstance(), "activeWebServices");
		synchronized (tasks) {
			return new ArrayList<Object>(tasks);
		}
	}

	/** Whether every service has run a pass and waits for the next, and the maps are loaded. */
	static boolean idleServices() {
		List<Object> now = services();
		for (Object task : now) {
			if ((Boolean) ReflectionHelpers.getField(task, "forceUpdate") || (Long) ReflectionHelpers.getField(task, "lastUpdate") == 0) {
				return false;
			}
		}
		return now.size() == 5 && NativeWebAction.getRunningWebservicescount() == 0 && MapsWebAction.hasExecuted();
	}

	/** Waits until the updater has been idle for 300 ms (a forced pass runs between its actions). */
	static void quiet() {
		long[] busy = {System.currentTimeMillis()};
		waitFor("a quiet data updater", () -> {
			if (!idleServices()) {
				busy[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - busy[0] > 300;
		});
	}

	/** What a timed-out wait reports of the updater: the running count and each task's flags. */
	static String updaterState() {
		StringBuilder b = new StringBuilder("(running " + NativeWebAction.getRunningWebservicescount() + ", maps " + MapsWebAction.hasExecuted() + ", tasks");
		for (Object task : services()) {
			b.append(" " + ReflectionHelpers.getField(task, "forceUpdate") + "/" + ReflectionHelpers.getField(task, "lastUpdate"));
		}
		b.append(")");
		Throwable cause = crash;
		while (cause != null && cause.getCause() != null) {
			cause = cause.getCause();
		}
		if (cause != null) {
			StackTraceElement[] at = cause.getStackTrace();
			b.append(", last background crash " + cause + " at " + Arrays.toString(Arrays.copyOf(at, Math.min(4, at.length))));
		}
		return b.toString();
	}

	/**
	 * Starts a data pass and waits until every service has run it (each has queued its next task)
	 * and the maps are fetched again; returns the requests it made.
	 */
	static List<String> pass(Runnable start) {
		quiet();
		List<Object> before = services();
		int mark = server.requests().size();
		start.run();
		waitFor("a data pass", () -> requestsSince(mark).toString().contains("maps.jsp") && idleServices()
				&& Collections.disjoint(before, services()));
		return requestsSince(mark);
	}

	/** The requests the server has had since it had the given number. */
	static List<String> requestsSince(int mark) {
		List<String> all = server.requests();
		return all.subList(mark, all.size());
	}

	/** One pass of every service, as the refresh button starts it. */
	static List<String> sync() {
		return pass(() -> DataUpdater.getInstance().runOnce());
	}

	/** A context loaded from this test's database, as the app's start makes one. */
	static ManagedObjectContext loadStore() {
		return ReflectionHelpers.callConstructor(ManagedObjectContext.class);
	}

	/**
	 * Empties the store (database and the context's lists, and the context opens this test's
	 * database) and forgets every update id: a fresh install.
	 */
	@SuppressWarnings("unchecked")
	static void freshStore() {
		quiet();
		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		ManagedObjectContext loaded = loadStore();
		for (List<? extends HelperSQLObject> list : ((Map<Class<?>, List<? extends HelperSQLObject>>) ReflectionHelpers.getField(loaded, "objects")).values()) {
			for (HelperSQLObject o : new ArrayList<HelperSQLObject>(list)) {
				loaded.deleteObject(o);
			}
		}
		loaded.save();
		synchronized (moc) {
			CSAttendeeSQL backend = ReflectionHelpers.getField(moc, "backend");
			if (backend != null) {
				backend.close();
			}
			for (String name : new String[] {"objects", "addedObjects", "updatedObjects", "deletedObjects", "backend", "openCount"}) {
				ReflectionHelpers.setField(moc, name, ReflectionHelpers.getField(loaded, name));
			}
		}
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
		SharedPreferences.Editor e = settings.edit();
		for (String key : settings.getAll().keySet()) {
			if (key.endsWith("_lastUpdateId") || key.equals("MAP_ETAG")) {
				e.remove(key);
			}
		}
		e.commit();
		MapsWebAction.getMapsBitmaps().clear();
	}

	/** Pat's sign-in, as a login stores it. */
	static void login() {
		AttendeeApp.setAuthenticationToken(PAT);
		AttendeeApp.setAttendeeEventId("1001");
		AttendeeApp.setVerficationCode(null);
	}

	/** A fresh show and a fresh install; the app syncs signed out (as it starts), then Pat signs in and it syncs again. */
	static void signInAfresh() throws Exception {
		freshStore();
		startServer();
		AttendeeApp.setAuthenticationToken(null);
		sync();
		login();
		sync();
	}

	/** A show record of the given keys and values. */
	static Map<String, Object> fields(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** Starts the screen the intent names, and lets it settle. */
	static <A extends Activity> ActivityController<A> open(Intent intent, Class<A> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
		waitFor("idle", () -> true);
		return c;
	}

	static <A extends Activity> A open(Class<A> type, Intent intent) {
		return open(intent, type).get();
	}

	/** The tile of the given id that the dashboard's grid shows. */
	static View dashboardTile(DashboardActivity d, String id) {
		GridView grid = (GridView) d.findViewById(R.id.featureGrid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((DashboardActivity.DashboardAdapter.ViewHolder) grid.getChildAt(i).getTag()).id.equals(id)) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no " + id + " tile");
	}

	/** Taps the dashboard tile of the given id and returns the intent the dashboard sends. */
	static Intent tileIntent(String id) {
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		GridView grid = (GridView) d.findViewById(R.id.featureGrid);
		View tile = dashboardTile(d, id);
		grid.performItemClick(tile, grid.getPositionForView(tile), 0);
		return next(d);
	}

	/** The intent an activity started last, if any. */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Starts the screen an activity started last. */
	static <A extends Activity> A next(Activity from, Class<A> type) {
		return open(type, next(from));
	}

	/** Whether the thread waits to take the given object's lock. */
	static boolean waitsForLock(Thread thread, Object lock) {
		LockInfo waits = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
		return waits != null && waits.getIdentityHashCode() == System.identityHashCode(lock);
	}

	/** Runs the main looper until the condition holds, failing after 60 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " " + updaterState());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
