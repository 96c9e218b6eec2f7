/*
 * Shows a show's title and description in a WebView, a button linking to the show's URL and the
 * same rotating sponsor banner as the other menu screens. onCreate reads comma-separated show
 * codes from SettingsManager and looks up each code's description in the "Settings" shared
 * preferences. When that text is empty, it uses the URL at the same index in getAboutShowURLs, and
 * both values go to UIUtil.setupWebView. With several codes, an action-bar spinner replaces the
 * title and loads the chosen show's description again on each selection. onResume and onPause
 * start and stop the Timer that posts banner refreshes onto the image view.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.widget.Button;

@SuppressLint("SetJavaScriptEnabled")
public class AboutShowActivity extends CSAMenuActivity {

    /************************************************************************
     *  Html Content  *
     ***********************************************************************/
    private static final String HTML_START_TAG = "<html><body>";
    private static final String HTML_END_TAG = "</body></html>";
    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "UTF-8";
    private WebViewClient mWebviewClient;

    private Timer timer;
    private FadeInNetworkImageView adImageView = null;
    private Runnable sponsorRefresher = null;
    /**
     * One index serves both showCodesList and the array from getAboutShowURLs, so the two must be
     * in the same order.
     */
    private int selectedPostion;
    private String eventDescURL;
    /**
     * Inline description text; when it is empty, setupWebView gets eventDescURL instead.
     */
    private String eventDescText;
    /**
     * The "Settings" preference file, also read by onPrepareOptionsMenu and onClickAccessApp.
     */
    SharedPreferences preferences;
    List<String> showCodesList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_show);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        if (getIntent().getStringExtra("HOME_TITLE") != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE"));
        }
        getSupportActionBar().setLogo(R.drawable.icon);

        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);


        WebView aboutShowWebView;
        TextView aboutTitleTextView;
        Button showappTextView;
        aboutShowWebView = (WebView) findViewById(R.id.about_show_description_web_view);
        aboutTitleTextView = (TextView) findViewById(R.id.about_show_title_text_view);
        showappTextView = (Button) findViewById(R.id.access_show_text_view);

        adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageView);

        // for java script enabled
        aboutShowWebView.getSettings().setJavaScriptEnabled(true);
        // The same preference file is opened again below as settings, so both names point at the
        // same stored values.
        preferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (SettingsManager.getInstance().getValidShowCodes() != null) {
            // For example, "A,B" gives two codes and a spinner, while "A" gives one code and
            // leaves the plain title.
            String showCodesArray[] = SettingsManager.getInstance().getValidShowCodes().split(",");
            List<String> showCodesDescList = new ArrayList<String>();
            showCodesList.addAll(Arrays.asList(showCodesArray));

            if (showCodesArray.length > 1) {

                //Setting the Show Event Description
                SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                for (String showCodes : showCodesList) {
                    // Each spinner label is stored under "showCodeDesc_" plus the code; a missing
                    // label shows as an empty entry.
                    showCodesDescList.add(settings.getString("showCodeDesc_" + showCodes, ""));
                }
                View customNav = LayoutInflater.from(this).inflate(R.layout.colocation_view, null);
                IcsSpinner collocatedSpinner = (IcsSpinner) customNav.findViewById(R.id.colocationspinner);

                // Labels are added in the same order as showCodesList, so a spinner position maps
                // straight to a code and to its URL.
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.sherlock_spinner_item, showCodesDescList.toArray(new String[showCodesDescList.size()]));
                adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                collocatedSpinner.setSelection(showCodesList.size());
                // A selection stores the position and shows that show's description text.
                collocatedSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
                        selectedPostion = position;

                        // Looks up the description stored under "showDescription_" plus the
                        // selected code, then falls back to the URL at the same position when that
                        // text is empty.
                        eventDescText = preferences.getString("showDescription_" + showCodesList.get(selectedPostion), "");
                        if (TextUtils.isEmpty(eventDescText)) {
                            eventDescURL = SettingsManager.getInstance().getAboutShowURLs()[selectedPostion];
                        }
                        UIUtil.setupWebView(aboutShowWebView, eventDescText, eventDescURL);
                    }

                    @Override
                    public void onNothingSelected(IcsAdapterView<?> parent) {
                    }
                });
                collocatedSpinner.setAdapter(adapter);
                // The spinner view takes the place of the action-bar title, so the title display
                // is turned off.
                getSupportActionBar().setCustomView(customNav);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } else {
                // With a single code there is no spinner, and the first code and first URL are
                // used.
                selectedPostion = 0;
                eventDescText = preferences.getString("showDescription_" + showCodesList.get(selectedPostion), "");
                if (TextUtils.isEmpty(eventDescText)) {
                    eventDescURL = SettingsManager.getInstance().getAboutShowURLs()[selectedPostion];
                }
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
        } else {
            selectedPostion = 0;
            // Without configured codes, the key has no code suffix and the first URL serves as the
            // fallback.
            eventDescText = preferences.getString("showDescription_", "");
            if (TextUtils.isEmpty(eventDescText)) {
                eventDescURL = SettingsManager.getInstance().getAboutShowURLs()[selectedPostion];
            }
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // Initial load of the description; later spinner selections call setupWebView again with
        // the new values.
        UIUtil.setupWebView(aboutShowWebView, eventDescText, eventDescURL);

        // Uses the stored show title, or the default label when none has been saved.
        aboutTitleTextView.setText(preferences.getString("showTitle", getString(R.string.about_show_default_label)));
        // The access button is hidden when no show URL is stored; otherwise it shows the
        // underlined access label.
        if (TextUtils.isEmpty(preferences.getString("showUrl", "")))
            showappTextView.setVisibility(View.GONE);
        else
            showappTextView.setText(Html.fromHtml("<html><body><u>"
                    + getResources().getString(R.string.access_show_app_title)
                    + "</u></body></html>"));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (AttendeeApp.isUserAuthenticated()) {
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        }
        menu.findItem(R.id.home_menu_item).setVisible(true);
        // The exhibitor flag comes from the stored preferences; scanning also needs a camera and a
        // signed-in user.
        boolean myExhibitorsOn= preferences.getBoolean("myExhibitorsEnabled", false);
        if (getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA) && myExhibitorsOn && AttendeeApp.isUserAuthenticated()) {
            menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        }
        return true;
    }

    @SuppressLint("NewApi")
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
    public void dataUpdateDidFinish(String notificationKey) {
    }

    /**
     * Same rotation logic as the about-app screen. One sponsor is shown once, several start a
     * timer that posts refreshes to the UI thread, and none hides the banner.
     */
    private void updateSponsor() {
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

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    adImageView.post(sponsorRefresher);
                }
            };
            // The timer fires at once and then every banner_rotation_duration milliseconds, and a
            // second timer is not started while one exists.
            if (SponsorsManager.getInstance().getSponsorCount() > 1) {
                if (timer == null) {
                    // Set the schedule function and rate
                    timer = new Timer();
                    timer.schedule(task, 0, getResources().getInteger(
                            R.integer.banner_rotation_duration));
                }
            } else {
                displayBanner();
            }
        } else
            adImageView.setVisibility(View.GONE);

    }


    /**
     * Sets the sponsor's server image through the shared loader, with its banner image as the
     * fallback when loading fails.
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
    public void onResume() {
        // Sets up the banner before the superclass resumes.
        updateSponsor();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops rotation until the next onResume calls updateSponsor again.
        sponsorRefresher = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    /**
     * Opens the stored show URL with ACTION_VIEW so the system can choose the app that handles it;
     * the button is visible only when that URL is non-empty.
     */
    public void onClickAccessApp(View accessAppButton) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getString("showUrl", "")));
        startActivity(browseIntent);
    }

    @Override
    protected void onStart() {
        // Records a screen view each time the activity becomes visible.
        AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.about_show_track_screen));
        super.onStart();
    }
}
