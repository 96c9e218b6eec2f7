/*
 * Shows one swipeable page per session filter criterion, with action bar tabs kept in step with
 * the pager, and collects the ids the user ticks before opening the sessions list with them. When
 * the device is online and the filters have not been fetched yet, onCreate shows a cancelable
 * progress dialog and waits for the SESSION_FILTERS_UPDATED broadcast, whose receiver builds the
 * pages through setupPages; otherwise setupPages runs at once. Each page fragment reports ticks
 * and unticks through onCriteriaFiltersSelected and onCriteriaFiltersDeselected into
 * selectedFilterCriteriaValueIds, which survives recreation through the saved state bundle.
 */
package com.dranovio.attendee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.SessionsFilterCriteria;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.SessionFiltersWebAction;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;

public class SessionsFilterActivity extends CSAMenuActivity implements
		SessionsFilterFragment.OnFiltersSelectedListener {

	/**
	 * Criteria ordered by their sequence field, loaded in setupPages; getCount and getItem read
	 * it, and it stays null until setupPages has run.
	 */
	private List<SessionsFilterCriteria> filterCritList;
	public SessionFilterFragmentAdapter mAdapter;
	public ViewPager mPager;
	PageIndicator mIndicator;
	/**
	 * Tab labels, one per entry of filterCritList at the same index; getPageTitle reads from it.
	 */
	private List<String> sessionsFiltersLabel = new ArrayList<String>();
	/**
	 * Ids reported by the page fragments; ArrayList.remove drops only the first equal entry, so
	 * each untick undoes one tick.
	 */
	private ArrayList<String> selectedFilterCriteriaValueIds = new ArrayList<String>();
	private ProgressDialog progressDialog;

	/**
	 * Hands the collected ids to SessionsActivity as a string list extra and finishes, so going
	 * back does not return to this screen.
	 */
	public void filterSessions(View fitlerButton) {
		Intent sessionsListActivity = new Intent(SessionsFilterActivity.this,
				SessionsActivity.class);
		sessionsListActivity.putStringArrayListExtra("selectedFilterCriteriaValueIds",
				selectedFilterCriteriaValueIds);
		startActivity(sessionsListActivity);
		finish();
	}

	/**
	 * Because getItemPosition returns POSITION_NONE, the notify call makes the pager rebuild its
	 * pages; the selection is then emptied.
	 */
	public void resetFilter(View resetButton) {
		mAdapter.notifyDataSetChanged();
		selectedFilterCriteriaValueIds.clear();

	}

	/**
	 * Asks the shared DataUpdater for one run; nothing here waits for its result.
	 */
	public void refreshList(View refreshButton) {
		final DataUpdater dataUpdater = DataUpdater.getInstance();
		dataUpdater.runOnce();
	}

	public boolean onPrepareOptionsMenu(Menu optionsMenu) {
		super.onPrepareOptionsMenu(optionsMenu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go back to the sessions list

			Intent parentActivityIntent = new Intent(this,
					SessionsActivity.class);
			// CLEAR_TOP brings back an existing SessionsActivity in the task instead of stacking a
			// new one; finish then removes this screen.
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(parentActivityIntent);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Restores ticks made before the activity was recreated; a missing key keeps the empty
		// list.
		if (savedInstanceState != null) {
			ArrayList<String> savedIds = savedInstanceState
					.getStringArrayList("selectedFilterCriteriaValueIds");
			if (savedIds != null) {
				selectedFilterCriteriaValueIds = savedIds;
			}
		}
		setContentView(R.layout.sessions_filter);

		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setTitle("Sessions Filter");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mPager = (ViewPager) findViewById(R.id.sessions_filter_viewpager);

		sessionsFiltersLabel = new ArrayList<String>();
		// Online with filters not yet fetched: the pages wait for broadcastReceiver, which runs
		// setupPages and dismisses this dialog.
		if (AttendeeApp.isConnected() && !SessionFiltersWebAction.hasExecuted()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading_filters_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Touches outside are ignored, so only cancelling with back ends the wait, and that
			// closes the screen instead of leaving an empty pager.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			progressDialog.show();
		} else {
			// no connectivity or filters already loaded
			setupPages();
		}
	}

	/**
	 * Builds the adapter, loads the criteria with an empty predicate sorted by sequence, and adds
	 * one tab per criterion whose tag is its index, which mTabListener uses as the pager position.
	 */
	private void setupPages() {
		mAdapter = new SessionFilterFragmentAdapter(
				getSupportFragmentManager(), this);

		filterCritList = ManagedObjectContext.getInstance()
				.getAllSessionsFilterCriteriaThatMatchPredicate("", "sequence",
						true);

		for (SessionsFilterCriteria filterCrit : filterCritList) {

			sessionsFiltersLabel.add(filterCrit.getName());
		}

		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mPageListener);
		mPager.setOffscreenPageLimit(1);

		// The tab-count check keeps a second call, such as one from a later broadcast, from adding
		// another row of tabs.
		if (getSupportActionBar().getTabCount() == 0) {
			for (int i = 0; i < sessionsFiltersLabel.size(); i += 1) {
				ActionBar.Tab tab = getSupportActionBar().newTab();
				tab.setText(sessionsFiltersLabel.get(i));
				tab.setTabListener(mTabListener);
				tab.setTag(i);
				mAdapter.notifyDataSetChanged();
				getSupportActionBar().addTab(tab);
			}
		}
	}

	
	/**
	 * Registered only between onResume and onPause, so a broadcast sent while the activity is
	 * paused does not reach it.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ((action.equals("com.dranovio.attendee.SESSION_FILTERS_UPDATED"))) {
				setupPages();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
			
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("selectedFilterCriteriaValueIds",
				selectedFilterCriteriaValueIds);
	}

	@Override
	protected void onResume() {

		super.onResume();

		AttendeeApp.addObserver(broadcastReceiver, new IntentFilter(
				"com.dranovio.attendee.SESSION_FILTERS_UPDATED"));

	}

	@Override
	protected void onPause() {

		super.onPause();
		AttendeeApp.removeObserver(broadcastReceiver);

	}

	/**
	 * Each page is a SessionsFilterFragment for the criterion at the same index of filterCritList.
	 */
	public class SessionFilterFragmentAdapter extends FragmentPagerAdapter {

		FragmentManager fm;
		FragmentTransaction ft = null;
		Context mContext;

		public SessionFilterFragmentAdapter(FragmentManager fm, Context cxt) {
			super(fm);
			this.fm = fm;
			this.mContext = cxt;
		}

		public int getCount() {

			return filterCritList.size();

		}

		@Override
		public Object instantiateItem(View container, int position) {

			if (ft == null) {
				ft = fm.beginTransaction();
			}
			Fragment fragment = Fragment.instantiate(mContext,
					SessionsFilterFragment.class.getSimpleName());

			// The fragment is tagged with its position as a string, for example "2" for the third
			// page.
			ft.replace(android.R.id.content, fragment, ((Integer) position)
					.toString());
			ft.commit();

			return fragment;

		}

		public CharSequence getPageTitle(int position) {

			return sessionsFiltersLabel.get(position);
		}

		/**
		 * POSITION_NONE makes every notifyDataSetChanged call drop and recreate all pages instead
		 * of keeping them.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			SessionsFilterCriteria filterCriteria = filterCritList.get(position);
			return SessionsFilterFragment.newInstance(filterCriteria);
		}

	}

	@Override
	public void dataUpdateDidFinish(final String notificationKey) {

	}

	/**
	 * Called by the page fragments with the join-table row id of a ticked value.
	 */
	@Override
	public void onCriteriaFiltersSelected(String filterCriterion) {
		selectedFilterCriteriaValueIds.add(filterCriterion);
	}

	@Override
	public void onCriteriaFiltersDeselected(String filterCriterion) {

		selectedFilterCriteriaValueIds.remove(filterCriterion);

	}

	/**
	 * Swiping selects the matching tab; that tab's onTabSelected then sets the same pager item
	 * again.
	 */
	private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int position) {
			getSupportActionBar().selectTab(
					getSupportActionBar().getTabAt(position));
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Nothing needed.
		}

		public void onPageScrollStateChanged(int arg0) {
			// Nothing needed.
		}
	};

	/**
	 * ActionBar Tab Listeners
	 */
	private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		// The tag set in setupPages is the page index, so tab 0 shows pager page 0.
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

			int tabTag = (Integer) tab.getTag();
			mPager.setCurrentItem(tabTag);
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	};

}
