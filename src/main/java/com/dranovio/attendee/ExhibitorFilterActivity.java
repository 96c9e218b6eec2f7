/*
 * Lets the user pick exhibitor filters by map location and by product category, then hands the
 * picks to the exhibitor list. A ViewPager of filter fragments and the action-bar tabs drive each
 * other: swiping selects a tab, and selecting a tab moves the pager. Fragments report picks
 * through the listener callbacks, which grow two id lists; a map pick expands into every org id
 * listed for that map in the shared BlockDataSource. Once that source has data, from onResume or
 * its finish callback, the page count becomes two if there is more than one map and one otherwise,
 * and tabs are added. filterExhibitors then sends the lists on and closes the screen.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.DataUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.ProgressDialog;

public class ExhibitorFilterActivity extends CSAMenuActivity implements
		ExhibitorFilterFragment.OnFiltersSelectedListener, BlockDataSource.BlockDataSourceDelegate {
	/**
	 * Static, so the value is shared by every instance of this activity; the adapter returns it as
	 * its page count, so it must be set before notifyDataSetChanged runs.
	 */
	private static int NUM_EXHIBITOR_FILTER_VIEWS = 2;
	public ExhibitorFilterFragmentAdapter mAdapter;
	public ViewPager mPager;
	PageIndicator mIndicator;
	/**
	 * Index 0 is the location label and index 1 the product category label; tab text, tab tags and
	 * page titles all index into this list.
	 */
	private List<Integer> exhibitorFiltersLabel = new ArrayList<Integer>();
	/**
	 * Entries are appended without a duplicate check, so this list and the org id list can hold
	 * the same id more than once.
	 */
	private ArrayList<String> selectedCatergoryIds = new ArrayList<String>();
	private ArrayList<String> selectedOrgIds = new ArrayList<String>();
	private ProgressDialog progressDialog;
	/**
	 * Keeps the selected action-bar tab in step when the user swipes between pages.
	 */
	private ViewPager.OnPageChangeListener mPageListener =
		new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				getSupportActionBar().selectTab(getSupportActionBar().getTabAt(arg0));
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		};
	/**
	 * Forwards both selection lists plus the current page and show code taken from this activity's
	 * own intent, then finishes so back navigation skips the filter screen.
	 */
	public void filterExhibitors(View fitlerButton) {
		Intent exhibitorsListActivity = new Intent(this, ExhibitorsActivity.class);
		exhibitorsListActivity.putStringArrayListExtra(ExhibitorsActivity.EXTRA_CATEGORIES_SELECTED, this.selectedCatergoryIds);
		exhibitorsListActivity.putStringArrayListExtra(ExhibitorsActivity.EXTRA_MAP_ORG_ID_SELECTED, this.selectedOrgIds);
		exhibitorsListActivity.putExtra(ExhibitorsActivity.EXTRA_CURRENT_PAGE,getIntent().getStringExtra(ExhibitorsActivity.EXTRA_CURRENT_PAGE));
		exhibitorsListActivity.putExtra(ExhibitorsActivity.EXTRA_SHOW_CODE_SELECTED,getIntent().getStringExtra(ExhibitorsActivity.EXTRA_SHOW_CODE_SELECTED));
		this.startActivity(exhibitorsListActivity);
		this.finish();
	}
	/**
	 * Pages are refreshed through the adapter and both selection lists are emptied.
	 */
	public void resetFilter(View resetButton) {
		this.mAdapter.notifyDataSetChanged();
		this.selectedCatergoryIds.clear();
		this.selectedOrgIds.clear();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so any item is consumed even though only Up does anything.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibitors_filter);
		// Tabs mode is set here, but the tabs themselves are added only once data is available.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		exhibitorFiltersLabel = new ArrayList<Integer>();
		exhibitorFiltersLabel.add(R.string.filter_location_tab_label);
		exhibitorFiltersLabel.add(R.string.filter_product_cat_tab_label);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setTitle("Exhibitor Filter");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mPager = (ViewPager) findViewById(R.id.exhibitors_filter_viewpager);
		mAdapter = new ExhibitorFilterFragmentAdapter(getSupportFragmentManager(), ExhibitorFilterActivity.this);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mPageListener);
		// ViewPager raises any limit below one to one, so a neighbouring page is still kept alive.
		mPager.setOffscreenPageLimit(0);
	}
	private ArrayList<String> mapNames = new ArrayList<String>();
	/**
	 * Fills mapNames with map keys ordered by exhibit count, highest first. It appends without
	 * clearing, so callers clear mapNames beforehand.
	 */
	private void sortMapNames(Map<String, ArrayList<BlockDataSource.ExhibitData>> dataSource) {
		ArrayList<MapKey> mapKeys = new ArrayList<MapKey>();
		for (String key : dataSource.keySet()) {
			MapKey mapKey = new MapKey();
			mapKey.exhibitCount = dataSource.get(key).size();
			mapKey.name = key;
			mapKeys.add(mapKey);
		}
		Collections.sort(mapKeys, new Comparator<MapKey>() {
			@Override
			public int compare(MapKey object1,MapKey object2) {
				// Descending by count; Collections.sort is stable, so ties keep key-set order.
				// Example: A=3, B=5, C=3 sorts to B, A, C.
				return (object1.exhibitCount == object2.exhibitCount ? 0 : (object1.exhibitCount > object2.exhibitCount ? -1 : 1));
			}
		});
		for (MapKey mapKey : mapKeys) {
			mapNames.add(mapKey.name);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		BlockDataSource blockDataSource = BlockDataSource.getInstance();
		if (blockDataSource.isDataLoaded()) {
			Map<String, ArrayList<BlockDataSource.ExhibitData>> dataSource = blockDataSource.getData();
			mapNames.clear();
			sortMapNames(dataSource);
			// With two or more maps both pages show; with zero or one the location page is
			// dropped.
			if (mapNames.size() > 1) {
				NUM_EXHIBITOR_FILTER_VIEWS = 2;
			}
			else if (mapNames.size() <= 1) {
				NUM_EXHIBITOR_FILTER_VIEWS = 1;
			}
			// Tabs are built only when none exist, so later resumes keep the existing tabs.
			if (getSupportActionBar().getTabCount() == 0) {
				mAdapter.notifyDataSetChanged();
				if (NUM_EXHIBITOR_FILTER_VIEWS > 1) {
					for (int i = 0; i < NUM_EXHIBITOR_FILTER_VIEWS; i++) {
						ActionBar.Tab tab = getSupportActionBar().newTab();
						tab.setText(exhibitorFiltersLabel.get(i));
						tab.setTabListener(mTabListener);
						tab.setTag(i);
						getSupportActionBar().addTab(tab);
					}
				}
				else {
					// The single tab uses label 1 and tag 1, the category filter, matching the
					// adapter's position + 1 mapping.
					ActionBar.Tab tab = getSupportActionBar().newTab();
					tab.setText(exhibitorFiltersLabel.get(1));
					tab.setTabListener(mTabListener);
					tab.setTag(1);
					getSupportActionBar().addTab(tab);
				}
			}	
		}
		else {
			// Registers as delegate so blockDataSourceFinishedProcessing is called when loading
			// ends; with no connection nothing is shown.
			if (AttendeeApp.isConnected()) {
				blockDataSource.delegate = this;
				// An earlier dialog is dismissed first so repeated resumes do not stack dialogs.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.loading_filters_message));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Detaches this activity from the data source before closing it.
						BlockDataSource.getInstance().delegate = null;
						finish();
					}
				});
				progressDialog.show();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	public class ExhibitorFilterFragmentAdapter extends FragmentPagerAdapter {
		FragmentManager fm; 
		FragmentTransaction ft = null;
		Context mContext;
		public ExhibitorFilterFragmentAdapter(FragmentManager fm,Context mContext)
		{
			super(fm);
			this.fm = fm;
			this.mContext = mContext;
		}
		@Override
	    public int getCount() {
	            return NUM_EXHIBITOR_FILTER_VIEWS;
	    }
		@Override
	    public CharSequence getPageTitle(int position) {
			return getResources().getString(exhibitorFiltersLabel.get(position));
	    }
		@Override
        public int getItemPosition(Object object) {
	            // Reporting POSITION_NONE makes each notifyDataSetChanged treat every page as
	            // changed.
	            return POSITION_NONE;
	    }
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// In single-page mode page 0 maps to fragment index 1, the category filter; with two
			// pages the position is used as is.
			if (getCount() == 1) {
				fragment = ExhibitorFilterFragment.newInstance(position + 1);
			}
			else
				if (getCount() > 1) {
					fragment = ExhibitorFilterFragment.newInstance(position);
				}	
			return fragment;
		}
	}
	/**
	 * Pairs a map key with its exhibit count so sortMapNames can order keys.
	 */
	private class MapKey {
		public String name = "";
		public int exhibitCount = 0;
	}
	/**
	 * Tab tags hold page indexes, so selecting a tab moves the pager to that page.
	 */
	private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
		@Override
		public void onTabUnselected(ActionBar.Tab tab,FragmentTransaction ft) {}
		@Override
		public void onTabSelected(ActionBar.Tab tab,FragmentTransaction ft) {
			//so we know which tab was selected to sync with viewpager
			Integer selectedTabLabel = (Integer)tab.getTag();
			mPager.setCurrentItem(selectedTabLabel.intValue());
		}
		@Override
		public void onTabReselected(ActionBar.Tab tab,FragmentTransaction ft) {}
	};
	public void refreshList(View refreshButton) {
		// Starts a single data update run.
		DataUpdater.getInstance().runOnce();
	}
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
		// After an update the pages are refreshed and both selection lists emptied, so ids picked
		// from the old data are not sent on.
		PagerAdapter pagerAdpater = mPager.getAdapter();
		pagerAdpater.notifyDataSetChanged();
		this.selectedCatergoryIds.clear();
		this.selectedOrgIds.clear();
	}
	@Override
	public void onCategoryFiltersSelected(String filterCriterion) {
		this.selectedCatergoryIds.add(filterCriterion);
	}
	@Override
	public void onCategoryFiltersDeselected(String filterCriterion) {
		// ArrayList.remove deletes only the first equal entry, so a category added twice needs two
		// deselections.
		this.selectedCatergoryIds.remove(filterCriterion);
	}
	@Override
	public void onMapFiltersSelected(String filterCriterion) {
		this.addOrgIdsForBooth(filterCriterion);
	}
	@Override
	public void onMapFiltersDeselected(String filterCriterion) {
		this.removeOrgIdsForBooth(filterCriterion);
	}
	/**
	 * Matches mapName against trimmed keys but reads the exhibit list with the untrimmed key.
	 * Every org id is appended, including ids already present from another selected map.
	 */
	private void addOrgIdsForBooth(String mapName) {
		Map<String, ArrayList<BlockDataSource.ExhibitData>> data = BlockDataSource.getInstance().getData();
		ArrayList<String> keys = new ArrayList<String>(data.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i).trim();
			if (mapName.equals(key)) {
				ArrayList<BlockDataSource.ExhibitData> exhibitList = data.get(keys.get(i));
				for (BlockDataSource.ExhibitData exhibitData : exhibitList) {
					this.selectedOrgIds.add(exhibitData.getOrgId());
				}
			}
		}
	}
	
	private void removeOrgIdsForBooth(String mapName) {
		Map<String, ArrayList<BlockDataSource.ExhibitData>> data = BlockDataSource.getInstance().getData();
		ArrayList<String> keys = new ArrayList<String>(data.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i).trim();
			if (mapName.equals(key)) {
				ArrayList<BlockDataSource.ExhibitData> exhibitList = data.get(keys.get(i));
				for (BlockDataSource.ExhibitData exhibitData : exhibitList) {
					// One occurrence is removed per exhibit, so an org id also added by another
					// selected map survives. Example: org X on maps M1 and M2; selecting both
					// gives [X, X]; deselecting M1 leaves [X].
					if (this.selectedOrgIds.contains(exhibitData.getOrgId())) {
						this.selectedOrgIds.remove(exhibitData.getOrgId());
					}
				}
			}
		}
	}
	@Override
	public void blockDataSourceFinishedProcessing() {
		progressDialog.dismiss();
		progressDialog = null;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BlockDataSource blockDataSource = BlockDataSource.getInstance();
				blockDataSource.delegate = null;
				Map<String, ArrayList<BlockDataSource.ExhibitData>> dataSource = blockDataSource.getData();
				mapNames.clear();
				sortMapNames(dataSource);
				if (mapNames.size() > 1) {
					NUM_EXHIBITOR_FILTER_VIEWS = 2;
				}
				else if (mapNames.size() <= 1) {
					NUM_EXHIBITOR_FILTER_VIEWS = 1;
				}
				if (getSupportActionBar().getTabCount() == 0) {
					if (NUM_EXHIBITOR_FILTER_VIEWS > 1) {
						for (int i = 0; i < NUM_EXHIBITOR_FILTER_VIEWS; i++) {
							ActionBar.Tab tab = getSupportActionBar().newTab();
							tab.setText(exhibitorFiltersLabel.get(i));
							tab.setTabListener(mTabListener);
							tab.setTag(i);
							getSupportActionBar().addTab(tab);
						}
					}
					else {
						ActionBar.Tab tab = getSupportActionBar().newTab();
						tab.setText(exhibitorFiltersLabel.get(1));
						tab.setTabListener(mTabListener);
						tab.setTag(1);
						getSupportActionBar().addTab(tab);
					}
				}
				// Unlike onResume, pages are refreshed after the tabs are added.
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	@Override
	protected void onStart() {
		// The screen view is sent before super.onStart runs.
		AnalyticUtil.sendScreenView(this.getEasyTracker(), this.getString(R.string.filter_exhibitor_track_button));
		super.onStart();
	}
}
