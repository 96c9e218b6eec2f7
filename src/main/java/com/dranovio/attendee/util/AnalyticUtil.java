/*
 * Sends Google Analytics screen views, click events and social interactions through a tracker the
 * caller passes in. getAnalyticTracker builds one shared tracker on its first call and hands back
 * that same object on every later call. The class extends Application, but all of its members are
 * static helpers.
 */
package com.dranovio.attendee.util;

import android.app.Application;
import android.content.Context;

import com.dranovio.attendee.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticUtil extends Application {
	/**
	 * Cache for the tracker that getAnalyticTracker creates. The send methods do not read it;
	 * their tracker parameter hides this field.
	 */
	protected static Tracker tracker;

	public static void sendScreenView(Tracker tracker,String screen) {
		tracker.setScreenName(screen);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void sendClickEventTrack(Tracker tracker,String category, String action, String label) {
		// i.e. : ("UI", "button", "play")
		// Build and send an Event.
		tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
	}

	public static void sendSocialTrack(Tracker tracker,String network, String action, String target) {
		// i.e.: ("Facebook", "like", "google.com")
		// Build and send a Social Interaction.
		tracker.send(new HitBuilders.SocialBuilder()
				.setNetwork(network)
				.setAction(action)
				.setTarget(target)
				.build());
	}

	public static Tracker getAnalyticTracker(Context context){
		// The context is used only on the first call. After that the cached tracker is returned,
		// whatever context is passed.
		if(tracker == null){
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			// The opt-out flag from resources is applied before the tracker is created.
			analytics.setAppOptOut(context.getResources().getBoolean(R.bool.ga_appOptOut));
			tracker = analytics.newTracker(context.getString(R.string.ga_api_key));
		}
		return tracker;
	}
}
