/*
 * Hosts a tabbed screen where a ViewPager with sliding tabs shows fragment pages, which the
 * adapter builds for positions 0 through 4. Text typed into the action-bar search view is wrapped
 * in a search intent and passed to handleSearchIntent, which filters only the fragment on the
 * current page. While the activity is resumed, a broadcast triggers refreshProductPages, which
 * refreshes every page fragment that currently exists. The activity and adapter share
 * mPagesReferenceMap: the adapter fills it as pages are created or restored and clears entries as
 * they are destroyed, so every lookup must handle null. Changing page rebuilds the options menu,
 * so the sort items appear only on the exhibitor page.
 */
package com.dranovio.attendee;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dranovio.attendee.ui.SlidingTabLayout;
import com.dranovio.attendee.util.AnalyticUtil;

public class WhwcActivity  extends CSAMenuActivity{
	
	 public static final int LEARN_ABOUT = 0;
	 public static final int TRENDS = 1;
	 /**
	  * The menu, sort and dispatch code compare against this position; the other pages are matched
	  * by literal numbers in the switch statements below.
	  */
	 public static final int EXHIBITOR_LIST = 2;
	 public static final int PRODUCT_LIST = 3;
	 public static final int PRODUCT_CATEGORIES = 4;

	//*************** ATTRIBUTES ******************//
	 private final Object lock = new Object();

	 /**
	  * Maps page position to its live fragment, so null means that page's fragment does not exist
	  * now. The offscreen page limit of 5 set in onCreate keeps every page from 0 to 4 alive once
	  * it has been created, so search and refresh calls can usually find each one.
	  */
	 private SparseArray<Fragment> mPagesReferenceMap = new SparseArray<Fragment>();

	 /**
	  * Holds the last search text; an empty string means no search is active, and the home button
	  * checks this before leaving the screen.
	  */
	 private String query = "";
	 private String filterConstraint = "";
	 private SearchView searchView;
	 
	 /**
	  * Assigned together with searchView in onPrepareOptionsMenu, so once searchView is non-null
	  * this field is too, which onBackPressed relies on.
	  */
	 private MenuItem searchMenuItem;
	 
	 //Tab Layout
	 ViewPager mWhwcViewPager; 
	 WhwcPagerAdapter whwcPagerAdapter;
	 String[] tabTitles;
	 SlidingTabLayout mWhwcSlidingTabLayout;
	 
	
	 
	//**************** PUBLIC METHODS *****************//
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_whwc);
		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
		// A title passed in the starting intent replaces the default action-bar title.
		if(getIntent().getStringExtra("HOME_TITLE") != null){
			getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE"));
		}
		
		//Get Sliding Tab UI Elements
		mWhwcViewPager = (ViewPager) findViewById(R.id.whwc_pager);
		mWhwcSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.whwc_sliding_tabs);
		
		//Get Tab strings
		tabTitles = getResources().getStringArray(R.array.whwc_tab_titles);
	
		whwcPagerAdapter = new WhwcPagerAdapter(getSupportFragmentManager());
		whwcPagerAdapter.notifyDataSetChanged();
		
		//Set Adapters
		mWhwcViewPager.setAdapter(whwcPagerAdapter);
		mWhwcSlidingTabLayout.setViewPager(mWhwcViewPager);
		mWhwcSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.toolbarBackgroundColor));
		
		//Set Page limit so views aren't being recreated
		mWhwcViewPager.setOffscreenPageLimit(5);
		
		//Set page change listener so options menu can get updated
		mWhwcSlidingTabLayout.setOnPageChangeListener(pageChangelistener);
	 }
	
	 @Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so page refreshes only happen while the
		// screen is in the foreground; these two calls must stay paired.
		AttendeeApp.addObserver(productExhibitorBroadcastReceiver, new IntentFilter( "com.dranovio.attendee.PRODUCT_WEBACTION_COMPLETED" ));
	}

	@Override
	protected void onPause() {
		super.onPause();
		AttendeeApp.removeObserver(productExhibitorBroadcastReceiver);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Let's have a search option
		menu.findItem( R.id.search_menu_item ).setVisible( true );

		// The sort items are only switched on here, never off, so on other pages they keep
		// whatever visibility the menu item already had; the page listener's menu invalidation
		// makes this check run again after every page change.
		if(mWhwcViewPager.getCurrentItem() == EXHIBITOR_LIST){
			// Let's have the sort option
			menu.findItem( R.id.sort_by_booth_menu_item ).setVisible( true );
			menu.findItem( R.id.sort_by_alpha_menu_item ).setVisible( true );
		}

		searchMenuItem = menu.findItem( R.id.search_menu_item );
		// Listeners are attached again each time the menu is prepared, so they always call into
		// the current activity.
		searchMenuItem.setOnActionExpandListener( new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				// Closing the search view sends an empty query, which clears the filter on the
				// current page.
				Intent intent = new Intent();
				intent.setAction( Intent.ACTION_SEARCH );
				intent.putExtra( SearchManager.QUERY, "" );
				WhwcActivity.this.handleSearchIntent( intent );
				return true;
			}

		} );
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit( String newText ) {
				// Filtering already happens on every text change, so submitting only hides the
				// soft keyboard.
				InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( WhwcActivity.this.getCurrentFocus().getWindowToken(), 0 );
				return true;
			}

			@Override
			public boolean onQueryTextChange( String newText ) {
				// Null or empty text becomes "", so the query field is never null after a text
				// change.
				if ( !TextUtils.isEmpty( newText ) ) {
					query = newText;
				} else {
					query = "";
				}
				Intent intent = new Intent();
				intent.setAction( Intent.ACTION_SEARCH );
				intent.putExtra( SearchManager.QUERY, query );
				WhwcActivity.this.handleSearchIntent( intent );
				// Returning false leaves the SearchView free to apply its own default handling as
				// well.
				return false;
			}

		} );	
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search view; collapsing it fires the collapse listener, which
		// clears the filter before the screen can be left.
		if(searchView != null && searchView.isIconified() == false){
			searchView.setIconified(true);
			searchMenuItem.collapseActionView();
		}else{
			super.onBackPressed();
		}
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch ( item.getItemId() ) {
		
		// Handling the search view if the user is currently searching
		case android.R.id.home:
			// While a search is active, home clears the filter and rebuilds the menu instead of
			// finishing the activity; a second press, with the query now empty, finishes it.
			if ( !TextUtils.isEmpty( query ) ) {
				query = "";
				Intent intent = new Intent();
				intent.setAction( Intent.ACTION_SEARCH );
				intent.putExtra( SearchManager.QUERY, query );
				WhwcActivity.this.handleSearchIntent( intent );
				supportInvalidateOptionsMenu();

			} else {
				this.finish();
			}
			break;
			
		case R.id.sort_by_booth_menu_item:
			// Sorting acts only if the exhibitor page fragment exists; the booth item passes true
			// and the alphabetic item passes false.
			ProductExhibitorFragment productExhibiFragment = (ProductExhibitorFragment) mPagesReferenceMap.get(EXHIBITOR_LIST);
			if (productExhibiFragment != null) {
				productExhibiFragment.sortByBooth(true);
			}
			break;
		case R.id.sort_by_alpha_menu_item:
			ProductExhibitorFragment alphaExhibitorFragment = (ProductExhibitorFragment) mPagesReferenceMap.get(EXHIBITOR_LIST);
			if (alphaExhibitorFragment != null) {
				alphaExhibitorFragment.sortByBooth(false);
			}
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}
	
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
		
	}
	
	//*********** PRIVATE METHODS ****************//

	/**
	 * Triggers the search when the search intent is delivered
	 */
	private void handleSearchIntent( Intent intent ) {
		// All three callers build an ACTION_SEARCH intent with a QUERY extra, so the query is
		// always read from that extra. The analytics event is sent on every call, including each
		// keystroke and each clear.
		if ( intent != null && Intent.ACTION_SEARCH.equals( intent.getAction() ) ) {

			query = intent.getStringExtra( SearchManager.QUERY );

			AnalyticUtil.sendClickEventTrack( getEasyTracker(), getString( R.string.ui_event_category ), getString( R.string.button_press_action ), getString( R.string.search_exhibitor_track_button ) );

			filterConstraint = query;

			// Only the visible page is filtered. For example, typing "ab" on page 2 filters the
			// exhibitor list, but after switching to page 3 that page keeps its earlier filter
			// until the text changes again.
			switch(mWhwcViewPager.getCurrentItem()){
			case 0:
				TrendedBoothFragment trendedBoothFragment = (TrendedBoothFragment) mPagesReferenceMap.get(0);
				if (trendedBoothFragment != null) {
					trendedBoothFragment.filterProductlist( filterConstraint );
				}
				break;
			case 1:
				ProductCategoriesFragment productCategoryFragment = (ProductCategoriesFragment) mPagesReferenceMap.get(1);
				if (productCategoryFragment != null) {
					productCategoryFragment.filterProductlist(filterConstraint);
				}
				break;
			case EXHIBITOR_LIST:
				ProductExhibitorFragment productExhibitorfragment = (ProductExhibitorFragment) mPagesReferenceMap.get(EXHIBITOR_LIST);
				if (productExhibitorfragment != null) {
					productExhibitorfragment.filterProductExhibitor( filterConstraint );
				}
				break;
			case 3:
				ProductsFragment productFragment = (ProductsFragment) mPagesReferenceMap.get(3);
				if (productFragment != null) {
					productFragment.filterProductlist(filterConstraint);
				}
				break;
			case 4:
				TrendedProductCategories trendedProductCategories = (TrendedProductCategories) mPagesReferenceMap.get(4);
				if (trendedProductCategories != null) {
					trendedProductCategories.filterProductlist(filterConstraint);
				}
				break;
			}
			
		}
		// This runs even when the intent is not a search, so the adapter is told about a data
		// change on every call.
		whwcPagerAdapter.notifyDataSetChanged();
	}
	
	private void refreshProductPages(){
		// Walks every tab position; any position above 4 matches no case and is skipped, and pages
		// without a live fragment are skipped by the null checks.
		for(int position = 0; position < tabTitles.length; position++){
			switch(position){
			case 0:
				TrendedBoothFragment trendedBoothFragment = (TrendedBoothFragment) mPagesReferenceMap.get(0);
				if (trendedBoothFragment != null) {
					trendedBoothFragment.refreshCategoriesList();
				}
				break;
			case 1:
				ProductCategoriesFragment productCategoryFragment = (ProductCategoriesFragment) mPagesReferenceMap.get(1);
				if (productCategoryFragment != null) {
					productCategoryFragment.refreshCategoriesList();
				}
				break;
			case EXHIBITOR_LIST:
				ProductExhibitorFragment productExhibitorfragment = (ProductExhibitorFragment) mPagesReferenceMap.get(EXHIBITOR_LIST);
				if (productExhibitorfragment != null) {
					productExhibitorfragment.refreshExhibitorList();
				}
				break;
			case 3:
				ProductsFragment productFragment = (ProductsFragment) mPagesReferenceMap.get(3);
				if (productFragment != null) {
					productFragment.refreshProductList();
				}
				break;
			case 4:
				TrendedProductCategories trendedProductCategories = (TrendedProductCategories) mPagesReferenceMap.get(4);
				if (trendedProductCategories != null) {
					trendedProductCategories.refreshCategoriesList();
				}
				break;
			}
		}
	}
     /**
     *  Observes Product Fragment Notifications
     */
	private BroadcastReceiver productExhibitorBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive( Context context, Intent intent ) {
			// Refreshes are serialized on the shared lock object, so two broadcasts cannot run
			// refreshProductPages over the fragments at the same time.
			synchronized ( lock ) {
				refreshProductPages();
			}
		}
	};
	
	//***************** TAB LISTENER **********************//
	
	ViewPager.SimpleOnPageChangeListener pageChangelistener = new ViewPager.SimpleOnPageChangeListener(){
		
		@Override
		public void onPageSelected(int position){
			super.onPageSelected(position);
			// Invalidating the menu makes onPrepareOptionsMenu run again, so the sort items follow
			// the newly selected page.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	//****************** FRAGMENT PAGER ADAPTER ***********//
	public class WhwcPagerAdapter extends FragmentPagerAdapter{

		public WhwcPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// A position outside 0 to 4 leaves this null, and null is then stored in the map for
			// that position.
			Fragment fragment = null;
			switch(position) {
			case 0:
				fragment = TrendedBoothFragment.newInstance();
				break;
			case 1:
				fragment = ProductCategoriesFragment.newInstance(2);
				break;
			case EXHIBITOR_LIST:
				fragment = ProductExhibitorFragment.newInstance(2);
				break;
			case 3:
				fragment = ProductsFragment.newInstance(2);
				break;
			case 4:
				fragment = TrendedProductCategories.newInstance(2);
				break;
			}
			mPagesReferenceMap.put(position, fragment);
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// Also records pages the fragment manager restored without calling getItem.
			mPagesReferenceMap.put(position, (Fragment) item);
			return item;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles and page count both come from the same resource array, so every position the
			// pager asks for has a title.
			return tabTitles[position];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object){
			super.destroyItem(container, position, object);
			// Dropping the entry makes later lookups for this position return null instead of a
			// destroyed fragment.
			mPagesReferenceMap.remove(position);
		}

	}
}
