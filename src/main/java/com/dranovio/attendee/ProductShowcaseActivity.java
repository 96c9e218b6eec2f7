/*
 * Hosts a tabbed product showcase: a ViewPager with sliding tabs holds exhibitor, product,
 * category and an optional more-information page, above a sponsor banner. The pager adapter
 * records each live page fragment in a position-keyed map. Search, sort and refresh actions look
 * fragments up there, and search and refresh skip pages not yet present. Search text from the
 * action bar SearchView is wrapped in a synthetic ACTION_SEARCH intent and passed to
 * handleSearchIntent, which filters only the selected page. onResume registers a page-refresh
 * broadcast receiver and starts banner rotation, and onPause undoes both.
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
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.ui.SlidingTabLayout;
import com.dranovio.attendee.util.AnalyticUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ProductShowcaseActivity extends CSAMenuActivity {

	static String EXTRA_CURRENT_PAGE = "CURRENT_PAGE";
	static String EXTRA_FILTER_CONSTRAINT = "filterConstraint";

	/**
	 * Page positions; getItem, the search and refresh switches and the tabTitles order all rely on
	 * these values, with MORE_INFORMATION last so trimming the final title removes that page.
	 */
	public static final int PRODUCT_EXHIBITORS = 0;
	public static final int PRODUCT_LIST = 1;
	public static final int PRODUCT_CATEGORIES = 2;
	public static final int MORE_INFORMATION = 3;

	private ViewPager mviewPager;
	private FadeInNetworkImageView adImageView = null;
	private Timer timer;
	private Runnable bannerRunnable = null;
	ProductPagerAdapter productPagerAdapter;
	SlidingTabLayout mSlidingTabLayout;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	/**
	 * Current search text, never null after a change; empty means unfiltered, and the home button
	 * uses it to decide between clearing the search and leaving.
	 */
	private String query = "";
	/**
	 * Only the broadcast receiver synchronizes on this, so page refreshes it triggers do not
	 * overlap one another.
	 */
	private final Object lock = new Object();
	/**
	 * Last filter applied by handleSearchIntent; saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private String filterConstraint = "";
	/**
	 * Its length sets the adapter's page count and the number of positions refreshProductpages
	 * visits.
	 */
	String[] tabTitles;
	/**
	 * Position to live fragment, filled by getItem and instantiateItem and cleared by destroyItem.
	 */
	private SparseArray<Fragment> mPagesReferenceMap = new SparseArray<Fragment>();

	private BroadcastReceiver productExhibitorBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			synchronized (lock) {
				refreshProductpages();

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_showcase_view);
		mviewPager = (ViewPager) findViewById(R.id.product_pager);
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
		getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getNewProductCustomName());
		// ViewPager keeps this many pages on each side of the current one, so with at most four
		// pages every page stays alive once loaded and stays in mPagesReferenceMap.
		mviewPager.setOffscreenPageLimit(3);

		tabTitles = getResources().getStringArray(R.array.product_showcase_tab_titles);
		// Copies all but the last title; with four titles the copy keeps indices 0 to 2, so
		// getCount returns 3 and position MORE_INFORMATION is never built.
		if (!AttendeeApp.isProductMoreInfoEnable()) {

			String[] newtabTitles = new String[tabTitles.length - 1];
			for (int i = 0; i < tabTitles.length - 1; i++) {
				newtabTitles[i] = tabTitles[i];

			}
			tabTitles = null;
			tabTitles = newtabTitles;
		}

		productPagerAdapter = new ProductPagerAdapter(getSupportFragmentManager());
		productPagerAdapter.notifyDataSetChanged();
		mviewPager.setAdapter(productPagerAdapter);
		mSlidingTabLayout.setViewPager(mviewPager);

		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.toolbarBackgroundColor));
		mSlidingTabLayout.setOnPageChangeListener(pageChangelistener);

		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.new_product_showcase_track_screen));

		// A saved instance restores the selected tab and, when non-empty, the last filter text.
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt(EXTRA_CURRENT_PAGE, 0) >= 0)
				mviewPager.setCurrentItem(savedInstanceState.getInt(EXTRA_CURRENT_PAGE, 0));
			if (!TextUtils.isEmpty(savedInstanceState.getString(EXTRA_FILTER_CONSTRAINT)))
				filterConstraint = savedInstanceState.getString(EXTRA_FILTER_CONSTRAINT);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// for the product webaction to reload the data adapter
		AttendeeApp.addObserver(productExhibitorBroadcastReceiver, new IntentFilter("com.dranovio.attendee.PRODUCT_WEBACTION_COMPLETED"));
		updateSponsor();

	}


	@Override
	protected void onPause() {
		super.onPause();
		AttendeeApp.removeObserver(productExhibitorBroadcastReceiver);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_CURRENT_PAGE, mviewPager.getCurrentItem());
		outState.putString(EXTRA_FILTER_CONSTRAINT, filterConstraint);
	}

	/**
	 * Picks the next sponsor; none hides the banner, one is shown once, and more than one starts
	 * the rotating timer.
	 */
	private void updateSponsor() {
		displayedSponsor = SponsorsManager.getInstance().getNextSponsor();

		if (displayedSponsor != null) {
			bannerRunnable = new Runnable() {

				@Override
				public void run() {
					displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
					displayBanner();
				}
			};

			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so the banner update is posted to
					// the image view to run on the UI thread.
					adImageView.post(bannerRunnable);
				}
			};

			// Rotation is used only with more than one sponsor. onPause cancels the timer and clears
			// it, so each onResume starts one. The first tick runs at once and moves on to
			// the following sponsor.
			if (SponsorsManager.getInstance().getSponsorCount() > 1) {
				if (timer == null) {
					timer = new Timer();
					// Timer periods are in milliseconds, so the resource value is the rotation
					// interval in ms; delay 0 makes the first tick immediate.
					timer.schedule(task, 0, ProductShowcaseActivity.this.getResources().getInteger(R.integer.banner_rotation_duration));
				}
			} else {
				displayBanner();
			}
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the sponsor's server image through the shared image loader and uses the sponsor's
	 * banner image as the error fallback.
	 */
	private void displayBanner() {
		if (displayedSponsor != null) {
			adImageView.setVisibility(View.VISIBLE);
			adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
			adImageView.setErrorImage(displayedSponsor.getBannerImage());
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (productPagerAdapter != null) {
			productPagerAdapter.notifyDataSetChanged();
		}
		handleSearchIntent(getIntent());
	}

	@Override
	public boolean onSearchRequested() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(getCurrentFocus(), 0);
		return true;
	}


	/**
	 * Runs again each time the menu is invalidated, e.g. on page change, so visibility tracks the
	 * page: search everywhere except MORE_INFORMATION, sort items only on PRODUCT_EXHIBITORS;
	 * listeners are reattached every time.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mviewPager.getCurrentItem() != MORE_INFORMATION) {
			menu.findItem(R.id.search_menu_item).setVisible(true);
		}
		if (mviewPager.getCurrentItem() == PRODUCT_EXHIBITORS) {
			menu.findItem(R.id.sort_by_booth_menu_item).setVisible(true);
			menu.findItem(R.id.sort_by_alpha_menu_item).setVisible(true);
		}

		searchMenuItem = menu.findItem(R.id.search_menu_item);
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			// Collapsing the search view sends an empty query, which clears the filter on the
			// current page.
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, "");
				handleSearchIntent(intent);
				return true;
			}
		});

		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Filtering already happened on each text change, so submit only hides the
				// keyboard.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				return true;
			}

			// Every keystroke filters the current page; an empty or null query is stored as "".
			// Returning false leaves the SearchView's default handling in place.
			@Override
			public boolean onQueryTextChange(String query) {
				if (!TextUtils.isEmpty(query)) {
					ProductShowcaseActivity.this.query = query;
				} else {
					ProductShowcaseActivity.this.query = "";
				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, ProductShowcaseActivity.this.query);
				handleSearchIntent(intent);
				return false;
			}
		});

		return true;
	}

	/**
	 * Home with an active query clears it instead of leaving: with query "abc" the first press
	 * filters with "" and refreshes the menu, and the next press finishes the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!TextUtils.isEmpty(query)) {
				query = "";
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, query);
				handleSearchIntent(intent);
				supportInvalidateOptionsMenu();
				break;
			}
			finish();
			break;
		case R.id.sort_by_booth_menu_item:
			// The sort items are shown only on the exhibitor page, so that page's fragment is
			// taken from the map; true sorts by booth, false alphabetically.
			ProductExhibitorFragment productExhibiFragment = (ProductExhibitorFragment) mPagesReferenceMap.get(PRODUCT_EXHIBITORS);
			productExhibiFragment.sortByBooth(true);
			break;
		case R.id.sort_by_alpha_menu_item:
			ProductExhibitorFragment productExhibitorFragment = (ProductExhibitorFragment) mPagesReferenceMap.get(PRODUCT_EXHIBITORS);
			productExhibitorFragment.sortByBooth(false);
			break;
		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}

	/**
	 * Only ACTION_SEARCH intents filter, and only the selected page's fragment is filtered, so
	 * other pages keep their earlier filter. An analytics click event is sent for each call, which
	 * means for each keystroke.
	 */
	private void handleSearchIntent(Intent intent) {
		if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			// track the search functionality
			AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category), getString(R.string.button_press_action), getString(R.string.search_exhibitor_track_button));
			filterConstraint = query;
			switch (mviewPager.getCurrentItem()) {
			case PRODUCT_EXHIBITORS:
				ProductExhibitorFragment productExhibitorfragment = (ProductExhibitorFragment) mPagesReferenceMap.get(PRODUCT_EXHIBITORS);
				if (productExhibitorfragment != null) {
					productExhibitorfragment.filterProductExhibitor(filterConstraint);
				}
				break;
			case PRODUCT_LIST:
				ProductsFragment productFragment = (ProductsFragment) mPagesReferenceMap.get(PRODUCT_LIST);
				if (productFragment != null) {
					productFragment.filterProductlist(filterConstraint);
				}
				break;
			case PRODUCT_CATEGORIES:
				ProductCategoriesFragment productCategoryFragment = (ProductCategoriesFragment) mPagesReferenceMap.get(PRODUCT_CATEGORIES);
				if (productCategoryFragment != null) {
					productCategoryFragment.filterProductlist(filterConstraint);
				}
				break;
			}

		}
		// Runs for any intent, search or not.
		productPagerAdapter.notifyDataSetChanged();

	}

	@Override
	public void dataUpdateDidFinish(String notificationKey) {

	}

	@Override
	public void onBackPressed() {

		// Back first closes an open search view; collapsing it also clears the filter through the
		// collapse listener.
		if ((searchView != null) && !searchView.isIconified()) {
			searchView.setIconified(true);
			searchMenuItem.collapseActionView();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * FragmentPagerAdapter keeps created fragments in the fragment manager and reuses them, so
	 * getItem is called only the first time a position is needed.
	 */
	public class ProductPagerAdapter extends FragmentPagerAdapter {

		public ProductPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside the four constants return null.
			Fragment fragment = null;
			switch (position) {
			case PRODUCT_EXHIBITORS:
				fragment = ProductExhibitorFragment.newInstance(1);
				break;
			case PRODUCT_LIST:
				fragment = ProductsFragment.newInstance(1);
				break;
			case PRODUCT_CATEGORIES:
				fragment = ProductCategoriesFragment.newInstance(1);
				break;
			case MORE_INFORMATION:
				fragment = ProductMoreInfoFragment.newInstance();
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

			return tabTitles[position];
		}

		@Override
		public int getCount() {

			return tabTitles.length;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Drops the reference so lookups no longer reach a page that has been torn down.
			mPagesReferenceMap.remove(position);
		}

	}

	/**
	 * Visits each page position up to the tab count; MORE_INFORMATION has no case, so only the
	 * three list pages reload, and pages not in the map are skipped.
	 */
	private void refreshProductpages() {

		for (int i = 0; i < tabTitles.length; i++) {

			switch (i) {
			case PRODUCT_EXHIBITORS:
				ProductExhibitorFragment productExhibitorfragment = (ProductExhibitorFragment) mPagesReferenceMap.get(PRODUCT_EXHIBITORS);
				if (productExhibitorfragment != null) {
					productExhibitorfragment.refreshExhibitorList();

				}
				break;
			case PRODUCT_LIST:
				ProductsFragment productFragment = (ProductsFragment) mPagesReferenceMap.get(PRODUCT_LIST);

				if (productFragment != null) {
					productFragment.refreshProductList();
				}
				break;
			case PRODUCT_CATEGORIES:
				ProductCategoriesFragment productCategoryFragment = (ProductCategoriesFragment) mPagesReferenceMap.get(PRODUCT_CATEGORIES);
				if (productCategoryFragment != null) {
					productCategoryFragment.refreshCategoriesList();
				}
				break;
			}

		}
	}

	/**
	 * Selecting a page invalidates the menu so onPrepareOptionsMenu shows the search and sort
	 * items for that page.
	 */
	ViewPager.SimpleOnPageChangeListener pageChangelistener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			/* update the menu based on the page selection */
			supportInvalidateOptionsMenu();

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

}
