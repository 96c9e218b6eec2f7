/*
 * Shows the event's exhibitors as swipeable pages in a ViewPager, each tied to an action-bar tab,
 * with a product-categories page appended last. onCreate works out how many exhibitor lists to
 * show from sign-in state and two saved settings, builds the tabs, and then restores the page,
 * filters and show code from saved state and the launching intent. ExhibitorFragmentAdapter builds
 * each page from the activity's filter lists, search text, show code and sort flag. Later changes
 * are pushed into pages that already exist through mPagesReferenceMap, followed either by
 * notifyDataSetChanged or by swapping in a fresh adapter. Search text from new intents, the
 * SearchView, collapse, Back and Home all passes through handleSearchIntent.
 */
package com.dranovio.attendee;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.AnalyticUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExhibitorsActivity extends CSAMenuActivity implements ExhibitorFragment.OnMyExhibitorsRemovedListener, ExhibitorFilterFragment.OnFiltersSelectedListener{

    public ViewPager mPager;
    public ExhibitorFragmentAdapter mAdapter;
    PageIndicator mIndicator;
    /**
     * Maps pager position to the fragment built for it. It is filled in getItem and instantiateItem and emptied in
     * destroyItem, so it holds only pages the adapter has built and not yet destroyed.
     */
    private SparseArray<Fragment> mPagesReferenceMap = new SparseArray<Fragment>();
    /**
     * Static, so every instance shares it; onCreate sets it before the adapter is created, and
     * getCount returns it. Example: signed in with both flags on gives 3 exhibitor lists plus 1
     * for categories, so 4.
     */
    private static int NUM_EXHIBITOR_VIEWS;
    /**
     * String resource ids in tab order; entry i labels tab i and page i, and getPageTitle and
     * onPageSelected index into it by position.
     */
    private List<Integer> exhibitorTabLabel = new ArrayList<Integer>();
    /**
     * These keys serve both as intent extras and as saved-state keys; the current page is stored
     * as an int in saved state but passed as a decimal string in intent extras.
     */
    static String EXTRA_CURRENT_PAGE = "CURRENT_PAGE";
    static String EXTRA_SHOW_CODE_SELECTED = "showCodeSelected";
    static String EXTRA_MAP_ORG_ID_SELECTED = "selectedFiterByMapsOrgIds";
    static String EXTRA_CATEGORIES_SELECTED = "selectedFilterCriteriaIds";
    static String EXTRA_FILTER_CONSTRAINT = "filterConstraint";
    /**
     * Handed to each new ExhibitorFragment; while either list is non-empty, the filter menu item
     * shows the reset icon and clears filters instead of opening the filter screen.
     */
    private ArrayList<String> selectedFilterCriteriaIds = new ArrayList<String>();
    private ArrayList<String> selectedFiterByMapsOrgIds = new ArrayList<String>();
    private String filterConstraint = "";
    /**
     * Read from the "Settings" preferences in onCreate; with sign-in state they decide the tab
     * set, the page-to-list mapping in getItem and the scan menu item.
     */
    private boolean exhibitorMatchingOn, myExhibitorsOn;
    IcsSpinner collocatedSpinner;
    /**
     * Set when an ExhibitorFragment reports an add or remove, and consumed on the next page
     * selection, which refreshes the pages once.
     */
    private boolean refreshMyExhibitorsTab;
    /**
     * Passed to pages built later; the sort menu items also set the static
     * ExhibitorFragment.sortByBooth.
     */
    private boolean sortByBooth = false;
    /**
     * "All" is also the entry onResume appends to the show-code spinner, so the default matches
     * that entry.
     */
    private String showCodeSelected = "All";
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * When true, one extra page for product categories is added as the last position; within this
     * class the field is only read.
     */
    private boolean productCategoriesListEnabled = true;

    /**
     * Search intents delivered to the running instance are applied here; getIntent() still returns
     * the intent that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleSearchIntent(intent);
    }

    /**
     * Only ACTION_SEARCH intents are handled, and a null query is ignored. An empty query clears
     * the filter text. Pages at positions 0 to size-2 of mPagesReferenceMap are treated as
     * ExhibitorFragments and get the text as a field. The page at the last position is treated as
     * the categories list and filtered right away.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action), 
                    getString(R.string.search_exhibitor_track_button));
            String searchQuery = intent.getStringExtra(SearchManager.QUERY);
            if(searchQuery != null){
                // Kept as typed: the pages escape it for SQL themselves.
                query = searchQuery;
                // Also written to saved state and passed to pages that getItem builds later.
                filterConstraint = query;
                // Example: with 4 pages built, positions 0 to 2 get the text as a field and
                // position 3 filters its product list.
                for(int i=0;i<mPagesReferenceMap.size();i++){
                    if(i==mPagesReferenceMap.size()-1){
                        ProductCategoriesFragment productCategoryFragment = (ProductCategoriesFragment) mPagesReferenceMap.get(i);
                        productCategoryFragment.filterProductlist(filterConstraint);
                    } else {
                        ExhibitorFragment fragment = (ExhibitorFragment) mPagesReferenceMap.get(i);
                        fragment.filterConstraint = filterConstraint;
                    }
                }
                // Because getItemPosition returns POSITION_NONE, the pager detaches and reattaches
                // its pages. FragmentPagerAdapter reuses fragments it already holds, which is why
                // the text is written into them first.
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Returning true without calling super marks the request as handled, so only the soft keyboard
     * is shown.
     */
    @Override
    public boolean onSearchRequested() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getCurrentFocus(), 0);
        return true;
    }

    /**
     * Order matters: the tab configuration must exist before the adapter reads
     * NUM_EXHIBITOR_VIEWS. Saved state is applied next, then intent extras, which override it, and
     * the launching intent is run as a search last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshMyExhibitorsTab = false;
        setContentView(R.layout.exhibitors);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences("Settings", 0);
        exhibitorMatchingOn = settings.getBoolean("exhibitorMatch", false);
        myExhibitorsOn = settings.getBoolean("myExhibitorsEnabled", false);

        exhibitorTabLabel = new ArrayList<Integer>();
        // Example: signed in with My Exhibitors on and matching off gives the My and All tabs, so
        // NUM_EXHIBITOR_VIEWS is 2 before the categories page is added.
        if(AttendeeApp.isUserAuthenticated() && exhibitorMatchingOn && myExhibitorsOn){
            NUM_EXHIBITOR_VIEWS = 3;
            exhibitorTabLabel.add(R.string.myExhibitors_tab_label);
            exhibitorTabLabel.add(R.string.recommended_exhibitors);
            exhibitorTabLabel.add(R.string.all_exhibitors_label);
        } else if(AttendeeApp.isUserAuthenticated() && myExhibitorsOn && !exhibitorMatchingOn){
            NUM_EXHIBITOR_VIEWS = 2;
            exhibitorTabLabel.add(R.string.myExhibitors_tab_label);
            exhibitorTabLabel.add(R.string.all_exhibitors_label);
        } else if(AttendeeApp.isUserAuthenticated() && !myExhibitorsOn && exhibitorMatchingOn){
            NUM_EXHIBITOR_VIEWS = 2;
            exhibitorTabLabel.add(R.string.recommended_exhibitors);
            exhibitorTabLabel.add(R.string.all_exhibitors_label);
        } else if(!AttendeeApp.isUserAuthenticated() || (!myExhibitorsOn && !exhibitorMatchingOn)){
            NUM_EXHIBITOR_VIEWS = 1;
            exhibitorTabLabel.add(R.string.all_exhibitors_label);
        }
        if(productCategoriesListEnabled){
            NUM_EXHIBITOR_VIEWS ++;
            exhibitorTabLabel.add(R.string.exhibitor_categories_label);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.icon); 
        mPager = (ViewPager) findViewById(R.id.exhibitors_viewpager);
        mAdapter = new ExhibitorFragmentAdapter(getSupportFragmentManager(), this);
        mPager.setAdapter(mAdapter);
        // The pager does not save its own state; the current page comes back through
        // EXTRA_CURRENT_PAGE instead.
        mPager.setSaveEnabled(false);
        mPager.setOnPageChangeListener(mPageListener);
        // There are at most 4 pages, so a limit of 4 on each side keeps every page built. The
        // handlers that walk mPagesReferenceMap by position rely on that.
        mPager.setOffscreenPageLimit(4);

        // Tabs are added only when the bar has none. The Integer tag i is what mTabListener uses
        // to move the pager.
        if(getSupportActionBar().getTabCount() == 0){
            for(int i=0;i<NUM_EXHIBITOR_VIEWS;i++){
                ActionBar.Tab tab = getSupportActionBar().newTab();
                tab.setText(exhibitorTabLabel.get(i));
                tab.setTabListener(mTabListener);
                tab.setTag(i);
                getSupportActionBar().addTab(tab);
            }
        }
        // The default page traced: signed in with both flags on gives 2, the All tab. Signed in
        // with one flag on gives 1, also All. Signed out stays on 0, which is All.
        if(AttendeeApp.isUserAuthenticated() && exhibitorMatchingOn && myExhibitorsOn){
            mPager.setCurrentItem(2);
        } else if(AttendeeApp.isUserAuthenticated()){
            mPager.setCurrentItem(1);
        }
        // The saved filter lists and search text are restored before any later intent extras are
        // applied.
        if(savedInstanceState != null){
            if(savedInstanceState.getStringArrayList(ExhibitorsActivity.EXTRA_CATEGORIES_SELECTED) != null){
                selectedFilterCriteriaIds = savedInstanceState.getStringArrayList(ExhibitorsActivity.EXTRA_CATEGORIES_SELECTED);
            }
            if(savedInstanceState.getStringArrayList(ExhibitorsActivity.EXTRA_MAP_ORG_ID_SELECTED) != null){
                selectedFiterByMapsOrgIds = savedInstanceState.getStringArrayList(ExhibitorsActivity.EXTRA_MAP_ORG_ID_SELECTED);
            }
            // getInt falls back to 0, so the check passes whenever the key is missing.
            if(savedInstanceState.getInt(ExhibitorsActivity.EXTRA_CURRENT_PAGE, 0) >= 0){
                mPager.setCurrentItem(savedInstanceState.getInt(ExhibitorsActivity.EXTRA_CURRENT_PAGE, 0));
            }
            if(!TextUtils.isEmpty(savedInstanceState.getString(ExhibitorsActivity.EXTRA_SHOW_CODE_SELECTED))){
                showCodeSelected = savedInstanceState.getString(EXTRA_SHOW_CODE_SELECTED);   
            }
            if(!TextUtils.isEmpty(savedInstanceState.getString(ExhibitorsActivity.EXTRA_FILTER_CONSTRAINT))){
                filterConstraint = savedInstanceState.getString(ExhibitorsActivity.EXTRA_FILTER_CONSTRAINT);
            }
        }
        // Intent extras are applied after saved state, so values from the filter screen win.
        if(getIntent().getStringArrayListExtra(ExhibitorsActivity.EXTRA_CATEGORIES_SELECTED) != null){
            selectedFilterCriteriaIds = getIntent().getStringArrayListExtra(ExhibitorsActivity.EXTRA_CATEGORIES_SELECTED);
        }
        if(getIntent().getStringArrayListExtra(ExhibitorsActivity.EXTRA_MAP_ORG_ID_SELECTED) != null){
            selectedFiterByMapsOrgIds = getIntent().getStringArrayListExtra(ExhibitorsActivity.EXTRA_MAP_ORG_ID_SELECTED);
        }
        // The page arrives as a string, for example "2" from the filter screen; text that is not a
        // number makes parseInt throw NumberFormatException.
        if(!TextUtils.isEmpty(getIntent().getStringExtra(ExhibitorsActivity.EXTRA_CURRENT_PAGE))){
            mPager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra(ExhibitorsActivity.EXTRA_CURRENT_PAGE)));
        }
        if(!TextUtils.isEmpty(getIntent().getStringExtra(ExhibitorsActivity.EXTRA_SHOW_CODE_SELECTED))){
            showCodeSelected = getIntent().getStringExtra(EXTRA_SHOW_CODE_SELECTED);   
        }

        // The launching intent may itself be a search, so its query is applied once the pages are
        // set up.
        handleSearchIntent(getIntent());
    }

    /**
     * Builds the show-code spinner in the action bar each time the activity resumes. Without more
     * than one show code, the action bar shows a custom title instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(SettingsManager.getInstance().getValidShowCodes() != null){
            // Example: "A,B" gives codes [A, B, All]. The descriptions come from "showCodeDesc_A"
            // and "showCodeDesc_B", or "" when missing, followed by "All".
            String[] showCodesArray = SettingsManager.getInstance().getValidShowCodes().split(",");
            final List<String> showCodesList =  new ArrayList<String>();
            final List<String> showCodesDescList =  new ArrayList<String>();
            if(showCodesArray.length>1){
                showCodesList.addAll(Arrays.asList(showCodesArray));
                SharedPreferences settings = getSharedPreferences("Settings", 0);
                for(String showCodes : showCodesList){
                    showCodesDescList.add(settings.getString("showCodeDesc_"+showCodes , ""));
                }
                // Both lists get "All" appended in the same order, so a spinner position indexes
                // the same entry in each.
                showCodesDescList.add("All");
                showCodesList.add("All");
                View customNav = LayoutInflater.from(this).inflate(R.layout.colocation_view, null);
                collocatedSpinner =  (IcsSpinner)customNav.findViewById(R.id.colocationspinner);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.sherlock_spinner_item, showCodesDescList.toArray(new String[0]));
                adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                // Writes the chosen code into the existing ExhibitorFragments, skipping the last,
                // categories page. It then swaps in a new adapter and returns to the page that was
                // showing.
                collocatedSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(IcsAdapterView<?> arg0, View arg1, int position, long arg3) {
                        showCodeSelected = showCodesList.get(position);
                        int currentItem = mPager.getCurrentItem();
                        for(int i = 0; i < (mPagesReferenceMap.size()); i++) {
                            // the last page is the product categories list
                            if(i!=mPagesReferenceMap.size()-1){
                                ExhibitorFragment fragment = (ExhibitorFragment) mPagesReferenceMap.get(i);
                                fragment.showCodeSelected = showCodeSelected;
                            }
                        }
                        // The new adapter uses the same FragmentManager, so the existing fragments
                        // are found and reattached. destroyItem and instantiateItem then refresh
                        // mPagesReferenceMap.
                        mAdapter = new ExhibitorFragmentAdapter(getSupportFragmentManager(), ExhibitorsActivity.this);
                        mAdapter.notifyDataSetChanged();
                        mPager.setAdapter(mAdapter);
                        mPager.setCurrentItem(currentItem);   
                    }
                    @Override
                    public void onNothingSelected(IcsAdapterView<?> arg0) {}
                });
                collocatedSpinner.setAdapter(adapter);
                // Selects the entry matching the restored or default showCodeSelected.
                collocatedSpinner.setSelection(showCodesList.indexOf(showCodeSelected));
                getSupportActionBar().setCustomView(customNav);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } else {
                getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getMyExhibitorsCustomName());
            }
        } else {
            getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getMyExhibitorsCustomName());
        }
    }

    /**
     * Shows the menu items that apply to the current state and rebinds the search listeners each
     * time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(AttendeeApp.isUserAuthenticated()){
            menu.findItem(R.id.settings_menu_item).setVisible(true);    
        }
        menu.findItem(R.id.home_menu_item).setVisible(true);

        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && myExhibitorsOn && AttendeeApp.isUserAuthenticated()){
            menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        }
        // The filter item appears only when exhibitors exist and there are product categories, or
        // loaded block data with more than one entry.
        if(!ManagedObjectContext.getInstance().getListForType(Exhibitor.class).isEmpty()){
            if(!ManagedObjectContext.getInstance().getListForType(ProductCategory.class).isEmpty() || 
                    (BlockDataSource.getInstance().isDataLoaded() && BlockDataSource.getInstance().getData().size() > 1)){
                // The reset icon marks that tapping the item will clear the active filters.
                menu.findItem(R.id.filter_menu_item).setIcon((selectedFilterCriteriaIds.size() > 0 || selectedFiterByMapsOrgIds.size() > 0)?
                        R.drawable.icon_actionbar_filter_reset_off: R.drawable.icon_actionbar_filter_off);
                menu.findItem(R.id.filter_menu_item).setVisible(true);
            }
        }
        menu.findItem(R.id.search_menu_item).setVisible(true);
        menu.findItem(R.id.sort_by_booth_menu_item).setVisible(true);
        menu.findItem(R.id.sort_by_alpha_menu_item).setVisible(true);

        searchMenuItem = menu.findItem(R.id.search_menu_item);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem mi) {
				return true;
			}

			// Collapsing the search view runs an empty search, which clears the filter text on
			// every page.
			@Override
			public boolean onMenuItemActionCollapse(MenuItem mi) {
		        Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_SEARCH);
		        intent.putExtra(SearchManager.QUERY,"");
		        handleSearchIntent(intent);
				return true;
			}
		}) ;

        searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String submittedQuery) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return true;
            }

            // Empty text leaves query unchanged, so clearing the box re-applies the last non-empty
            // text. An empty search comes only from collapse, Back or Home.
            public boolean onQueryTextChange(String newText) {
            	if(!TextUtils.isEmpty(newText)) {
            		query = newText;
            	}
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY,query);
                handleSearchIntent(intent);
                return false;
            }
        });

        return true;
    }

    /**
     * Handles each menu item. Every handled case returns true; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// A first tap on Home while a search is active only clears the search and refreshes
        	// the menu. A tap with no search goes to the dashboard.
        	if(!TextUtils.isEmpty(query)) {
        		query = "";
        		Intent intent = new Intent();
        		intent.setAction(Intent.ACTION_SEARCH);
        		intent.putExtra(SearchManager.QUERY, query);
        		handleSearchIntent(intent);
        		supportInvalidateOptionsMenu();
        		break;
        	}
            Intent homeIntent = new Intent(this, DashboardActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            finish();
            break;
       case R.id.filter_menu_item :
           AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), 
                   getString(R.string.button_press_action), getString(R.string.filter_exhibitor_track_button));
           // With filters active, this item clears the activity's lists, each existing
           // ExhibitorFragment's lists and the static inClause. It then rebuilds the adapter and
           // refreshes the menu so the icon switches back.
           if(selectedFilterCriteriaIds.size() > 0 || selectedFiterByMapsOrgIds.size() > 0){ 
               int currentItem = mPager.getCurrentItem();
               selectedFilterCriteriaIds = new ArrayList<String>();
               selectedFiterByMapsOrgIds = new ArrayList<String>();

               for(int i = 0; i < (mPagesReferenceMap.size()); i++) {
                   if(i!=mPagesReferenceMap.size()-1){
                       ExhibitorFragment fragment = (ExhibitorFragment) mPagesReferenceMap.get(i);
                       fragment.selectedFilterCriteriaIds = new ArrayList<String>();
                       fragment.selectedFiterByMapsOrgIds = new ArrayList<String>();
                       ExhibitorFragment.inClause = "";
                   }
               } 
               mAdapter = new ExhibitorFragmentAdapter(getSupportFragmentManager(), ExhibitorsActivity.this);
               mAdapter.notifyDataSetChanged();
               mPager.setAdapter(mAdapter);
               mPager.setCurrentItem(currentItem);
               supportInvalidateOptionsMenu();
           } else {
               // The current page goes as a string, matching the parseInt read in onCreate.
               Intent filterActivity = new Intent(this, ExhibitorFilterActivity.class);
               filterActivity.putExtra(EXTRA_CURRENT_PAGE, Integer.toString(mPager.getCurrentItem()));
               filterActivity.putExtra(EXTRA_SHOW_CODE_SELECTED, showCodeSelected);
               this.startActivity(filterActivity);
           }
           break;

       case R.id.settings_menu_item :
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(settingsIntent);
            break;
       case R.id.home_menu_item :
            homeIntent = new Intent(this, DashboardActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            finish();
            break;
       case R.id.scan_exhibitors_menu_item :
           Intent scanIntent = new Intent(this, CaptureActivity.class);
           scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
           scanIntent.putExtra("HOME_TITLE",item.getTitle());
           startActivity(scanIntent);
           break;
       // Sets the static flag on ExhibitorFragment and the activity field for pages built later,
       // then swaps in a new adapter and keeps the current page.
       case R.id.sort_by_booth_menu_item:
           sortByBooth = true;
           int currentItem = mPager.getCurrentItem();
           ExhibitorFragment.sortByBooth = true;
           mAdapter = new ExhibitorFragmentAdapter(getSupportFragmentManager(), ExhibitorsActivity.this);
           mAdapter.notifyDataSetChanged();
           mPager.setAdapter(mAdapter);
           mPager.setCurrentItem(currentItem);
           break;
       case R.id.sort_by_alpha_menu_item:
           sortByBooth = false;
           ExhibitorFragment.sortByBooth = false;
           currentItem = mPager.getCurrentItem();
           mAdapter = new ExhibitorFragmentAdapter(getSupportFragmentManager(), ExhibitorsActivity.this);
           mAdapter.notifyDataSetChanged();
           mPager.setAdapter(mAdapter);
           mPager.setCurrentItem(currentItem);
           break;
       default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the page, filter lists, show code and search text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_CURRENT_PAGE, mPager.getCurrentItem());
        outState.putStringArrayList(EXTRA_CATEGORIES_SELECTED,selectedFilterCriteriaIds);
        outState.putStringArrayList(EXTRA_MAP_ORG_ID_SELECTED,selectedFiterByMapsOrgIds);
        outState.putString(EXTRA_SHOW_CODE_SELECTED,showCodeSelected);
        outState.putString(ExhibitorsActivity.EXTRA_FILTER_CONSTRAINT, filterConstraint);
    }

    /**
     * Back first closes an open search view and clears the search; only a Back with the search
     * closed leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchMenuItem.collapseActionView();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY,"");

            handleSearchIntent(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Data-update notifications are ignored here.
     */
    @Override
    public void dataUpdateDidFinish(String notificationKey) {
        return;        
    }

    /**
     * Only marks the refresh; nothing changes until the next page selection.
     */
    @Override
    public void myExhibitorsRemovedOrAdded() {
        refreshMyExhibitorsTab = true;
    }

    /**
     * Builds the pages for the pager. Every build and reattach is recorded in mPagesReferenceMap,
     * and every destroy removes the entry, so the activity can reach the live fragments by
     * position.
     */
    public class ExhibitorFragmentAdapter extends FragmentPagerAdapter{
        Context mContext;
        FragmentManager fm;
        FragmentTransaction ft = null;
        Fragment fragment;
        public ExhibitorFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.fm = fm;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return NUM_EXHIBITOR_VIEWS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(exhibitorTabLabel.get(position));
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged detach and reattach all pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Example: signed in with both flags on, positions 0, 1 and 2 give selections 0, 1 and 2,
         * and position 3 is the categories page. With matching only, position 0 gives 1, position
         * 1 gives 2 and position 2 is categories.
         */
        @Override
        public Fragment getItem(int position) {
            // Maps a position to an ExhibitorFragment selection. Position 0 with My Exhibitors on
            // gives 0. Position 1 with matching on gives 1, or position 0 when My Exhibitors is
            // off. Everything else, including every signed-out case, gives 2.
            int selection = 2;
            if(!AttendeeApp.isUserAuthenticated()){
                selection = 2;   
            } else if(AttendeeApp.isUserAuthenticated() && position == 0 && exhibitorMatchingOn && !myExhibitorsOn){
                selection = 1;
            } else if(AttendeeApp.isUserAuthenticated() && position == 1 && myExhibitorsOn && !exhibitorMatchingOn){
                selection = 2;
            } else if(AttendeeApp.isUserAuthenticated() && position == 1 && myExhibitorsOn && exhibitorMatchingOn){
                selection = 1;
            } else if(AttendeeApp.isUserAuthenticated() && position == 0 && myExhibitorsOn ){
                selection = 0;
            }
            // The last position is the categories page whenever that page is enabled.
            if(productCategoriesListEnabled && (position == (NUM_EXHIBITOR_VIEWS - 1))) {
                fragment = ProductCategoriesFragment.newInstance(4);
            } else {
                fragment = ExhibitorFragment.newInstance(selection, selectedFilterCriteriaIds, selectedFiterByMapsOrgIds, 
                        filterConstraint, showCodeSelected, sortByBooth);
            }
            
            mPagesReferenceMap.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment it already holds without calling getItem, so
            // the map is updated here too.
            Object item = super.instantiateItem(container, position);
            mPagesReferenceMap.put(position, (Fragment) item);
            return item;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map limited to pages that are attached.
            mPagesReferenceMap.remove(position);
        }
    }

    /**
     * Keeps the selected tab in step with swipes, records a screen view named after the tab label,
     * and applies a pending refresh once.
     */
    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageSelected(int position) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(position));
            final String trackScreen = getString(exhibitorTabLabel.get(position));
            AnalyticUtil.sendScreenView(getEasyTracker(), trackScreen);
            // A refresh that was marked while paging is applied on the next page change and then
            // cleared.
            if(refreshMyExhibitorsTab){
                mAdapter.notifyDataSetChanged();
                refreshMyExhibitorsTab = false;
            }
        }
    };

    /**
     * Holds the last search text as handleSearchIntent received it. Home checks it to decide
     * whether to clear a search first.
     */
    private String query = "";

    /**
     * Moves the pager to the tab's position, which is the Integer tag set in onCreate.
     */
    private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Integer position = (Integer) tab.getTag();
            mPager.setCurrentItem(position);         
        }

        @Override
        public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}
    };

    /**
     * These filter callbacks do nothing; the filter lists this activity uses come from intent
     * extras and saved state in onCreate.
     */
    @Override
    public void onCategoryFiltersSelected(String filterCriterion) {
    }

    @Override
    public void onCategoryFiltersDeselected(String filterCriterion) {
    }

    @Override
    public void onMapFiltersSelected(String selection) {
    }

    @Override
    public void onMapFiltersDeselected(String filterCriterion) {
    }
}
