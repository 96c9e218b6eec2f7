/*
 * Drives the booth trail, the booth QR scanner, the dashboard's extra-info lists and the web and
 * PDF viewers by opening their activities with the intents the dashboard or other screens would
 * send. Each test starts from freshInstall: a fresh store, a running server, event 1001, a
 * signed-in token, then two DataUpdater passes. Server data is changed with server.put and pulled
 * in with sync, which runs one more pass and then checks a condition. Helpers walk view trees,
 * bind list rows through the adapter, tap rows, read the next started activity, dialogs and
 * toasts, and build camera frames carrying a QR code for the scanner's preview callback.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.pdfview.PagesView;
import com.dranovio.attendee.webservices.DataUpdater;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.holoeverywhere.app.AlertDialog;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gamification, booth QR scanning, the extra-info tiles and the web and PDF viewers, started as the
 * dashboard's tiles start them.
 */
public class ViewersTest extends AppTest {

	/**
	 * Base address the tests expect for event 1001's files on the local test server.
	 */
	static final String FILES = "http://127.0.0.1:18089/files/1001/";

	/** A fresh install, signed in as Pat, on a fresh show each test. */
	@Before
	public void freshInstallSignedIn() throws Exception {
		freshInstall();
	}

	static void freshInstall() throws Exception {
		freshStore();
		startServer();
		AttendeeApp.setAttendeeEventId("1001");
		// The server's flags and contact-me records are read back under this same token, A7F3K9.
		AttendeeApp.setAuthenticationToken("A7F3K9");
		pass(() -> DataUpdater.getInstance().runOnce());
		// The second pass runs what the show's settings (e.g. contact-me) enable.
		pass(() -> DataUpdater.getInstance().runOnce());
	}

	static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/**
	 * Runs exactly one DataUpdater pass, then fails with the given message if done is false. It
	 * does not retry.
	 */
	static void sync(String what, BooleanSupplier done) {
		pass(() -> DataUpdater.getInstance().runOnce());
		assertTrue(what, done.getAsBoolean());
	}

	static Exhibitor exhibitor(String uid) {
		return ManagedObjectContext.getInstance().findExhibitorByUID(uid);
	}

	/**
	 * True when the exhibitor has a category link of kind "trd"; the tests use this to confirm a
	 * trended product reached the store.
	 */
	static boolean trended(String uid) {
		return ManagedObjectContext.getInstance().findExhibitorCategoryByUID(uid, "trd") != null;
	}

	static Map<String, Object> newExhibitor(String uid, String name, String booth, boolean leadRetrieval) {
		// Every text field is empty and every list field is an empty list. Only uid, name, booth
		// location and the lead-retrieval flag vary, with featured and appointments turned off.
		Map<String, Object> e = new HashMap<String, Object>();
		for (String k : new String[] {"address", "city", "state", "zipCode", "country", "description", "image", "phone", "website",
				"email", "fbLink", "lnLink", "twitterLink", "googleLink", "pdf"}) {
			e.put(k, "");
		}
		for (String k : new String[] {"categories", "documents", "press", "videos"}) {
			e.put(k, new ArrayList<Object>());
		}
		e.put("uid", uid);
		e.put("name", name);
		e.put("location", booth);
		e.put("showCode", "A");
		e.put("isFeatured", false);
		e.put("appointmentsEnabled", false);
		e.put("leadRetrieval", leadRetrieval);
		return e;
	}

	/** A trended product whose trend is the exhibitor's booth, as the booth trail reads it. */
	static Map<String, Object> trendedProduct(String uid, String exhibitor, String trend) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("uid", uid);
		p.put("name", trend + " product");
		p.put("exhibitorId", exhibitor);
		p.put("showCode", "A");
		p.put("desc", "");
		p.put("model#", "");
		p.put("categories", new ArrayList<Object>());
		p.put("spec", new ArrayList<Object>());
		p.put("images", new ArrayList<Object>());
		// The trends map's uid is the exhibitor's uid, not the product's, and its name is what the
		// trail rows show, e.g. Food Safety for P9 on E1004.
		p.put("type", 2L);
		Map<String, Object> t = new HashMap<String, Object>();
		t.put("uid", exhibitor);
		t.put("name", trend);
		t.put("QA", new ArrayList<Object>());
		p.put("trends", t);
		return p;
	}

	/**
	 * Depth-first and pre-order: the view itself comes first, then each child's subtree in child
	 * order. A view that is not a ViewGroup stops the loop at once.
	 */
	static <T extends View> List<T> all(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found.addAll(all(((ViewGroup) v).getChildAt(i), type));
		}
		return found;
	}

	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		for (TextView t : all(v, TextView.class)) {
			// Only visible, non-empty TextViews count, each followed by " | ", e.g. "Getting there
			// | Venue Guide | Hotels | ". Hidden or blank ones add nothing.
			b.append(t.getVisibility() == View.VISIBLE && t.getText().length() > 0 ? t.getText() + " | " : "");
		}
		return b.toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The list's rows as its adapter binds them. */
	static List<View> rows(ListView list) {
		// Each row is built with a null convertView, so the rows are not the ones on screen. They
		// reflect the adapter's current data, which is how a sync's result shows without a
		// relayout.
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/**
	 * Index of the first row whose textId view holds exactly text, or -1 when no row matches.
	 */
	static int row(ListView list, int textId, String text) {
		List<View> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (text(rows.get(i), textId).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	static Intent tapRow(Activity a, ListView list, int textId, String text) {
		int i = row(list, textId, text);
		// Clicks the matching row with position and id both set to its index, then returns the
		// activity that click started, or null if it started none.
		list.performItemClick(rows(list).get(i), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The latest dialog, which must be showing. The cast expects the app's HoloEverywhere
	 * AlertDialog.
	 */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return (AlertDialog) d;
	}

	/**
	 * The toast's text with the separators that texts inserts removed.
	 */
	static String toast() {
		return texts(ShadowToast.getLatestToast().getView()).replace(" | ", "");
	}

	/** A camera preview frame (NV21, 640x480, the luminance first) showing a QR code. */
	static byte[] frame(String code) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
		// 640*480 luminance bytes plus 153600 chroma bytes, 460800 in all, filled with 255 (white)
		// to start.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// The 300x300 code is centred in the luminance plane: (640-300)/2 = 170 across and
				// (480-300)/2 = 90 down. Dark modules become 0 and light ones stay 255.
				nv21[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		return nv21;
	}

	/** Shows the code to the scanner's camera: its preview callback, if one is set, reads the frame. */
	static CaptureActivity scan(CaptureActivity scanner, String code) throws Exception {
		// The camera is read from the preview view's private field named camera. Robolectric's
		// shadow then passes the frame to the preview callback that is set.
		android.hardware.Camera camera = ReflectionHelpers.getField(scanner.findViewById(R.id.preview_view), "camera");
		shadowOf(camera).invokePreviewCallback(frame(code));
		return scanner;
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// A wait on a condition that is always true gives work queued by the click a turn before
		// the test reads the result.
		waitFor("idle", () -> true);
	}

	/**
	 * Title and message joined as "title / message", the form the dialog assertions compare.
	 */
	static String dialogText(AlertDialog d) {
		return text(d.getWindow().getDecorView(), R.id.alertTitle) + " / " + text(d.getWindow().getDecorView(), R.id.message);
	}

	@Test
	public void gamificationShowsRulesAndTrendedBoothsAndStartsTheScan() {
		GamificationActivity a = trailTile();
		assertEquals("Booth Trail", a.getSupportActionBar().getTitle());

		// The rules page, once loaded: shown a quarter screen high with "Read More..", whole with "Read Less..".
		WebView rules = (WebView) a.findViewById(R.id.gamefication_content_webview);
		assertEquals("https://rules.example/jsp/mobile/templates/gamesRule.html", shadowOf(rules).getLastLoadedUrl());
		// Screen height in pixels. The collapsed rules view must be exactly a quarter of it with
		// integer division, e.g. 800 gives 200.
		int screen = a.getResources().getDisplayMetrics().heightPixels;
		TextView readMore = (TextView) a.findViewById(R.id.read_more_textview);
		assertEquals("Read More..", readMore.getText().toString());
		assertEquals(screen / 4, rules.getLayoutParams().height);
		for (int id : new int[] {R.id.hider, R.id.overall_progressbar, R.id.progress_rules}) {
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		}
		readMore.performClick();
		// Idles the main looper for two seconds so work posted by the click has run before the
		// text and height are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Read Less..", readMore.getText().toString());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, rules.getLayoutParams().height);

		ListView list = (ListView) a.findViewById(R.id.trend_booths_listview);
		int i = row(list, R.id.trended_booth_name_textview, "Sustainability");
		// Booth numbers come from the exhibitor's location, shown after "Booth# : ".
		assertEquals("Booth# : 105", text(rows(list).get(i), R.id.trended_booth_number_textview));
		i = row(list, R.id.trended_booth_name_textview, "Beverage Innovation");
		assertEquals("Booth# : 210", text(rows(list).get(i), R.id.trended_booth_number_textview));

		// A booth trended while the screen is open shows up when the product sync ends.
		server.put("products", trendedProduct("P9", "E1004", "Food Safety"));
		// P9 makes E1004 a trended booth, and the open list shows it after one sync with no
		// reopen.
		sync("new trended booth", () -> row(list, R.id.trended_booth_name_textview, "Food Safety") >= 0);
		i = row(list, R.id.trended_booth_name_textview, "Food Safety");
		assertEquals("Booth# : 214", text(rows(list).get(i), R.id.trended_booth_number_textview));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.trended_booths_progressbar).getVisibility());

		// A tap locates the booth on the floor map.
		Intent map = tapRow(a, list, R.id.trended_booth_name_textview, "Sustainability");
		// The map intent carries E1002, the exhibitor behind the Sustainability row.
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("E1002", map.getStringExtra("MAPS_LOCATE_ORG_ID"));

		// Scan opens the scanner with the trended booths.
		a.findViewById(R.id.scan_exhibitor_btn).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// containsAll, so the scan list may also hold other trended booths.
		assertTrue(Arrays.asList(scan.getStringArrayExtra("orgIds")).containsAll(Arrays.asList("E1002", "E1003", "E1004")));

		// A guest is asked to log in.
		AttendeeApp.setAuthenticationToken(null);
		// With the token cleared, the same button shows the login dialog instead of starting the
		// scanner.
		a.findViewById(R.id.scan_exhibitor_btn).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("Log in required / Please log in to use this feature.", dialogText(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(ChooseLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Offline the rules view says so in a line, and the trail shows
		shadowOf((android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A new trail screen is opened while there is no active network.
		GamificationActivity offline = trailTile();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.gamefication_content_webview).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.read_more_textview).getVisibility());
		for (int id : new int[] {R.id.hider, R.id.overall_progressbar, R.id.progress_rules}) {
			assertEquals(View.GONE, offline.findViewById(id).getVisibility());
		}
		assertTrue(row((ListView) offline.findViewById(R.id.trend_booths_listview), R.id.trended_booth_name_textview, "Sustainability") >= 0);
	}

	/** The Booth Trail as its dashboard tile opens it, settled. */
	static GamificationActivity trailTile() {
		// Idles two seconds after opening so the rules page and the trended list have settled.
		GamificationActivity a = open(GamificationActivity.class, tileIntent("gamification"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return a;
	}

	@Test
	public void scanningATrendedBoothRecordsTheVisitAndReturnsToTheTrail() throws Exception {
		server.put("exhibitors", newExhibitor("E1090", "Fresh Greens Co", "230", false));
		server.put("products", trendedProduct("P90", "E1090", "Farm to Table"));
		// E1090 has no lead retrieval, and its product makes it trended; both must be in the store
		// before the trail opens.
		sync("new booth", () -> exhibitor("E1090") != null && trended("E1090"));
		GamificationActivity trail = open(GamificationActivity.class, intent(GamificationActivity.class));
		trail.findViewById(R.id.scan_exhibitor_btn).performClick();
		// The scanner opens with the intent the trail's button started, so it gets the trail's
		// orgIds. The scanned code ends in E1090's uid.
		CaptureActivity scanner = scan(open(CaptureActivity.class, shadowOf(trail).getNextStartedActivity()), "CSICSI|1001|A|x|E1090");

		AlertDialog d = dialog();
		assertEquals("Trend booth visited / Your visit to Fresh Greens Co will be recorded and Fresh Greens Co added to My Exhibitors.",
				dialogText(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		// Confirming starts the trail again rather than the exhibitor page, and marks E1090 as
		// mine with match type Q.
		Intent back = shadowOf(scanner).getNextStartedActivity();
		assertEquals(GamificationActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(exhibitor("E1090").isMine());
		assertEquals("Q", exhibitor("E1090").getMatchType());

		// The trail marks the booth visited.
		GamificationActivity again = open(GamificationActivity.class, back);
		ListView list = (ListView) again.findViewById(R.id.trend_booths_listview);
		View row = rows(list).get(row(list, R.id.trended_booth_name_textview, "Farm to Table"));
		assertNotNull(((ImageView) row.findViewById(R.id.visited_imageview)).getDrawable());
		// An unvisited booth's row, reusing the visited one's view, shows no mark
		row = list.getAdapter().getView(row(list, R.id.trended_booth_name_textview, "Beverage Innovation"), row, list);
		// getView gets the visited row as convertView, so the adapter has to clear the mark when
		// it reuses a view; a null drawable shows it did.
		assertEquals("Beverage Innovation", text(row, R.id.trended_booth_name_textview));
		assertNull(((ImageView) row.findViewById(R.id.visited_imageview)).getDrawable());

		// The next sync sends the visit.
		sync("visit on the server", () -> server.stored("A7F3K9", "flags").containsKey("E1090"));
		// Flags are keyed by exhibitor uid under the signed-in token. matchType Q is the value the
		// scan set.
		JSONObject flags = (JSONObject) server.stored("A7F3K9", "flags").get("E1090");
		assertEquals(Boolean.TRUE, flags.get("mine"));
		assertEquals("Y", flags.get("visited"));
		assertEquals("Q", flags.get("matchType"));
	}

	@Test
	public void scanOffersContactMeByTheExhibitorsFlagsAndRejectsOtherCodes() throws Exception {
		server.put("exhibitors", newExhibitor("E1091", "Harvest Ovens", "232", true));
		// Waits on isPurchasedLeadRetrieval, so the flag from newExhibitor has reached the store
		// before scanning.
		sync("new exhibitor", () -> exhibitor("E1091") != null && exhibitor("E1091").isPurchasedLeadRetrieval());
		// One intent is reused for every scan below; its HOME_TITLE becomes the scanner's title.
		Intent tile = intent(CaptureActivity.class).putExtra("HOME_TITLE", "Scan Booth");

		// Not yet mine, with lead retrieval: added, and contact-me offered.
		CaptureActivity scanner = scan(open(CaptureActivity.class, tile), "CSICSI|1001|A|x|E1091");
		assertEquals("Scan Booth", scanner.getSupportActionBar().getTitle());
		// No: the scanner stays open and reads the next code
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(scanner.isFinishing());
		// A second scan in the same scanner shows the dialog again, with the exhibitor's name in
		// both sentences.
		scan(scanner, "CSICSI|1001|A|x|E1091");
		AlertDialog d = dialog();
		assertEquals("Exhibitor scanned / Harvest Ovens will be added to My Exhibitors. Would you like Harvest Ovens to contact you?",
				dialogText(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		Intent info = shadowOf(scanner).getNextStartedActivity();
		assertEquals(ExhibitorInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("E1091", info.getStringExtra("uid"));
		// Accepting records a contact-me request as well as the flags, and the next sync sends
		// both.
		sync("contact-me on the server", () -> server.stored("A7F3K9", "contactMe").containsKey("E1091")
				&& server.stored("A7F3K9", "flags").containsKey("E1091"));

		// Mine with contact-me: only the visit is recorded.
		scanner = scan(open(CaptureActivity.class, tile), "CSICSI|1001|A|x|E1091");
		d = dialog();
		assertEquals("Already in My Exhibitors / Harvest Ovens is already in My Exhibitors.", dialogText(d));
		// Only OK remains visible, and it opens E1091's page.
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("E1091", shadowOf(scanner).getNextStartedActivity().getStringExtra("uid"));

		// Any other code: the invalid-code dialog, whose OK closes the scanner.
		for (String code : new String[] {"http://example.com/E1091", "CSICSI|1001|A|x|E9999"}) {
			scanner = scan(open(CaptureActivity.class, tile), code);
			d = dialog();
			assertEquals("Exhibitor not found / This code does not belong to an exhibitor at this show.", dialogText(d));
			press(d, DialogInterface.BUTTON_POSITIVE);
			assertTrue(scanner.isFinishing());
			assertNull(shadowOf(scanner).getNextStartedActivity());
		}
	}

	@Test
	public void extraInfoTileListsRowsAndOpensEachKind() throws Exception {
		// The extra-info lists download in the background, so the test waits for the expected row
		// counts of travel, Hotels and guide.
		DashboardAdditionalItemDownloadManager items = DashboardAdditionalItemDownloadManager.getInstance();
		waitFor("tile lists", () -> items.getListItemLabels("travel").size() == 3 && items.getListItemLabels("Hotels").size() == 2
				&& items.getListItemLabels("guide").size() == 1);
		Intent tile = intent(DashboardAdditionalItemActivity.class).putExtra("HOME_TITLE", "Travel").putExtra("IDENTIFIER", "travel");
		DashboardAdditionalItemActivity a = open(DashboardAdditionalItemActivity.class, tile);
		assertEquals("Travel", a.getSupportActionBar().getTitle());
		ListView list = (ListView) a.findViewById(R.id.additional_item_list_view);
		// Rows appear in list order: a link, a PDF, then a nested list.
		assertEquals("Getting there | Venue Guide | Hotels | ", texts(list));
		assertEquals(View.GONE, a.findViewById(R.id.no_infos_label).getVisibility());

		// A link opens the web viewer.
		Intent web = tapRow(a, list, R.id.additional_item_TextView, "Getting there");
		assertEquals(OpenWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(FILES + "travel.html", web.getStringExtra("URL"));
		assertEquals("Getting there", web.getStringExtra("TITLE"));

		// A PDF opens the PDF viewer on its address.
		Intent pdf = tapRow(a, list, R.id.additional_item_TextView, "Venue Guide");
		assertEquals(OpenPDFActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals(Uri.parse(FILES + "docs/guide.pdf"), pdf.getData());
		// Without downloading, the viewer gets only the remote address and no pathInSD.
		assertNull(pdf.getStringExtra("pathInSD"));

		// With "download PDF" on, it is saved to storage first and opened from there.
		MenuBuilder menu = new MenuBuilder(a);
		// A bare MenuBuilder lets the test run the activity's menu callbacks directly.
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.download_pdf_menu_item).isVisible());
		a.onOptionsItemSelected(menu.findItem(R.id.download_pdf_menu_item));
		// Row 1 is Venue Guide. The download runs in the background, so the test waits until an
		// activity has been started.
		list.performItemClick(rows(list).get(1), 1, 1);
		waitFor("download", () -> shadowOf(a).peekNextStartedActivity() != null);
		pdf = shadowOf(a).getNextStartedActivity();
		File saved = new File(pdf.getStringExtra("pathInSD"));
		// The saved file is named from the row's label plus .pdf, and its first five bytes are the
		// PDF header.
		assertEquals("Venue Guide.pdf", saved.getName());
		assertEquals("%PDF-", new String(Files.readAllBytes(saved.toPath()), 0, 5, "US-ASCII"));
		// Counting server requests before and after a second tap shows the saved copy is reused
		// with no new download.
		int downloads = server.requests().size();
		list.performItemClick(rows(list).get(1), 1, 1);
		assertEquals(saved.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("pathInSD"));
		assertEquals(downloads, server.requests().size());

		// A .json row opens its own list; an address row there opens the address page.
		Intent nested = tapRow(a, list, R.id.additional_item_TextView, "Hotels");
		DashboardAdditionalItemActivity hotels = open(DashboardAdditionalItemActivity.class, nested);
		assertEquals("Hotels", hotels.getSupportActionBar().getTitle());
		ListView hotelList = (ListView) hotels.findViewById(R.id.additional_item_list_view);
		assertEquals("Lakeside Grand Hotel | Harbor Inn | ", texts(hotelList));
		Intent address = tapRow(hotels, hotelList, R.id.additional_item_TextView, "Lakeside Grand Hotel");
		assertEquals("file:///android_asset/address.html", address.getStringExtra("URL"));
		OpenWebViewActivity page = open(OpenWebViewActivity.class, address);
		WebView view = (WebView) page.findViewById(R.id.webView_attendee_content);
		assertEquals("file:///android_asset/address.html", shadowOf(view).getLastLoadedUrl());
		// The asset page must define the function the viewer calls with the hotel's name, street
		// and city lines and 1 as the online argument.
		String html = new String(a.getAssets().open("address.html").readAllBytes(), "UTF-8");
		assertTrue(html.contains("function setAddress(name, street, city, online)"));
		// once loaded, the page gets the address
		assertEquals("setAddress(\"Lakeside Grand Hotel\",\"301 E North Water St\",\"Chicago, IL 60601\",1)",
				shadowOf(view).getLastEvaluatedJavascript());

		// A tile with a single row opens it directly.
		DashboardAdditionalItemActivity guide = open(DashboardAdditionalItemActivity.class,
				intent(DashboardAdditionalItemActivity.class).putExtra("HOME_TITLE", "Show Guide").putExtra("IDENTIFIER", "guide"));
		// The guide tile's only row is a PDF, so the activity starts the PDF viewer straight away
		// and finishes.
		assertEquals(Uri.parse(FILES + "docs/guide.pdf"), shadowOf(guide).getNextStartedActivity().getData());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void webViewerLoadsTheUrlDialsTelLinksAndClosesWithoutOne() {
		OpenWebViewActivity a = open(OpenWebViewActivity.class,
				intent(OpenWebViewActivity.class).putExtra("URL", FILES + "travel.html").putExtra("TITLE", "Getting there"));
		WebView view = (WebView) a.findViewById(R.id.webView_attendee_content);
		assertEquals(FILES + "travel.html", shadowOf(view).getLastLoadedUrl());
		// Simulates a full load through the chrome client before the title is checked.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals("Getting there", a.getSupportActionBar().getTitle());

		// tel: links return true and start a dial intent with the same URI. Other links load in
		// the same view.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:2175550101"));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:2175550101"), dial.getData());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, FILES + "about_A.html");
		assertEquals(FILES + "about_A.html", shadowOf(view).getLastLoadedUrl());

		// With no URL extra, the viewer shows the error toast and finishes.
		OpenWebViewActivity none = open(OpenWebViewActivity.class, intent(OpenWebViewActivity.class));
		assertEquals("This page could not be opened.", toast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void pdfViewerDownloadsWithAGetShowsThePagesAndZooms() {
		Intent row = intent(OpenPDFActivity.class).setDataAndType(Uri.parse(FILES + "docs/guide.pdf"), "application/pdf");
		OpenPDFActivity a = open(OpenPDFActivity.class, row);
		// The PDF is fetched in the background; the pages are ready once a PagesView is in the
		// tree.
		waitFor("pages", () -> !all(a.getWindow().getDecorView(), PagesView.class).isEmpty());
		assertTrue(server.requests().contains("GET /files/1001/docs/guide.pdf"));
		assertFalse(server.requests().contains("POST /files/1001/docs/guide.pdf"));
		// A wait on an always-true condition gives layout a turn, so the view has its size before
		// zooming.
		waitFor("layout", () -> true);
		PagesView pages = all(a.getWindow().getDecorView(), PagesView.class).get(0);
		// ImageButtons in tree order: the test uses index 0 to zoom out and index 1 to zoom in.
		List<ImageButton> zoom = all(a.getWindow().getDecorView(), ImageButton.class);

		// Zoom in, then drag to the end: one 612 x 792 pt page, 1.5 times the view's width.
		zoom.get(1).performClick();
		// Zooming in alone already moves the scroll off the top-left corner.
		assertTrue(pages.getScrollX() > 0 && pages.getScrollY() > 0);
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
		// Drags far past the end so the scroll stops at the bottom limit.
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, -5000, 0));
		// Content height in pixels: the 792 pt page scaled by the zoomed width over 612 pt, plus
		// 8. A 480 px wide view gives 792*720/612 + 8 ≈ 939.8, so with an 800 px view the bottom
		// scroll is 939 - 800 = 139.
		float content = 792 * (pages.getWidth() * 1.5f) / 612 + 8;
		assertEquals((int) content - pages.getHeight(), pages.getScrollY());
		// Zoom out: the page fits the view again.
		zoom.get(0).performClick();
		assertEquals(0, pages.getScrollX());
		assertEquals(0, pages.getScrollY());
		// Drawing renders the page through PdfBox, whose fonts come from the app's assets.
		pages.draw(new Canvas(Bitmap.createBitmap(pages.getWidth(), pages.getHeight(), Bitmap.Config.ARGB_8888)));

		// A file that is not a PDF: the error toast, and the viewer closes.
		OpenPDFActivity bad = open(OpenPDFActivity.class,
				intent(OpenPDFActivity.class).setDataAndType(Uri.parse(FILES + "travel.html"), "application/pdf"));
		// An HTML file served as a PDF makes the load fail: the toast shows and the viewer
		// finishes.
		waitFor("error", () -> bad.isFinishing());
		assertEquals("Pdf download error", toast());
	}
}
