/*
 * Shows a list of exhibitors in one of three modes chosen by exhibitorSelectionType, filtered by
 * name text, product categories, a set of uids and a show code. Rows come from the local store
 * through ManagedObjectContext as a MergeCursor that puts featured rows ahead of the rest. An
 * EXHIBITORS_UPDATED broadcast makes refreshList requery. During a scroll the swap is put off, and
 * the scroll listener sends the broadcast again once the list settles. Pull-to-refresh runs four
 * web actions in sequence, one GetExhibitorDataTask each, with the static count pointing at the
 * next one. Row checkboxes fill selectedIds, selectedPositions and itemChecked and open an action
 * mode whose Delete unmarks those exhibitors; a sponsor banner rotates on a Timer between onResume
 * and onPause.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import org.holoeverywhere.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.Exhibitor_Category;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.AttendeeListCursorAdapter;
import com.dranovio.attendee.util.TrackingCursor;
import com.dranovio.attendee.util.UIUtil;
import com.dranovio.attendee.webservices.AuthenticatedWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.ExhibitorContactMEFlagsWebAction;
import com.dranovio.attendee.webservices.ExhibitorFlagsWebAction;
import com.dranovio.attendee.webservices.ExhibitorListWebAction;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.dranovio.attendee.webservices.SetExhibitorFlagsWebAction;
import com.dranovio.utility.AsyncTask;
import com.dranovio.webservices.WebAction;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ProgressBar;

public class ExhibitorFragment extends Fragment implements AttendeeListCursorAdapter.AttendeeListCursorAdapterActivity {
    /**
     * Extra key read from the detail screen's result intent in onActivityResult; when it holds
     * true the list is queried again.
     */
    private String CHANGES_MADE_TO_PROFILE = "changesWereMade";
    /**
     * Selects the query in getNewExhibitorsCursor. 0 keeps rows with mine = 1 and matchType S or
     * Q, 1 keeps mine = 1 and prematched = 1, 2 keeps every exhibitor, and any other value gives a
     * null cursor. It is saved under "EXHIBITOR_TYPE" and restored in onCreateView.
     */
    public int exhibitorSelectionType = 0;
    /**
     * Matched as a substring of name through LIKE '%...%', after escapeSql has doubled its quotes;
     * the adapter's filter sets it through setFilterConstraint.
     */
    public CharSequence filterConstraint = "";
    /**
     * Title of the single menu item that ActionModeForExhibitors adds.
     */
    private String contextActionDelete = "Delete";
    private ExhibitorCursorAdapter exhibitorListAdapter;
    private PullToRefreshListView pullToRefreshListView;
    ListView exhibitorsList;
    /**
     * topUID and topOffset record the first visible row's uid and its child's top when scrolling
     * goes idle. refreshList uses them to scroll back to that same exhibitor after the cursor
     * changes.
     */
    private String topUID = "";
    private int topOffset = 0;
    /**
     * Both flags are set by the scroll listener and read by refreshList. needsDataUpdate marks an
     * update that arrived while the list was moving, so it can be replayed when scrolling stops.
     */
    private volatile boolean isScrolling = false, needsDataUpdate = false;
    /**
     * The broadcast receiver holds this monitor while it runs refreshList.
     */
    private final Object lock = new Object();
    private TextView noExhibitorsLabel;
    private ImageView noMyExhibitorsImageView;
    private ProgressBar progressBar;
    /**
     * Built on each pull-to-refresh; GetExhibitorDataTask.onPostExecute reads webActions[count] to
     * start the next action in the chain.
     */
    private WebAction[] webActions;
    /**
     * Uids of the checked rows. The first addition starts the action mode and removing the last
     * one finishes it.
     */
    public ArrayList<String> selectedIds = new ArrayList<String>();
    public ActionMode mMode;
    /**
     * List positions of the checked rows, kept in the same order as selectedIds, so entry k in
     * each list describes the same row.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Checked state per list position. getView resets each recycled row's checkbox and then
     * restores it from here, so checks follow the data rather than the reused view.
     */
    private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();
    /**
     * newInstance turns this list into the static inClause that restricts queries by uid.
     */
    List<String> selectedFiterByMapsOrgIds = new ArrayList<String>();
    /**
     * When non-empty, queries join through Exhibitor_Category to ProductCategory with these ids,
     * and the name NOT LIKE '%dummy%' condition is left out.
     */
    List<String> selectedFilterCriteriaIds = new ArrayList<String>();
    /**
     * The value "All" drops the showCode condition from every query.
     */
    String showCodeSelected = "All";
    /**
     * Static, so every instance shares it; each newInstance rebuilds it, so the latest call's uid
     * list applies to all fragments.
     */
    static String inClause = "";
    /**
     * Static index of the next web action to start in the refresh chain; onRefresh resets it to 0.
     */
    private static int count = 0;

    @Override
    public void onAttach(Activity activity) {
        // Keeps the host as mCallback, which is notified after removals and after a RESULT_OK from
        // the detail screen. A host without the interface fails here, at attach time.
        super.onAttach(activity);
        try {
            mCallback = (OnMyExhibitorsRemovedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * adImageView shows the sponsor banner, r is the runnable the timer posts to it, and timer
     * exists only while resumed with more than one sponsor.
     */
    private FadeInNetworkImageView adImageView = null;
    private Runnable r = null;
    private Timer timer;

    /**
     * Configures a new fragment with the given filters; the lists are stored by reference, not
     * copied. Also resets the static inClause and sortByBooth, which affects every live instance.
     */
    public static ExhibitorFragment newInstance(int position, List<String> selectedFilterCriteriaIds, List<String> selectedFiterByMapsOrgIds,
                                                String filterConstraint, String showCodeSelected, boolean isSortByBooth) {
        ExhibitorFragment ef = new ExhibitorFragment();
        ef.exhibitorSelectionType = position;
        ef.selectedFilterCriteriaIds = selectedFilterCriteriaIds;
        ef.selectedFiterByMapsOrgIds = selectedFiterByMapsOrgIds;
        ef.filterConstraint = filterConstraint;
        ef.showCodeSelected = showCodeSelected;
        // Cleared first so ids from an earlier call do not pile up in the shared string.
        inClause = "";
        if (selectedFiterByMapsOrgIds.size() > 0) {
            for (int cc = 0; cc < selectedFiterByMapsOrgIds.size(); cc++) {
                // Each id is wrapped in quotes and followed by a comma, for example ["a","b"]
                // gives "'a','b',".
                inClause += "'" + selectedFiterByMapsOrgIds.get(cc) + "',";
            }
        }
        // Drops the trailing comma, so "'a','b'," becomes "'a','b'". An empty list leaves "",
        // which turns the uid condition off in the queries.
        inClause = inClause.length() > 0 ? inClause.substring(0, inClause.length() - 1) : "";
        ExhibitorFragment.sortByBooth = isSortByBooth;
        return ef;
    }

    /**
     * Created in onCreate on the main thread; the delete confirmation posts its database work
     * through it.
     */
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An action mode left open from an earlier view is ended first; its onDestroyActionMode
        // resets the selection lists.
        if (mMode != null) {
            mMode.finish();
        }
        View view = inflater.inflate(R.layout.exhibitors_fragment_layout, null);

        // Restores the tab mode saved by onSaveInstanceState, overriding the value newInstance
        // set.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("EXHIBITOR_TYPE")) {
                this.exhibitorSelectionType = savedInstanceState.getInt("EXHIBITOR_TYPE");
            }
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_myexhibitors);
        noExhibitorsLabel = (TextView) view.findViewById(R.id.no_exhibitors_label);
        noMyExhibitorsImageView = (ImageView) view.findViewById(R.id.exhibitors_placeholder_image);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.exhibitorsList);
        pullToRefreshListView.setShowLastUpdatedText(true);
        // Timestamp format for the pull-to-refresh "last updated" text.
        pullToRefreshListView.setLastUpdatedDateFormat(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US));
        exhibitorsList = pullToRefreshListView;
        exhibitorsList.setTextFilterEnabled(true);
        exhibitorsList.setFastScrollEnabled(true);

        exhibitorsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int previousState = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int newScrollState) {

                // Once ExhibitorListWebAction has executed, the listener removes itself. Scroll
                // tracking and the refresh deferral therefore only apply while the exhibitor list
                // is still being fetched.
                if (!exhbitorListUpdating()) {
                    exhibitorsList.setOnScrollListener(null);
                } else {
                    // Any touch or fling state counts as scrolling, and only SCROLL_STATE_IDLE
                    // clears it.
                    isScrolling = newScrollState != SCROLL_STATE_IDLE;

                    if (previousState != newScrollState) {
                        // Acts only on a transition into idle, recording which exhibitor sits at
                        // the top and how far its view is shifted.
                        if (newScrollState == SCROLL_STATE_IDLE) {
                            int firstVisiblePosition = exhibitorsList.getFirstVisiblePosition();
                            // The adapter returns its cursor as the item, positioned on that row,
                            // so uid is read straight from it.
                            Cursor c = (Cursor) exhibitorsList.getItemAtPosition(firstVisiblePosition);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    int COLUMN_UID = c.getColumnIndex("uid");
                                    topUID = c.getString(COLUMN_UID);
                                    View v = exhibitorsList.getChildAt(0);
                                    // The child's top is zero or negative when the first row is
                                    // partly scrolled off; refreshList passes it back to
                                    // setSelectionFromTop.
                                    topOffset = (v == null) ? 0 : v.getTop();
                                    isScrolling = false;
                                }
                            }
                        }
                    }

                    if (!isScrolling) {
                        // An update skipped during the scroll is replayed by sending the broadcast
                        // again, and the receiver then calls refreshList.
                        if (needsDataUpdate) {
                            needsDataUpdate = false;
                            AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.EXHIBITORS_UPDATED"));
                        }
                    }

                    previousState = newScrollState;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No implementation
            }
        });

        // restore previous exhibitor position when we launch this fragment
        // again
        exhibitorsList.setSelectionFromTop(index, top);

        // The result is null for an unknown mode or when a query raises SQLException; in that case
        // no adapter is set here.
        Cursor cursor = getNewExhibitorsCursor();
        if (cursor != null) {
            // The code treats a count of 1 as a list with no exhibitor rows. In mode 2 the list
            // shows a progress bar only while the exhibitor list download is pending. The cursor
            // is closed unused, and refreshList creates the adapter when the update broadcast
            // arrives.
            if (AttendeeApp.isConnected() && exhibitorsList.getCount() == 1 && exhibitorSelectionType == 2
                    && (UIUtil.showProgressBar() || ((CSABaseActivity) getActivity()).isLoadingData("exhibitorList_content.jsp"))) {
                progressBar.setVisibility(View.VISIBLE);
                cursor.close();
            } else if (AttendeeApp.isConnected() && exhibitorSelectionType != 2
                    && exhibitorsList.getCount() == 1 && (UIUtil.showProgressBar()
                    || ((CSABaseActivity) getActivity()).isLoadingData("exhibitorFlags.jsp")
                    || ((CSABaseActivity) getActivity()).isLoadingData("exhibitorList_content.jsp"))) {
                progressBar.setVisibility(View.VISIBLE);
                cursor.close();
            } else {
                pullToRefreshListView.setVisibility(View.VISIBLE);
                exhibitorsList.setVisibility(View.VISIBLE);
                // Binds name and location to the two row text views and passes "name" as the
                // adapter's index column along with the booth-sort flag.
                exhibitorListAdapter = new ExhibitorCursorAdapter(getActivity(),
                        R.layout.exhibitor_list_sectioned_item, cursor, new String[]{"name", "location"}, new int[]{
                        R.id.exhibitor_name_text_view, R.id.booth_location_text_view}, 0, "name", sortByBooth);
                exhibitorsList.setAdapter(exhibitorListAdapter);
                progressBar.setVisibility(View.GONE);
                // Chooses between the list, the empty label, the placeholder image and the
                // progress bar for the count just bound.
                setExhibitorsNotAvailableLabelVisibility(exhibitorsList.getCount());
            }
        }

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @SuppressLint("NewApi")
            @Override
            public void onRefresh() {
                // Restarts the whole chain, and onPostExecute advances it. Here count goes 0 to 1;
                // each finished task runs webActions[count] and increments it, so actions 0 to 3
                // run in order and the fourth completion ends the refresh.
                webActions = new NativeWebAction[]{
                        new ExhibitorListWebAction(), new ExhibitorFlagsWebAction(),
                        new SetExhibitorFlagsWebAction(), new ExhibitorContactMEFlagsWebAction()};
                // start the chain of web actions from the first one again
                count = 0;
                // From API 11 the task is given the thread-pool executor explicitly; older
                // releases use plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getExhibitorDataTask = new GetExhibitorDataTask();
                    getExhibitorDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webActions[0]);
                } else {
                    getExhibitorDataTask = new GetExhibitorDataTask();
                    getExhibitorDataTask.execute(webActions[0]);
                }
                count++;
            }
        });

        return view;
    }

    /**
     * The most recently started task in the chain, cancelled in onSaveInstanceState when the
     * activity is finishing.
     */
    private GetExhibitorDataTask getExhibitorDataTask;

    /**
     * Static flag picking ORDER BY sortBooth instead of name in every query; it is also passed to
     * each adapter.
     */
    static boolean sortByBooth;

    @Override
    public void onResume() {
        // Pairs with onPause: the update receiver and the sponsor timer exist only while the
        // fragment is resumed, so list refreshes only happen then.
        super.onResume();

        adImageView = (FadeInNetworkImageView) getView().findViewById(R.id.ad_imageview);
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userClickAdBanner(v);
            }
        });

        TrackingCursor.logOpenCursorColumnNames(ExhibitorFragment.class.getSimpleName());
        AttendeeApp.addObserver(broadcastReceiver, new IntentFilter("com.dranovio.attendee.EXHIBITORS_UPDATED"));
        updateSponsor();
    }

    @Override
    public void onPause() {
        // Cancelling and nulling the timer lets the next onResume schedule a fresh one, since
        // updateSponsor only creates a timer when none exists.
        AttendeeApp.removeObserver(broadcastReceiver);
        this.r = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // index and top are read back by setSelectionFromTop in onCreateView, so the list reopens
        // at the same place.
        index = exhibitorsList.getFirstVisiblePosition();
        View v = exhibitorsList.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    @Override
    public void setFilterConstraint(CharSequence filterConstraint) {
        // Only stores the text; the next getNewExhibitorsCursor call applies it.
        this.filterConstraint = filterConstraint;
    }

    @Override
    public Cursor getNewCursor() {
        // Hook the adapter uses to requery with the fragment's current mode and filters.
        return getNewExhibitorsCursor();
    }

    /**
     * Projection for every query. getView reads _id, uid, mine, matchType, isFeatured and visited
     * from it, and refreshList reads uid.
     */
    private static final String[] EXHIBITOR_COLUMNS = new String[]{"_id",
            "uid", "name",
            "mine", "location",
            "visited", "matchType",
            "isFeatured", "showCode"};

    // doubles single quotes so the value cannot break out of an SQL string literal
    private static String escapeSql(Object value) {
        // For example O'Neil becomes O''Neil; String.valueOf turns a null value into the text
        // "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Runs two queries for the chosen mode, isFeatured = 1 then isFeatured = 0, each sorted by
     * sortBooth or name, and chains them in a MergeCursor so featured exhibitors come first. For
     * mode 0 with no uids, show code "All" and filter "ab", the first clause is mine = 1 AND
     * matchType IN ('S','Q') AND isFeatured =1 AND name LIKE '%ab%' AND name NOT LIKE '%dummy%'.
     */
    private Cursor getNewExhibitorsCursor() {
        ManagedObjectContext moc = ManagedObjectContext.getInstance();
        Cursor finalCursor = null;
        Cursor[] cursor = new Cursor[2];
        String[] temp;
        switch (exhibitorSelectionType) {
            case 0:
                temp = selectedFilterCriteriaIds.toArray(new String[selectedFilterCriteriaIds.size()]);

                try {
                    // With no category ids the Exhibitor table is queried directly; otherwise
                    // queryRelatedEntities limits rows to exhibitors linked to the given
                    // ProductCategory ids.
                    if (temp == null || temp.length == 0) {
                        String whereClause;
                        whereClause = "mine = 1 AND "
                                + "matchType IN ('S','Q') AND "
                                + "isFeatured =1 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%' AND " + "name"
                                + " NOT LIKE '%dummy%'";

                        String sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[0] = moc.query(Exhibitor.class, EXHIBITOR_COLUMNS,
                                whereClause, sortOrder, true);
                        whereClause = "mine = 1 AND "
                                + "matchType IN ('S','Q') AND "
                                + "isFeatured =0 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%' AND " + "name"
                                + " NOT LIKE '%dummy%'";
                        sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[1] = moc.query(Exhibitor.class, EXHIBITOR_COLUMNS,
                                whereClause, sortOrder, true);
                    } else {

                        String whereClause = "isFeatured =1 AND "
                                + "mine = 1 AND "
                                + "matchType IN ('S','Q') AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%'";

                        String sortOrder = sortByBooth ? "sortBooth" : "name";

                        cursor[0] = moc.queryRelatedEntities(Exhibitor_Category.class, ProductCategory.class,
                                temp, EXHIBITOR_COLUMNS, whereClause, sortOrder, true);

                        whereClause = "isFeatured =0 AND "
                                + "mine = 1 AND "
                                + "matchType IN ('S','Q') AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%'";

                        sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[1] = moc.queryRelatedEntities(Exhibitor_Category.class, ProductCategory.class,
                                temp, EXHIBITOR_COLUMNS, whereClause, sortOrder, true);
                    }
                    // The merged cursor yields all featured rows, then all other rows, so the two
                    // parts keep their own sort orders.
                    finalCursor = new MergeCursor(cursor);
                } catch (SQLException sqle) {
                    // On SQLException the method returns null; mode 0 catches nothing else, so
                    // other runtime errors propagate to the caller.
                    return finalCursor;
                }
                break;
            case 1: {
                temp = selectedFilterCriteriaIds
                        .toArray(new String[selectedFilterCriteriaIds.size()]);
                try {
                    if (temp == null || temp.length == 0) {
                        String whereClause;
                        whereClause = "mine = 1 AND "
                                + "prematched = 1 AND "
                                + "isFeatured =1 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%' AND " + "name"
                                + " NOT LIKE '%dummy%'";
                        String sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[0] = moc.query(Exhibitor.class, EXHIBITOR_COLUMNS,
                                whereClause, sortOrder, true);
                        whereClause = "mine = 1 AND "
                                + "prematched = 1 AND "
                                + "isFeatured =0 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%' AND " + "name"
                                + " NOT LIKE '%dummy%'";
                        sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[1] = moc.query(Exhibitor.class, EXHIBITOR_COLUMNS,
                                whereClause, sortOrder, true);
                    } else {

                        String whereClause = "mine = 1 AND "
                                + "isFeatured =1 AND "
                                + "prematched = 1 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%'";
                        String sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[0] = moc.queryRelatedEntities(Exhibitor_Category.class, ProductCategory.class,
                                temp, EXHIBITOR_COLUMNS, whereClause, sortOrder, true);
                        whereClause = "mine = 1 AND "
                                + "isFeatured =0 AND "
                                + "prematched = 1 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%'";
                        sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[1] = moc.queryRelatedEntities(Exhibitor_Category.class, ProductCategory.class,
                                temp, EXHIBITOR_COLUMNS, whereClause, sortOrder, true);
                    }
                    finalCursor = new MergeCursor(cursor);
                } catch (SQLException sqle) {
                    return finalCursor;
                } catch (RuntimeException e) {
                }
            }
            break;
            case 2: {
                temp = selectedFilterCriteriaIds.toArray(new String[selectedFilterCriteriaIds.size()]);
                try {
                    if (temp == null || temp.length == 0) {
                        String whereClause;
                        // Mode 2 applies no mine condition, so every exhibitor that passes the
                        // filters is listed.
                        whereClause = "isFeatured =1 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%' AND "
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name NOT LIKE '%dummy%'";
                        String sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[0] = moc.query(Exhibitor.class, EXHIBITOR_COLUMNS,
                                whereClause, sortOrder, true);
                        whereClause = "isFeatured =0 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%' AND "
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name NOT LIKE '%dummy%'";

                        sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[1] = moc.query(Exhibitor.class, EXHIBITOR_COLUMNS,
                                whereClause, sortOrder, true);
                    } else {

                        String whereClause = "isFeatured =1 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%'";
                        String sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[0] = moc.queryRelatedEntities(Exhibitor_Category.class, ProductCategory.class,
                                temp, EXHIBITOR_COLUMNS, whereClause, sortOrder, true);

                        whereClause = "isFeatured =0 AND "
                                + ((inClause != "") ? "uid IN (" + inClause + ") AND " : "")
                                + ((!showCodeSelected.equals("All")) ? "showCode='" + escapeSql(showCodeSelected) + "'  AND " : "")
                                + "name LIKE '%" + escapeSql(filterConstraint) + "%'";
                        sortOrder = sortByBooth ? "sortBooth" : "name";
                        cursor[1] = moc.queryRelatedEntities(Exhibitor_Category.class, ProductCategory.class,
                                temp, EXHIBITOR_COLUMNS, whereClause, sortOrder, true);
                    }

                    finalCursor = new MergeCursor(cursor);
                } catch (SQLException sqle) {
                    return finalCursor;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                return null;
        }
        return finalCursor;
    }

    private boolean exhbitorListUpdating() {
        // True until ExhibitorListWebAction reports that it has executed; the scroll listener uses
        // it to decide whether to keep tracking.
        return !ExhibitorListWebAction.hasExecuted();
    }

    /**
     * A count of 1 means the list holds no exhibitor rows and a count above 1 means rows are
     * shown. With no rows, modes 0 and 1 wait for both the list and flags actions and mode 2 waits
     * for the list only, with the progress bar showing meanwhile. After that, the empty-state view
     * is picked.
     */
    private void setExhibitorsNotAvailableLabelVisibility(int frontDecoyCount) {
        boolean updatingListData = false;
        if (frontDecoyCount == 1) {
            Log.w("V3", "*** Exhibitors List loading? :" + ExhibitorListWebAction.hasExecuted());
            Log.w("V3", "*** Exhibitors Flag loading? :" + ExhibitorFlagsWebAction.hasExecuted());
            switch (exhibitorSelectionType) {
                case 0:
                    updatingListData = !ExhibitorListWebAction.hasExecuted() || !ExhibitorFlagsWebAction.hasExecuted();
                    if (updatingListData) {
                        progressBar.setVisibility(View.VISIBLE);
                        noExhibitorsLabel.setVisibility(View.GONE);
                        noMyExhibitorsImageView.setVisibility(View.GONE);
                    } else {
                        noExhibitorsLabel.setVisibility(View.GONE);
                        // show only if all filter values are empty
                        if (TextUtils.isEmpty(filterConstraint) && selectedFilterCriteriaIds.size() == 0 && selectedFiterByMapsOrgIds.size() == 0) {
                            noMyExhibitorsImageView.setVisibility(View.VISIBLE);
                        } else {
                            noExhibitorsLabel.setVisibility(View.VISIBLE);
                        }
                        // Here updatingListData means the view is ready, which lets the block at
                        // the end take down the progress bar.
                        updatingListData = true;
                    }
                    break;
                case 1:
                    updatingListData = !ExhibitorListWebAction.hasExecuted() || !ExhibitorFlagsWebAction.hasExecuted();
                    Log.w("V3", "*** Recommended loading? :" + updatingListData);
                    if (updatingListData) {
                        progressBar.setVisibility(View.VISIBLE);
                        noExhibitorsLabel.setVisibility(View.GONE);
                        noMyExhibitorsImageView.setVisibility(View.GONE);
                    } else {
                        noExhibitorsLabel.setVisibility(View.VISIBLE);
                        noMyExhibitorsImageView.setVisibility(View.GONE);
                        updatingListData = true;
                    }
                    break;
                case 2:
                    updatingListData = !ExhibitorListWebAction.hasExecuted();
                    if (updatingListData) {
                        progressBar.setVisibility(View.VISIBLE);
                        noExhibitorsLabel.setVisibility(View.GONE);
                        noMyExhibitorsImageView.setVisibility(View.GONE);
                    } else {
                        noExhibitorsLabel.setVisibility(View.VISIBLE);
                        noMyExhibitorsImageView.setVisibility(View.GONE);
                        updatingListData = true;
                    }
                    break;
                default:
                    break;
            }
        } else if (frontDecoyCount > 1) {
            noExhibitorsLabel.setVisibility(View.GONE);
            noMyExhibitorsImageView.setVisibility(View.GONE);
            updatingListData = true;
        }
        // Hides a visible progress bar and shows the list once a branch above has set
        // updatingListData; a count of 0 or an unknown mode leaves the views as they are.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && updatingListData) {
            // hide only if all web-actions are executed
            pullToRefreshListView.setVisibility(View.VISIBLE);
            exhibitorsList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The host activity, set in onAttach.
     */
    private ExhibitorFragment.OnMyExhibitorsRemovedListener mCallback;

    // Container Activity must implement this interface
    public interface OnMyExhibitorsRemovedListener {
        /**
         * Called after the action mode removes exhibitors, and after the detail screen returns
         * RESULT_OK, whether or not that screen reported changes.
         */
        public void myExhibitorsRemovedOrAdded();
    }

    /**
     * Scroll position saved in onPause and applied in onCreateView.
     */
    private int top = 0;
    private int index = 0;

    /**
     * Registered for EXHIBITORS_UPDATED only between onResume and onPause. Pull-to-refresh tasks
     * and the scroll listener both send that intent, and each one makes it requery the list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                refreshList();
            }
        }
    };

    /**
     * The sponsor currently shown; displayBanner and userClickAdBanner both read it.
     */
    protected Sponsor displayedSponsor;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one the row click listener uses to start ExhibitorInfoActivity.
        switch (requestCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    boolean isChanged = data.getBooleanExtra(CHANGES_MADE_TO_PROFILE, false);
                    if (isChanged) {
                        refreshList();
                    }
                    mCallback.myExhibitorsRemovedOrAdded();
                }
                break;

            default:
                break;
        }

    }

    private void refreshList() {
        // Requeries with the current filters. While isScrolling is set, the new cursor is closed
        // and needsDataUpdate is raised so the scroll listener replays the update later. Otherwise
        // the adapter takes the cursor, or is created if onCreateView skipped it during loading,
        // and the list then scrolls back to the exhibitor in topUID.
        int topItemPosition = -1;
        Cursor newCursor = getNewExhibitorsCursor();
        if (isScrolling) {
            needsDataUpdate = true;
            if (newCursor != null) {
                newCursor.close();
            }
        } else {
            if (exhibitorListAdapter != null) {
                // The old cursor is closed before the swap; changeCursor then installs the new one
                // and the list redraws.
                exhibitorListAdapter.getCursor().close();
                exhibitorListAdapter.changeCursor(newCursor);
                exhibitorListAdapter.notifyDataSetChanged();
            } else if (newCursor != null) {
                exhibitorListAdapter = new ExhibitorCursorAdapter(getActivity(),
                        R.layout.exhibitor_list_sectioned_item, newCursor, new String[]{"name", "location"}, new int[]{
                        R.id.exhibitor_name_text_view, R.id.booth_location_text_view}, 0, "name", sortByBooth);
                exhibitorsList.setAdapter(exhibitorListAdapter);
            }
            // Updates the empty-state views and progress bar for the new row count.
            setExhibitorsNotAvailableLabelVisibility(exhibitorsList.getCount());
            // Scans the new cursor for the saved top uid. For example, if u7 was first at offset
            // -30 and two rows were inserted above it, it is found at position 14 and the list
            // moves to (14, -30). If it is already first, no scroll is made.
            if (!topUID.equals("")) {
                int COLUMN_UID = newCursor.getColumnIndex("uid");
                if (newCursor.moveToFirst()) {
                    do {
                        String uid = newCursor.getString(COLUMN_UID);
                        if (uid != null && uid.equals(topUID)) {
                            if(newCursor.getPosition() != exhibitorsList.getFirstVisiblePosition()){
                                topItemPosition = newCursor.getPosition();
                            }
                            break;
                        }
                    } while (newCursor.moveToNext());
                }
            }
            if (topItemPosition != -1) {
                exhibitorsList.setSelectionFromTop(topItemPosition, topOffset);
            }
        }
    }

    /*
     * ================ Methods to Manage Ad SPONSORS
     * =======================
     */
    private void updateSponsor() {
        // With no sponsor the banner is hidden. With exactly one, it is shown once. With several,
        // a Timer fires at once and then every banner_rotation_duration ms; each tick fetches the
        // next sponsor, so the first tick moves past the one fetched here.
        SponsorsManager sponsorsManagrInstance = SponsorsManager.getInstance();
        displayedSponsor = sponsorsManagrInstance.getNextSponsor();
        if (displayedSponsor != null) {
            r = new Runnable() {
                @Override
                public void run() {
                    displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
                    displayBanner();
                }
            };

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the banner update is posted to
                    // the view's UI thread.
                    adImageView.post(r);
                }
            };

            if (sponsorsManagrInstance.getSponsorCount() > 1) {
                // Keeps to a single timer; onPause cancels it and sets it back to null.
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(timerTask, 0, (long) getResources().getInteger(R.integer.banner_rotation_duration));
                }
            } else {
                displayBanner();
            }
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    private void displayBanner() {
        // Loads the sponsor image from its server location through the app's shared image loader,
        // with the sponsor's banner image set as the error image.
        if (displayedSponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
            adImageView.setErrorImage(displayedSponsor.getBannerImage());
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    public void userClickAdBanner(View adBannerButton) {
        if (displayedSponsor != null) {
            // For ad type 0 the target is a URL opened with ACTION_VIEW. For any other type the
            // target is an exhibitor uid, opened in ExhibitorInfoActivity only if that exhibitor
            // exists locally. Each empty or unknown target leads to the same sponsor error dialog.
            if (displayedSponsor.getAdType() == 0) {
                if (displayedSponsor.getTarget() != null && displayedSponsor.getTarget().length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(displayedSponsor.getTarget()));
                    startActivity(i);
                } else {
                    new AttendeeAlertDialog(getActivity(), 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null, R.string.ok_button, 0, 0,
                            null, null);
                }
            } else {// exhibitor ad: the target is an exhibitor UID
                String exhibitorUID = displayedSponsor.getTarget();
                if (!TextUtils.isEmpty(exhibitorUID)) {
                    Exhibitor exhibitor = ManagedObjectContext.getInstance().findExhibitorByUID(exhibitorUID);
                    if (exhibitor != null) {
                        Intent intent = new Intent(getActivity(), ExhibitorInfoActivity.class);
                        intent.putExtra("uid", exhibitorUID);
                        startActivity(intent);
                    } else {
                        new AttendeeAlertDialog(getActivity(), 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null, R.string.ok_button, 0,
                                0, null, null);
                    }
                } else {
                    new AttendeeAlertDialog(getActivity(), 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null, R.string.ok_button, 0, 0,
                            null, null);
                }
            }
        }
    }

    private void customizeActionModeCloseButton() {
        // Looks up the platform's action-mode close button first and falls back to
        // ActionBarSherlock's own id. getIdentifier returns 0 when the platform has no such id.
        int id = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View closeButton = getActivity().findViewById(id);
        if (closeButton == null || id == 0) {
            id = R.id.abs__action_mode_close_button;
            closeButton = getActivity().findViewById(id);
        }
        // The button is treated as a LinearLayout. A second child is taken as the count label and
        // relabelled, for example " 3 Selected". With only one child, a new label is inserted at
        // index 1, so later calls find and update it.
        if (closeButton != null && id != 0) {
            LinearLayout ll = (LinearLayout) closeButton;
            if (ll.getChildCount() > 1 && ll.getChildAt(1) != null) {
                TextView view = ((TextView) ll.getChildAt(1));
                view.setText(" " + selectedIds.size() + " Selected");
                view.setTextColor(getResources().getColor(R.color.white));
                view.setTextSize(18);
            } else if (ll.getChildCount() == 1) {
                TextView headerTextView = new TextView(getActivity());
                headerTextView.setText(" " + selectedIds.size() + " Selected");
                headerTextView.setTextColor(getResources().getColor(R.color.white));
                headerTextView.setTextSize(18);
                ll.addView(headerTextView, 1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the tab mode is saved; filters and selections are not kept in the bundle.
        super.onSaveInstanceState(outState);

        // saving tab id
        outState.putInt("EXHIBITOR_TYPE", exhibitorSelectionType);

        // cancel data refresh async task when the activity is finishing
        if (getActivity().isFinishing() && getExhibitorDataTask != null) {
            getExhibitorDataTask.cancel(true);
        }
    }

    /**
     * One link of the refresh chain. Each action is skipped if DataUpdater already marks it as
     * updating, and is otherwise run on the worker thread with its state set to COMPLETE or
     * FAILED. Failures do not stop the chain, since the task always returns true.
     */
    private class GetExhibitorDataTask extends AsyncTask<WebAction, String, Boolean> {

        @Override
        protected Boolean doInBackground(WebAction... params) {

            for (WebAction wa : params) {
                if (!(DataUpdater.getInstance().getWebActionState(wa.getAction()) == WebAction.STATE_UPDATING)) {
                    // && binds tighter than ||. Plain native actions always run; authenticated
                    // actions run only for a signed-in user; anything else is skipped.
                    if (wa instanceof NativeWebAction && !(wa instanceof AuthenticatedWebAction)
                            || AttendeeApp.isUserAuthenticated() && wa instanceof AuthenticatedWebAction) {
                        // Marked as updating before it runs, so other callers that check this
                        // state skip the same action meanwhile.
                        DataUpdater.getInstance().setWebActionState(wa.getAction(), NativeWebAction.STATE_UPDATING);
                        wa.executeInSameThread();
                        boolean result = wa.success();
                        if (result) {
                            DataUpdater.getInstance().setWebActionState(wa.getAction(), NativeWebAction.STATE_COMPLETE);
                        } else {
                            DataUpdater.getInstance().setWebActionState(wa.getAction(), NativeWebAction.STATE_FAILED);
                        }
                    }
                }
            }
            // The broadcast goes through onProgressUpdate so it is sent from the UI thread, where
            // the receiver touches the list.
            publishProgress("finished");

            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.EXHIBITORS_UPDATED"));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // With count at 1 to 3 the next action starts. After the task for webActions[3]
            // finishes, count is 4 and the pull-to-refresh header is reset.
            if (count <= 3) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getExhibitorDataTask = new GetExhibitorDataTask();
                    getExhibitorDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webActions[count]);
                } else {
                    getExhibitorDataTask = new GetExhibitorDataTask();
                    getExhibitorDataTask.execute(webActions[count]);
                }
                count++;
            } else {
                pullToRefreshListView.onRefreshComplete();
            }
        }
    }

    private class ExhibitorCursorAdapter extends AttendeeListCursorAdapter {
        public ExhibitorCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                                      int flags, String indexColumnName, boolean sortBooth) {
            // The constructor gives itemChecked one false entry per row so getView can read any
            // position.
            super(context, layout, c, from, to, 0, indexColumnName, sortBooth);
            // itemChecked gets one false entry per row, indexed by list position. getView reads it
            // for every row it binds.
            for (int i = 0; i < getCount(); i++) {
                // add(i, false) inserts at index i, shifting entries already in the list.
                itemChecked.add(i, false);
            }
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // This fragment, not its activity, filters the list.
            setFilterConstraint(constraint);
            // The returned cursor reflects the new text together with the current mode,
            // categories, uid list and show code.
            return getNewCursor();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Binds the extra row state that the base adapter does not handle: the checkbox, the
            // featured background, the star, the appointment status and the visited date. It also
            // sets click handling. Any exception is swallowed, and the view is returned as far as
            // it was built.
            View v = super.getView(position, convertView, parent);
            try {
                final String selectedId;
                final Cursor cursor = getCursor();
                final int tempPos = position;
                ((CheckBox) v.findViewById(R.id.remove_exhibitor)).setChecked(false);
                if (cursor.moveToPosition(position)) {
                    selectedId = cursor.getString(cursor.getColumnIndex("uid"));
                    // The row view is tagged with its exhibitor uid.
                    v.setTag(cursor.getString(cursor.getColumnIndex("uid")));

                    final int mine = cursor.getInt(cursor.getColumnIndex("mine"));
                    final String matchType = cursor.getString(cursor.getColumnIndex("matchType"));
                    RelativeLayout relExhibitorRow = (RelativeLayout) v.findViewById(R.id.relativelayout_exhibitor_row);
                    if (cursor.getInt(cursor.getColumnIndex("isFeatured")) == 1) {
                        relExhibitorRow.setBackgroundResource(R.drawable.featured_item_background);
                    } else {
                        relExhibitorRow.setBackgroundResource(R.drawable.actionbar_item_background);
                    }

                    final CheckBox cBox = (CheckBox) v.findViewById(R.id.remove_exhibitor);
                    // Only the user's own exhibitors with a match type can be checked; INVISIBLE
                    // keeps the layout width the same for other rows.
                    cBox.setVisibility((mine == 1 && !TextUtils.isEmpty(matchType)) ? View.VISIBLE : View.INVISIBLE);
                    cBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checking a row records its position and uid, and the first check
                            // opens the action mode. Unchecking removes both, and finishes the
                            // mode when nothing is left selected.
                            CheckBox cb = (CheckBox) view.findViewById(R.id.remove_exhibitor);
                            if (cb.isChecked()) {
                                // Pads itemChecked so set(tempPos) cannot throw when the list
                                // holds more rows than the constructor filled.
                                while (itemChecked.size() <= tempPos) {
                                    itemChecked.add(false);
                                }
                                itemChecked.set(tempPos, true);
                                selectedPositions.add(tempPos);
                                selectedIds.add(selectedId);
                                if (selectedIds.size() == 1) {
                                    mMode = ((ExhibitorsActivity) getActivity())
                                            .startActionMode(new ActionModeForExhibitors());
                                }
                                customizeActionModeCloseButton();
                            } else {
                                itemChecked.set(tempPos, false);
                                // The cast selects remove(Object), so the value tempPos is removed
                                // rather than the element at that index; with [2, 5] and tempPos
                                // 5, the 5 goes.
                                selectedPositions.remove((Integer) tempPos);
                                selectedIds.remove(selectedId);
                                customizeActionModeCloseButton();
                                if (selectedIds.size() == 0) {
                                    mMode.finish();
                                }
                            }
                        }
                    });

                    try {
                        if (itemChecked.size() > 0) {
                            // A position beyond itemChecked throws here and is ignored, leaving
                            // the box unchecked as reset above.
                            cBox.setChecked(itemChecked.get(tempPos));
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                    ImageView myExhibitorStarImageView = (ImageView) v.findViewById(R.id.my_exhibitor_star_icon);
                    // The star marks the user's own exhibitors in modes 1 and 2; in mode 0 every
                    // row is already the user's.
                    myExhibitorStarImageView.setVisibility((mine == 1 && !TextUtils.isEmpty(matchType) && (exhibitorSelectionType == 2 || exhibitorSelectionType == 1)) ? View.VISIBLE : View.GONE);

                    Appointment activeAppointment = Exhibitor.getActiveAppointment(cursor.getLong(cursor.getColumnIndex("_id")));
                    Date visitedDate = null;
                    long visitedDateTime = cursor.getLong(cursor.getColumnIndex("visited"));
                    // A visited value above 0 is a timestamp; 0 or less means the exhibitor was
                    // never visited.
                    if (visitedDateTime > 0) {
                        visitedDate = AttendeeCalendar.getDate(visitedDateTime);
                    }

                    TextView appointmentLabel = (TextView) v.findViewById(R.id.appointment_status_text_view);
                    TextView visitedLabel = (TextView) v.findViewById(R.id.visited_label);
                    TextView visitedDateLabel = (TextView) v.findViewById(R.id.visited_date_text_view);

                    if (activeAppointment == null) {
                        appointmentLabel.setVisibility(View.GONE);

                    } else {
                        appointmentLabel.setVisibility(View.VISIBLE);
                        appointmentLabel.setText("Appointment - "
                                + statusLabelForAppointmentStatus(activeAppointment.getStatus()));
                    }

                    // A visit date takes precedence over an active appointment, so the appointment
                    // label is hidden whenever a visit is recorded.
                    if (visitedDateTime <= 0) {
                        visitedLabel.setVisibility(View.GONE);
                        visitedDateLabel.setVisibility(View.GONE);
                    } else {
                        appointmentLabel.setVisibility(View.GONE);

                        visitedLabel.setVisibility(View.VISIBLE);
                        visitedDateLabel.setText(AttendeeApp.formatStandardDate(visitedDate));
                        visitedDateLabel.setVisibility(View.VISIBLE);
                    }


                }
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Moves the cursor captured at bind time to this row, then opens the
                        // detail screen with request code 1 so onActivityResult can refresh.
                        if (cursor.moveToPosition(tempPos)) {
                            String exhibitorUID = cursor.getString(cursor.getColumnIndex("uid"));
                            Intent intent = new Intent(getActivity(), ExhibitorInfoActivity.class);
                            intent.putExtra("uid", exhibitorUID);
                            startActivityForResult(intent, 1);

                        }
                    }
                });
            } catch (Exception e) {

            }
            return v;
        }

        /**
         * Maps appointment status codes to labels. Codes 3 and 4 both show declined, 5 and 6 both
         * show cancelled, and any other code shows an empty label; for example status 4 gives the
         * declined text.
         */
        private String statusLabelForAppointmentStatus(int status) {
            String label;
            switch (status) {
                case 0:
                    label = getString(R.string.appointment_status_needs_approval);
                    break;
                case 1:
                    label = getString(R.string.appointment_status_pending_exhibitor_approval);
                    break;
                case 2:
                    label = getString(R.string.appointment_status_confirmed);
                    break;
                case 3:
                case 4:
                    label = getString(R.string.appointment_status_declined);
                    break;
                case 5:
                case 6:
                    label = getString(R.string.appointment_status_cancelled);
                    break;
                default:
                    label = "";
                    break;
            }
            return label;
        }
    }

    @Override
    public void onDestroy() {
        // Closes the adapter's cursor and then the ManagedObjectContext backend.
        if (exhibitorListAdapter != null && exhibitorListAdapter.getCursor() != null) {
            exhibitorListAdapter.getCursor().close();
        }
        ManagedObjectContext.getInstance().closeBackend();
        super.onDestroy();
    }

    /**
     * Contextual bar shown while rows are checked; its Delete item asks for confirmation and then
     * unmarks the selected exhibitors.
     */
    final class ActionModeForExhibitors implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(contextActionDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the mode the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (selectedIds.size() > 0) {
                // These hold references to the current lists, not copies. onDestroyActionMode
                // assigns new lists rather than clearing these, so the captured ones keep their
                // contents until the user confirms.
                final ArrayList<String> copyCat = selectedIds;
                final ArrayList<Integer> copyPostions = selectedPositions;
                new AttendeeAlertDialog(getActivity(), 0, null, R.string.remove_exhibitor_alert_title,
                        selectedIds.size() > 1 ? R.string.remove_exhibitors_alert_message : R.string.remove_exhibitor_alert_message, ""
                        , 0, R.string.delete_button, R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // For each selected uid, clears mine and matchType and marks the
                                // exhibitor dirty, then saves once. It then resets the selection,
                                // requeries the adapter and notifies the host.
                                ManagedObjectContext context = ManagedObjectContext.getInstance();
                                for (int k = 0; k < copyCat.size(); k++) {
                                    String id = copyCat.get(k);
                                    Exhibitor eTemp = context.findExhibitorByUID(id);
                                    eTemp.setMine(false);
                                    eTemp.setMatchType("");
                                    eTemp.setDirty(true);
                                    // Entry k of copyPostions is the position for the uid at entry
                                    // k of copyCat, so its check flag is cleared too.
                                    itemChecked.set(copyPostions.get(k), false);
                                }
                                context.save();
                                selectedIds = new ArrayList<String>();
                                selectedPositions = new ArrayList<Integer>();

                                if (exhibitorListAdapter != null) {
                                    exhibitorListAdapter.getCursor().close();
                                    exhibitorListAdapter.changeCursor(getNewExhibitorsCursor());
                                    exhibitorListAdapter.notifyDataSetChanged();
                                    exhibitorsList.setAdapter(exhibitorListAdapter);
                                    setExhibitorsNotAvailableLabelVisibility(exhibitorsList.getCount());
                                }
                                mCallback.myExhibitorsRemovedOrAdded();
                            }
                        };
                        // The work is posted to the main-thread handler rather than run inside the
                        // dialog callback.
                        handler.post(r);
                    }
                }, null);
            }
            // Action picked, so close the CAB
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the check flag at each stored position, replaces both selection lists, and
            // redraws so every checkbox shows unchecked.
            selectedIds = new ArrayList<String>();
            for (int a = 0; a < selectedPositions.size(); a++) {
                itemChecked.set(selectedPositions.get(a), false);
            }
            selectedPositions = new ArrayList<Integer>();
            exhibitorListAdapter.notifyDataSetChanged();
        }
    }
}
