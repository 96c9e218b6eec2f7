/*
 * Shows the event's session list with search, filter-criteria and show-code filtering,
 * pull-to-refresh and a rotating sponsor banner. Each pass, updateSessionList reloads sessions
 * from ManagedObjectContext and hands them to SessionListController, and populateList decides
 * whether the list or the progress bar is shown. A pull-to-refresh runs GetSessionsDataTask for
 * the session list and then, for signed-in users, a second task for session flags. Each task sends
 * a SESSIONS_UPDATED broadcast, and the receiver registered in onResume answers it by reloading
 * the list. The search query, the selected criteria ids and the chosen show code are kept in
 * fields and applied again on every reload.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.Event;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session_FilterCriteria_FilterCriteriaValue;
import com.dranovio.attendee.models.SessionsFilterCriteriaValue;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.AsyncTask;
import com.dranovio.attendee.webservices.AppointmentsWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.dranovio.attendee.webservices.SessionFlagsWebAction;
import com.dranovio.attendee.webservices.SessionListWebAction;
import com.dranovio.webservices.WebAction;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.widget.ProgressBar;

/**
 * Activity for the session list; the list, its adapter filter and the selected show code and
 * filter criteria are held in fields so that each reload can apply them again.
 */
public class SessionsActivity extends CSAMenuActivity implements
        IcsAdapterView.OnItemSelectedListener {

    private FadeInNetworkImageView adImageView = null;
    private Timer timer;
    private Runnable bannerUpdater = null;
    /**
     * Request code passed to startActivityForResult when the filter screen is opened.
     */
    private int GET_FILTERS_CODE = 1;

    private List<Event> sessions = null;
    /**
     * Show code used to narrow the sessions; the sentinel "All" means no show-code clause is added
     * to the predicate.
     */
    private String showCodeSelected = "All";
    private ListView sessionListView;
    private SessionListController sessionListController;
    /**
     * Columns asked of the related-entity query; updateSessionList reads only index 0, the session
     * uid.
     */
    private static final String[] SESSION_COLUMNS = { "uid", "showCode" };

    /**
     * Bundle key under which onSaveInstanceState stores the search query for onCreate to restore.
     */
    private static String QUERY = "QUERY";
    /**
     * Intent extra key that onCreate reads to get the filter criteria value ids to apply.
     */
    private static String EXTRA_SELECTED_CRITERIA_IDS = "selectedFilterCriteriaValueIds";

    private PullToRefreshListView sessionPullToRefreshList;
    private String query = "";

    /**
     * Filter criteria value ids in use; when non-empty, only sessions linked to these ids are
     * listed and the filter menu icon changes to its reset form.
     */
    private ArrayList<String> selectedFilterCriteriaValueIds = new ArrayList<String>();

    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    protected boolean quertTextLostFocus;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule);

        // Progress Bar
        progressBar = (ProgressBar) findViewById(R.id.progress_myschedule);

        // Restore previous info
        if (savedInstanceState != null) {
            // Only a non-empty saved query replaces the default empty string.
            if (!TextUtils.isEmpty(savedInstanceState.getString(QUERY))) {
                query = savedInstanceState.getString(QUERY);
            }
        }

        if (sessions == null) {
            sessions = new ArrayList<Event>();
        }

        sessionPullToRefreshList = (PullToRefreshListView) findViewById(R.id.events_listview);

        sessionPullToRefreshList
                .setShowLastUpdatedText(true);

        sessionPullToRefreshList.setLastUpdatedDateFormat(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US));

        getSupportActionBar().setTitle(
                getResources().getString(R.string.sessions_label));
        sessionPullToRefreshList = (PullToRefreshListView) findViewById(R.id.events_listview);
        sessionListView = sessionPullToRefreshList;
        // The controller must exist before populateList, because populateList reads its adapter's
        // filterConstraint.
        sessionListController = new SessionListController(this, sessions,
                sessionListView, notifyListener);
        populateList();

        // When the first load found sessions, a new controller is built around the now-filled
        // list.
        if (!sessions.isEmpty()) {
            sessionListController = new SessionListController(this, sessions,
                    sessionListView, notifyListener);
        }

        // Set a listener to be invoked when the list should be refreshed.
        sessionPullToRefreshList
                .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                    @Override
                    @SuppressLint("NewApi")
                    public void onRefresh() {
                        // On API 11 and above the task goes to the thread pool so it runs
                        // alongside other tasks; older versions use plain execute.
                        if (Build.VERSION.SDK_INT >= 11) {
                            getSessionDataTask = new GetSessionsDataTask();
                            getSessionDataTask
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webActions[0]);
                        } else {
                            getSessionDataTask = new GetSessionsDataTask();
                            getSessionDataTask.execute(webActions[0]);

                        }
                        // Sets the index of the next web action for onPostExecute: 1 points to the
                        // session-flags action once the session-list task is done.
                        count = 1;
                    }
                });

        adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);

        // Filter criteria ids passed in by the launching intent replace the empty default.
        if (getIntent().getStringArrayListExtra(EXTRA_SELECTED_CRITERIA_IDS) != null) {
            selectedFilterCriteriaValueIds=getIntent().getStringArrayListExtra(EXTRA_SELECTED_CRITERIA_IDS);
        }

        // Handles the case where the activity is started directly with a search intent.
        handleSearchIntent(getIntent());

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSponsor();
        populateList();

        // Notifications should refresh the list
        IntentFilter filter = new IntentFilter();
        // The same action that GetSessionsDataTask.onProgressUpdate sends, so every finished web
        // action makes broadcastReceiver reload the list.
        filter.addAction("com.dranovio.attendee.SESSIONS_UPDATED");
        AttendeeApp
                .addObserver(broadcastReceiver, filter);
        supportInvalidateOptionsMenu();
        // A spinner is shown only when more than one show code is configured; with none or one,
        // the sessions custom name is used as the title.
        if (SettingsManager.getInstance().getValidShowCodes() != null) {
            String[] showCodesArray = SettingsManager.getInstance().getValidShowCodes().split(",");
            List<String> showCodesList = new ArrayList<String>();
            List<String> showCodesDescList = new ArrayList<String>();
            if (showCodesArray.length > 1) {
                showCodesList.addAll(Arrays.asList(showCodesArray));
                SharedPreferences settings = getSharedPreferences("Settings", 0);

                for (String showCodes : showCodesList) {
                    showCodesDescList.add(settings.getString("showCodeDesc_" + showCodes, ""));
                }
                // "All" is added to both lists at the same position, so a spinner position always
                // maps to its show code. Example: codes "A,B" give codes [A, B, All] and
                // descriptions [descA, descB, All].
                showCodesDescList.add("All");
                showCodesList.add("All");

                LayoutInflater inflator = LayoutInflater.from(this);
                View customNav = inflator.inflate(R.layout.colocation_view, null);
                IcsSpinner collocatedSpinner = (IcsSpinner) customNav.findViewById(R.id.colocationspinner);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.sherlock_spinner_item, showCodesDescList.toArray(new String[showCodesDescList.size()]));
                adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                collocatedSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

                    public void onItemSelected(IcsAdapterView<?> parent, View view,
                                               int position, long id) {
                        // Pick the showCode from position
                        showCodeSelected = showCodesList.get(position);
                        populateList();
                    }

                    public void onNothingSelected(IcsAdapterView<?> parent) {
                    }
                });
                collocatedSpinner.setAdapter(adapter);
                // Selects the last entry, which is always "All", so the list opens unfiltered by
                // show code.
                collocatedSpinner.setSelection(showCodesList.size() - 1);
                getSupportActionBar().setCustomView(customNav);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } else {
                getSupportActionBar().setTitle(
                        DashboardItemsManager.getInstance().getSessionsCustomName());
            }
        } else {
            getSupportActionBar().setTitle(
                    DashboardItemsManager.getInstance().getSessionsCustomName());
        }

        getSupportActionBar().setLogo(R.drawable.icon);

    }

    /**
     * Reloads sessions, applies any search text again, then shows the list and restores the scroll
     * position from onPause, unless the device is online, the session list web action has not yet
     * run and there is no data; only then is the progress bar shown.
     */
    public void populateList() {
        updateSessionList();
        // A non-empty constraint left from an earlier search is applied again to the fresh data;
        // otherwise the new list would appear unfiltered.
        if (!TextUtils.isEmpty(sessionListController.adapter.filterConstraint)) {
            sessionListController.adapter
                    .getFilter()
                    .filter(sessionListController.adapter.filterConstraint);
        }
        if (!AttendeeApp.isConnected() || !sessionsAreUpdating()
                || !sessions.isEmpty()) {
            sessionPullToRefreshList.setVisibility(View.VISIBLE);
            sessionListView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            setProgressBarVisibility(false);
            // Restores the first visible row and its pixel offset that onPause saved.
            sessionListView.setSelectionFromTop(index, top);
        } else {
            setProgressBarVisibility(true);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        // Dropping the runnable and cancelling the timer stop banner rotation while paused;
        // updateSponsor builds a new timer on resume because timer is set back to null.
        bannerUpdater = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The receiver is unregistered here and registered again in onResume, so broadcasts reach
        // only the visible activity.
        AttendeeApp.removeObserver(broadcastReceiver);
        DataUpdater.getInstance().setDelegate(null);
        // Saves the scroll position: the first visible row and the top offset of its view, or 0
        // when the list has no child views.
        index = this.sessionListView.getFirstVisiblePosition();
        View v = this.sessionListView.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    /**
     * Builds the session list along one of three paths. With criteria ids, the related-entity
     * query gives session uids and each uid is looked up in turn, keeping the first match, so the
     * order follows the cursor. With no ids, or a null list, it fetches all sessions for the
     * selected show code, or all sessions when the code is "All" or empty. Every path adds the
     * excludeFromAllSessions = 0 clause.
     */
    private void updateSessionList() {
        List<Event> sessionsList = new ArrayList<Event>();
        List<String> sessionsUids = new ArrayList<String>();
        Cursor sessionsCursor = null;
        ManagedObjectContext mContext = ManagedObjectContext.getInstance();
        if (selectedFilterCriteriaValueIds != null) {
            if (selectedFilterCriteriaValueIds.size() > 0) {
                sessionsCursor = mContext.queryRelatedEntities(Session_FilterCriteria_FilterCriteriaValue.class, SessionsFilterCriteriaValue.class, selectedFilterCriteriaValueIds.toArray(new String[selectedFilterCriteriaValueIds.size()]),
                        SESSION_COLUMNS, null, null, true);
                if (sessionsCursor != null) {
                    if (sessionsCursor.moveToFirst()) {
                        do {
                            // Column 0 is uid, the first entry in SESSION_COLUMNS.
                            sessionsUids.add(sessionsCursor.getString(0));
                        } while (sessionsCursor.moveToNext());
                    }
                }
                for (int i = 0; i < sessionsUids.size(); i++) {
                    // A uid without a matching session, for example one outside the selected show
                    // code or one excluded from all sessions, adds nothing.
                    List<Event> sessionsTemp = mContext.getAllSessionsThatMatchPredicate(" uid = " + (sessionsUids.get(i)).trim() + (!showCodeSelected.equals("All") ? " showCode=" + showCodeSelected : "") + " excludeFromAllSessions = 0", null, true);
                    if (sessionsTemp.size() > 0)
                        sessionsList.add(sessionsTemp.get(0));
                }

            } else {
                if (!TextUtils.isEmpty(showCodeSelected) && !showCodeSelected.equals("All")) {
                    sessionsList = mContext.getAllSessionsThatMatchPredicate("showCode=" + showCodeSelected + " excludeFromAllSessions = 0", null, true);
                } else {
                    sessionsList = mContext.getAllSessionsThatMatchPredicate("excludeFromAllSessions = 0", null, true);
                }
            }
        } else {
            if (!TextUtils.isEmpty(showCodeSelected) && !showCodeSelected.equals("All")) {
                sessionsList = mContext.getAllSessionsThatMatchPredicate("showCode=" + showCodeSelected + " excludeFromAllSessions = 0", null, true);
            } else {
                sessionsList = mContext.getAllSessionsThatMatchPredicate("excludeFromAllSessions = 0", null, true);
            }
        }

        // The cursor and backend are closed only when the criteria path opened a cursor.
        if (sessionsCursor != null) {
            sessionsCursor.close();
            mContext.closeBackend();
        }

        sessions = sessionsList;
        sessionListController.updateSessions(sessionsList);
        sessionListController.adapter.notifyDataSetChanged();
        displaySessionsNotAvailableLabel();
    }

    /**
     * Index into webActions for the next chained refresh task; onRefresh sets it to 1 and
     * onPostExecute increments it.
     */
    public int count = 0;

    /**
     * Lets the adapter ask the activity to recheck the empty-list label after the adapter's data
     * changes.
     */
    SectionedAdapter.SessionListInterface notifyListener = new SectionedAdapter.SessionListInterface() {
        @Override
        public void notifyActivity() {
            displaySessionsNotAvailableLabel();
        }
    };

    /**
     * Shows the "no sessions" label only when the list holds fewer than two rows and the progress
     * bar is gone. Example: a list holding only its divider has a count of 1, so the label is
     * shown once loading ends.
     */
    private void displaySessionsNotAvailableLabel() {
        TextView noSessionsLabel = (TextView) findViewById(R.id.no_sessions_available_label);
        // Only show label if section view only has semi divider.
        if (sessionListView.getCount() < 2
                && progressBar.getVisibility() == View.GONE) {
            noSessionsLabel.setVisibility(View.VISIBLE);
        } else {
            noSessionsLabel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Search intents sent to this running activity are filtered here instead of starting a new
        // screen.
        handleSearchIntent(intent);
    }

    /**
     * Only ACTION_SEARCH intents are acted on; the query becomes the adapter's filter constraint
     * and is kept in query so that onSaveInstanceState and the home button can use it.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            AnalyticUtil.sendClickEventTrack(getEasyTracker(),
                    getString(R.string.ui_event_category),
                    getString(R.string.button_press_action),
                    getString(R.string.search_session_track_button));

            query = intent.getStringExtra(SearchManager.QUERY);
            sessionListController.adapter.filterConstraint = query;
            sessionListController.adapter
                    .getFilter()
                    .filter(sessionListController.adapter.filterConstraint);

            displaySessionsNotAvailableLabel();
            sessionPullToRefreshList.invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        // While the search view is open, back clears the search and collapses the view instead of
        // leaving the activity.
        if (searchView != null && !searchView.isIconified()) {
            query = "";
            sessionListController.adapter.filterConstraint = "";
            sessionListController.adapter
                    .getFilter()
                    .filter(sessionListController.adapter.filterConstraint);

            displaySessionsNotAvailableLabel();
            sessionPullToRefreshList.invalidate();
            searchView.setIconified(true);
            searchMenuItem.collapseActionView();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(QUERY, query);
        super.onSaveInstanceState(outState);
        // When the activity is finishing, a running refresh task is cancelled.
        if (this.isFinishing() && getSessionDataTask != null) {
            getSessionDataTask.cancel(true);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Each menu item is made visible only when its condition holds; settings needs a signed-in
        // user.
        if (AttendeeApp.isUserAuthenticated()) {
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        }

        // Scanning needs a camera, the My Exhibitor feature and a signed-in user.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && AttendeeApp.isMyExhibitorEnabled()
                && AttendeeApp.isUserAuthenticated()) {
            menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        }

        menu.findItem(R.id.home_menu_item).setVisible(true);
        // The filter item appears only when filter criteria exist; its icon shows the reset form
        // while criteria are selected.
        if (!ManagedObjectContext.getInstance()
                .getAllSessionsFilterCriteriaThatMatchPredicate("", "", true)
                .isEmpty()) {
            menu.findItem(R.id.filter_menu_item).setIcon(
                    selectedFilterCriteriaValueIds.size() > 0 ? R.drawable.icon_actionbar_filter_reset_off
                            : R.drawable.icon_actionbar_filter_off);
            menu.findItem(R.id.filter_menu_item).setVisible(true);
        }

        menu.findItem(R.id.search_menu_item).setVisible(true);

        searchMenuItem = menu.findItem(R.id.search_menu_item);
        searchMenuItem
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {

                        // Collapsing the search view clears the constraint and shows the full list
                        // again.
                        sessionListController.adapter.filterConstraint = "";
                        sessionListController.adapter
                                .getFilter()
                                .filter(sessionListController.adapter.filterConstraint);
                        displaySessionsNotAvailableLabel();
                        sessionPullToRefreshList.invalidate();
                        return true;
                    }
                });

        searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Submitting only hides the keyboard; filtering has already happened as the text
                // changed.
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // An empty newText leaves query as it was, so the search intent built below
                // carries the last non-empty query.
                if (!TextUtils.isEmpty(newText)) {
                    query = newText;
                }
                // A synthetic ACTION_SEARCH intent sends each keystroke through the same path as a
                // system search.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                handleSearchIntent(intent);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Intent myIntent;
        switch (item.getItemId()) {

            case android.R.id.home:
                // With no active search, home returns to the dashboard, clearing activities above
                // it, and finishes this one; with a search active it only clears the search.
                if (TextUtils.isEmpty(query)) {
                    Intent parentActivityIntent = new Intent(this, DashboardActivity.class);
                    parentActivityIntent
                            .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(parentActivityIntent);

                    finish();
                }

                query = "";
                sessionListController.adapter.filterConstraint = "";
                sessionListController.adapter
                        .getFilter()
                        .filter(sessionListController.adapter.filterConstraint);
                displaySessionsNotAvailableLabel();
                sessionPullToRefreshList.invalidate();

                break;

            case R.id.filter_menu_item:

                AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category),
                        getString(R.string.button_press_action),
                        getString(R.string.filter_session_track_button));

                // While criteria are selected, the filter button clears them and reloads, acting
                // as a reset instead of opening the filter screen.
                if (selectedFilterCriteriaValueIds.size() > 0) {
                    selectedFilterCriteriaValueIds = new ArrayList<String>();
                    populateList();
                    break;
                }

                myIntent = new Intent(this, SessionsFilterActivity.class);
                startActivityForResult(myIntent, GET_FILTERS_CODE);
                finish();
                break;

            case R.id.settings_menu_item:
                myIntent = new Intent(this, SettingsActivity.class);
                myIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                break;

            case R.id.home_menu_item:
                finish();
                break;

            case R.id.scan_exhibitors_menu_item:
                myIntent = new Intent(this, CaptureActivity.class);
                myIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("HOME_TITLE", item.getTitle());
                startActivityForResult(myIntent, 0);
                break;
        }
        return true;
    }

    public void refreshList(View view) {
        // Asks DataUpdater for a single update run; the view argument is not used.
        DataUpdater.getInstance().runOnce();
    }

    /**
     * Picks the next sponsor and, with more than one sponsor, starts a timer that swaps the banner
     * at once and then every banner_rotation_duration milliseconds; with one sponsor it is shown
     * once, and with none the banner is hidden.
     */
    private void updateSponsor() {
        // Get the next sponsor to display
        displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
        if (displayedSponsor != null) {

            bannerUpdater = new Runnable() {
                @Override
                public void run() {
                    displayedSponsor = SponsorsManager.getInstance()
                            .getNextSponsor();
                    displayBanner();
                }
            };
            TimerTask doAsynchronousTask = new TimerTask() {

                @Override
                public void run() {
                    // The timer thread posts to the view so displayBanner runs on the UI thread.
                    adImageView.post(bannerUpdater);
                }
            };
            if (SponsorsManager.getInstance().getSponsorCount() > 1) {
                // A timer is created only when none exists; onPause cancels it and sets it to
                // null, so each resume starts one rotation.
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(doAsynchronousTask, 0,
                            getResources().getInteger(R.integer.banner_rotation_duration));
                }
            } else {
                displayBanner();
            }
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    private void displayBanner() {
        if (displayedSponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            adImageView.setImageUrl(displayedSponsor.getServerLocation(),
                    AttendeeApp.getImageLoader());
            // The sponsor's bundled banner image is shown when the URL fails to load.
            adImageView.setErrorImage(displayedSponsor.getBannerImage());
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void dataUpdateDidFinish(String notificationKey) {
        // Only the session-list and appointments update keys reveal the list and hide the progress
        // indicators.
        if (notificationKey.equals("new_sessionList.jsp")
                || notificationKey.equals("appointmentsList.jsp")) {
            sessionPullToRefreshList.setVisibility(View.VISIBLE);
            sessionListView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            sessionPullToRefreshList.invalidate();
            setProgressBarVisibility(false);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Instead of opening the system search UI, focuses the list and forces the soft keyboard
        // open; returning true marks the request as handled.
        ListView sessionList = (ListView) findViewById(R.id.events_listview);
        sessionList.setFocusable(true);
        sessionList.requestFocus();
        // Simulate keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return true;
    }

    /**
     * Returns true while the session list web action has not yet executed.
     */
    private boolean sessionsAreUpdating() {
        return !SessionListWebAction.hasExecuted();
    }

    /**
     * Appointments count as updating only for a signed-in user whose appointments web action has
     * not yet run.
     */
    private boolean appointmentsAreUpdating() {
        return (AttendeeApp.isUserAuthenticated() && !AppointmentsWebAction
                .hasExecuted());
    }

    /**
     * Actions a refresh runs in order: index 0 on pull, index 1 chained from onPostExecute.
     */
    WebAction[] webActions = {new SessionListWebAction(), new SessionFlagsWebAction()};

    /**
     * Scroll position saved in onPause and applied in populateList.
     */
    private int index = 0, top = 0;
    /**
     * Runs the web actions it is given in the background and sends a SESSIONS_UPDATED notification
     * for each one; onPostExecute chains the next action.
     */
    private class GetSessionsDataTask extends AsyncTask<WebAction,String,Boolean> {

        @Override
        protected Boolean doInBackground(WebAction... params) {
            for (WebAction wa : params) {

                // An action that DataUpdater already marks as updating is skipped, so two runs of
                // the same action do not overlap; progress is still published for it.
                if (DataUpdater.getInstance().getWebActionState(wa.getAction()) != NativeWebAction.STATE_UPDATING) {
                    DataUpdater.getInstance().setWebActionState(wa.getAction(), NativeWebAction.STATE_UPDATING);
                    wa.executeInSameThread();
                    // The action's result sets its state to complete or failed, which other
                    // readers of DataUpdater see.
                    boolean success = wa.success();
                    if (success) {
                        DataUpdater.getInstance().setWebActionState(wa.getAction(), NativeWebAction.STATE_COMPLETE);
                    } else {
                        DataUpdater.getInstance().setWebActionState(wa.getAction(), NativeWebAction.STATE_FAILED);
                    }
                }
                publishProgress("finished");
            }

            // Always returns true; the success of each action is recorded only through DataUpdater
            // states.
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.SESSIONS_UPDATED"));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Ends the refresh animation when the user is signed out or both actions have run.
            // Example: after a pull, count is 1, so a signed-in user runs webActions[1] and count
            // becomes 2; the next onPostExecute sees 2 > 1 and completes.
            if (!AttendeeApp.isUserAuthenticated() || count > 1) {
                sessionPullToRefreshList.onRefreshComplete();
            } else {
                if (Build.VERSION.SDK_INT >= 11) {
                    getSessionDataTask = new GetSessionsDataTask();
                    getSessionDataTask
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webActions[count]);
                } else {
                    getSessionDataTask = new GetSessionsDataTask();
                    getSessionDataTask.execute(webActions[count]);
                }
                count++;
            }
        }
    }

    /**
     * Reloads sessions on each SESSIONS_UPDATED broadcast; once sessions, and appointments for a
     * signed-in user, are no longer updating, it dismisses the progress dialog and applies the
     * search filter again.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateSessionList();

            if (!sessionsAreUpdating()
                    && (!AttendeeApp.isUserAuthenticated() || !appointmentsAreUpdating())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!TextUtils.isEmpty(sessionListController.adapter.filterConstraint)) {
                    sessionListController.adapter
                            .getFilter()
                            .filter(sessionListController.adapter.filterConstraint);
                }
            }
        }

    };
    private GetSessionsDataTask getSessionDataTask;

    /**
     * The show-code spinner has its own listener, so the activity-level callbacks do nothing.
     */
    @Override
    public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(IcsAdapterView<?> parent) {
    }

    @Override
    protected void onStart() {
        // Records the screen view before the base class start-up runs.
        AnalyticUtil.sendScreenView(getEasyTracker(),
                getString(R.string.session_list_track_screen));
        super.onStart();
    }

}
