/*
 * Shows one exhibitor's literature documents as a list and opens a tapped one as a PDF. onCreate
 * reads the exhibitor uid from the launching intent and loads that exhibitor and its literature
 * from the shared ManagedObjectContext. It then shows an empty-state label, or sorts the items and
 * binds them to the list. The exhibitor and the sorted list are kept in fields so the click
 * handler can build an analytics screen name and the PDF intent from the tapped row. onStart
 * reports the list screen view, and the menu methods route settings, home, scan and up to their
 * screens.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ExhibitorLiterature;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.util.AnalyticUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewLiteratureActivity extends CSAMenuActivity  {

    private Exhibitor exhibitor;
    private ListView literatureListView;
    /**
     * Sorted in place in onCreate before the adapter is built, so list position n and
     * allLiterature.get(n) refer to the same item.
     */
    private List<ExhibitorLiterature> allLiterature;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.literature_view);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.icon);

        getSupportActionBar().setTitle("View Literature");

        literatureListView = (ListView) findViewById(R.id.literature_list_view);

        // find exhibitor and literature
        String exhibitorUID = getIntent().getStringExtra("uid");
        ManagedObjectContext context = ManagedObjectContext.getInstance();
        exhibitor = context.findExhibitorByUID(exhibitorUID);
        // The emptiness of this list alone decides between the no-documents label and the list
        // view.
        allLiterature = context.findAllLiteratureForExhibitor(exhibitor);
        if ( allLiterature.isEmpty()) {
            ((TextView) findViewById(R.id.no_documents_label)).setVisibility(View.VISIBLE);
            literatureListView.setVisibility(View.GONE);
        } else {
            // Sorts ascending by literature order. Collections.sort is stable, so items with equal
            // order keep the order they were fetched in. For orders 3, 1, 2 the list becomes 1, 2,
            // 3.
            Collections.sort(allLiterature, new Comparator<ExhibitorLiterature>() {
                @Override
                public int compare(ExhibitorLiterature lit1, ExhibitorLiterature lit2) {
                    return lit1.getLiteratureOrder()>lit2.getLiteratureOrder()?1:(lit1.getLiteratureOrder()<lit2.getLiteratureOrder()?-1:0);
                }
            });
            // ArrayAdapter fills the R.id.text1 view of each row with the item's toString(), so
            // the row text depends on how ExhibitorLiterature implements it.
            literatureListView.setAdapter(new ArrayAdapter(ViewLiteratureActivity.this, R.layout.literature_list_item,R.id.text1, allLiterature));
            literatureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ExhibitorLiterature selectedLiterature = allLiterature.get(position);
                    String pdfURL = selectedLiterature.getLiteratureURL();


                    // The screen-name template holds placeholder tokens in parentheses. Each
                    // replace swaps every occurrence of one token for a value from the exhibitor
                    // or the tapped item.
                    String trackScreen = ViewLiteratureActivity.this.getString(R.string.literature_view_track_screen);
                    trackScreen = trackScreen.replace("(org_id)", exhibitor.getUID());
                    // String.replace throws on a null replacement, so a missing authentication
                    // token becomes an empty string.
                    trackScreen = trackScreen.replace("(reg_uid)", AttendeeApp.getAuthenticationToken() != null ? AttendeeApp.getAuthenticationToken() : "");
                    trackScreen = trackScreen.replace("(name)", exhibitor.getName());
                    trackScreen = trackScreen.replace("(exh_url_ident)", selectedLiterature.getLiteratureID());
                    trackScreen = trackScreen.replace("(content_name)", selectedLiterature.getLiteratureTitle());
                    // The view is recorded at tap time, before the PDF screen starts.
                    AnalyticUtil.sendScreenView(getEasyTracker(), trackScreen);

                    // The target is OpenPDFActivity, named explicitly. The URL travels as the
                    // intent data with MIME type application/pdf rather than as an extra.
                    Intent openLiteratureIntent = new Intent(ViewLiteratureActivity.this.getApplicationContext(), OpenPDFActivity.class);
                    openLiteratureIntent.setDataAndType(Uri.parse(pdfURL),"application/pdf");
                    startActivity(openLiteratureIntent);
                }
            });
        }
	}

    /**
     * Left empty: the list is loaded once in onCreate and is not reloaded when a data-update
     * notification arrives.
     */
    @Override
    public void dataUpdateDidFinish(String notificationKey) {

    }

    @Override
    protected void onStart() {
        // Runs on each start, including when the user comes back from a PDF, so the list screen
        // view is counted again every time the list returns to view.
        AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.literature_list_track_screen));
        super.onStart();
    }

    /************************************************
     ***               Menu Methods               ***
     ************************************************/

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The superclass prepares the menu first, and the visibility changes below apply on top of
        // its result.
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.settings_menu_item).setVisible(true);
        menu.findItem(R.id.home_menu_item).setVisible(true);

        // Scan QR code
        PackageManager pm = getPackageManager();
        // The scan entry is made visible only when the device reports a camera; otherwise its
        // visibility is left as it was.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        }

        // Returning true keeps the menu displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Every target is started with NEW_TASK plus CLEAR_TOP. If the task already holds an
        // instance of the target, the activities above it are cleared.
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
                // Finishing here keeps this screen from staying in the back stack behind the
                // dashboard.
                finish();
                break;
            case R.id.scan_exhibitors_menu_item:
                intent = new Intent(this, CaptureActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("HOME_TITLE", item.getTitle());
                // Started for a result with request code 0, and the tapped item's title is passed
                // as HOME_TITLE.
                startActivityForResult(intent, 0);
                break;
            // The action-bar up button returns to the exhibitor's info screen and forwards the
            // same uid this screen was started with.
            case android.R.id.home:
                intent = new Intent(this, ExhibitorInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("uid", getIntent().getStringExtra("uid"));
                startActivity(intent);
                finish();
            default:
                break;
        }

        // Every selection, including ids no case matches, is reported as handled.
        return true;
    }




}
