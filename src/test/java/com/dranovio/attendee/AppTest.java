package com.dranovio.attendee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranovio.stubserver.ShowServer;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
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
