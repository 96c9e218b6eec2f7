// Stand-in for Google Play Services analytics (com.google.android.gms.analytics.ExceptionParser):
// turns an uncaught exception into the description an ExceptionReporter records.
package com.google.android.gms.analytics;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable t);
}
