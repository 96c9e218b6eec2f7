// Stand-in for Google Play Services analytics (com.google.android.gms.analytics.GoogleAnalytics),
// which no registry serves. It hands out Trackers that keep their hits; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private boolean appOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
