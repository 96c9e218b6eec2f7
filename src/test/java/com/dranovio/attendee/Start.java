/*
 * Runs the stub show server and walks the app from its launcher activity through up to five
 * screens, following the intent each screen started. For each screen it prints the title and
 * visible texts, including those of a showing dialog. It also renders the screen to a 480x800 PNG
 * under target/start/. A showing alert dialog is accepted with its positive button, and the looper
 * then advances five seconds so timed starts such as the splash's can fire. The server is stopped
 * in finally even when a screen fails.
 */
package com.dranovio.attendee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranovio.stubserver.ShowServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (./start.sh), not a test: runs the replacement server and launches the manifest's
 * launcher activity in the host (Robolectric), follows the activities it starts, prints each
 * screen's title and visible texts and writes a PNG of each under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ShowServer server = new ShowServer();
		server.start(ShowServer.PORT);
		try {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Stops when a screen starts nothing or after five screens, which bounds a cycle
			// between screens.
			for (int screen = 1; intent != null && screen <= 5; screen++) {
				// The class to build comes from the started intent's component.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				settle();
				show(screen, activity);
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Checked after show() so the printout and picture still include the dialog.
				if (dialog instanceof AlertDialog && dialog.isShowing()) {
					// the EULA: a user reads it and accepts
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
				// Five seconds of looper time let delayed starts run before the next intent is
				// read.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
				intent = shadowOf(activity).getNextStartedActivity();
			}
		} finally {
			server.stop();
		}
	}

	/** Lets the app's background work against the server land for a few seconds. */
	private static void settle() throws InterruptedException {
		// 40 rounds of idle plus a 50 ms sleep, about 2 seconds of real time, so results that
		// background threads post to the main looper get run.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void show(int screen, Activity activity) throws Exception {
		System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		View root = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog:");
			texts(dialog.getWindow().getDecorView());
		}
		texts(root);
		// Measured and laid out at a fixed 480x800, since no real window sizes the view.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// The dialog is 440 wide and up to 800 tall, drawn centred: e.g. a height of 300 gives
			// a top offset of (800-300)/2 = 250, with 20 at the left.
			window.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			window.layout(0, 0, 440, window.getMeasuredHeight());
			canvas.translate(20, (800 - window.getMeasuredHeight()) / 2);
			window.draw(canvas);
		}
		File file = new File("target/start/screen" + screen + "-" + activity.getClass().getSimpleName() + ".png");
		// Creates target/start/ on the first screen.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file);
	}

	/**
	 * Prints the non-empty texts of visible views depth-first; a view that isn't visible hides its
	 * whole subtree.
	 */
	private static void texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
