// Stand-in for Google Play Services analytics (com.google.android.gms.analytics.HitBuilders):
// each builder makes the plain map of fields that Tracker.send keeps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields go under plain names such as "category"; the Play Services builders use parameter keys
 * such as "&ec" and "&t" instead.
 */
public class HitBuilders {

	static class Builder {
		final Map<String, String> fields = new HashMap<String, String>();

		Builder(String hitType) {
			fields.put("hitType", hitType);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class AppViewBuilder extends Builder {
		public AppViewBuilder() {
			super("appview");
		}
	}

	public static class EventBuilder extends Builder {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("label", label);
			return this;
		}
	}

	public static class SocialBuilder extends Builder {
		public SocialBuilder() {
			super("social");
		}

		public SocialBuilder setNetwork(String network) {
			fields.put("network", network);
			return this;
		}

		public SocialBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public SocialBuilder setTarget(String target) {
			fields.put("target", target);
			return this;
		}
	}
}
