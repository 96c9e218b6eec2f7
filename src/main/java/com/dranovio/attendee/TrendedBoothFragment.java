/*
 * Shows trend categories (rows of type 'trd' queried through ManagedObjectContext for
 * Product_ExhibitorCategories related to Product) in a pull-to-refresh list, with each row's booth
 * number, and opens the map on a tapped row. Pulling the list runs a ProductListWebAction in
 * GetTrendedBoothDataTask. When that task finishes it broadcasts TRENDED_BOOTH_UPDATED. The
 * receiver registered in onResume then re-queries through refreshCategoriesList and swaps the
 * adapter's cursor. The search text lives in filterConstraint, which every query reads, so
 * filterProductlist must set it before the adapter filters.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovio.attendee.models.Booth;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.Product_ExhibitorCategories;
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

public class TrendedBoothFragment extends Fragment {

	/**
	 * Columns requested for each category row; the adapter binds "name", and getView and the click
	 * listener read "uid".
	 */
	private static final String[] CATEGORIES_COLUMNS = new String[] {
			"_id", "uid", "name", "type", "sequence"
	};

	private static final String[] PRODUCT_COLUMNS = {
		"_id", "uid", "name", "showCode", "desc", 
	};

	private static final String[] EXHIBITOR_COLUMNS = new String[] {
			"_id", "uid", "name", "mine", "location", "visited", "matchType", 
			"isFeatured","showCode", 
	};
	
	ProductCategoriesCursorAdapter mTrendedBoothListAdapter;

	PullToRefreshListView trendedBoothListView;

	Button aboutTrend;

	ProgressBar mProgressbar;
	TextView mNoTrends;

	private GetTrendedBoothDataTask mGetProductCategoryDataTask;

	private WebAction[] webActions;

	private final Object lock = new Object();

	/**
	 * Read by every category query, including the adapter's background filter query; starts empty.
	 */
	public CharSequence filterConstraint = "";

	public static TrendedBoothFragment newInstance() {
		TrendedBoothFragment fragment = new TrendedBoothFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public TrendedBoothFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.trended_booth_list,
				container, false);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		AttendeeApp.removeObserver(trendedBoothBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so update broadcasts refresh the list only while the
		// fragment is resumed.
		AttendeeApp.addObserver(trendedBoothBroadcastReceiver, new IntentFilter(
				"com.dranovio.attendee.TRENDED_BOOTH_UPDATED"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticUtil.sendScreenView(((CSABaseActivity) getActivity())
				.getEasyTracker(),
				getString(R.string.new_product_product_categories_track_screen));

		trendedBoothListView = (PullToRefreshListView) getActivity()
				.findViewById(R.id.trendList);
		aboutTrend = (Button) getView().findViewById(R.id.about_trend);
		aboutTrend.setOnClickListener(aboutTrendListener);
		mProgressbar = (ProgressBar) getActivity().findViewById(
				R.id.progress_categories);
		mNoTrends = (TextView) getActivity().findViewById(R.id.no_trends);
		mProgressbar.setVisibility(View.VISIBLE);
		Cursor categoriesCursor = getNewExhibitorCategoriesCursor();
		// Binds the name column to category_name and passes "name" as the index column with booth
		// sorting off; the header flags argument is not forwarded, since the subclass always
		// passes 0.
		mTrendedBoothListAdapter = new ProductCategoriesCursorAdapter(
				getActivity(), R.layout.trended_category_item,
				categoriesCursor, new String[] {
					"name"
				}, new int[] {
					R.id.category_name
				}, 0, "name", false);

		trendedBoothListView.setTextFilterEnabled(true);
		trendedBoothListView.setFastScrollEnabled(true);
		trendedBoothListView.setShowLastUpdatedText(true);
		// Last-updated text uses month/day/year with 24-hour time in a fixed US locale, whatever
		// the device locale.
		trendedBoothListView
				.setLastUpdatedDateFormat(new SimpleDateFormat(
						"MM/dd/yyyy HH:mm:ss", Locale.US));
		trendedBoothListView.setAdapter(mTrendedBoothListAdapter);
		trendedBoothListView.setOnItemClickListener(productCategoryClickListener);
		trendedBoothListView.setOnRefreshListener(exhibitorRefreshListener);
		if (categoriesCursor.getCount() == 0) {
			// Show the empty message only once the product list has been fetched
			if (ProductListWebAction.isHasExecuted()) {
				mNoTrends.setVisibility(View.VISIBLE);
				mProgressbar.setVisibility(View.GONE);
			} else {
				mNoTrends.setVisibility(View.GONE);
				mProgressbar.setVisibility(View.VISIBLE);
			}
			trendedBoothListView.setVisibility(View.GONE);
		} else {
			mNoTrends.setVisibility(View.GONE);
			mProgressbar.setVisibility(View.GONE);
			trendedBoothListView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Logs and swallows SQLException and RuntimeException, returning null in that case, so callers
	 * get null instead of an exception.
	 */
	private Cursor getNewExhibitorCategoriesCursor() {
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		Cursor cursors = null;
		try {
			String filter = "type='trd'";
			// A length is never negative, so the name clause is appended on every call; for the
			// search text O'Neil the filter becomes type='trd' AND name LIKE '%O''Neil%'.
			if (filterConstraint.length() >= 0) {
				filter += " AND ";
				// Escape quotes so the search text cannot break out of the literal
				filter += "name LIKE '%" + filterConstraint.toString().replace("'", "''") + "%'";
			}

			cursors = context
					.queryRelatedEntities(Product_ExhibitorCategories.class,
							Product.class, CATEGORIES_COLUMNS, filter,
							"name", false);
		} catch (SQLException se) {
			Log.e("V3", "!!!!!!!!!!!!!!!!SQLException: " + se.getLocalizedMessage());
		} catch (RuntimeException se) {
			se.printStackTrace();
			Log.e("V3", "!!!!!!!!!!!!!!!!RuntimeException: " + se.getLocalizedMessage());
		}
		return cursors;
	}

	/**
	 * Returns an empty string when no booth matches the org id or the booth has no number, so the
	 * row reads just "Booth# : ".
	 */
	private	String getBoothNumberFortrend(String org_id){
		Booth boothNumber = ManagedObjectContext.getInstance().findBoothByBoothOrgID(org_id);
		if(boothNumber != null && boothNumber.getBoothNumber() != null){
			return boothNumber.getBoothNumber();
		}
		else {
			return "";
		}
	}

	/**
	 * The trimmed query is stored, and that is what the background query uses, the same text
	 * passed to the filter.
	 */
	public void filterProductlist(String query) {
		filterConstraint = query.trim();
		mTrendedBoothListAdapter.getFilter().filter(query.trim());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTrendedBoothListAdapter.getCursor() != null) {
			mTrendedBoothListAdapter.getCursor().close();
		}
	}

	/**
	 * Runs the given web actions one after another on a background thread, then ends the
	 * pull-to-refresh and announces the update on the UI thread.
	 */
	private class GetTrendedBoothDataTask extends
			AsyncTask<WebAction, String, Boolean> {

		@Override
		protected Boolean doInBackground(WebAction... webactions) {
			for (WebAction webAction : webactions) {
				// An action runs only if DataUpdater does not already mark it updating, and only
				// if it is a NativeWebAction that is not an AuthenticatedWebAction, or an
				// AuthenticatedWebAction while the user is authenticated. For example, an
				// authenticated action with no signed-in user is skipped and keeps its state.
				if (DataUpdater.getInstance().getWebActionState(
						webAction.getAction()) != WebAction.STATE_UPDATING
						&& ((webAction instanceof NativeWebAction && !(webAction instanceof AuthenticatedWebAction)) || (AttendeeApp
								.isUserAuthenticated() && webAction instanceof AuthenticatedWebAction))) {
					// Marking the action updating before it runs makes any other task's check
					// above skip it until this run sets complete or failed.
					DataUpdater.getInstance().setWebActionState(
							webAction.getAction(), NativeWebAction.STATE_UPDATING);
					webAction.executeInSameThread();
					boolean success = webAction.success();
					if (success) {
						DataUpdater
								.getInstance()
								.setWebActionState(webAction.getAction(),
										NativeWebAction.STATE_COMPLETE);
					} else {
						DataUpdater
								.getInstance()
								.setWebActionState(webAction.getAction(),
										NativeWebAction.STATE_FAILED);
					}

				}
			}
			// Always returns true; whether each action worked is recorded only in DataUpdater's
			// state.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			trendedBoothListView.onRefreshComplete();
			// This broadcast reaches trendedBoothBroadcastReceiver, which re-queries the list.
			AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.TRENDED_BOOTH_UPDATED"));
		}
	}

	PullToRefreshListView.OnRefreshListener exhibitorRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Rebuilt on each pull, so every refresh uses a fresh ProductListWebAction.
			webActions = new NativeWebAction[] {
					new ProductListWebAction()
			};
			// From Honeycomb on, the task is given THREAD_POOL_EXECUTOR explicitly; older versions
			// fall back to plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mGetProductCategoryDataTask = new GetTrendedBoothDataTask();
				mGetProductCategoryDataTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new WebAction[] { webActions[0] });
			} else {
				mGetProductCategoryDataTask = new GetTrendedBoothDataTask();
				mGetProductCategoryDataTask.execute(new WebAction[] { webActions[0] });
			}
		}
	};

	AdapterView.OnItemClickListener productCategoryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the row straight from the adapter's current cursor, so the uid matches
			// whatever the latest query or filter produced.
			if (mTrendedBoothListAdapter.getCursor().moveToPosition(position)) {
				String trendUid = mTrendedBoothListAdapter.getCursor().getString(
						mTrendedBoothListAdapter.getCursor().getColumnIndex(
								"uid"));

				Intent intent = new Intent(getActivity().getApplicationContext(),
						MapsActivity.class);
				Bundle intentExtras = new Bundle();

				// The category uid is handed to the map as the organization id to locate.
				intentExtras.putString("MAPS_LOCATE_ORG_ID", trendUid);
				intent.putExtras(intentExtras);

				startActivity(intent);
			}
		}
	};

	private class ProductCategoriesCursorAdapter extends AttendeeListCursorAdapter {

		public ProductCategoriesCursorAdapter(Context context, int layout,
				Cursor c, String[] from, int[] to, int flags,
				String indexColumnName, boolean sortBooth) {
			super(context, layout, c, from, to, 0, indexColumnName, sortBooth);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			Cursor cursor = getCursor();
			// Each displayed row does its own booth lookup by uid to fill the product_count text
			// and shows the pin icon.
			if (cursor.moveToPosition(position)) {
				TextView view = (TextView) row.findViewById(R.id.category_name);
				TextView productCount = (TextView) row.findViewById(R.id.product_count);
				ImageView imageView = (ImageView) row.findViewById(R.id.pin_imageview);
				imageView.setVisibility(View.VISIBLE);
				productCount.setText("Booth# : " + getBoothNumberFortrend(cursor.getString(cursor.getColumnIndex("uid"))));
			}
			return row;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Ignores the constraint argument and queries with filterConstraint, which
			// filterProductlist has already set to the same trimmed text.
			return getNewExhibitorCategoriesCursor();
		}
	}

	private BroadcastReceiver trendedBoothBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The only use of lock in this class, so refreshes started by broadcasts run one at a
			// time.
			synchronized (lock) {
				refreshCategoriesList();
			}
		}
	};

	/**
	 * A null cursor, from a failed query, leaves the list and the messages unchanged. A non-empty
	 * result replaces the adapter cursor and shows the list. An empty result shows the no-trends
	 * message and hides the list and the spinner.
	 */
	public void refreshCategoriesList() {
		Cursor cursor = getNewExhibitorCategoriesCursor();

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (mTrendedBoothListAdapter.getCursor() != null) {
					mTrendedBoothListAdapter.getCursor().close();
				}
				mTrendedBoothListAdapter.changeCursor(cursor);
				mNoTrends.setVisibility(View.GONE);
				mProgressbar.setVisibility(View.GONE);
				trendedBoothListView.setVisibility(View.VISIBLE);
			} else {
				// The empty result is closed here because it is never given to the adapter, which
				// keeps its previous cursor behind the hidden list.
				cursor.close();
				mNoTrends.setVisibility(View.VISIBLE);
				mProgressbar.setVisibility(View.GONE);
				trendedBoothListView.setVisibility(View.GONE);
			}

		}
	}

	View.OnClickListener aboutTrendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent trendedBooth = new Intent(getActivity().getApplicationContext(),
					ProductListActivity.class);
			// Opens ProductListActivity with page_type 3.
			trendedBooth.putExtra("page_type", 3);
			startActivity(trendedBooth);
		}
	};
}
