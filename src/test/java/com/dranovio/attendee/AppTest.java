package com.dranovio.attendee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dranovio.stubserver.ShowServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: each test class gets a fresh replacement server on the port the app's
 * settings name, and waits for the app's background work by running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ShowServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new ShowServer();
		server.start(ShowServer.PORT);
	}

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

	/** Runs the main looper until the condition holds, failing after 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
