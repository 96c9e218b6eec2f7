/*
 * Drives the attendee app's shell screens end to end under Robolectric against the stub show
 * server. Each test builds activities from intents and idles the main looper so posted work runs.
 * It then reads views, dialogs, menus and the intents each screen started. Sync state, dashboard
 * items, sponsors, social links and the app's static settings outlive a test's app. So freshStart
 * resets the social list and the foreground flag, and tests that need show data call sync first.
 * Tests that change the server's show info restore it in a finally block so later tests see the
 * default show.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.dranovio.attendee.gcm.GCMIntentService;
import com.dranovio.attendee.models.BroadcastMessage;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.helpers.BitmapRequestManager;
import com.dranovio.attendee.util.GCMUtils;
import com.dranovio.attendee.util.UIUtil;
import com.dranovio.attendee.webservices.CheckExpressBarCodeWebAction;
import com.dranovio.attendee.webservices.ShowInfoWebAction;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Switch;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app shell: start, dashboard, common menu and banners, settings and push, about, learn more, social media. */
public class ShellTest extends AppTest {

	/**
	 * Base URL of the stub server's file area; the links and pages the tests expect are this
	 * prefix plus a show-relative path, e.g. FILES + "1001/about_B.html".
	 */
	private static final String FILES = "http://127.0.0.1:" + com.dranovio.stubserver.ShowServer.PORT + "/files/";

	/**
	 * Each test is a fresh install on a device with a camera, but the sync and the managers are
	 * singletons that outlive each test's app: tests that need the show's data run a sync pass.
	 */
	@Before
	public void freshStart() {
		// The package manager belongs to the application of the current test, so the camera
		// feature has to be reported again for each new app.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The social links are appended on every app start
		SocialManager.getInstance().socialMediaList.clear();
		// The foreground flag is static and a screen of an earlier test may have left it set; each
		// test starts as in the background.
		AttendeeApp.setApplicationInForeground(false);
	}

	/**
	 * The application Robolectric made for this test, cast to the app's own class.
	 */
	private static AttendeeApp app() {
		return (AttendeeApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * The app's "Settings" preferences in private mode (0); server-driven flags such as myAgenda
	 * are read back from here.
	 */
	private static SharedPreferences settings() {
		return app().getSharedPreferences("Settings", 0);
	}

	/**
	 * Runs the tasks already due on the paused main looper, so clicks and posted callbacks have
	 * taken effect before the next assertion; delayed tasks wait for idleFor.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored session a login leaves behind (Pat, no secure login). */
	private static void signIn() {
		// Event 1001 is the show whose files the FILES paths point at, e.g. "1001/about_B.html".
		AttendeeApp.setAttendeeEventId("1001");
		AttendeeApp.setAttendeeName("Pat Rivera");
		AttendeeApp.setExpressBarCodeStatus(true);
		AttendeeApp.setAuthenticationToken(PAT);
	}

	/**
	 * setup takes the activity through create, start, resume and visible; draining the looper
	 * afterwards lets work posted during startup finish before the caller inspects the screen.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T a = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return a;
	}

	/** The intent an activity started last, or fails. */
	static Intent next(Activity a) {
		// Takes the intent off the shadow's record of started activities, so each start is
		// returned once; null means no start is pending.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	private static String nextClass(Activity a) {
		// For a class in the app's package the short name is ".DashboardActivity"; dropping the
		// dots leaves "DashboardActivity" (a subpackage such as ".ui.X" would become "uiX").
		return next(a).getComponent().getShortClassName().replace(".", "");
	}

	/** Ids of the options menu items the screen shows, through its own create and prepare. */
	private static List<Integer> menuShown(CSAMenuActivity a) {
		// A fresh menu for each call, so visibility set by an earlier prepare can't carry over.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		// Prepare runs after create because the visibility filter below reflects the state set
		// there, e.g. login hidden once signed in.
		a.onPrepareOptionsMenu(menu);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				ids.add(menu.getItem(i).getItemId());
			}
		}
		return ids;
	}

	/**
	 * The most recently created dialog, asserted present and cast to HoloEverywhere's AlertDialog;
	 * a dialog of another type fails the cast.
	 */
	private static AlertDialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return (AlertDialog) d;
	}

	/**
	 * Clicks a button such as DialogInterface.BUTTON_POSITIVE, then drains the looper so the
	 * button's handler and any start it makes have run.
	 */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	// ---- 1. start ------------------------------------------------------------------------------

	@Test
	public void startAsksForTheEulaOnceThenGoesToTheDashboard() {
		// The manifest's launcher intent, given to SplashActivity so the start matches a launch
		// from the home screen.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());

		// First run: the EULA; declining leaves without storing anything
		SplashActivity splash = start(SplashActivity.class, launch);
		AlertDialog eula = latestDialog();
		assertTrue(eula.isShowing());
		click(eula, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
		// Null here means declining started nothing, not even the dashboard.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(EulaHelper.hasAcceptedEula(app()));

		// Accepting stores it and goes on to the dashboard
		splash = start(SplashActivity.class, launch);
		eula = latestDialog();
		click(eula, DialogInterface.BUTTON_POSITIVE);
		assertTrue(EulaHelper.hasAcceptedEula(app()));
		assertEquals("DashboardActivity", nextClass(splash));
		assertTrue(splash.isFinishing());

		// Later starts skip the EULA and show the splash for splash_duration
		splash = start(SplashActivity.class, launch);
		// The latest dialog is still the accepted EULA, so this start made no new dialog.
		assertEquals(eula, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Nothing starts until the splash timer fires; idleFor advances the looper's clock by the
		// resource's duration so the delayed start runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app().getResources().getInteger(R.integer.splash_duration)));
		assertEquals("DashboardActivity", nextClass(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void verificationLinkWithoutStoredCodeFailsQuietly() {
		// A verify link carrying a token and a code while the device holds no stored code; the app
		// must reject it.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/attendee/verify?token=" + PAT + "&verificationCode=123456"));
		start(SplashActivity.class, link);
		assertEquals(app().getString(R.string.verification_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The token in the link is not taken on as a session.
		assertNull(AttendeeApp.getAuthenticationToken());
		// The start goes on
		assertTrue(latestDialog().isShowing());
	}

	// ---- 2. dashboard --------------------------------------------------------------------------

	@Test
	public void dashboardTilesFollowTheServerAndTheShowAndOpenTheirScreens() {
		// Show info with the myAgenda flag off; the finally puts it back on for the other tests.
		server.put("showInfo", fields("myAgenda", false));
		try {
			sync();
			// Waits until the dashboard items have been fetched, the flag is stored false in
			// Settings, the server's extra guide tile is listed and myschedule is absent.
			waitFor("server tiles, filtered", () -> DashboardItemsManager.hasExecuted() && !settings().getBoolean("myAgenda", true)
					&& ids().contains("guide") && !ids().contains("myschedule"));
			// The extra tiles' icons arrive separately; without them the drawable assertion below
			// would fail.
			waitFor("the extra tiles' icons", () -> BitmapRequestManager.getIconBitmaps().containsKey("guide")
					&& BitmapRequestManager.getIconBitmaps().containsKey("travel"));
			DashboardActivity d = start(DashboardActivity.class, new Intent(app(), DashboardActivity.class));
			GridView grid = (GridView) d.findViewById(R.id.featureGrid);

			// First run: the demo overlay holds the grid until touched
			View demo = d.findViewById(R.id.dashboard_demo);
			assertEquals(View.VISIBLE, demo.getVisibility());
			// On a first run the overlay covers the grid and the grid is disabled, so taps can't
			// reach the tiles.
			assertFalse(grid.isEnabled());
			long t = SystemClock.uptimeMillis();
			// A single ACTION_DOWN with equal down and event times dismisses the overlay; no UP is
			// sent.
			demo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			assertEquals(View.GONE, demo.getVisibility());
			assertTrue(grid.isEnabled());
			assertTrue(AttendeeApp.hasDisplayedDemo());

			// The expected target for each tile identifier; "login" marks tiles that prompt a
			// signed-out attendee first. The adapter's count must equal the map's size, so an
			// extra or missing tile fails.
			Map<String, String> tiles = new HashMap<String, String>();
			tiles.put("myexhibitors", "ExhibitorsActivity");
			tiles.put("sessions", "SessionsActivity");
			tiles.put("speakers", "SpeakersActivity");
			tiles.put("maps", "MapsListActivity");
			tiles.put("messages", "MessagesActivity");
			tiles.put("newproduct", "ProductShowcaseActivity");
			tiles.put("whwc", "WhwcActivity");
			tiles.put("gamification", "GamificationActivity");
			tiles.put("socialmedia", "SocialMediaActivity");
			tiles.put("aboutshow", "AboutShowActivity");
			tiles.put("aboutapp", "AboutAppActivity");
			tiles.put("travel", "DashboardAdditionalItemActivity");
			tiles.put("guide", "DashboardAdditionalItemActivity");
			tiles.put("scan_exhibitor", "login");
			tiles.put("express_reg", "login");
			Adapter adapter = grid.getAdapter();
			assertEquals(tiles.size(), adapter.getCount());
			for (int pos = 0; pos < adapter.getCount(); pos++) {
				View tile = adapter.getView(pos, null, grid);
				// Each tile is built through the adapter, and its holder's id keys the map.
				String id = ((DashboardActivity.DashboardAdapter.ViewHolder) tile.getTag()).id;
				// The id is the assertion's message, naming the tile whose icon is missing.
				assertNotNull(id, ((ImageView) tile.findViewById(R.id.dashboard_grid_imageview)).getDrawable());
				// performItemClick goes through the grid's item listener as a tap would; idle then
				// lets the resulting start or dialog happen.
				grid.performItemClick(tile, pos, pos);
				idle();
				// This test never signs in, so the two login tiles ask first, and confirming leads
				// to the login chooser.
				if (tiles.get(id).equals("login")) {
					AlertDialog prompt = latestDialog();
					assertTrue(id, prompt.isShowing());
					click(prompt, DialogInterface.BUTTON_POSITIVE);
					assertEquals(id, "ChooseLoginActivity", nextClass(d));
				} else {
					assertEquals(id, tiles.get(id), nextClass(d));
				}
			}
		} finally {
			// Restores the default show info even when an assertion above fails.
			server.put("showInfo", fields("myAgenda", true));
		}
	}

	/**
	 * Identifiers of the dashboard items manager's current list, in list order; the tests use an
	 * index from here as the tile's grid position.
	 */
	private static List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (DashboardItem item : DashboardItemsManager.getInstance().dashboardItemsList) {
			ids.add(item.getIdentifier());
		}
		return ids;
	}

	@Test
	public void signedInDashboardRefreshesShowsTheExpressCodeAndCountsUnreadMessages() throws Exception {
		signIn();
		// The demo counts as seen, so the grid is enabled and taps reach tiles directly.
		AttendeeApp.SetHasDisplayedDemo(true);
		sync();
		DashboardActivity d = start(DashboardActivity.class, new Intent(app(), DashboardActivity.class));
		// The badge must parse as a number; a hidden badge comes back empty and fails here.
		int unread = Integer.parseInt(badge(d));
		assertEquals(View.GONE, d.findViewById(R.id.FragmentContainer).getVisibility());
		// The action bar shows the signed-in attendee's name.
		assertEquals("Pat Rivera", d.getSupportActionBar().getTitle());
		assertTrue(menuShown(d).containsAll(Arrays.asList(R.id.settings_menu_item, R.id.refresh_menu_item)));
		assertFalse(menuShown(d).contains(R.id.login_menu_item));

		// Refresh from the menu runs a sync pass; a tile tapped before dashboard.json is back opens
		GridView grid = (GridView) d.findViewById(R.id.featureGrid);
		waitFor("the server's tiles", DashboardItemsManager::hasExecuted);
		// The text of pass's result must name showInfo.jsp, so the refresh reached the server; the
		// messages tile tapped during the refresh still opens its screen.
		assertTrue(pass(() -> {
			shadowOf(d).clickMenuItem(R.id.refresh_menu_item);
			View messages = dashboardTile(d, "messages");
			grid.performItemClick(messages, grid.getPositionForView(messages), 0);
		}).toString().contains("showInfo.jsp"));
		assertEquals("MessagesActivity", nextClass(d));
		// The refresh item returns once the progress indicator has stopped.
		waitFor("the spinner gone", () -> !UIUtil.showProgressBar() && menuShown(d).contains(R.id.refresh_menu_item));
		assertTrue(menuShown(d).contains(R.id.refresh_menu_item));

		// The express registration tile shows the attendee's code
		int pos = ids().indexOf("express_reg");
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		idle();
		AlertDialog code = latestDialog();
		assertTrue(code.isShowing());
		// The dialog's title identifies it as the express registration code.
		assertEquals(app().getString(R.string.express_reg_title), ((TextView) code.findViewById(R.id.alertTitle)).getText().toString());

		// A show info pass that drops the scan tile ends before the express check has stored the flag
		// (on an app start, no express tile is kept): the grid lays out the tiles it has until the
		// pass's notice reaches it, and the express tile is back once the flag is stored
		DashboardItemsManager.getInstance().expressBarCodeItem = null;
		AttendeeApp.setExpressBarCodeStatus(false);
		// Show info with myExhibitorsEnabled off, which drops the scan tile.
		server.put("showInfo", fields("myExhibitorsEnabled", false));
		try {
			// Tile count before the pass, for the two waits below.
			int count = grid.getCount();
			// Runs the show info action synchronously on its own thread and joins it, so the pass
			// is over before the grid has been told.
			Thread showInfo = new Thread(new ShowInfoWebAction()::executeInSameThread);
			showInfo.start();
			showInfo.join();
			// Asks the adapter for every position of the old count while the manager's list is
			// already shorter, as a layout before the notice would; this must not throw.
			for (int i = 0; i < count; i++) {
				grid.getAdapter().getView(i, null, grid);
			}
			// Scan and express tiles both gone, e.g. 14 tiles becoming 12.
			waitFor("the scan and express tiles gone", () -> grid.getCount() == count - 2);
			// The express check stores the flag, so the express tile returns, leaving one tile
			// fewer than the start (e.g. 13 of 14) since the scan tile stays off.
			new CheckExpressBarCodeWebAction().execute();
			waitFor("the express tile back", () -> grid.getCount() == count - 1 && ids().contains("express_reg"));
		} finally {
			server.put("showInfo", fields("myExhibitorsEnabled", true));
		}

		// A message pushed while the dashboard is shown: the badge counts it, no notification
		server.put("messages", MessagesTest.message("M3", "Hall B opens early", "Doors open at 8:30.", "2027-03-09 08:00"));
		try {
			push("Message Updates Available");
			// The badge rises by one, e.g. unread 3 gives "4"; with the dashboard in front, no
			// notification is raised.
			waitFor("the pushed message counted", () -> message("M3") != null && String.valueOf(unread + 1).equals(badge(d)));
			assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

			// Pat reads them, as the message screen marks them, and the next push sends the marks: the
			// badge follows the count down to none
			for (BroadcastMessage m : ManagedObjectContext.getInstance().getAllBroadcastMessagesThatMatchPredicate("read=0", null, false)) {
				m.setRead(true);
				m.setDirty(true);
			}
			ManagedObjectContext.getInstance().save();
			push("Message Updates Available");
			// An empty string means the badge is hidden, as badge() returns.
			waitFor("the badge gone", () -> badge(d).isEmpty());
		} finally {
			// a fresh show: M3 gone, Pat's messages unread again
			startServer();
			if (message("M3") != null) {
				ManagedObjectContext.getInstance().deleteObject(message("M3"));
				ManagedObjectContext.getInstance().save();
			}
		}
	}

	/** A GCM push as Google Play services delivers it: an ordered broadcast to the app's receiver. */
	private static void push(String ding) {
		// The C2DM receive action with the package as its category, the form a GCM receiver
		// filters on.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(app().getPackageName());
		push.putExtra("ding", ding);
		// Ordered, as Play services sends it; idle runs the receiver.
		app().sendOrderedBroadcast(push, null);
		idle();
		// Robolectric records a started service without running it, so the test checks the
		// receiver handed the push to GCMIntentService and runs that service itself.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// startCommand with no flags and start id 1.
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static BroadcastMessage message(String uid) {
		return ManagedObjectContext.getInstance().findBroadcastMessageByUID(uid);
	}

	/**
	 * The messages tile's badge text, or empty when the label is hidden, so callers can compare it
	 * with a count string.
	 */
	private static String badge(DashboardActivity d) {
		TextView label = ((DashboardActivity.DashboardAdapter.ViewHolder) dashboardTile(d, "messages").getTag()).msgLabel;
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
	}

	// ---- 4. settings and push ------------------------------------------------------------------

	@Test
	public void pushRegistersOnDashboardStartAndTheSettingsSwitchTurnsItOffAndOn() {
		signIn();
		DashboardActivity d = start(DashboardActivity.class, new Intent(app(), DashboardActivity.class));
		// Registration is done once the app holds a non-empty id and the server has exactly one
		// registration.
		waitFor("registration", () -> !GCMUtils.getRegistrationId(app()).isEmpty() && server.registrations().size() == 1);
		String regId = GCMUtils.getRegistrationId(app());
		assertEquals(regId, server.registrations().get(0).get("regId"));
		// The server got the same id together with Pat's token.
		assertEquals(PAT, server.registrations().get(0).get("token"));

		shadowOf(d).clickMenuItem(R.id.settings_menu_item);
		// The settings intent is kept to open the screen a second time below.
		Intent open = next(d);
		SettingsActivity s = start(SettingsActivity.class, open);
		Switch push = (Switch) s.findViewById(R.id.push_notification_switch);
		assertTrue(push.isChecked());
		// Turning the switch off must unregister on the server and clear the enabled flag.
		push.performClick();
		waitFor("unregister", () -> server.registrations().isEmpty());
		assertFalse(AttendeeApp.isNotificationEnabled());

		// Remembered on the next visit; turning it on registers again
		s = start(SettingsActivity.class, open);
		push = (Switch) s.findViewById(R.id.push_notification_switch);
		// A new instance reads the stored off state.
		assertFalse(push.isChecked());
		push.performClick();
		waitFor("register", () -> server.registrations().size() == 1);
		assertTrue(AttendeeApp.isNotificationEnabled());
	}

	@Test
	public void pushesInTheBackgroundSyncAndNotifyOfUnreadMessages() {
		signIn();
		sync();
		push("Message Updates Available");
		// freshStart left the app in the background, so this push raises a notification.
		waitFor("a notification", () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
		android.app.Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		// The notification's text lines list unread message titles; its number equals the line
		// count.
		List<CharSequence> lines = Arrays.asList(n.extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES));
		assertTrue(lines.toString(), lines.contains("Shuttle schedule"));
		assertEquals(lines.size(), n.number);
		// A single unread message opens that message; more open the list.
		assertEquals(lines.size() == 1 ? "MessageViewActivity" : "MessagesActivity",
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName().replace(".", ""));

		// The exhibitor declines an appointment
		notifications().cancelAll();
		// Status 4 for AP1 on the server; the push's sync must bring it into the local store.
		server.setAppointmentStatus(PAT, "AP1", "4");
		push("Appointment Updates Available");
		waitFor("the declined appointment", () -> ManagedObjectContext.getInstance().findAppointmentByUID("AP1").getStatus() == 4);
		waitFor("a notification", () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	// ---- 5-8. about app, about show, learn more, social media -----------------------------------

	@Test
	public void aboutAppShowsVersionAndSendsFeedback() {
		signIn();
		// The HOME_TITLE extra becomes the action bar title, as the dashboard tile passes it.
		Intent tile = new Intent(app(), AboutAppActivity.class).putExtra("HOME_TITLE", "About the App");
		AboutAppActivity a = start(AboutAppActivity.class, tile);
		assertEquals("About the App", a.getSupportActionBar().getTitle());
		assertEquals("1.0-1", ((TextView) a.findViewById(R.id.versionTextView)).getText().toString());
		a.findViewById(R.id.email_feedback_button).performClick();
		// The feedback button opens a chooser that wraps an ACTION_SEND mail intent.
		Intent chooser = next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@show.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body carries the session token.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(PAT));
	}

	@Test
	public void aboutShowShowsEachColocatedShowAndItsLink() {
		// The about screen reads the show data the sync stores.
		sync();
		Intent tile = new Intent(app(), AboutShowActivity.class).putExtra("HOME_TITLE", "About the Show");
		AboutShowActivity a = start(AboutShowActivity.class, tile);
		assertEquals("FoodTech Expo 2027", ((TextView) a.findViewById(R.id.about_show_title_text_view)).getText().toString());
		WebView web = (WebView) a.findViewById(R.id.about_show_description_web_view);
		IcsSpinner picker = (IcsSpinner) a.getSupportActionBar().getCustomView().findViewById(R.id.colocationspinner);
		// One picker entry for each co-located show, the first selected.
		assertEquals(2, picker.getAdapter().getCount());
		assertEquals("Expo Floor", picker.getAdapter().getItem(0).toString());
		assertEquals("Education Program", picker.getAdapter().getItem(1).toString());
		assertEquals(0, picker.getSelectedItemPosition());
		// The description is loaded as data with a base URL, so no URL was loaded directly.
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Two days of equipment"));
		// Choosing the second show reloads the description with its text.
		picker.setSelection(1);
		idle();
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Hands-on sessions"));
		a.findViewById(R.id.access_show_text_view).performClick();
		Intent view = next(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The access link follows the selected show: B here.
		assertEquals(FILES + "1001/about_B.html", view.getDataString());
	}

	@Test
	public void learnMoreFromTheWelcomeBannerOpensTheShowsPage() throws Exception {
		// Not signed in, so the container holds the welcome banner.
		DashboardActivity d = start(DashboardActivity.class, new Intent(app(), DashboardActivity.class));
		View banner = d.findViewById(R.id.FragmentContainer);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(app().getString(R.string.welcome_label), ((TextView) banner.findViewById(R.id.textview_title)).getText().toString());
		banner.findViewById(R.id.welcomeInfoIcon).performClick();
		LearnMoreActivity l = start(LearnMoreActivity.class, next(d));
		String url = shadowOf((WebView) l.findViewById(R.id.webView_learnmore)).getLastLoadedUrl();
		assertEquals(FILES + "learnmore.html?eventId=1001", url);
		// Fetches the loaded URL from the stub server to check the page is really served.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Learn more"));
		}

		// Dismissing the banner keeps it away on the next visit
		banner.findViewById(R.id.btn_secondary).performClick();
		idle();
		assertEquals(View.GONE, banner.getVisibility());
		// A new dashboard instance reads the stored dismissal.
		d = start(DashboardActivity.class, new Intent(app(), DashboardActivity.class));
		assertEquals(View.GONE, d.findViewById(R.id.FragmentContainer).getVisibility());
	}

	@Test
	public void verifyBannerResendsTheLinkAndNoticesItWasFollowed() {
		// A secure badge login left Sam's verification pending
		AttendeeApp.setAttendeeEventId("1001");
		AttendeeApp.setAttendeeName("Sam Chen");
		AttendeeApp.setLastName("Chen");
		AttendeeApp.setAuthenticationToken("B2M8Q4");
		// A stored code awaiting confirmation is what makes this session pending.
		AttendeeApp.setVerficationCode("000000");
		DashboardActivity d = start(DashboardActivity.class, new Intent(app(), DashboardActivity.class));
		View banner = d.findViewById(R.id.FragmentContainer);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(app().getString(R.string.verify_label), ((TextView) banner.findViewById(R.id.textview_title)).getText().toString());

		// The secondary button asks for a new link: the stored code changes and the action buttons
		// show, with no dialog.
		banner.findViewById(R.id.btn_secondary).performClick();
		waitFor("a new link", () -> !"000000".equals(AttendeeApp.getVerficationCode())
				&& banner.findViewById(R.id.unauth_action_but_layout).getVisibility() == View.VISIBLE);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(AttendeeApp.isUserAuthenticated());

		// Confirms the new code on the server, as following the link would; the primary button
		// then asks the app to check.
		assertTrue(server.confirmVerification(AttendeeApp.getVerficationCode()));
		banner.findViewById(R.id.btn_primary).performClick();
		waitFor("verified", () -> AttendeeApp.isUserAuthenticated() && banner.getVisibility() == View.GONE);
		assertEquals(app().getString(R.string.verification_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("Sam Chen", d.getSupportActionBar().getTitle());
	}

	@Test
	public void socialMediaShowsEachShowsLinksAndOpensThem() {
		// Social links load on app start; the test waits for them before syncing.
		waitFor("social links", () -> SocialManager.getInstance().getSocialMediaCount() > 0);
		sync();
		SocialMediaActivity s = start(SocialMediaActivity.class, new Intent(app(), SocialMediaActivity.class));
		IcsSpinner picker = (IcsSpinner) s.getSupportActionBar().getCustomView().findViewById(R.id.colocationspinner);
		GridView grid = (GridView) s.findViewById(R.id.socialShareList);
		// The first show has no links, so an info view shows instead of the grid.
		picker.setSelection(0);
		idle();
		assertEquals(View.VISIBLE, s.findViewById(R.id.social_item_info).getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		// The second show has one link.
		picker.setSelection(1);
		idle();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent open = next(s);
		assertEquals("OpenWebViewActivity", open.getComponent().getShortClassName().replace(".", ""));
		assertEquals("Twitter", open.getStringExtra("TITLE"));
		// The opened page is loaded by URL in the web view screen.
		OpenWebViewActivity w = start(OpenWebViewActivity.class, open);
		assertEquals(FILES + "1001/twitter_B.html", shadowOf((WebView) w.findViewById(R.id.webView_attendee_content)).getLastLoadedUrl());
	}

	// ---- 3. common menu and sponsor banner -----------------------------------------------------

	@Test
	public void commonMenuAndSponsorBanner() {
		signIn();
		sync();
		// The show data has two sponsors, so the banner rotates between them.
		waitFor("sponsors", () -> SponsorsManager.getInstance().getSponsorCount() == 2);
		Intent tile = new Intent(app(), AboutShowActivity.class).putExtra("HOME_TITLE", "About the Show");
		AboutShowActivity a = start(AboutShowActivity.class, tile);
		assertTrue(menuShown(a).containsAll(Arrays.asList(R.id.settings_menu_item, R.id.home_menu_item, R.id.scan_exhibitors_menu_item)));
		shadowOf(a).clickMenuItem(R.id.settings_menu_item);
		assertEquals("SettingsActivity", nextClass(a));
		shadowOf(a).clickMenuItem(R.id.scan_exhibitors_menu_item);
		assertEquals("CaptureActivity", nextClass(a));

		// The banner rotates between the sponsors; a tap opens the sponsor's page or exhibitor
		ImageView banner = (ImageView) a.findViewById(R.id.ad_imageView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		waitFor("the banner's image", () -> banner.getDrawable() != null);
		// The sponsor on display, compared below to detect rotation.
		Sponsor first = a.displayedSponsor;
		banner.performClick();
		Intent firstOpen = next(a);
		AboutShowActivity shown = a;
		// Waits until the banner moves on; with two sponsors that is the other one.
		waitFor("rotation", () -> shown.displayedSponsor != first);
		banner.performClick();
		Intent secondOpen = next(a);
		// The rotation order isn't fixed, so the first sponsor's ad type decides which click
		// opened the web page and which the exhibitor.
		Intent web = first.getAdType() == Sponsor.AD_TYPE_SPONSOR ? firstOpen : secondOpen;
		Intent exh = first.getAdType() == Sponsor.AD_TYPE_SPONSOR ? secondOpen : firstOpen;
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(FILES + "1001/sponsors/acme.html", web.getDataString());
		assertEquals("ExhibitorInfoActivity", exh.getComponent().getShortClassName().replace(".", ""));
		assertEquals("E1002", exh.getStringExtra("uid"));

		shadowOf(a).clickMenuItem(R.id.home_menu_item);
		Intent home = next(a);
		assertEquals("DashboardActivity", home.getComponent().getShortClassName().replace(".", ""));
		// Home clears the stack above the dashboard and finishes this screen.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());

		// Up from a screen the dashboard opened goes back to it; alone, it opens the dashboard
		a = start(AboutShowActivity.class, tile);
		// Not the task root: Up only finishes, going back to the screen that opened it.
		shadowOf(a).setIsTaskRoot(false);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		a = start(AboutShowActivity.class, tile);
		// As the task root, Up also starts the dashboard.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		assertEquals("DashboardActivity", nextClass(a));
	}
}
