/*
 * Shows product categories from the local database in a pull-to-refresh list and opens
 * ProductListActivity for a tapped category; each row also shows its product count.
 * onActivityCreated builds the adapter from getNewExhibitorCategoriesCursor, whose SQL depends on
 * PAGE_TYPE and filterConstraint. A pull starts GetTrendedProductCategoryDataTask, which runs
 * ProductListWebAction and then broadcasts TRENDED_PRODUCT_CATEGORIES_UPDATED. The receiver,
 * registered from onResume until onPause, answers by re-querying in refreshCategoriesList. Text
 * filtering sets filterConstraint before asking the adapter to filter, because the adapter's
 * background query reads that field rather than its own argument.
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

import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.ProductCategory;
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

public class TrendedProductCategories extends Fragment {

	TextView mNoCategories;
	private GetTrendedProductCategoryDataTask mGetTrendedProductCategoryDataTask;
	ProductCategoriesCursorAdapter mTrendedProductCategoryListAdapter;
	PullToRefreshListView trendedProductCategoryListView;

	ProgressBar mTrendedProgressbar;
	/**
	 * Only the broadcast receiver takes this lock, so it serializes refreshes coming from that
	 * path alone.
	 */
	private final Object lock = new Object();
	private WebAction[] webActions;
	/**
	 * Current search text, read by getNewExhibitorCategoriesCursor on every query; it starts
	 * empty, so the first query's LIKE pattern is '%%'.
	 */
	public CharSequence filterConstraint = "";

	/**
	 * Columns fetched for category rows; the click listener and getView read "_id" and "name" from
	 * them, and the adapter binds "name".
	 */
	private final static String[] CATEGORIES_COLUMNS = {
			"_id", "uid", "name", "type", "sequence"
	};

	/**
	 * Columns fetched for a category's products; here only the number of returned rows is used.
	 */
	private final static String[] PRODUCT_COLUMNS = {
			"_id", "uid", "name", "showCode", "desc"
	};

	/**
	 * Held per instance. onCreate and onResume both re-read it from the arguments, so each
	 * fragment's own page type governs its queries and clicks.
	 */
	private int PAGE_TYPE;

	PullToRefreshListView.OnRefreshListener exhibitorRefreshListener = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onRefresh() {

			// A fresh action array is built on each pull, replacing the field, and only its first
			// element is handed to the task.
			webActions = new NativeWebAction[] { new ProductListWebAction() };
			// On Honeycomb and later the task is put on the thread pool executor explicitly; older
			// releases use plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mGetTrendedProductCategoryDataTask = new GetTrendedProductCategoryDataTask();
				mGetTrendedProductCategoryDataTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, webActions[0]);

			} else {

				mGetTrendedProductCategoryDataTask = new GetTrendedProductCategoryDataTask();
				mGetTrendedProductCategoryDataTask.execute(webActions[0]);
			}

		}
	};
	AdapterView.OnItemClickListener productCategoryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// moveToPosition returns false for a position outside the cursor, and then the tap
			// does nothing.
			if (mTrendedProductCategoryListAdapter.getCursor().moveToPosition(
					position)) {
				long exhib_cat_UID = mTrendedProductCategoryListAdapter
						.getCursor()
						.getLong(mTrendedProductCategoryListAdapter.getCursor()
								.getColumnIndex("_id"));
				String categoryName = mTrendedProductCategoryListAdapter
						.getCursor()
						.getString(
								mTrendedProductCategoryListAdapter.getCursor()
										.getColumnIndex("name"));

				// The category's "_id" travels as PRODUCT_CATEGORY_UID and its name as
				// "product_title", together with this fragment's page type, so the product list
				// applies the same page rules.
				Intent productDetail = new Intent(getActivity()
						.getApplicationContext(), ProductListActivity.class);
				// passing data to productlist activity
				productDetail.putExtra("product_title",
						categoryName);
				Bundle bundle = new Bundle();
				bundle.putLong(AttendeeAppConstants.PRODUCT_CATEGORY_UID,
						exhib_cat_UID);
				bundle.putInt("page_type", PAGE_TYPE);
				productDetail.putExtras(bundle);
				startActivity(productDetail);

			}

		}
	};
	private BroadcastReceiver trendedProductCategoriesBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (lock) {
				refreshCategoriesList();
			}
		}
	};
	public TrendedProductCategories() {
	}

	/**
	 * Stores the page type in the fragment arguments so it survives recreation; onCreate and
	 * onResume read it back, and a missing value falls back to 1.
	 */
	public static TrendedProductCategories newInstance(int type) {
		TrendedProductCategories fragment = new TrendedProductCategories();
		Bundle args = new Bundle();
		args.putInt("page_type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PAGE_TYPE = getArguments().getInt("page_type", 1);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.trended_product_categories_list,
				container, false);

		return rootView;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Because registration happens in onResume and removal here, update broadcasts sent while
		// the fragment is paused are not acted on.
		AttendeeApp
				.removeObserver(trendedProductCategoriesBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		AttendeeApp
				.addObserver(
						trendedProductCategoriesBroadcastReceiver,
						new IntentFilter(
								"com.dranovio.attendee.TRENDED_PRODUCT_CATEGORIES_UPDATED"));
		PAGE_TYPE = getArguments().getInt("page_type", 1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticUtil.sendScreenView(
				((CSABaseActivity) getActivity()).getEasyTracker(),
				getString(R.string.new_product_product_categories_track_screen));
		// Views are looked up through the activity rather than rootView, so they must already be
		// part of the activity's view hierarchy at this point.
		trendedProductCategoryListView = (PullToRefreshListView) getActivity()
				.findViewById(R.id.trendedproductCategoryList);

		mTrendedProgressbar = (ProgressBar) getActivity().findViewById(
				R.id.trended_progress_categories);
		mNoCategories = (TextView)getActivity().findViewById(R.id.no_trended_categories);
		
		mTrendedProgressbar.setVisibility(View.VISIBLE);

		Cursor categoriesCursor = getNewExhibitorCategoriesCursor();
		mTrendedProductCategoryListAdapter = new ProductCategoriesCursorAdapter(
				getActivity(), R.layout.exhibitor_category_item,
				categoriesCursor, new String[] { "name" },
				new int[] { R.id.category_name }, 0,
				"name", false);
		trendedProductCategoryListView
				.setTextFilterEnabled(true);
		trendedProductCategoryListView.setFastScrollEnabled(true);
		trendedProductCategoryListView.setShowLastUpdatedText(true);
		trendedProductCategoryListView
				.setLastUpdatedDateFormat(new SimpleDateFormat(
						"MM/dd/yyyy HH:mm:ss", Locale.US));
		trendedProductCategoryListView
				.setAdapter(mTrendedProductCategoryListAdapter);
		trendedProductCategoryListView
				.setOnItemClickListener(productCategoryClickListener);
		trendedProductCategoryListView
				.setOnRefreshListener(exhibitorRefreshListener);
		

		// With no rows, the "no categories" text appears only once ProductListWebAction reports it
		// has run. Before that, the spinner stays up until a broadcast triggers
		// refreshCategoriesList. The list is hidden in both cases.
		if (categoriesCursor == null || categoriesCursor.getCount() == 0) {
			
			if( ProductListWebAction.isHasExecuted() ){				
				
				mNoCategories.setVisibility(View.VISIBLE);
				mTrendedProgressbar.setVisibility(View.GONE);
				
			} else {
				mNoCategories.setVisibility(View.GONE);
				mTrendedProgressbar.setVisibility(View.VISIBLE);
			}
			
			trendedProductCategoryListView.setVisibility(View.GONE);

		} else {
			mNoCategories.setVisibility(View.GONE);
			mTrendedProgressbar.setVisibility(View.GONE);
			trendedProductCategoryListView.setVisibility(View.VISIBLE);
		}
		
	}


	private Cursor getNewExhibitorCategoriesCursor() {

		ManagedObjectContext context = ManagedObjectContext.getInstance();
		Cursor cursors = null;
		try {
			
			String name = "";
			// Page type 2 uses table-qualified columns and also requires c.type '2'; every other
			// page type only requires type 'nps'.
			if (PAGE_TYPE == 2) {
				name = "a.type='nps' AND c.type='2'";
			} else {
				name = "type='nps'";
			}
			
			// The length test holds for every string, so the LIKE clause is always added. For the
			// filter "O'Neil" the clause reads a.name LIKE '%O''Neil%', and an empty filter gives
			// '%%'.
			if (filterConstraint.length() >= 0) {
				name += " AND ";
				// quotes are doubled so the search text stays inside the SQL literal
				name += "a.name LIKE '%" + filterConstraint.toString().replace("'", "''") + "%'";
			}
			
			// Categories are ordered by name. On a SQLException or another RuntimeException the
			// error is logged and null is returned, which callers treat as no data.
			cursors = context.queryRelatedEntities(
					Product_ExhibitorCategories.class,
					ProductCategory.class, Product.class, 0L,
					CATEGORIES_COLUMNS, name, "name", true);

		} catch (SQLException se) {
			Log.e("V3", "!!!!!!!!!!!!!!!!SQLException: "
					+ se.getLocalizedMessage());
		} catch (RuntimeException se) {
			se.printStackTrace();
			Log.e("V3", "!!!!!!!!!!!!!!!!RuntimeException: "
					+ se.getLocalizedMessage());
		}

		return cursors;
	}

	/**
	 * Runs a full product query for each call and counts its rows, closing the cursor afterwards;
	 * a failed query counts as 0.
	 */
	private int getProductsCountForCategories(long product_cat_uid) {
		int productsCount = 0;
		Cursor productsCursor = getProductsForCategories(product_cat_uid);
		if (productsCursor != null) {
			productsCount = productsCursor.getCount();
			productsCursor.close();
		}
		return productsCount;
	}

	private Cursor getProductsForCategories(long product_cat_uid) {
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		Cursor cursors = null;
		
		String name = "";
		// Page type 2 counts products of type '2'; every other page type counts type '1'.
		if (PAGE_TYPE == 2) {
			name = "type='2'";
		} else {
			name = "type='1'";
		}
		
		try {
			cursors = context.queryRelatedEntities(
					Product_ExhibitorCategories.class,
					ProductCategory.class, product_cat_uid, PRODUCT_COLUMNS,
					name
					, "name", true);
		} catch (SQLException se) {
			Log.e("V3", "!!!!!!!!!!!!!!!!SQLException: "
					+ se.getLocalizedMessage());
		} catch (RuntimeException se) {
			se.printStackTrace();
			Log.e("V3", "!!!!!!!!!!!!!!!!RuntimeException: "
					+ se.getLocalizedMessage());
		}

		return cursors;
	}
	/**
	 * Filters the category list using a search query
	 * 
	 * @param query
	 *            search term as a String
	 */
	public void filterProductlist(String query) {
		// The field must be set before filter() because runQueryOnBackgroundThread ignores its
		// constraint and reads filterConstraint, so the SQL sees the untrimmed query.
		filterConstraint = query;
		mTrendedProductCategoryListAdapter.getFilter().filter(query.trim());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mTrendedProductCategoryListAdapter.getCursor()!= null) {
			mTrendedProductCategoryListAdapter.getCursor().close();
		}
	}
	
	public void refreshCategoriesList(){
		// A non-empty result replaces the adapter's cursor and shows the list. An empty one is
		// closed and the "no categories" text is shown. A null from a failed query hides the
		// spinner and shows that text but leaves the list's visibility unchanged.
		Cursor cursor = getNewExhibitorCategoriesCursor();
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if(mTrendedProductCategoryListAdapter.getCursor() != null) {
					mTrendedProductCategoryListAdapter.getCursor().close();
				}
				mTrendedProductCategoryListAdapter.changeCursor(cursor);
				mNoCategories.setVisibility(View.GONE);
				mTrendedProgressbar.setVisibility(View.GONE);
				trendedProductCategoryListView.setVisibility(View.VISIBLE);

			} else {
				cursor.close();
				mNoCategories.setVisibility(View.VISIBLE);
				mTrendedProgressbar.setVisibility(View.GONE);
				trendedProductCategoryListView.setVisibility(View.GONE);

			}
		} else {
			mTrendedProgressbar.setVisibility(View.GONE);
			mNoCategories.setVisibility(View.VISIBLE);
		}
	}
	
	private class GetTrendedProductCategoryDataTask extends AsyncTask<WebAction, String, Boolean> {

		@Override
		protected Boolean doInBackground(WebAction... webactions) {
			for (WebAction webAction : webactions) {
				// Actions already marked as updating in DataUpdater are skipped, so the same
				// action is not started twice at once.
				if (DataUpdater.getInstance().getWebActionState(
						webAction.getAction()) == WebAction.STATE_UPDATING) {
					continue;
				}
				// && binds tighter than ||, so an action runs if it is native and not
				// authenticated, or if it is authenticated and the user is signed in.
				if (webAction instanceof NativeWebAction
						&& webAction instanceof AuthenticatedWebAction == false
						|| (AttendeeApp.isUserAuthenticated() && webAction instanceof AuthenticatedWebAction)) {
					// State is set to updating before the synchronous call and to complete or
					// failed from success(), which lets other DataUpdater readers see progress.
					DataUpdater
							.getInstance()
							.setWebActionState(webAction.getAction(),
									NativeWebAction.STATE_UPDATING);
					webAction.executeInSameThread();
					boolean success = webAction.success();
					if (success) {
						DataUpdater.getInstance().setWebActionState(
								webAction.getAction(),
								NativeWebAction.STATE_COMPLETE);
					} else {
						DataUpdater.getInstance().setWebActionState(
								webAction.getAction(),
								NativeWebAction.STATE_FAILED);
					}
				}

			}
			// Always true; the outcome is recorded only in DataUpdater state.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Stops the pull indicator, then broadcasts the update, so the registered receiver
			// re-queries the database whether or not the action succeeded.
			trendedProductCategoryListView.onRefreshComplete();
			AttendeeApp.sendNotification(new Intent(
					"com.dranovio.attendee.TRENDED_PRODUCT_CATEGORIES_UPDATED"));
		}

	}

	private class ProductCategoriesCursorAdapter extends
			AttendeeListCursorAdapter {

		public ProductCategoriesCursorAdapter(Context context, int layout,
				Cursor c, String[] from, int[] to, int flags, String indexColumnName,
				 boolean sortBooth) {

			// The flags argument is not forwarded; super always receives 0.
			super(context, layout, c, from, to,
					0, indexColumnName, sortBooth);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Adds a "Products :" count to each row, running one product query per row as it is
			// drawn; any exception leaves the row as the superclass built it.
			View row = super.getView(position, convertView, parent);
			try {

				Cursor cursor = this.getCursor();
				if (cursor.moveToPosition(position)) {
					TextView productCount = (TextView) row
							.findViewById(R.id.product_count);
					productCount.setText("Products :"
							+ getProductsCountForCategories(cursor
									.getLong(cursor
											.getColumnIndex("_id"))));

				}

			} catch (Exception e) {
			}
			return row;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Ignores the constraint argument and re-runs the category query, which takes its
			// filter from filterConstraint.
			return getNewExhibitorCategoriesCursor();
		}

	}

}
