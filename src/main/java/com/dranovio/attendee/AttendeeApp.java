/*
 * Holds process-wide static state for the app. onCreate saves the Application as the shared
 * Context, builds the date formatters, loads the saved token and name, initializes the managers,
 * starts DataUpdater, installs an analytics crash reporter and counts the launch. Most accessors
 * read and write the "Settings" SharedPreferences file with a synchronous commit, so preferences
 * survive restarts. The Volley queue and image loader are created on first use. onCreate must run
 * before any static accessor, because they all use the saved context.
 */
package com.dranovio.attendee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dranovio.attendee.ui.BitmapLruImageCache;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.AnalyticsExceptionParser;
import com.dranovio.attendee.util.GCMUtils;
import com.dranovio.attendee.webservices.DataUpdater;
import com.google.android.gms.analytics.ExceptionReporter;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.holoeverywhere.app.Application;

/*
 * This is our major singleton class. It has a central place to manage app preferences and any other state we may want to use
 */
public class AttendeeApp extends Application {

    /**
     * Set in onCreate. Every accessor that touches preferences, connectivity or broadcasts
     * dereferences it, so calling one earlier throws a NullPointerException.
     */
    private static Context context;
    /**
     * Loaded from the "token" preference in onCreate and updated by setAuthenticationToken;
     * getAuthenticationToken returns this field rather than reading preferences.
     */
    private static String authToken;
    /**
     * Like the fields up to attendeeName, this one is assigned by its setter, but the matching
     * getter reads the stored preference, not the field.
     */
    private static String tempAuthToken;
    private static String attendeeEventId;
    private static String attendeePhoneNum;
    private static String attendeeEmail;
    private static String attendeeName;
    /**
     * Kept only in memory and never persisted, so it starts false in each new process.
     */
    private static boolean isApplicationInForeground;
    /**
     * Starts false in each process and is not reloaded from the "exprsBarCode" preference in
     * onCreate.
     */
    private static boolean expressBarCodeStatus = false;

    /**
     * All seven formatters come from Android's locale-aware factories in onCreate. The display and
     * non-display sets are built the same way, and setUpDateTimeFormatters gives all seven the
     * same zone. DateFormat objects are not thread-safe, so the format methods below are
     * synchronized.
     */
    private static DateFormat longDateFormatter;
    private static DateFormat mediumDateFormatter;
    private static DateFormat timeFormatter;
    private static DateFormat longDisplayDateFormatter;
    private static DateFormat mediumDisplayDateFormatter;
    private static DateFormat displayTimeFormatter;
    private static DateFormat dateFormatter;

    /**
     * Holds the DataUpdater singleton that onCreate starts.
     */
    static DataUpdater dataUpdater;

    /**
     * Both are created lazily by their getters and reused afterwards; the image loader shares this
     * queue.
     */
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    public static Context getContext() {
        return context;
    }

    public static boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no ConnectivityManager or no active network; otherwise the
        // active network must be both available and connected.
        return !(conMgr == null || conMgr.getActiveNetworkInfo() == null) && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected();
    }

    public static boolean isUserAuthenticated() {
        // True when a token exists and the verification code is null, empty or exactly "verified".
        // For example, token "abc" with code "1234" gives false, and the same token with code null
        // gives true.
        return (getAuthenticationToken() != null && (TextUtils.isEmpty(getVerficationCode()) || getVerficationCode().equals("verified")));
    }

    public static String getAuthenticationToken() {
        return authToken;
    }

    public static void setAuthenticationToken(String value) {
        // The field is assigned before updateGCMRegId runs, so getAuthenticationToken already
        // returns the new value during that call.
        authToken = value;
        GCMUtils.updateGCMRegId(AttendeeApp.getContext());
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("token", authToken);
        // commit writes to disk synchronously on the calling thread; its boolean result is ignored
        // here and in the other setters.
        editor.commit();
    }

    public static String getAttendeeEventId() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // Reads the stored value, so it returns null until setAttendeeEventId has been called in
        // some run.
        return settings.getString("attendeeEventId", null);
    }

    public static void setAttendeeEventId(String value) {
        attendeeEventId = value;
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("attendeeEventId", attendeeEventId);
        editor.commit();
    }

    public static String getTemporaryAuthenticationToken() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getString("tempToken", null);
    }

    public static void setTemporaryAuthenticationToken(String value) {
        tempAuthToken = value;
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        // trim() is called on the argument, so passing null throws a NullPointerException; the
        // same holds for the email, phone, reset code, last name and device ID setters.
        editor.putString("tempToken", tempAuthToken.trim());
        editor.commit();
    }

    public static String getAttendeeName() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getString("attendeeName", null);
    }

    public static void setAttendeeEmail(String email) {
        attendeeEmail = email;
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("email", attendeeEmail.trim());
        editor.commit();
    }

    public static String getAttendeeEmail() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getString("email", null);
    }

    public static void setAttendeePhoneNumber(String value) {
        attendeePhoneNum = value;
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);

        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("phone", attendeePhoneNum.trim());
        editor.commit();
    }

    public static String getAttendeePhoneNumber() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getString("phone", null);
    }

    public static void setPasswordResetCode(String resetCode) {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("resetCode", resetCode.trim());
        editor.commit();
    }

    public static String getPasswordResetCode() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getString("resetCode", null);
    }

    public static int getAppLaunchCount() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // The default of 1 applies only if onCreate has never stored a count. onCreate reads 0 on
        // the first launch and stores 1, then stores 2 on the second launch, and so on.
        return settings.getInt("launchCount", 1);
    }

    public static void setAttendeeName(String name) {
        attendeeName = name;
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("attendeeName", attendeeName);
        editor.commit();
    }

    public static Date gmtDateFromAppDate(Date date) {
        long originalDateMillis = date.getTime();
        // Uses the offset of the AttendeeCalendar zone at that instant, so daylight time is
        // handled. With an offset of -18,000,000 ms (minus five hours), the returned Date is five
        // hours later than the input.
        int offset = AttendeeCalendar.getTimeZone().getOffset(originalDateMillis);
        return (new Date(originalDateMillis - offset));
    }

    public static String getShowTimeZone() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // Falls back to "US/Central" when nothing is stored; no method in this class writes
        // "timeZone".
        return settings.getString("timeZone", "US/Central");
    }

    public static String getShowTimeZoneForDisplay(Date eventStartDate) {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // Java's TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown
        // stored ID yields a GMT name rather than an error.
        TimeZone tz = TimeZone.getTimeZone(settings.getString("timeZone", "US/Central"));
        String tzStr = "";
        try {
            // Whether eventStartDate falls in daylight time picks the daylight or standard short
            // name. Any exception, such as one from a null date, is swallowed and an empty string
            // is returned.
            tzStr = tz.getDisplayName(tz.inDaylightTime(eventStartDate), TimeZone.SHORT);
        } catch (Exception ignored) {
        }
        return tzStr;
    }

    public static boolean isNPSEnabled() {
        // Opens the same "Settings" file with mode 0 (MODE_PRIVATE), not MODE_MULTI_PROCESS as
        // most accessors do; the showcase flag defaults to true.
        SharedPreferences sp = context.getSharedPreferences("Settings", 0);
        boolean enable = sp.getBoolean("newProductShowcaseEnable", true);
        return enable;
    }

    public static void setNPSEnable(boolean status) {
        SharedPreferences sp = context.getSharedPreferences("Settings", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("newProductShowcaseEnable", status);
        editor.commit();
    }

    public static void setProductMoreInfoEnable(boolean status) {
        SharedPreferences sp = context.getSharedPreferences("Settings", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("productMoreInformation", status);
        editor.commit();
    }

    public static boolean isProductMoreInfoEnable() {
        SharedPreferences sp = context.getSharedPreferences("Settings", 0);
        // Defaults to false until setProductMoreInfoEnable stores a value.
        boolean enable = sp.getBoolean("productMoreInformation", false);
        return enable;
    }

    public static boolean isApplicationInForeground() {
        return isApplicationInForeground;
    }

    public static void setApplicationInForeground(boolean isApplicationInForeground) {
        // Set by callers elsewhere; nothing in this class updates it from lifecycle callbacks.
        AttendeeApp.isApplicationInForeground = isApplicationInForeground;
    }

    public static synchronized String formatLongDisplayDate(Date date) {
        // Each synchronized static format method locks on the class, so the seven methods share
        // one lock. Calling one before onCreate throws because the formatter is still null.
        return longDisplayDateFormatter.format(date);
    }

    public static synchronized String formatStandardDate(Date date) {
        return dateFormatter.format(date);
    }

    public static synchronized String formatMediumDisplayDate(Date date) {
        return mediumDisplayDateFormatter.format(date);
    }

    public static synchronized String formatDisplayTime(Date date) {
        return displayTimeFormatter.format(date);
    }

    public static synchronized String formatLongDate(Date date) {
        return longDateFormatter.format(date);
    }

    public static synchronized String formatMediumDate(Date date) {
        return mediumDateFormatter.format(date);
    }

    public static synchronized String formatTime(Date date) {
        return timeFormatter.format(date);
    }

    public static void sendNotification(Intent intent) {
        // LocalBroadcastManager delivers only within this process, to receivers registered through
        // addObserver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void addObserver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void removeObserver(BroadcastReceiver receiver) {
        // Pairs with addObserver; call it with the same receiver instance.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super.onCreate and before the managers and DataUpdater run, so the
        // static accessors work for everything started below.
        context = this;
        // Set the date and time formats
        longDateFormatter = android.text.format.DateFormat.getLongDateFormat(this);
        mediumDateFormatter = android.text.format.DateFormat.getMediumDateFormat(this);
        timeFormatter = android.text.format.DateFormat.getTimeFormat(this);

        longDisplayDateFormatter = android.text.format.DateFormat.getLongDateFormat(this);
        mediumDisplayDateFormatter = android.text.format.DateFormat.getMediumDateFormat(this);
        displayTimeFormatter = android.text.format.DateFormat.getTimeFormat(this);

        dateFormatter = android.text.format.DateFormat.getDateFormat(this);

        // Mode 0 here opens the same "Settings" file used by the MODE_MULTI_PROCESS accessors.
        final SharedPreferences settings = getSharedPreferences("Settings", 0);
        authToken = settings.getString("token", null);
        // The fallback is the static field's current value, which is null in a fresh process.
        attendeeName = settings.getString("attendeeName", attendeeName);

        // Initialize the managers
        SettingsManager settingsManager = SettingsManager.getInstance();
        // The managers are initialized in this order, all before DataUpdater runs.
        settingsManager.initialize();

        SponsorsManager sponsorsManager = SponsorsManager.getInstance();
        sponsorsManager.initialize();

        StaticMapsManager staticMapsManager = StaticMapsManager.getInstance();
        staticMapsManager.initialize();

        DashboardItemsManager dashboardItemsManager = DashboardItemsManager.getInstance();
        dashboardItemsManager.initialize();

        SocialManager socialManager = SocialManager.getInstance();
        socialManager.initialize();

        // Run the data updater
        dataUpdater = DataUpdater.getInstance();
        // run() is called directly rather than on a new Thread, so it executes on the thread
        // running onCreate.
        dataUpdater.run();

        // Setup handler for uncaught exceptions.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                AnalyticUtil.getAnalyticTracker(context),
                Thread.getDefaultUncaughtExceptionHandler(),
                context
        );

        // Make myHandler the new default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        // The reporter wraps the previous default handler, so uncaught exceptions are still passed
        // on after being sent to analytics. Here it is given an AnalyticsExceptionParser to build
        // the exception description.
        if (myHandler instanceof ExceptionReporter) {
            ExceptionReporter exceptionReporter = (ExceptionReporter) myHandler;
            exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
        }

        final SharedPreferences.Editor editor = settings.edit();
        // Read with a default of 0 and incremented on every process start, not on every activity
        // launch.
        int lch = settings.getInt("launchCount", 0);
        editor.putInt("launchCount", lch + 1);
        editor.commit();

    }

    /**
     * onCreate does not call this, so the formatters use the device default zone until a caller
     * supplies the show's zone.
     */
    public static void setUpDateTimeFormatters(TimeZone timeZone) {
        longDateFormatter.setTimeZone(timeZone);
        mediumDateFormatter.setTimeZone(timeZone);
        timeFormatter.setTimeZone(timeZone);

        longDisplayDateFormatter.setTimeZone(timeZone);
        mediumDisplayDateFormatter.setTimeZone(timeZone);
        displayTimeFormatter.setTimeZone(timeZone);

        dateFormatter.setTimeZone(timeZone);
    }

    public int getVersionCode() {
        // Stays -1 when the package lookup throws NameNotFoundException.
        int versionCode = -1;
        try {
            String packageName = this.getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Stored under "hasDisplayedDemo" and read back by hasDisplayedDemo, which defaults to false.
     */
    public static void SetHasDisplayedDemo(boolean hasDiplayedDemo) {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("hasDisplayedDemo", hasDiplayedDemo);
        editor.commit();
    }

    public static boolean hasDisplayedDemo() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getBoolean("hasDisplayedDemo", false);
    }

    public static boolean isMyExhibitorEnabled() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // No setter for this key exists in this class; it defaults to false, as does
        // "contactMeEnabled" below.
        return settings.getBoolean("myExhibitorsEnabled", false);
    }

    public static boolean isNotificationEnabled() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // Defaults to true, so notifications count as enabled until a false value is stored
        // elsewhere.
        return settings.getBoolean("notification_settings", true);
    }

    public static boolean isContactMEEnabled() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getBoolean("contactMeEnabled", false);
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context on first use and reused afterwards.
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

    public static ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // The in-memory bitmap cache is sized by BitmapLruImageCache's own default.
            mImageLoader = new ImageLoader(getRequestQueue(), new BitmapLruImageCache(BitmapLruImageCache.getDefaultLruCacheSize()));
        }
        return mImageLoader;
    }

    public static void setVerficationCode(String vCode) {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        // Only a non-empty code is trimmed. Android treats putString with null as remove, so a
        // null code deletes the key and isUserAuthenticated then counts the user as verified.
        if (!TextUtils.isEmpty(vCode))
            vCode = vCode.trim();

        editor.putString("verificationCode", vCode);
        editor.commit();
    }

    public static String getVerficationCode() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // Returns null when nothing is stored, which isUserAuthenticated treats like a verified
        // user.
        return settings.getString("verificationCode", null);
    }

    public static void setLastName(String lname) {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastName", lname.trim());
        editor.commit();
    }

    public static String getLastName() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getString("lastName", null);
    }

    public static void setDeviceID(String deviceID) {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("uniqueDeviceId", deviceID.trim());
        editor.commit();
    }

    public static String getDeviceID() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        return settings.getString("uniqueDeviceId", null);
    }

    // Reads from shared preferences whether the verification was acknowledged
    public static boolean hasAcknowledgedVerification() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // Defaults to false until setHasAcknowledgedVerification stores a value.
        return settings.getBoolean("hasAckVerification", false);
    }

    // Stores in shared preferences whether the verification was acknowledged
    public static void setHasAcknowledgedVerification( boolean hasAcknowledged) {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("hasAckVerification", hasAcknowledged);
        editor.commit();
    }

    public static void setSecureLoginEnabled( boolean emailVerficationEnabled) {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        // Stored under "secureLogin", which isSecureLoginEnabled reads.
        editor.putBoolean( "secureLogin", emailVerficationEnabled );
        editor.commit();

    }

    public static boolean isSecureLoginEnabled() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // Defaults to true, so secure login counts as on until false is stored.
        return settings.getBoolean( "secureLogin", true );
    }

    public static void setExpressBarCodeStatus(boolean status){
        // Updates the in-memory field and the "exprsBarCode" preference together, so both getters
        // agree within this process.
        expressBarCodeStatus = status;
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("exprsBarCode", status);
        editor.commit();
    }

    public static boolean isExpressEnabled() {
        final SharedPreferences settings = context.getSharedPreferences("Settings", MODE_MULTI_PROCESS);
        // Reads the stored flag, which, unlike the field, survives a restart.
        return settings.getBoolean("exprsBarCode", false);
    }

    public static boolean getExpressBarCodeStatus(){
        // Returns the in-memory field, which setExpressBarCodeStatus sets together with the
        // stored "exprsBarCode" flag that isExpressEnabled reads.
        return expressBarCodeStatus;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////                                                                                          //////
    //////                                          Persist Settings                                //////
    //////                                                                                          //////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void setScanMode() {
        // Writes to the default shared preferences file, not to "Settings", and always stores true
        // for "preferences_decode_QR".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( "preferences_decode_QR", true );
        editor.commit();
    }

}
