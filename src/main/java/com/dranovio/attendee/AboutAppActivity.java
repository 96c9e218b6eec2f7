/*
 * Shows the app version, a feedback e-mail action and a rotating sponsor banner, and opens a debug
 * dialog after five quick taps. onCreate builds the version text once, and onTouchEvent reuses it
 * in the dialog. onResume calls updateSponsor, which either shows a single banner through
 * displayBanner or starts a Timer whose task posts banner refreshes to the image view's UI thread.
 * onPause cancels that timer and dismisses the dialog, so each onResume starts from a clean state.
 * The tap counter and its time window live in fields that persist between touch events.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.CSAttendeeSQL;
import com.dranovio.attendee.util.AnalyticUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.AlertDialog;

public class AboutAppActivity extends CSAMenuActivity {

    /**
     * Tinted in onCreate; tapping it presumably reaches emailFeedback through the layout's click
     * handler.
     */
    Button emailFbButton;
    /**
     * Non-null only while banners rotate: created in updateSponsor when there is more than one
     * sponsor, then cancelled and cleared in onPause so the next onResume can create a fresh one.
     */
    private Timer timer;
    /**
     * Built in onCreate as the version_number string, a dash and the build's version code. For
     * example, "2.1" with code 45 gives "2.1-45".
     */
    private StringBuilder version;
    /**
     * Kept so onPause can dismiss a dialog that is still showing.
     */
    private AlertDialog debugDialog;

    private FadeInNetworkImageView adImageView = null;
    /**
     * Replaced on every updateSponsor call and cleared in onPause; the timer task posts whatever
     * instance is current.
     */
    private Runnable sponsorRefresher = null;

    /**
     * Taps counted inside the current three-second window that starts at startMillis; zero means
     * no window has started yet.
     */
    private int count = 0;
    private long startMillis = 0;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_app);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setLogo(R.drawable.icon);
        if (getIntent().getStringExtra("HOME_TITLE") != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE"));
        }
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        emailFbButton = (Button) findViewById(R.id.email_feedback_button);
        // MULTIPLY blends the toolbar colour into the button's existing background drawable rather
        // than replacing it.
        emailFbButton.getBackground().setColorFilter(getResources().getColor(R.color.toolbarBackgroundColor), PorterDuff.Mode.MULTIPLY);

        // Casts the application context, so it relies on the application class being AttendeeApp.
        int versionCode = ((AttendeeApp) AttendeeApp.getContext()).getVersionCode();

        version = new StringBuilder(getString(R.string.version_number)).append('-')
                .append(versionCode);

        adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageView);

        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        versionTextView.setText(version);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventaction = event.getAction();
        boolean checkTouch = false;
        switch (eventaction) {
            case MotionEvent.ACTION_UP:
                // Only ACTION_UP reports the touch as handled; every other action falls through
                // and returns false.
                checkTouch = true;
                long time = System.currentTimeMillis();
                // if it's the first time, or if it's been more than 3 seconds since initial press
                if (startMillis == 0 || (time - startMillis > 3000)) {
                    startMillis = time;
                    count = 1;
                }
                // it's not the first press, and it's been less than 3 seconds since the first
                else {
                    count++;
                }
                // Taps at 0, 1000, 1500, 2000 and 2800 ms all fall inside one window, so count
                // reaches 5 and the dialog opens. A later tap at 3200 ms starts a new window at
                // count 1. Because the test is equality, a sixth tap inside the same window does
                // not reopen the dialog.
                if (count == 5) {

                    String server[] = getResources().getString(R.string.webServiceURL).split("/");
                    if (!TextUtils.isEmpty(server[2]) & server != null) {
                        // The dialog appears only when the configured host differs from this
                        // hard-coded host name.
                        if (!server[2].equals("www.dranovio.com")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Debug Info");
                            // Not cancelable, so it closes only through the OK button, whose null
                            // listener just dismisses it.
                            builder.setCancelable(false);
                            builder.setMessage("App Version : " + version + "\nDatabase Version : " + CSAttendeeSQL.getDatabaseVersion() + "\nServer : " + server[2]);
                            builder.setPositiveButton("OK", null);
                            debugDialog = builder.create();
                            debugDialog.show();
                        }
                    }
                }
        }
        return checkTouch; // processed


    }

    /**
     * Opens an e-mail chooser with the app name and version, Attendee name,
     * registration id, Device platform version, Device Manufacture & Brand.
     */
    public void emailFeedback(View emailFeedbackButton) {

        // The body is HTML put together from label resources and runtime values; a null attendee
        // name or token becomes an empty string, so the text "null" never appears.
        StringBuilder mailDetails = new StringBuilder();
        mailDetails.append(getString(R.string.about_app_html_message_start));
        mailDetails.append(getString(R.string.about_app_name_label) +
                            getString(R.string.app_name))
                .append(getString(R.string.about_app_version_number_label) +
                    getString(R.string.version_number))
                .append(getString(R.string.about_app_device_name_label) + (AttendeeApp.getAttendeeName() != null ? AttendeeApp.getAttendeeName(): ""))
                .append(getString(R.string.about_app_registration_id_label) + (AttendeeApp.getAuthenticationToken() != null ? AttendeeApp.getAuthenticationToken() : ""))
                .append(getString(R.string.about_app_platform_version_label) + Build.VERSION.SDK)
                .append(getString(R.string.about_app_manufacturer_label) + Build.MANUFACTURER)
                .append(getString(R.string.about_app_brand_label) + Build.BRAND +
                    getString(R.string.about_app_html_message_end));

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // EXTRA_EMAIL expects an array of addresses, even when there is only one recipient.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                SettingsManager.getInstance().getFeedbackEmail()
        });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
        // Html.fromHtml turns the markup into styled text, so mail apps receive the body as
        // text/plain instead of raw tags.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mailDetails.toString()));
        emailIntent.setType("text/plain");

        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback_label)));

    }

    @Override
    public void onResume() {
        // The banner is set up before the superclass resumes.
        updateSponsor();
        super.onResume();
    }

    private void updateSponsor() {
        // Fills the inherited displayedSponsor field; a null result hides the banner.
        displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
        if (displayedSponsor != null) {
            // Rotation between multiple Sponsors is
            // implemented using Timer and TimerTask.
            sponsorRefresher = new Runnable() {
                public void run() {
                    displayedSponsor = SponsorsManager.getInstance()
                            .getNextSponsor();
                    displayBanner();
                }
            };

            // TimerTask runs on the timer's background thread, so it posts the refresh to the
            // view's thread, where view changes are allowed.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    adImageView.post(sponsorRefresher);
                }
            };
            // With more than one sponsor, a timer runs the task straight away (delay 0) and then
            // every banner_rotation_duration milliseconds. The null check stops a second timer
            // from starting while one already exists.
            if (SponsorsManager.getInstance().getSponsorCount() > 1) {
                if (timer == null) {
                    // Set the schedule function and rate
                    timer = new Timer();
                    timer.schedule(task, 0, getResources().getInteger(
                            R.integer.banner_rotation_duration));
                }
            } else {
                // A single sponsor is shown once and no timer is created.
                displayBanner();
            }
        } else
            adImageView.setVisibility(View.GONE);

    }

    /**
     * Loads the sponsor's server image through the shared image loader and sets the banner image
     * as the fallback if loading fails; with no sponsor, the view is hidden.
     */
    private void displayBanner() {

        if (displayedSponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            adImageView.setImageUrl(
                    displayedSponsor.getServerLocation(),
                    AttendeeApp.getImageLoader());

            adImageView.setErrorImage(displayedSponsor.getBannerImage());
        } else
            adImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Clearing the refresher and cancelling the timer together stop rotation while the
        // activity is not in the foreground.
        sponsorRefresher = null;
        if(debugDialog != null){
            debugDialog.dismiss();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    @Override
    public void dataUpdateDidFinish(String notificationKey) {
    }

    /**
     * Settings opens over this screen, Home also finishes this activity, and scan starts
     * CaptureActivity with the item title as its heading.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.settings_menu_item:
                i = new Intent(this, SettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case R.id.home_menu_item:
                i = new Intent(this, DashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                break;
            case R.id.scan_exhibitors_menu_item:
                i = new Intent(this, CaptureActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("HOME_TITLE", item.getTitle());
                startActivityForResult(i, 0);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (AttendeeApp.isUserAuthenticated()) {
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        }
        menu.findItem(R.id.home_menu_item).setVisible(true);

        if (getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA) && AttendeeApp.isUserAuthenticated() && AttendeeApp.isMyExhibitorEnabled()) {
            menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        }
        return true;
    }

    @Override
    protected void onStart() {
        // Records a screen view each time the activity becomes visible.
        AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.about_app_track_screen));
        super.onStart();
    }
}
