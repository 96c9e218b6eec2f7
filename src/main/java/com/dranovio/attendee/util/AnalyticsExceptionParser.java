package com.dranovio.attendee.util;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Describes an uncaught exception for analytics by its root cause and the frame it was thrown at.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String threadName, Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		StringBuilder description = new StringBuilder(threadName).append(": ").append(cause);
		StackTraceElement[] trace = cause.getStackTrace();
		if (trace.length > 0) {
			description.append(" at ").append(trace[0]);
		}
		return description.toString();
	}
}
