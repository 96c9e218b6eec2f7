package com.dranovio.attendee.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after five minutes without activity, so an idle scanner does not keep
 * the camera and the screen on. The timer counts only between onResume and onPause; each
 * onActivity starts the count again.
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	private final Runnable finishActivity = new Runnable() {
		@Override
		public void run() {
			running = false;
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
	}

	public boolean isRunning() {
		return running;
	}

	public void onActivity() {
		handler.removeCallbacks(finishActivity);
		handler.postDelayed(finishActivity, INACTIVITY_DELAY_MS);
		running = true;
	}

	public void onResume() {
		onActivity();
	}

	public void onPause() {
		cancel();
	}

	public void shutdown() {
		cancel();
	}

	private void cancel() {
		handler.removeCallbacks(finishActivity);
		running = false;
	}
}
