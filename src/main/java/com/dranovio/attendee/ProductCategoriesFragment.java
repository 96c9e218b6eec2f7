/*
 * Shows a list of categories read from the local database through ManagedObjectContext, where the
 * page type in the arguments picks the query: 1 for product categories ('nps'), 2 and 3 for trend
 * categories ('trd'), and 4 for exhibitor categories. Pulling the list to refresh runs a
 * ProductListWebAction in GetProductCategoryDataTask and records its state in DataUpdater. When
 * the task ends it broadcasts PRODUCT_CATEGORIES_UPDATED. While the fragment is resumed, the
 * receiver handles that broadcast by running the query again and swapping the adapter's cursor.
 * Text filtering and row clicks read the same PAGE_TYPE, and filtering also uses filterConstraint.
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

/**
 * A fragment, so each instance is built through newInstance and carries its page type in its
 * arguments bundle.
 */
public class ProductCategoriesFragment extends Fragment{
	
	/**
	 * Each instance of the fragment holds its own page type. onCreate and onResume
	 * read it from the arguments.
	 */
	private int PAGE_TYPE;
    /**
     * Shown in place of the list when a finished load or refresh yields no rows.
     */
    TextView mNoCategories;
	/**
	 * Projection for the category list, which both the adapter and the click listener read by
	 * column name ("_id", "uid", "name").
	 */
	private static final String[] CATEGORIES_COLUMNS = new String [] {"_id", "uid", "name", "type", "sequence"};
	/**
	 * Projection for the per-category product query, used only to count rows for the row label.
	 */
	private static final String[] PRODUCT_COLUMNS = new String [] {"_id", "uid", "name", "showCode", "desc"};
	/**
	 * Projection for the per-category exhibitor query, used only to count rows on page type 4.
	 */
	private static final String[] EXHIBITOR_COLUMNS = new String [] {"_id", "uid", "name", "mine", "location", "visited", "matchType", "isFeatured", "showCode"};
	PullToRefreshListView productCategoryListView;
	ProductCategoriesCursorAdapter mProductCategoryListAdapter;
	ProgressBar mProductCategoryProgressbar;
	private GetProductCategoryDataTask mGetProductCategoryDataTask;
	/**
	 * Holds the actions of the latest refresh, and each pull replaces it with a new array.
	 */
	private WebAction[] webActions;
	/**
	 * Lets only one refreshCategoriesList run at a time, so two broadcasts cannot swap and close
	 * the adapter cursor at once.
	 */
	private final Object lock = new Object();
	/**
	 * Read by every category query, so a search set here also applies to later refreshes.
	 */
	public CharSequence filterConstraint = "";
	
	/**
     * Creates a new instance of this fragment
     */
    public static ProductCategoriesFragment newInstance(int mPageType) {
    	// Puts the page type in the arguments rather than in a field, so the fragment framework
    	// can pass it back when it rebuilds the fragment.
    	ProductCategoriesFragment fragment = new ProductCategoriesFragment();
        
        Bundle args = new Bundle();
        args.putInt("page_type", mPageType);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		// Falls back to page type 1 (product categories) when the argument is missing.
		PAGE_TYPE = getArguments().getInt("page_type", 1);		
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.product_categories_list, container, false);
        return rootView;
    }
	
	 @Override
	  public void onPause() {
		 super.onPause();
		// Unregistered here, so broadcasts sent while the fragment is paused never touch its
		// views.
		AttendeeApp.removeObserver(productCategoriesBroadcastReceiver);
	  }
	  
	  @Override
	  public void onResume() {
		  
		super.onResume();
		// Paired with the removal in onPause. A refresh that ends while paused only shows its data
		// on the next explicit reload.
		AttendeeApp.addObserver(productCategoriesBroadcastReceiver, new IntentFilter("com.dranovio.attendee.PRODUCT_CATEGORIES_UPDATED"));
		PAGE_TYPE = getArguments().getInt("page_type", 1);		
	  
	  }
	
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState){
		  
		  super.onActivityCreated(savedInstanceState);
		  AnalyticUtil.sendScreenView(((CSABaseActivity) getActivity()).getEasyTracker(),
		  getString(R.string.new_product_product_categories_track_screen));		  
		  // Views are found through the activity, which works because onActivityCreated runs after
		  // onCreateView has attached this fragment's layout.
		  productCategoryListView = (PullToRefreshListView)getActivity().findViewById(R.id.productCategoryList);
		  mProductCategoryProgressbar = (ProgressBar)getActivity().findViewById(R.id.progress_product_categories);
		  mNoCategories = (TextView)getActivity().findViewById(R.id.no_categories);
		  
		  mProductCategoryProgressbar.setVisibility(View.VISIBLE);		 		  
		  
		  Cursor productCategoriesCursor  = getNewExhibitorCategoriesCursor();
		  
		  int LAYOUT_ID ;
		  
		  // Exhibitor categories (type 4) use their own row layout, and all other page types share
		  // the trended layout.
		  if(PAGE_TYPE==4)
			  LAYOUT_ID = R.layout.exhibitor_category_item;
		  else
			  LAYOUT_ID = R.layout.trended_category_item;
		  	
		  
		  
		  // Binds only the "name" column to R.id.category_name. The count label and locate icon
		  // are filled in by getView.
		  mProductCategoryListAdapter = new ProductCategoriesCursorAdapter(getActivity(), LAYOUT_ID,
				  productCategoriesCursor , new String[] {"name"}, new int[] {R.id.category_name},0,
				  "name",false);
		
		  
		  productCategoryListView.setTextFilterEnabled(true);
		  productCategoryListView.setFastScrollEnabled(true);
		  productCategoryListView.setShowLastUpdatedText(true);
		  productCategoryListView.setLastUpdatedDateFormat(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US));
		  productCategoryListView.setAdapter(mProductCategoryListAdapter);
		  productCategoryListView.setOnItemClickListener(productCategoryClickListener);
		  productCategoryListView.setOnRefreshListener(exhibitorRefreshListener);
		  
		  // An empty cursor has two meanings: if the product list service has already run, there
		  // are really no categories; otherwise the progress bar stays up until
		  // refreshCategoriesList gets rows or finds none.
		  if(productCategoriesCursor.getCount() == 0)
		  {
			  if(ProductListWebAction.isHasExecuted())
				  {
				  	mNoCategories.setVisibility(View.VISIBLE);
				  	mProductCategoryProgressbar.setVisibility(View.GONE);
				  }
				  else 
				  {
				  	mNoCategories.setVisibility(View.GONE);
				  	mProductCategoryProgressbar.setVisibility(View.VISIBLE);
					  
				  }
			  
			  productCategoryListView.setVisibility(View.GONE);
			
		  }
		  else {
			  
			  mProductCategoryProgressbar.setVisibility(View.GONE);
			  mNoCategories.setVisibility(View.GONE);
			  productCategoryListView.setVisibility(View.VISIBLE);
		
		  }
		  
	  }
	  
	  
	  /**
	   * Starts a network reload. The list is not touched here but in the broadcast receiver, after
	   * the task's onPostExecute.
	   */
	  PullToRefreshListView.OnRefreshListener exhibitorRefreshListener = new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				webActions = new NativeWebAction[] {new ProductListWebAction()};
				
				// On API 11 and above the task is put on the thread pool executor, and older
				// versions use plain execute.
				if (Build.VERSION.SDK_INT >= 11) {
					mGetProductCategoryDataTask = new GetProductCategoryDataTask();
					mGetProductCategoryDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webActions[0]);
				} else {
					mGetProductCategoryDataTask = new GetProductCategoryDataTask();
					mGetProductCategoryDataTask.execute(webActions[0]);
				}
		
			}
		};
		
		AdapterView.OnItemClickListener productCategoryClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,int position, long id) {
				
				// Reads the clicked row from the adapter's current cursor, so the data matches any
				// filtering that has changed the cursor.
				if(mProductCategoryListAdapter.getCursor().moveToPosition(position)) {
					
					// Trend rows (type 3) open the map with the category's "uid", while the other
					// types pass the local "_id" instead.
					if(PAGE_TYPE == 3)
					{
						String trendUid = mProductCategoryListAdapter.getCursor().getString(mProductCategoryListAdapter.getCursor().getColumnIndex("uid"));
		    			
		    			Intent intent = new Intent(getActivity().getApplicationContext(), MapsActivity.class);
	
						Bundle intentExtras = new Bundle();
						intentExtras.putString("MAPS_LOCATE_ORG_ID", trendUid);
						intent.putExtras(intentExtras);
	
						startActivity(intent);
	
					}
					else if(PAGE_TYPE == 4)
					{
						// Despite its name this is the "_id" column, and it is sent under
						// EXHIBITOR_CATEGORY_UID so ProductListActivity knows it holds an
						// exhibitor category.
						long exhib_cat_UID = mProductCategoryListAdapter.getCursor().getLong(mProductCategoryListAdapter.getCursor().getColumnIndex("_id"));
						String categoryName = mProductCategoryListAdapter.getCursor().getString(mProductCategoryListAdapter.getCursor().getColumnIndex("name"));
						
						Intent productDetail = new Intent(getActivity().getApplicationContext(), ProductListActivity.class);
	
						productDetail.putExtra("product_title",categoryName );
						productDetail.putExtra("page_type", 4);
						
						Bundle bundle = new Bundle();
						
						bundle.putInt("page_type", 4);
						// page_type is set both with putExtra and in this bundle. The bundle is
						// merged into the same extras, so the values match.
						bundle.putLong(AttendeeAppConstants.EXHIBITOR_CATEGORY_UID,exhib_cat_UID);
						
						productDetail.putExtras(bundle);
						
						startActivity(productDetail);
	
					}
					else
					{
						
						long exhib_cat_UID = mProductCategoryListAdapter.getCursor().getLong(mProductCategoryListAdapter.getCursor().getColumnIndex("_id"));
						String categoryName = mProductCategoryListAdapter.getCursor().getString(mProductCategoryListAdapter.getCursor().getColumnIndex("name"));
						
						Intent productDetail = new Intent(getActivity().getApplicationContext(), ProductListActivity.class);
	
						productDetail.putExtra("product_title",categoryName );
						productDetail.putExtra("page_type", PAGE_TYPE);
						
						Bundle bundle = new Bundle();
						
						// Product and trend categories use PRODUCT_CATEGORY_UID, which separates
						// them from the exhibitor branch above.
						bundle.putLong(AttendeeAppConstants.PRODUCT_CATEGORY_UID,exhib_cat_UID);
						bundle.putInt("page_type", PAGE_TYPE);
						
						productDetail.putExtras(bundle);
						
						startActivity(productDetail);
						

					}
				}

			}
		};
		
	/**
	 * Returns a new cursor on each call, which the caller must close or give to the adapter, and
	 * returns null when the query throws.
	 */
	private Cursor getNewExhibitorCategoriesCursor() {

		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		Cursor categoryCursor = null;
		String searchOnCategoryWhr = "";
		
		try {

			boolean asc = true;
			
			// Trend pages (2 and 3) also clear asc, which is passed to the query with "name" as
			// its sort arguments.
			if(PAGE_TYPE== 2 || PAGE_TYPE== 3)
			{
				searchOnCategoryWhr = "a.type='trd'";
				searchOnCategoryWhr += "AND c.type='2'";
				asc = false;
			}
			else if(PAGE_TYPE== 1)
			{
				searchOnCategoryWhr = "a.type='nps'";
				searchOnCategoryWhr += "AND c.type='1'";
			}
				

			if(filterConstraint.length()>=0)
			{
				// Type 4 has no type clause before it, so the name test starts the clause without
				// a leading AND.
				if(PAGE_TYPE!=4)
					searchOnCategoryWhr += " AND ";
				
				// Quotes are doubled so the search text stays inside the SQL literal
				searchOnCategoryWhr += "a.name LIKE '%" + filterConstraint.toString().replace("'", "''") + "%'";
			}
			
			// Type 4 joins Exhibitor_Category with Exhibitor, and every other type joins
			// Product_ExhibitorCategories across ProductCategory and Product.
			if(PAGE_TYPE== 4)
			{
				categoryCursor = moc.queryRelatedEntities(
						Exhibitor_Category.class, Exhibitor.class, CATEGORIES_COLUMNS, searchOnCategoryWhr, "name", true);
			}
			else
			{
				categoryCursor = moc.queryRelatedEntities(
						Product_ExhibitorCategories.class, ProductCategory.class, Product.class, 0L,
						CATEGORIES_COLUMNS, searchOnCategoryWhr, "name", asc);
			}
			
			

		} catch (SQLException se) {
			Log.e("V3",
					"!!!!!!!!!!!!!!!!SQLException: "
							+ se.getLocalizedMessage());
			
		} catch (RuntimeException se) {
			
			se.printStackTrace();
			Log.e("V3",
					"!!!!!!!!!!!!!!!!RuntimeException: "
							+ se.getLocalizedMessage());

		}

		return categoryCursor;
	}
	
	/**
	 * Runs a full query just to count rows and closes the cursor at once. A null cursor counts as
	 * 0.
	 */
	private int getProductsCountForCategories(long product_cat_uid) {

		Cursor productsCursor = getProductsForCategories(product_cat_uid);
		int count = 0;
		if(productsCursor!=null)
		{
			count = productsCursor.getCount();
			
			productsCursor.close();
		}
		return count;
	}
	
	/**
	 * Same as the product count but over exhibitors, and a failed query also shows as 0.
	 */
	private int getExhibitorCountForCategories(long cat_uid) {

		Cursor exhibitorsCursor = getExhibitorForCategories(cat_uid);
		int count = 0;
		if(exhibitorsCursor!=null)
		{
			count = exhibitorsCursor.getCount();
			
			exhibitorsCursor.close();
		}		
		return count;
	}

	/**
	 * Passes a null where clause, so all products linked to the category with this _id are
	 * returned.
	 */
	private Cursor getProductsForCategories(long product_cat_uid) {

		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		Cursor productsCursor = null;
		
		try {
			
			productsCursor = moc.queryRelatedEntities(
					Product_ExhibitorCategories.class, ProductCategory.class,
					product_cat_uid, PRODUCT_COLUMNS, null, "name", true);

		} catch (SQLException se) {
			Log.e("V3",
					"!!!!!!!!!!!!!!!!SQLException: "
							+ se.getLocalizedMessage());
			
		} catch (RuntimeException se) {
			
			se.printStackTrace();
			Log.e("V3",
					"!!!!!!!!!!!!!!!!RuntimeException: "
							+ se.getLocalizedMessage());

		}

		return productsCursor;
	}
	
	/**
	 * Exhibitors linked to the given category _id through Exhibitor_Category, sorted by "name".
	 */
	private Cursor getExhibitorForCategories(long cat_uid) {

		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		Cursor exhibitorsCursor = null;
		
		try {
			
			exhibitorsCursor = moc.queryRelatedEntities(
					Exhibitor_Category.class, ProductCategory.class,
					cat_uid, EXHIBITOR_COLUMNS, null, "name", true);

		} catch (SQLException se) {
			Log.e("V3",
					"!!!!!!!!!!!!!!!!SQLException: "
							+ se.getLocalizedMessage());
			
		} catch (RuntimeException se) {
			
			se.printStackTrace();
			Log.e("V3",
					"!!!!!!!!!!!!!!!!RuntimeException: "
							+ se.getLocalizedMessage());

		}

		return exhibitorsCursor;
	}
	
	//Make a product list filter call.
	 public void filterProductlist(String query)
	 {
		 // Stores the untrimmed text, and runQueryOnBackgroundThread reads this field instead of
		 // its argument. So leading or trailing spaces stay in the LIKE pattern, even though the
		 // trimmed text starts the filter.
		 filterConstraint = (query);
		 mProductCategoryListAdapter.getFilter().filter(query.trim());
		 
	 }
		 
	 @Override
		public void onDestroy() {
			super.onDestroy();

			// The adapter owns its last cursor, so it is closed here with the fragment.
			if (mProductCategoryListAdapter.getCursor()!=null)
				mProductCategoryListAdapter.getCursor().close();
		}

	/**
	 * Keeps the old cursor when the new query returns null, and shows the empty state when it
	 * returns no rows.
	 */
	public void refreshCategoriesList()
	{
		Cursor categoriesCursor = getNewExhibitorCategoriesCursor();
		if (categoriesCursor != null) {
			
			if (categoriesCursor.getCount() > 0) {
				
				// The old cursor is closed before changeCursor, and only when a non-empty
				// replacement is ready.
				if(mProductCategoryListAdapter.getCursor()!=null)
				mProductCategoryListAdapter.getCursor().close();
				
				mProductCategoryListAdapter.changeCursor(categoriesCursor);
				
				mNoCategories.setVisibility(View.GONE);
				mProductCategoryProgressbar.setVisibility(View.GONE);
				productCategoryListView.setVisibility(View.VISIBLE);
				
			} else {
				
				categoriesCursor.close();
				mNoCategories.setVisibility(View.VISIBLE);
				mProductCategoryProgressbar.setVisibility(View.GONE);
			    productCategoryListView.setVisibility(View.GONE);
						
			}
		}
	}
	
	/**
	 * Adds a per-row count or locate icon to the rows built by AttendeeListCursorAdapter, and
	 * makes filtering use this fragment's query.
	 */
	private class ProductCategoriesCursorAdapter extends AttendeeListCursorAdapter 
	{
		
		public ProductCategoriesCursorAdapter(Context context, int layout,
				Cursor c, String[] from, int[] to, int flags,
				String indexColumnName, boolean sortBooth) {
			// The flags argument is ignored and 0 is always passed to the superclass.
			super(context, layout, c, from, to, 0, indexColumnName, sortBooth);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The superclass builds or reuses the row and binds the name before the cursor is
			// moved below.
			View rowView = super.getView(position, convertView, parent);
			
			try {
				Cursor cursor = getCursor();
				if (cursor.moveToPosition(position)) {
					TextView product_count = (TextView) rowView.findViewById(R.id.product_count);
					
					// Types 1 and 2 show "Products :N", type 4 shows "Exhibitors :N", and each
					// count runs its own query every time a row is drawn.
					if (PAGE_TYPE != 3) {

						if(PAGE_TYPE == 4)
							product_count.setText("Exhibitors :" + getExhibitorCountForCategories(cursor.getLong(cursor.getColumnIndex("_id"))));
						else
							product_count.setText("Products :" + getProductsCountForCategories(cursor.getLong(cursor.getColumnIndex("_id"))));
						
					} else {

						// Trend rows (type 3) hide the count and show a locate icon to the right
						// of the name, to match the map opened on click.
						product_count.setVisibility(View.GONE);
						
						TextView product_name = (TextView)rowView.findViewById(R.id.category_name);
						product_name.setCompoundDrawablesWithIntrinsicBounds(null, null,ProductCategoriesFragment.this.getResources()
								.getDrawable(R.drawable.icon_locate_trends),null);

					}
				}

			} catch (Exception ex) {
			}
			
			return rowView;
		}
		
		@Override
		 public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			
			 // The constraint argument is not used, and the filter comes from filterConstraint as
			 // set by filterProductlist.
			 return getNewExhibitorCategoriesCursor();
		
		 }
	}

	
/**
 * Runs web actions off the main thread. The UI is told to reload only through the broadcast sent
 * in onPostExecute.
 */
private class GetProductCategoryDataTask extends AsyncTask<WebAction, String, Boolean> {
		
	
		@Override
		protected Boolean doInBackground(WebAction... params) {
			
			// Always true, and each action's outcome is stored in DataUpdater, not returned.
			Boolean result = true;

			// Iterate through the list of actions executing them
			for (WebAction action : params) {
				
				// Skip the action if it is already updating in another thread
				if (DataUpdater.getInstance().getWebActionState(action.getAction()) != WebAction.STATE_UPDATING) {

					// Actions that do not need a login always run, authenticated ones run only
					// when the user is signed in, and any other action is skipped with its state
					// unchanged.
					if ((action instanceof NativeWebAction) && !(action instanceof AuthenticatedWebAction)) {
						DataUpdater.getInstance().setWebActionState(action.getAction(),NativeWebAction.STATE_UPDATING);
						action.executeInSameThread();
					} else if (AttendeeApp.isUserAuthenticated() && (action instanceof AuthenticatedWebAction)) {
						DataUpdater.getInstance().setWebActionState(action.getAction(),NativeWebAction.STATE_UPDATING);
						action.executeInSameThread();
					} else {
						continue;
					}

					// Marking COMPLETE or FAILED ends the UPDATING state, so a later refresh can
					// run the action again.
					boolean success = action.success();
					if (success) {
						DataUpdater.getInstance().setWebActionState(action.getAction(),NativeWebAction.STATE_COMPLETE);
						
					} else {

						DataUpdater.getInstance().setWebActionState(action.getAction(),NativeWebAction.STATE_FAILED);

					}
				}
			}
			return result;	
		}
		
	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		// Stops the pull-to-refresh animation whether or not the action succeeded.
		productCategoryListView.onRefreshComplete();
		
		// The broadcast is sent even on failure, so the list is always re-queried from the local
		// database.
		AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.PRODUCT_CATEGORIES_UPDATED"));
		
	}
}

private BroadcastReceiver productCategoriesBroadcastReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
				
			// Runs on the main thread, and the lock keeps overlapping refreshes from closing a
			// cursor that another refresh is installing.
			synchronized (lock) {
				refreshCategoriesList();
			}
	}
};



}
