// Stand-in for Google Play Services analytics (com.google.android.gms.analytics.ExceptionReporter):
// records an uncaught exception as an "exception" hit on the tracker, then hands the exception on
// to the handler that was in place before.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler previous;
	private ExceptionParser parser;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
		this.tracker = tracker;
		this.previous = previous;
	}

	public void setExceptionParser(ExceptionParser parser) {
		this.parser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("hitType", "exception");
		hit.put("description", parser != null ? parser.getDescription(thread.getName(), t) : t.toString());
		hit.put("fatal", "true");
		tracker.send(hit);
		if (previous != null) {
			previous.uncaughtException(thread, t);
		}
	}
}
