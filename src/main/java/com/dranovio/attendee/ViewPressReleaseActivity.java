/*
 * Lists one exhibitor's press releases and opens a tapped one in a web view screen. onCreate takes
 * the exhibitor uid from the launching intent, looks up the exhibitor and its press releases in
 * the shared ManagedObjectContext, and then shows either an empty-state label or a sorted,
 * clickable list. The exhibitor and sorted list live in fields so the click handler can fill an
 * analytics screen-name template and pass the chosen release's URL and title to
 * OpenWebViewActivity. onStart reports the list screen view, and the menu methods handle settings,
 * home, QR scanning and the up button.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ExhibitorPressRelease;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.util.AnalyticUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewPressReleaseActivity extends CSAMenuActivity {

    private Exhibitor exhibitor;
    private ListView pressReleaseListView;
    /**
     * Sorted before the adapter is attached, so a click position indexes this list in the same
     * order the rows are shown.
     */
    private List<ExhibitorPressRelease> allPressRelease;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.press_release_view);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.icon);

        getSupportActionBar().setTitle("View PressRelease");

        pressReleaseListView = (ListView) findViewById(R.id.press_release_list_view);

        // find exhibitor and press release
        String exhibitorUID = getIntent().getStringExtra("uid");
        ManagedObjectContext context = ManagedObjectContext.getInstance();
        exhibitor = context.findExhibitorByUID(exhibitorUID);
        // An empty result hides the list view and shows the no-press-releases label instead.
        allPressRelease = context.findAllPressReleaseForExhibitor(exhibitor);
        if ( allPressRelease.isEmpty()) {
            ((TextView) findViewById(R.id.no_press_releases_label)).setVisibility(View.VISIBLE);
            pressReleaseListView.setVisibility(View.GONE);
        } else {
            // Orders releases ascending by press release order, returning 0 on ties.
            // Collections.sort is stable, so equal orders keep their fetched sequence. Orders 5,
            // 2, 5, 1 become 1, 2, 5, 5, with the two 5s in their original relative order.
            Collections.sort(allPressRelease, new Comparator<ExhibitorPressRelease>() {
                @Override
                public int compare(ExhibitorPressRelease object1, ExhibitorPressRelease object2) {
                    return object1.getPressReleaseOrder()>object2.getPressReleaseOrder()?1:(object1.getPressReleaseOrder()<object2.getPressReleaseOrder()?-1:0);
                }
            });
            // Each row's R.id.press_release_title view shows the item's toString(), so what
            // appears depends on ExhibitorPressRelease's implementation.
            pressReleaseListView.setAdapter(new ArrayAdapter(ViewPressReleaseActivity.this, R.layout.press_release_list_item,R.id.press_release_title, allPressRelease));
            pressReleaseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ExhibitorPressRelease selectedPressRelease = allPressRelease.get(position);

                    String prsURL = selectedPressRelease.getPressReleaseURL();

                    // Each replace swaps every occurrence of one parenthesised token in the
                    // template. For example, a template containing "(name)" gets the exhibitor's
                    // name there.
                    String trackScreen = ViewPressReleaseActivity.this.getString(R.string.press_release_view_track_screen);
                    trackScreen = trackScreen.replace("(org_id)", exhibitor.getUID());
                    // String.replace rejects a null replacement, so an absent authentication token
                    // is replaced with an empty string.
                    trackScreen = trackScreen.replace("(reg_uid)", AttendeeApp.getAuthenticationToken() != null ? AttendeeApp.getAuthenticationToken() : "");
                    trackScreen = trackScreen.replace("(name)", exhibitor.getName());
                    trackScreen = trackScreen.replace("(exh_url_ident)", selectedPressRelease.getPressReleaseID());
                    trackScreen = trackScreen.replace("(content_name)", selectedPressRelease.getPressReleaseTitle());
                    // Recorded when the row is tapped, before the web view screen is launched.
                    AnalyticUtil.sendScreenView(getEasyTracker(), trackScreen);

                    Intent openPressReleaseIntent = new Intent(ViewPressReleaseActivity.this.getApplicationContext(), OpenWebViewActivity.class);
                    // Forwards the uid this screen was started with, alongside the release's URL
                    // and title, as extras under the keys OpenWebViewActivity reads.
                    openPressReleaseIntent.putExtra("uid", getIntent().getStringExtra("uid"));
                    openPressReleaseIntent.putExtra("URL", prsURL);
                    openPressReleaseIntent.putExtra("TITLE", selectedPressRelease.getPressReleaseTitle());
                    startActivity(openPressReleaseIntent);
                }
            });
        }
    }

    /**
     * No-op: the press release list is read once in onCreate and is not refreshed on data-update
     * notifications.
     */
    @Override
    public void dataUpdateDidFinish(String notificationKey) {

    }

    @Override
    protected void onStart() {
        // Called on every start, so returning from an opened release records the list screen view
        // again.
        AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.press_release_list_track_screen));
        super.onStart();
    }

    /************************************************
     ***               Menu Methods               ***
     ************************************************/

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs the superclass preparation first, then forces the settings and home entries
        // visible.
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.settings_menu_item).setVisible(true);
        menu.findItem(R.id.home_menu_item).setVisible(true);

        // Scan QR code
        PackageManager pm = getPackageManager();
        // Only a device reporting a camera gets the scan entry shown; without one its visibility
        // stays unchanged.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        }

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // All branches set NEW_TASK with CLEAR_TOP, so reaching an activity already in the task
        // clears whatever sits above it.
        switch (item.getItemId()) {
            case R.id.settings_menu_item:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.home_menu_item:
                intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // The dashboard replaces this screen rather than stacking on it.
                finish();
                break;
            case R.id.scan_exhibitors_menu_item:
                intent = new Intent(this, CaptureActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("HOME_TITLE", item.getTitle());
                // Request code 0 identifies the scan result; the menu item's title is sent as
                // HOME_TITLE.
                startActivityForResult(intent, 0);
                break;
            // Up navigation goes back to ExhibitorInfoActivity for the same exhibitor by passing
            // the original uid extra.
            case android.R.id.home:
                intent = new Intent(this, ExhibitorInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("uid", getIntent().getStringExtra("uid"));
                startActivity(intent);
                finish();
            default:
                break;
        }

        // The selection counts as handled whatever item was chosen.
        return true;
    }




}
