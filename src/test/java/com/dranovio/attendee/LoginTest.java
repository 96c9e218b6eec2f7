package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dranovio.attendee.webservices.NativeWebAction;

import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, verify the account, confirm from the e-mailed link, continue as guest. */
public class LoginTest extends AppTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The next activity the app started, which must be of the given class. */
	private static Intent next(Class<?> cls) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void drainStarted() {
		while (shadowOf(app()).getNextStartedActivity() != null) {
		}
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		drainStarted();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for a showing dialog that holds the view id, and returns it. */
	private static Dialog dialogWith(int id) {
		waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	private int seen;

	@Before
	public void markRequests() {
		seen = server.requests().size();
	}

	/**
	 * Lets the sync a test started finish. A pass still running when the next test resets the
	 * app's settings sends requests without an event id; the server's error replies to them are
	 * never read, so they hold the app's shared HTTP connections and later requests wait forever.
	 */
	@After
	public void settle() {
		int[] count = {-1};
		long[] since = {0};
		waitFor("the sync to finish", () -> {
			int n = server.requests().size();
			if (n != count[0] || NativeWebAction.getRunningWebservicescount() > 0) {
				count[0] = n;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 500;
		});
	}

	/** Requests for the action since the test began. */
	private long calls(String action) {
		List<String> all = server.requests();
		return all.subList(seen, all.size()).stream().filter(r -> r.contains("/attendee/" + action + "?")).count();
	}

	/** Whether a request for the action carrying all the parts was sent since the test began. */
	private boolean sent(String action, String... parts) {
		List<String> all = server.requests();
		return all.subList(seen, all.size()).stream().anyMatch(r -> r.contains("/attendee/" + action + "?")
				&& Arrays.stream(parts).allMatch(p -> r.contains(p)));
	}

	/** The resource a button's right-hand (section arrow) drawable was made from. */
	private static int arrow(Activity a, int id) {
		return shadowOf(((Button) a.findViewById(id)).getCompoundDrawables()[2]).getCreatedFromResId();
	}

	/** Types last name and badge number into the open section and sends them. */
	private static void badgeLogin(ChooseLoginActivity login, String lastName, String badge) {
		type(login, R.id.lastname_edit_text_box, lastName);
		type(login, R.id.badgenumber_edit_text_box, badge);
		drainStarted();
		click(login, R.id.login_choice2_button);
	}

	/** Logs Sam Chen (secure login) in by badge from a fresh login screen; returns the verification screen. */
	private static VerificationActivity secureBadgeLogin(Intent loginIntent) {
		ChooseLoginActivity login = start(ChooseLoginActivity.class, loginIntent);
		click(login, R.id.enter_lastname_badge_button);
		badgeLogin(login, "Chen", "100567");
		waitFor("verification screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		return start(VerificationActivity.class, next(VerificationActivity.class));
	}

	@Test
	public void emailLoginFromMenuItem() {
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		MenuBuilder menu = new MenuBuilder(dash);
		dash.onCreateOptionsMenu(menu);
		dash.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.login_menu_item).isVisible());
		drainStarted();
		dash.onOptionsItemSelected(menu.findItem(R.id.login_menu_item));
		ChooseLoginActivity login = start(ChooseLoginActivity.class, next(ChooseLoginActivity.class));

		click(login, R.id.enter_email_password_button);
		assertEquals(View.VISIBLE, login.findViewById(R.id.email_password_layout).getVisibility());
		assertEquals(R.drawable.img_arrow_down, arrow(login, R.id.enter_email_password_button));
		// An empty field leaves the login button off.
		type(login, R.id.email_edit_text_box, "pat+expo");
		assertFalse(login.findViewById(R.id.login_choice1_button).isEnabled());
		// A user name without "@" is refused before any call.
		type(login, R.id.password_edit_text_box, "salt&pepper");
		assertTrue(login.findViewById(R.id.login_choice1_button).isEnabled());
		click(login, R.id.login_choice1_button);
		Dialog error = dialogWith(R.id.dialogButtonTryAgain);
		assertEquals(0, calls("login.jsp"));
		error.findViewById(R.id.dialogButtonTryAgain).performClick();
		assertFalse(error.isShowing());

		// A wrong password: the error dialog offers try again, the other method, or guest.
		type(login, R.id.email_edit_text_box, "pat+expo@example.com");
		type(login, R.id.password_edit_text_box, "wrong");
		click(login, R.id.login_choice1_button);
		waitFor("login reply", () -> calls("login.jsp") == 1 && ShadowDialog.getLatestDialog() != error
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonLoginMethod) != null);
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.invalid_entry_message), text(wrong.getWindow().getDecorView(), R.id.message));
		assertNull(AttendeeApp.getAuthenticationToken());
		// "Log in with last name and badge number" opens that section and sets the screen's arrow.
		Button method = (Button) wrong.findViewById(R.id.dialogButtonLoginMethod);
		method.performClick();
		assertFalse(wrong.isShowing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.lastname_badge_layout).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.email_password_layout).getVisibility());
		assertEquals(R.drawable.img_arrow_down, arrow(login, R.id.enter_lastname_badge_button));
		assertNull(method.getCompoundDrawables()[2]);

		// A password with '&' and an e-mail with '+' arrive whole
		click(login, R.id.enter_email_password_button);
		type(login, R.id.email_edit_text_box, "pat+expo@example.com");
		type(login, R.id.password_edit_text_box, "salt&pepper");
		drainStarted();
		click(login, R.id.login_choice1_button);
		waitFor("dashboard", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent back = next(DashboardActivity.class);
		assertTrue(back.getBooleanExtra("LoginResult", false));
		assertEquals("A7F3K9", AttendeeApp.getAuthenticationToken());
		assertEquals("1001", AttendeeApp.getAttendeeEventId());
		assertTrue(AttendeeApp.isUserAuthenticated());
		assertTrue(sent("login.jsp", "user=pat%2Bexpo%40example.com", "password=salt%26pepper"));
		DashboardActivity home = start(DashboardActivity.class, back);
		assertEquals("Pat Rivera", home.getSupportActionBar().getTitle());
		assertEquals(View.GONE, home.findViewById(R.id.FragmentContainer).getVisibility());
		// The sync that runs after login fetches the attendee's own data with the token.
		waitFor("sync with token", () -> sent("exhibitorFlags.jsp", "token=A7F3K9"));
	}

	@Test
	public void badgeLoginFromWelcomeBanner() {
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		waitFor("welcome banner", () -> dash.findViewById(R.id.btn_primary) != null);
		drainStarted();
		click(dash, R.id.btn_primary);
		ChooseLoginActivity login = start(ChooseLoginActivity.class, next(ChooseLoginActivity.class));
		click(login, R.id.enter_lastname_badge_button);

		// A badge number that is not numeric is refused before any call.
		badgeLogin(login, "Rivera", "10023x");
		Dialog invalid = dialogWith(R.id.alertTitle);
		assertEquals(login.getString(R.string.invalid_entry_message), text(invalid.getWindow().getDecorView(), R.id.message));
		invalid.dismiss();
		assertEquals(0, calls("sendEmailVerification.jsp"));

		// The server rejects the badge: its message shows and the user is not logged in.
		badgeLogin(login, "Rivera", "999999");
		waitFor("badge reply", () -> ShadowDialog.getLatestDialog() != invalid
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonLoginMethod) != null);
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals("No registration matches that last name and badge number.", text(error.getWindow().getDecorView(), R.id.message));
		assertFalse(AttendeeApp.isUserAuthenticated());
		assertNull(AttendeeApp.getAuthenticationToken());
		// "Log in with email and password" opens that section and sets the screen's arrow.
		Button method = (Button) error.findViewById(R.id.dialogButtonLoginMethod);
		assertEquals(login.getString(R.string.email_badge), method.getText().toString());
		method.performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.email_password_layout).getVisibility());
		assertEquals(R.drawable.img_arrow_down, arrow(login, R.id.enter_email_password_button));
		assertNull(method.getCompoundDrawables()[2]);

		// Secure login: e-mail and code are stored and the verification screen opens.
		click(login, R.id.enter_lastname_badge_button);
		badgeLogin(login, "Chen", "100567");
		waitFor("verification screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		VerificationActivity verify = start(VerificationActivity.class, next(VerificationActivity.class));
		assertEquals("sam.chen@example.com", AttendeeApp.getAttendeeEmail());
		assertTrue(AttendeeApp.getVerficationCode().matches("\\d{6}"));
		assertEquals("B2M8Q4", AttendeeApp.getAuthenticationToken());
		assertFalse(AttendeeApp.isUserAuthenticated());

		// Back to the login screen; without secure login the attendee is verified at once.
		verify.onBackPressed();
		login = start(ChooseLoginActivity.class, next(ChooseLoginActivity.class));
		click(login, R.id.enter_lastname_badge_button);
		badgeLogin(login, "Rivera", "100234");
		waitFor("dashboard", () -> shadowOf(app()).peekNextStartedActivity() != null);
		DashboardActivity home = start(DashboardActivity.class, next(DashboardActivity.class));
		assertEquals("A7F3K9", AttendeeApp.getAuthenticationToken());
		assertEquals("verified", AttendeeApp.getVerficationCode());
		assertTrue(AttendeeApp.isUserAuthenticated());
		assertEquals("Pat Rivera", home.getSupportActionBar().getTitle());
		waitFor("sync with token", () -> sent("exhibitorFlags.jsp", "token=A7F3K9"));
	}

	/** Taps the dashboard tile with the identifier. */
	private static void tapTile(DashboardActivity dash, String identifier) {
		GridView grid = (GridView) dash.findViewById(R.id.featureGrid);
		for (int p = 0; p < grid.getCount(); p++) {
			View tile = grid.getAdapter().getView(p, null, grid);
			if (identifier.equals(((DashboardActivity.DashboardAdapter.ViewHolder) tile.getTag()).id)) {
				grid.performItemClick(tile, p, p);
				return;
			}
		}
		throw new AssertionError("no tile " + identifier);
	}

	@Test
	public void verifyAccountFromGuestPrompt() throws Exception {
		// A mail app on the device.
		ComponentName compose = new ComponentName("com.example.mail", "com.example.mail.Compose");
		ComponentName inbox = new ComponentName("com.example.mail", "com.example.mail.Inbox");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("message/rfc822");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(compose).nonLocalizedLabel = "Mail";
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(inbox);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(compose, send);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(inbox, main);

		// The guest taps My Schedule and chooses to log in.
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		drainStarted();
		tapTile(dash, "myschedule");
		AlertDialog prompt = (AlertDialog) dialogWith(R.id.alertTitle);
		assertEquals(dash.getString(R.string.guest_login_title), text(prompt.getWindow().getDecorView(), R.id.alertTitle));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		VerificationActivity verify = secureBadgeLogin(next(ChooseLoginActivity.class));
		assertEquals("s*******@example.com", text(verify.getWindow().getDecorView(), R.id.verify_email_button));

		// "Open my email" lists the mail apps; picking one opens it.
		click(verify, R.id.verify_email_button);
		Dialog mail = dialogWith(R.id.listview_dialog);
		ListView apps = (ListView) mail.findViewById(R.id.listview_dialog);
		assertEquals(1, apps.getCount());
		View row = apps.getAdapter().getView(0, null, apps);
		assertEquals("Mail", text(row, R.id.image_text_title));
		assertNotNull(((ImageView) row.findViewById(R.id.image_text_icon)).getDrawable());
		apps.performItemClick(row, 0, 0);
		assertEquals(inbox, shadowOf(app()).getNextStartedActivity().getComponent());
		mail.dismiss();

		// "I have verified" before following the link: the dialog offers resend, other method, guest.
		String code = AttendeeApp.getVerficationCode();
		click(verify, R.id.already_verified_button);
		Dialog incomplete = dialogWith(R.id.dialogButtonResendLink);
		assertTrue(sent("verifyEmailCheck.jsp", "verificationCode=" + code));
		assertFalse(AttendeeApp.isUserAuthenticated());
		incomplete.findViewById(R.id.dialogButtonEmailBadge).performClick();
		assertTrue((next(ChooseLoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Resend asks for a new e-mail and shows the screen again.
		incomplete.findViewById(R.id.dialogButtonResendLink).performClick();
		waitFor("resent", () -> shadowOf(app()).peekNextStartedActivity() != null);
		verify = start(VerificationActivity.class, next(VerificationActivity.class));
		assertEquals(2, calls("sendEmailVerification.jsp"));
		assertTrue(sent("sendEmailVerification.jsp", "token=B2M8Q4"));

		// Once the link was followed, "I have verified" lands on the dashboard.
		assertTrue(server.confirmVerification(AttendeeApp.getVerficationCode()));
		click(verify, R.id.already_verified_button);
		waitFor("dashboard", () -> shadowOf(app()).peekNextStartedActivity() != null);
		next(DashboardActivity.class);
		assertEquals(verify.getString(R.string.verification_success), ShadowToast.getTextOfLatestToast());
		assertEquals("verified", AttendeeApp.getVerficationCode());
		assertTrue(AttendeeApp.isUserAuthenticated());
		assertTrue(AttendeeApp.hasAcknowledgedVerification());
	}

	@Test
	public void confirmFromLink() {
		secureBadgeLogin(new Intent(app(), ChooseLoginActivity.class));
		String code = AttendeeApp.getVerficationCode();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18089/attendee/verify?token=B2M8Q4&verificationCode=000000x"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(SplashActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		link.setClassName(app(), SplashActivity.class.getName());

		// A code that does not match.
		start(SplashActivity.class, link);
		assertEquals(app().getString(R.string.verification_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(AttendeeApp.isUserAuthenticated());

		// The e-mailed link.
		link.setData(Uri.parse("http://127.0.0.1:18089/attendee/verify?token=B2M8Q4&verificationCode=" + code));
		start(SplashActivity.class, link);
		assertEquals(app().getString(R.string.verification_success), ShadowToast.getTextOfLatestToast());
		assertEquals("B2M8Q4", AttendeeApp.getAuthenticationToken());
		assertTrue(AttendeeApp.isUserAuthenticated());
		waitFor("sync with token", () -> sent("exhibitorFlags.jsp", "token=B2M8Q4"));

		// The same link again.
		ShadowToast.reset();
		start(SplashActivity.class, link);
		assertEquals(app().getString(R.string.verified_already), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void continueAsGuest() {
		// The dashboard's welcome banner can be dismissed.
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		waitFor("welcome banner", () -> dash.findViewById(R.id.btn_secondary) != null);
		click(dash, R.id.btn_secondary);
		assertEquals(View.GONE, dash.findViewById(R.id.FragmentContainer).getVisibility());

		ChooseLoginActivity login = start(ChooseLoginActivity.class, new Intent(app(), ChooseLoginActivity.class));
		// From the e-mail login's error dialog.
		click(login, R.id.enter_email_password_button);
		type(login, R.id.email_edit_text_box, "nobody");
		type(login, R.id.password_edit_text_box, "x");
		click(login, R.id.login_choice1_button);
		drainStarted();
		dialogWith(R.id.dialogButtonGuest).findViewById(R.id.dialogButtonGuest).performClick();
		assertFalse(next(DashboardActivity.class).hasExtra("LoginResult"));
		// From the badge login's error dialog.
		click(login, R.id.enter_lastname_badge_button);
		badgeLogin(login, "Nobody", "1");
		waitFor("badge reply", () -> calls("sendEmailVerification.jsp") == 1 && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message).startsWith("No registration"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonGuest).performClick();
		next(DashboardActivity.class);
		assertFalse(AttendeeApp.isUserAuthenticated());

		// From the verification screen, and from its "not verified yet" dialog.
		VerificationActivity verify = secureBadgeLogin(new Intent(app(), ChooseLoginActivity.class));
		View guest = verify.findViewById(R.id.already_verified_button);
		guest = ((android.view.ViewGroup) guest.getParent()).getChildAt(2);
		assertEquals(verify.getString(R.string.continue_without_loggin_button_text), ((Button) guest).getText().toString());
		guest.performClick();
		next(DashboardActivity.class);
		click(verify, R.id.already_verified_button);
		drainStarted();
		dialogWith(R.id.dialogButtonResendLink).findViewById(R.id.dialogButtonGuest).performClick();
		next(DashboardActivity.class);
		assertFalse(AttendeeApp.isUserAuthenticated());
	}
}
