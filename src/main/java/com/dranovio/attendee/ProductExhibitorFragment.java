/*
 * Shows a pull-to-refresh list of exhibitors linked to products, backed by a database cursor that
 * getNewExhibitorsCursor builds from the page_type argument, the search text in filterConstraint
 * and the booth-sort flag. Pulling the list starts GetProductExhibitorDataTask, which runs
 * ProductListWebAction off the main thread and then broadcasts PRODUCT_EXHIBITOR_UPDATED. The
 * receiver, registered only between onResume and onPause, answers that broadcast by re-querying
 * through refreshExhibitorList. Searching and sorting swap the adapter's cursor, and tapping a row
 * opens ExhibitorInfoActivity for that row's uid. onActivityCreated must run before the filter,
 * sort and refresh methods, because they use the adapter and views it sets up.
 */
package com.dranovio.attendee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.Exhibitor_Category;
import com.dranovio.attendee.models.Exhibitor_Product;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.ui.AttendeeListCursorAdapter;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.AuthenticatedWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.dranovio.attendee.webservices.ProductListWebAction;
import com.dranovio.utility.AsyncTask;
import com.dranovio.webservices.WebAction;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.holoeverywhere.widget.ProgressBar;

public class ProductExhibitorFragment extends Fragment {

	/**
	 * Held only while the broadcast receiver reloads the list, so reloads started from that
	 * receiver do not overlap.
	 */
	private final Object lock = new Object();

	/**
	 * exhibitor table columns
	 */
	private static final String[] EXHIBITOR_COLUMNS = { "_id", "uid", "name", "mine", "location", "visited", "matchType", "isFeatured", "showCode" };
	/**
	 * Shown while the query has no rows and ProductListWebAction has not yet run, as a wait for
	 * the first download.
	 */
	ProgressBar mProgressbar;
	/**
	 * Shown in place of the list when the query returns no rows after the download has run.
	 */
	TextView noExhibitors;
	/**
	 * Per instance, written by onCreate and onResume from the page_type argument.
	 */
	private int EXHIBITOR_TYPE;
	/**
	 * Adapter to marry the data with the list placeholder view
	 */
	ExhibitorCursorAdapter productExhibitorAdapter;
	/**
	 * List of exhibitors
	 */
	PullToRefreshListView productExhibitorListView;
	/** Filter string for the Search widget **/
	public CharSequence filterConstraint = "";
	/**
	 * Click listener for showing Exhibitor detail for the exhibitor
	 */
	AdapterView.OnItemClickListener productExhibitorClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (productExhibitorAdapter != null) {
				// moveToPosition returns false for a position outside the cursor's rows, and such
				// a click then does nothing.
				if (productExhibitorAdapter.getCursor().moveToPosition(position)) {
					// The uid column, projected by EXHIBITOR_COLUMNS, identifies the exhibitor for
					// the detail screen, which is started with request code 1.
					String exhibitorUID = productExhibitorAdapter.getCursor().getString(productExhibitorAdapter.getCursor().getColumnIndex("uid"));

					Intent intent = new Intent(getActivity(), ExhibitorInfoActivity.class);
					intent.putExtra("uid", exhibitorUID);
					startActivityForResult(intent, 1);
				}
			}

		}
	};
	/** Web Action for fetching the list of exhibitors **/
	private WebAction[] webActions;
	/** asynch task for autoupadating exhibitors **/
	private GetProductExhibitorDataTask getProductExhibitorDataTask;
	/** listener for the pull-to-refresh of the exhibitor list */
	PullToRefreshListView.OnRefreshListener exhibitorRefreshListener = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onRefresh() {

			// Each pull replaces webActions with one fresh ProductListWebAction, and only that
			// first element is handed to the task.
			webActions = new NativeWebAction[] { new ProductListWebAction() };
			// On API 11 and above the task runs through executeOnExecutor with the thread pool
			// executor; older versions use plain execute.
			if (Build.VERSION.SDK_INT >= 11) {
				getProductExhibitorDataTask = new GetProductExhibitorDataTask();
				getProductExhibitorDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webActions[0]);
			} else {
				getProductExhibitorDataTask = new GetProductExhibitorDataTask();
				getProductExhibitorDataTask.execute(webActions[0]);
			}
		}
	};

	boolean sortByBooth;
	private BroadcastReceiver productExhibitorBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Because the receiver is registered only while resumed, update broadcasts sent while
			// the fragment is paused do not reload it.
			synchronized (lock) {
				refreshExhibitorList();
			}
		}
	};

	/**
	 * Static creator to create the fragment with the given page type added to the argument bundle
	 */
	public static ProductExhibitorFragment newInstance(int type) {
		// page_type is kept in the argument bundle, which onCreate and onResume read back.
		ProductExhibitorFragment f = new ProductExhibitorFragment();

		Bundle args = new Bundle();

		args.putInt("page_type", type);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing page_type defaults to 1; 2 selects rows with type '2', 4 switches to the
		// category query, and any other value selects type '1'.
		EXHIBITOR_TYPE = getArguments().getInt("page_type", 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.product_exhibitor_list, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The query runs before the views are looked up; EXHIBITOR_TYPE has already been set in
		// onCreate.
		Cursor cursor = getNewExhibitorsCursor();
		AnalyticUtil.sendScreenView(((CSABaseActivity) getActivity()).getEasyTracker(), getString(R.string.new_product_exhibitors_track_screen));
		productExhibitorListView = (PullToRefreshListView) getActivity().findViewById(R.id.productexhibitorlist);
		mProgressbar = ((ProgressBar) getActivity().findViewById(R.id.progress_exhibitor));
		noExhibitors = (TextView) getActivity().findViewById(R.id.no_exhibitors);

		// The adapter indexes on name and gets sortByBooth as it stands now; later sort changes go
		// through sortByBooth(boolean).
		productExhibitorAdapter = new ExhibitorCursorAdapter(getActivity(), R.layout.product_exhibitor_list_item, cursor, new String[] { "name", "location" }, new int[] { R.id.exhibitor_name_text_view, R.id.exhibitor_booth }, 0, "name",
				sortByBooth);

		productExhibitorListView.setAdapter(productExhibitorAdapter);
		productExhibitorListView.setTextFilterEnabled(true);
		productExhibitorListView.setFastScrollEnabled(true);
		productExhibitorListView.setShowLastUpdatedText(true);
		productExhibitorListView.setLastUpdatedDateFormat(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US));
		productExhibitorListView.setOnItemClickListener(productExhibitorClick);
		((PullToRefreshListView) productExhibitorListView).setOnRefreshListener(exhibitorRefreshListener);

		// With no rows, the empty message appears only once ProductListWebAction has run;
		// otherwise the progress bar waits for the download, whose broadcast triggers
		// refreshExhibitorList.
		if (cursor.getCount() == 0) {
			if (ProductListWebAction.isHasExecuted()) {
				mProgressbar.setVisibility(View.GONE);
				noExhibitors.setVisibility(View.VISIBLE);
			} else {
				noExhibitors.setVisibility(View.GONE);
				mProgressbar.setVisibility(View.VISIBLE);
			}
			productExhibitorListView.setVisibility(View.GONE);

		} else {
			mProgressbar.setVisibility(View.GONE);
			noExhibitors.setVisibility(View.GONE);
			productExhibitorListView.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the addObserver call in onResume so the receiver is never left registered
		// while paused.
		AttendeeApp.removeObserver(productExhibitorBroadcastReceiver);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rewritten here from this instance's page_type argument.
		EXHIBITOR_TYPE = getArguments().getInt("page_type", 1);
		AttendeeApp.addObserver(productExhibitorBroadcastReceiver, new IntentFilter("com.dranovio.attendee.PRODUCT_EXHIBITOR_UPDATED"));
	}

	private class GetProductExhibitorDataTask extends AsyncTask<WebAction, String, Boolean> {

		@Override
		protected Boolean doInBackground(WebAction... webactions) {
			for (WebAction webAction : webactions) {

				// An action that DataUpdater already marks as updating is skipped, so the same
				// action never runs twice at once through this check.
				if (DataUpdater.getInstance().getWebActionState(webAction.getAction()) == WebAction.STATE_UPDATING) {
					// Web Action is already in progress
				} else if (((webAction instanceof NativeWebAction && !(webAction instanceof AuthenticatedWebAction)) || (AttendeeApp.isUserAuthenticated() && webAction instanceof AuthenticatedWebAction))) {

					// The state is set to updating before execution so other callers see it;
					// afterwards it becomes complete or failed, neither of which is skipped above,
					// so a failed action can run again on the next pull.
					DataUpdater.getInstance().setWebActionState(webAction.getAction(), NativeWebAction.STATE_UPDATING);
					webAction.executeInSameThread();
					boolean success = webAction.success();

					if (success) {
						// the action executed is completed properly, so no need to roll back flag
						DataUpdater.getInstance().setWebActionState(webAction.getAction(), NativeWebAction.STATE_COMPLETE);
					} else {
						// something wrong has happened, so need to roll back flag
						DataUpdater.getInstance().setWebActionState(webAction.getAction(), NativeWebAction.STATE_FAILED);
					}

				} else {
					/**
					 * if authenticated web actions, do not execute since user is not authenticated.
					 */
				}
			}
			// Returns true whatever the outcome; onPostExecute does not read the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Stops the pull indicator, then broadcasts so the receiver re-queries, even when the
			// action failed.
			productExhibitorListView.onRefreshComplete();
			AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.PRODUCT_EXHIBITOR_UPDATED"));
		}
	}

	private class ExhibitorCursorAdapter extends AttendeeListCursorAdapter {

		public ExhibitorCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String indexColumnName, boolean sortBooth) {
			super(context, layout, c, from, to, 0, indexColumnName, sortBooth);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);

			return view;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Ignores the constraint argument and re-queries from the filterConstraint field, so
			// that field must be set before filter() is called.
			return getNewExhibitorsCursor();
		}

	}

	/**
	 * Returns null when the query throws; callers must allow for that.
	 */
	private Cursor getNewExhibitorsCursor() {
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		Cursor cursors = null;
		try {
			String condition = "";
			// Type 2 gives type='2'; every other type, including 4, gives type='1'.
			if (EXHIBITOR_TYPE == 2) {
				condition += "type='2'";
			} else {
				condition += "type='1'";
			}
			// This check holds for every length, so the name LIKE clause is added on each call;
			// with the filter Bob and type 1 the condition is type='1' AND a.name LIKE '%Bob%'.
			if (filterConstraint.length() >= 0) {
				condition += " AND ";
				// quotes are doubled so the filter text stays inside the SQL literal
				condition += "a.name LIKE '%" + filterConstraint.toString().replace("'", "''") + "%'";
			}
			// Type 4 lists exhibitors related to one category: the category uid comes from the
			// arguments, the built condition and the sort flag are not used, and rows are ordered
			// by name.
			if (EXHIBITOR_TYPE == 4) {

				Class<Exhibitor_Category> exhibitorCategoryClass = Exhibitor_Category.class;

				Class<ProductCategory> productCategoryClass = ProductCategory.class;

				long exhibitor_cat_uid = getArguments().getLong(AttendeeAppConstants.EXHIBITOR_CATEGORY_UID);
				cursors = context.queryRelatedEntities(exhibitorCategoryClass, productCategoryClass, exhibitor_cat_uid, EXHIBITOR_COLUMNS, null, "name", true);
			} else {
				String[] colmuns = EXHIBITOR_COLUMNS;

				// Booth sorting orders by the sortBooth column; otherwise rows are ordered by
				// name.
				String orderby = sortByBooth ? "sortBooth" : "name";
				long uid = 0;
				boolean itemSearChType = true;
				cursors = context.queryRelatedEntities(Exhibitor_Product.class, Exhibitor.class, Product.class, uid, colmuns, condition, orderby, itemSearChType);

			}
		} catch (SQLException se) {
			// Errors are only logged, leaving cursors null for the caller.
			Log.e("V3", "!!!!!!!!!!!!!!!!SQLException: " + se.getLocalizedMessage());
		} catch (RuntimeException se) {
			se.printStackTrace();
			Log.e("V3", "!!!!!!!!!!!!!!!!RuntimeException: " + se.getLocalizedMessage());
		}
		return cursors;
	}

	public void filterProductExhibitor(String constraintProvBuildArgumentsFilter) {

		// Stored before filter() runs, because runQueryOnBackgroundThread builds its query from
		// this field.
		filterConstraint = constraintProvBuildArgumentsFilter;
		productExhibitorAdapter.getFilter().filter(constraintProvBuildArgumentsFilter);
	}

	public void sortByBooth(boolean sortBooth) {
		// Set first because getNewExhibitorsCursor picks the order column from this flag.
		this.sortByBooth = sortBooth;
		if (productExhibitorAdapter.getCursor() != null) {
			productExhibitorAdapter.getCursor().close();
		}
		productExhibitorAdapter.changeCursor(getNewExhibitorsCursor());
		productExhibitorAdapter.notifyDataSetChanged();
	}

	public void refreshExhibitorList() {
		Cursor cursor = getNewExhibitorsCursor();
		// A null cursor from a failed query leaves the current rows and visibility unchanged.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (productExhibitorAdapter.getCursor() != null) {
					productExhibitorAdapter.getCursor().close();
				}
				productExhibitorAdapter.changeCursor(cursor);
				mProgressbar.setVisibility(View.GONE);
				noExhibitors.setVisibility(View.GONE);
				productExhibitorListView.setVisibility(View.VISIBLE);

			} else {
				// On an empty result the new cursor is closed and the adapter keeps its old
				// cursor, but the list is hidden behind the empty message.
				cursor.close();
				noExhibitors.setVisibility(View.VISIBLE);
				mProgressbar.setVisibility(View.GONE);
				productExhibitorListView.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the adapter's cursor when the fragment is destroyed.
		if (productExhibitorAdapter.getCursor() != null) {
			productExhibitorAdapter.getCursor().close();
		}
	}

}
