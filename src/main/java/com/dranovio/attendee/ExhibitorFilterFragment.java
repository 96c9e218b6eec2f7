/*
 * Shows one checkable filter list for the exhibitor screen, picked by the type stored in the
 * fragment arguments. The category page pages through a database cursor whose name filter comes
 * from typed text. The location page builds sorted name and count lists from BlockDataSource. If
 * that data is not loaded yet, the fragment registers as its delegate, shows a progress dialog,
 * and rebuilds the page when blockDataSourceFinishedProcessing runs. onCreate must read the type
 * before onCreateView calls setUpPages. Check state is saved with the instance state and restored
 * after the adapters are built, and onDestroy closes the cursor and drops the delegate.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import org.holoeverywhere.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.Exhibitor_Category;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.ui.AttendeeListCursorAdapter;
import com.dranovio.attendee.ui.helpers.BlockDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Lists either map locations (type 0) or exhibitor categories (type 1) as checkable filters. Check
 * state lives in itemChecked, indexed by list position, for locations and in selectedCategoryIds,
 * by category _id, for categories; every toggle is reported to the host activity through mCallback.
 */
public class ExhibitorFilterFragment extends Fragment implements AttendeeListCursorAdapter.AttendeeListCursorAdapterActivity, BlockDataSource.BlockDataSourceDelegate {

	/**
	 * Assigned in onAttach from the host activity; both adapters' click listeners report through
	 * it.
	 */
	OnFiltersSelectedListener mCallback;

	/**
	 * One flag per entry of mapNames, in the same sorted order; null until the location adapter is
	 * built or a saved state is restored.
	 */
	private boolean[] itemChecked;


	@Override
	public void onSaveInstanceState(Bundle outstate){
		super.onSaveInstanceState(outstate);
		// Both collections are saved whatever the filter type; onCreateView reads them back only
		// after setUpPages has rebuilt the adapters.
		outstate.putBooleanArray("itemChecked", itemChecked);
		outstate.putStringArrayList("selectedCategoryIds", selectedCategoryIds);
	}


	/**
	 * The category adapter reads _id, uid and name from each row by these exact names.
	 */
	private static final String[] EXHIBITOR_CATEGORY_COLUMNS = {"_id", "uid", "name"};

	/**
	 * 0 selects the location page, 1 the category page; onCreate sets it from the arguments.
	 */
	private int exhibitorFilterType = 0;
	/**
	 * getNewCategoriesCursor wraps this in % signs for a LIKE match, so the empty default matches
	 * every name.
	 */
	private CharSequence filterConstraint = "";
	private AttendeeListCursorAdapter productCategoryListAdapter;
	private ProgressDialog progressDialog;
	private ExhibitorLocationAdapter locationAdapter;

	ListView exhibitorsList;


	public ArrayList<String> selectedIds = new ArrayList<String>();
	public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	public ArrayList<String> selectedCategoryIds = new ArrayList<String>();
	public ArrayList<String> selectedLocationIds = new ArrayList<String>();

	/**
	 * Filled together by sortMapNames, so index i of mapNames and index i of exhibitCounts
	 * describe the same map.
	 */
	private ArrayList<String> mapNames = new ArrayList<String>();
	private ArrayList<Integer> exhibitCounts = new ArrayList<Integer>();

	/**
	 * Reads mapNames, exhibitCounts and itemChecked from the fragment, so sortMapNames must have
	 * filled them before this adapter is built.
	 */
	private class ExhibitorLocationAdapter extends BaseAdapter {
		private FragmentActivity mContext;

		public ExhibitorLocationAdapter(FragmentActivity activity){
			super();
			mContext = activity;
			// A new adapter starts a fresh page, so any flags left from an earlier build are
			// cleared to unchecked.
			if (itemChecked!=null) {
				for (int i = 0; i < itemChecked.length; i++) {
					itemChecked[i] = false;					
				}
			} else {
				// data may arrive after the view was created
				itemChecked = new boolean[mapNames.size()];
			}

		}


		@Override
		public int getCount() {
			return mapNames.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item or id; the click listener and the flag array identify a row only
			// by its position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			View v= null;

			// Both branches set the label, so a recycled row shows the name for its new position.
			if (convertView == null){
				v = mContext.getLayoutInflater().inflate(R.layout.exhibitors_filter_list_item, null);

				TextView filterName = (TextView)v.findViewById(R.id.filter_name_text_view);
				filterName.setText(mapNames.get(position));
			} else {
				v = convertView;
				TextView filterName = (TextView)v.findViewById(R.id.filter_name_text_view);
				filterName.setText(mapNames.get(position));
			}

			CheckBox cBox = (CheckBox) v.findViewById(R.id.filter_checkbox);
			// The listener is replaced on every bind, so a recycled checkbox reports the position
			// it now shows.
			cBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v.findViewById(R.id.filter_checkbox);
					// The click has already toggled the box, so isChecked gives the new state; the
					// callback receives the map name, not the position.
					if (cb.isChecked()) {
						itemChecked[pos] = true;
						mCallback.onMapFiltersSelected(mapNames.get(pos));
					} else {
						itemChecked[pos] = false;
						mCallback.onMapFiltersDeselected(mapNames.get(pos));
					}	
				}
			});	

			try {
			// setChecked does not invoke an OnClickListener, so restoring state here sends no
			// callback.
			cBox.setChecked(itemChecked[pos]);
			} catch (ArrayIndexOutOfBoundsException e) {
				// positions outside the stored states extend them as unchecked
				itemChecked = Arrays.copyOf(itemChecked, mapNames.size());
				cBox.setChecked(false);
			}


			TextView filterResultsCount = (TextView)v.findViewById(R.id.filter_results_count_label);
			// For example, a map with 12 exhibits shows "12 Exhibitors".
			filterResultsCount.setText(String.valueOf(exhibitCounts.get(pos)) + " Exhibitors");

			return v;	}

	}

	/**
	 * Keys check state by the row's _id in selectedCategoryIds, so it survives scrolling,
	 * requeries and reordering.
	 */
	private class ExhibitorFilterCursorAdapter extends AttendeeListCursorAdapter {

		ManagedObjectContext mContext = ManagedObjectContext.getInstance();

		public ExhibitorFilterCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String indexColumnName) {
			// The flags argument is ignored and 0 is passed on.
			super(context, layout, c, from, to, 0, indexColumnName, false);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// This fragment, not its activity, filters the list.
			setFilterConstraint(constraint);
			// Because the constraint is stored first, the new cursor uses the text just typed; for
			// example, "fo" queries names matching "%fo%".
			return getNewCursor();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			Cursor cursor = this.getCursor();

			CheckBox cBox = (CheckBox) row.findViewById(R.id.filter_checkbox);
			// Reset before the cursor moves, so a recycled row whose position cannot be reached
			// does not show a stale check.
			cBox.setChecked(false);

			if (cursor.moveToPosition(position)) {
				// Kept as a String because selectedCategoryIds holds strings and contains and
				// remove compare them with equals.
				final String selectedId = String.valueOf(cursor.getString(cursor.getColumnIndex("_id")));
				row.setTag(cursor.getString(cursor.getColumnIndex("uid")));

				cBox = (CheckBox) row.findViewById(R.id.filter_checkbox);
				cBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v.findViewById(R.id.filter_checkbox);
						if (cb.isChecked()) {
							selectedCategoryIds.add(selectedId);
							mCallback.onCategoryFiltersSelected(selectedId);
						} else {
							selectedCategoryIds.remove(selectedId);
							mCallback.onCategoryFiltersDeselected(selectedId);
						}	
					}
				});	

				// As on the location page, setChecked does not call the click listener, so
				// rebinding sends no callback.
				cBox.setChecked(selectedCategoryIds.contains(selectedId));

				TextView filterName = (TextView)row.findViewById(R.id.filter_name_text_view);
				filterName.setText(cursor.getString(cursor.getColumnIndex("name")));

				String categoryUID = cursor.getString(cursor.getColumnIndex("uid"));
				// This lookup and the count query below run every time the row is bound.
				ProductCategory selectedCategory = mContext.findExhibitorCategoryByUID(categoryUID, "exh");

				Cursor c = null;
				try {
					// The number of related rows returned becomes the exhibitor count shown, and
					// the cursor is closed in finally once read.
					c = mContext.queryRelatedEntities(Exhibitor_Category.class, selectedCategory, new String[]{"name"}, null, "name", true);

					TextView filterResultsCount = (TextView)row.findViewById(R.id.filter_results_count_label);
					filterResultsCount.setText(c.getCount() + " Exhibitors");
				} finally {
					c.close();
				}
			}

			return row;

		}
	}



	/**
	 * The position becomes the filter type: 0 for locations, 1 for categories.
	 */
	public static ExhibitorFilterFragment newInstance(int position) {

		ExhibitorFilterFragment f = new ExhibitorFilterFragment();
		// The type goes in the arguments, and onCreate reads it from there, also when the system
		// recreates this fragment.
		Bundle args = new Bundle();
		args.putInt("filter_type", position);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);
		// The fragment must be created through newInstance, because this line reads from
		// getArguments.
		exhibitorFilterType = getArguments().getInt("filter_type");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	// The list must exist before setUpPages, because both of its branches set the list's adapter.
	exhibitorsList = new ListView(getActivity());
		exhibitorsList.setTextFilterEnabled(true);

		setUpPages();

		// This runs after setUpPages, so the saved flags and ids replace the ones the new adapter
		// just cleared.
		if (savedInstanceState!=null) {
			itemChecked = savedInstanceState.getBooleanArray("itemChecked");
			selectedCategoryIds = savedInstanceState.getStringArrayList("selectedCategoryIds");
		}
		else {
			if (exhibitorFilterType==0) {
				if (locationAdapter!=null) {
					// Sized to the current row count with all entries false; if the data is still
					// loading, the adapter is null and its constructor sizes the array later.
					itemChecked = new boolean[locationAdapter.getCount()];					
				}
			}
			else {
				if (productCategoryListAdapter!=null) {
					selectedCategoryIds.clear();
				}
			}
		}

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		layout.setGravity(Gravity.TOP);
		layout.addView(exhibitorsList);

		return layout;
	}

	/**
	 * Location callbacks pass a map name; category callbacks pass the category _id as a string.
	 */
	public interface OnFiltersSelectedListener {
		public void onMapFiltersSelected(String filterID);
		public void onMapFiltersDeselected(String filterID);
		public void onCategoryFiltersSelected(String filterID);
		public void onCategoryFiltersDeselected(String filterID);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnFiltersSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFiltersSelectedListener");
		}
	}


	public void onResume() {
		super.onResume();
	}


	/**
	 * Builds or refreshes the adapter for the current type; blockDataSourceFinishedProcessing
	 * calls it again once location data is ready.
	 */
	private void setUpPages() {

		if (exhibitorFilterType==1) {

			if (productCategoryListAdapter==null) { // first time
				this.productCategoryListAdapter = new ExhibitorFilterCursorAdapter(getActivity(), R.layout.exhibitors_filter_list_item, getNewCursor(), new String[] { "name" } , new int[]{ R.id.filter_name_text_view }, 0, "name");
			} else {
				productCategoryListAdapter.getCursor().close();
				// A fresh query replaces the current cursor, so new data and the current
				// constraint both appear.
				productCategoryListAdapter.changeCursor(getNewCursor());
			}

			// The adapter is attached only when at least one category matches; with zero rows the
			// list has no adapter.
			if (this.productCategoryListAdapter.getCursor().getCount() > 0){	
				exhibitorsList.setAdapter(this.productCategoryListAdapter);
			}
		} else if (exhibitorFilterType==0) {

			BlockDataSource blockDataSource = BlockDataSource.getInstance();

			if (blockDataSource.isDataLoaded()) {
				Map<String, ArrayList<BlockDataSource.ExhibitData>> dataSource = blockDataSource.getData();
				// Cleared before sortMapNames appends, so repeated calls do not duplicate entries.
				mapNames.clear();
				exhibitCounts.clear();
				sortMapNames(dataSource);	

				// With no maps, the list gets no adapter.
				if (mapNames.size() > 0 ){
					locationAdapter = new ExhibitorLocationAdapter(getActivity());
					exhibitorsList.setAdapter(locationAdapter);
				}
			} else if (AttendeeApp.isConnected() && blockDataSource.delegate == null) {
				// The host activity, when it is already waiting, rebuilds this page once the data is in.
				blockDataSource.delegate = this;

				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.loading_filters_message));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				// Cancelling unregisters the delegate and finishes the whole activity, not just
				// this page.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						BlockDataSource.getInstance().delegate=null;
						getActivity().finish();
					}
				});
				progressDialog.show();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void setFilterConstraint(CharSequence p1) {
		filterConstraint = p1;
	}

	/**
	 * Pairs a name with its count so the two stay together while sorting.
	 */
	private class MapKey {
		public String name;
		public int exhibitCount;

		public MapKey() {
			name = "";
			exhibitCount = 0;
		}
	}


	/**
	 * Turns each map key into a name and count pair and writes them in descending count order.
	 */
	private void sortMapNames(Map<String, ArrayList<BlockDataSource.ExhibitData>> dataSource) {
		ArrayList<MapKey> mapKeys = new ArrayList<MapKey>();

		Iterator<String> it = dataSource.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			MapKey mapKey = new MapKey();
			mapKey.exhibitCount = dataSource.get(key).size();
			mapKey.name = key;
			mapKeys.add(mapKey);
		}

		// most exhibits first
		Collections.sort(mapKeys, new Comparator<MapKey>() {
			public int compare(MapKey mk1, MapKey mk2) {
				// Returns -1 when mk1 has more exhibits, so counts 3, 10 and 7 sort to 10, 7, 3.
				// Collections.sort is stable, so ties keep the key-set order.
				return mk1.exhibitCount == mk2.exhibitCount ? 0 : mk1.exhibitCount > mk2.exhibitCount? -1 : 1;
			}
		});

		Iterator<MapKey> keyIterator = mapKeys.iterator();
		while (keyIterator.hasNext()) {
			MapKey mapKey = keyIterator.next();
			mapNames.add(mapKey.name);
			exhibitCounts.add(mapKey.exhibitCount);
		}
	}
	@Override
	public Cursor getNewCursor() {
		return getNewCategoriesCursor();
	}


	private Cursor getNewCategoriesCursor() {
		// The constraint is bound as the LIKE argument; for example, "tech" becomes "%tech%" and
		// matches any name containing it.
		Cursor cursor = ManagedObjectContext.getInstance().queryRelatedEntities(Exhibitor_Category.class, Exhibitor.class, EXHIBITOR_CATEGORY_COLUMNS, "a.name LIKE ?", "name", true, "%" + filterConstraint + "%");

		return cursor;
	}

	@Override
	public void blockDataSourceFinishedProcessing() {
		progressDialog.dismiss();
		progressDialog = null;
		getActivity().runOnUiThread(new Runnable() {
		     @Override 
		     public void run() {
		    		setUpPages();
		     }
		});
	}
	
	  @Override
	    public void onDestroy() {

	        // The category adapter's cursor is owned by this fragment and closed here.
	        if(productCategoryListAdapter != null && productCategoryListAdapter.getCursor() != null) {
	            productCategoryListAdapter.getCursor().close();
	        }
	  
	        // The delegate is cleared only while it still points to this fragment, so a different
	        // registered delegate is left in place.
	        if (BlockDataSource.getInstance().delegate == this) {
	            BlockDataSource.getInstance().delegate = null;
	        }

	        super.onDestroy();

	    }
	  
}
