/*
 * Shows the gamification screen: a rules page in a WebView that starts collapsed behind a fade, a
 * "read more" toggle, a list of trended booths read from the local store, and a scan button that
 * hands the trended booths' org ids to the scanner. getNewExhibitorCategoriesCursor both builds
 * the list cursor and refills trendedBoothOrgIds, so the ids sent to the scanner follow whichever
 * query ran last. The list is requeried by refreshCategoriesList when a trended-booth or product
 * broadcast arrives, and the receiver is registered only between onResume and onPause.
 * resizeWebView sizes the rules view once the page has loaded and its height has been measured.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.models.Booth;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.Product_ExhibitorCategories;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.AttendeeListCursorAdapter;
import com.dranovio.attendee.webservices.ProductListWebAction;

import java.util.ArrayList;

import org.holoeverywhere.widget.Button;

public class GamificationActivity extends CSAMenuActivity{
	
	/* Store the scan exhibitor title */
	private static final String SCAN_EXHIBITOR_TITLE="Scan";
	/**
	 * Serializes the refreshes started by the broadcast receiver; no other code path takes this
	 * lock.
	 */
	private final Object lock = new Object();
	/* Define the columns we want for the categories adapter. */
	private static final String[] CATEGORIES_COLUMNS = new String[] {
		"_id", "uid",
		"name", "type", "sequence"
	};
	
	Animation animation = null;
	Context mContext;
	/* Cursor adapter to hold the items */
	TrendedBoothsCursorAdapter mTrendedBoothsCursorAdapter;
	/* Hold the listview to put the cursor adapter */
	ListView mTrendedBoothsListView;
    /* Hold the list of trending booths */
    ArrayList<String> mTrendedBooths;
	/* To show the progress bar during the server call */
	ProgressBar mTrendedBoothsProgressBar;
	/* To show the textview when nothing is available */
	TextView mNoTrends;
	/* To get the settings */
	SharedPreferences preferences;
	ProgressBar gameficationContentProgressBar;
	WebView rulesWebView;
	TextView readMoreTextView;

    /* List of trended booths orgIds */
    String[] trendedBoothOrgIds;

    /**
     * Toggled by the read-more link. It starts false, so the first resize after the page loads
     * shows the collapsed quarter-screen view.
     */
    boolean rulesWebViewExpanded;
	/**
	 * Full measured height of the rules content in pixels, which stays 0 until the pre-draw
	 * listener sees a non-zero measurement.
	 */
	int rulesWebViewMaxHeight;

	/* Receiver to refresh our screen when the trended booths are updated */
	private BroadcastReceiver trendedBoothBroadcastReceiver = new BroadcastReceiver() {

		// Both registered actions lead to the same full requery, and the intent's extras are not
		// read.
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized(lock) {
				refreshCategoriesList();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		/* Set Custom Title */
		if(getIntent().getStringExtra("HOME_TITLE")!=null){
			// The caller's HOME_TITLE extra wins; without it, the dashboard's configured custom
			// name is shown.
			getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE"));
		}else{
			getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getGamificationCustomName());
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
		setContentView(R.layout.gamification_layout);
		
		/* set the App specific context */
		mContext = getApplicationContext();
		/* Get the settings preferences */
		preferences = getSharedPreferences("Settings", MODE_PRIVATE);
		mTrendedBoothsListView = (ListView) findViewById(R.id.trend_booths_listview);
        mTrendedBooths = new ArrayList<String>();
		mNoTrends = (TextView) findViewById(R.id.no_trends);
		mTrendedBoothsProgressBar = (ProgressBar) findViewById(R.id.trended_booths_progressbar);
		Button scanExhibitorBtn=(Button) findViewById(R.id.scan_exhibitor_btn);
		
		gameficationContentProgressBar=(ProgressBar)findViewById(R.id.progress_rules);
		readMoreTextView=(TextView)findViewById(R.id.read_more_textview);
		rulesWebView=(WebView) findViewById(R.id.gamefication_content_webview);
		
		// Used by the guest dialog: its login button opens the login chooser with CLEAR_TOP, which
		// drops any activities above that chooser in the task.
		final DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent parentActivityIntent = new Intent(GamificationActivity.this, ChooseLoginActivity.class);
				parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(parentActivityIntent);
			}
		};
		
		scanExhibitorBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Guests cannot scan and get a dialog offering login instead. Authenticated users
				// pass the current trendedBoothOrgIds under "orgIds", so the scanner receives the
				// ids from onCreate's query or from the latest refresh.
				if (AttendeeApp.isUserAuthenticated()) {
                    Bundle orgIdBundle = new Bundle();
                    orgIdBundle.putStringArray("orgIds", trendedBoothOrgIds);
                    Intent scanExh= new Intent(GamificationActivity.this, CaptureActivity.class);
                    scanExh.putExtra("HOME_TITLE", SCAN_EXHIBITOR_TITLE);
                    scanExh.putExtras(orgIdBundle);
					startActivity(scanExh);
				} else {
					new AttendeeAlertDialog(GamificationActivity.this, 0, null, 
							R.string.guest_login_title, 
							R.string.guest_login_message, "", 0, R.string.login, R.string.cancel_button_text, loginClickListener, null
							);
				}			
			}
		});
		
		readMoreTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the state and reruns the fade-out, resize and fade-in sequence in
				// resizeWebView.
				rulesWebViewExpanded = !rulesWebViewExpanded;
				resizeWebView(rulesWebViewExpanded);
			}
		});
		
		// check for internet availablity, if available then load the webview else display the no-net-error.
		if (AttendeeApp.isConnected()) {
			rulesWebView.loadUrl("https://rules.example/jsp/mobile/templates/gamesRule.html");
			Log.e("Loading url","https://rules.example/jsp/mobile/templates/gamesRule.html********");
		} else {
			// Offline, a short inline message replaces the rules page, and the hider and overall
			// spinner are hidden right away instead of waiting for the resize path.
			rulesWebView.loadData("<center>Internet Not Connected</center>", "text/html", "UTF-8");
			findViewById(R.id.hider).setVisibility(View.GONE);
			((ProgressBar)findViewById(R.id.overall_progressbar)).setVisibility(View.GONE);
		}
		
		/*
		 * Consume move events so the web page itself does not scroll.
		 */
		rulesWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only move events are consumed, so taps still reach the page while its content
				// never scrolls inside the fixed height; the collapsed or expanded height decides
				// what is visible.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});
		
		rulesWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, java.lang.String url) {
				// The WebView stays invisible until resizeWebView has chosen its height, so it
				// does not visibly jump between sizes.
				gameficationContentProgressBar.setVisibility(View.GONE);
				rulesWebView.setVisibility(View.INVISIBLE);

				/*
				 * Wait for data to be placed in rulesWebView, then obtain the
				 * height of the content
				 */
				ViewTreeObserver viewTreeObserver = rulesWebView.getViewTreeObserver();
				viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// The measured height is 0 until layout has run with the new content.
						// Returning false cancels each such draw pass, so no frame is drawn before
						// the height is known.
						int height = rulesWebView.getMeasuredHeight();
						if (height != 0) {
							// Only the first non-zero measurement is kept; the listener then
							// removes itself, so later redraws do not trigger another resize.
							rulesWebViewMaxHeight = height;
							resizeWebView(rulesWebViewExpanded);
							/* Remove this or it may be called many times */
							rulesWebView.getViewTreeObserver()
									.removeOnPreDrawListener(this);
						}
						return false;
					}
				});

				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true marks every navigation as handled, so links inside the rules page
				// load nothing.
				return true;
			}
		});
		
		// This call also fills trendedBoothOrgIds before the scan button can be pressed. The
		// cursor is null if the query threw.
		Cursor categoriesCursor =getNewExhibitorCategoriesCursor();

		// The from and to arrays are empty, so getView binds every row field by hand.
		mTrendedBoothsCursorAdapter = new TrendedBoothsCursorAdapter(
				mContext, R.layout.trend_booths_visited_row_item, categoriesCursor,
				new String[] {}, new int[] {}, 
				0, "name", false);

		AdapterView.OnItemClickListener trendedBoothListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping a booth opens the map and asks it to locate that row's uid; a position
				// the cursor cannot reach is ignored.
				if(mTrendedBoothsCursorAdapter.getCursor().moveToPosition(position)) {
					String trendUid = mTrendedBoothsCursorAdapter.getCursor().getString(mTrendedBoothsCursorAdapter.getCursor().getColumnIndex("uid"));
					Intent intent = new Intent(mContext,MapsActivity.class);
					Bundle intentExtras = new Bundle();
					intentExtras.putString("MAPS_LOCATE_ORG_ID", trendUid);
					intent.putExtras(intentExtras);
					startActivity(intent);
				}

			}
		};
		
		
		mTrendedBoothsListView.setAdapter(mTrendedBoothsCursorAdapter);
		mTrendedBoothsListView.setOnItemClickListener(trendedBoothListener);
		// Keeps the list scrollable inside its parent: from touch-down until touch-up the parent
		// may not intercept the gesture. Every event is still passed to the list's own handler,
		// and returning true ends the dispatch here.
		mTrendedBoothsListView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Disallow the parent from intercepting touch events
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					// Allow the parent to intercept touch events again
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				// Handle ListView touch events.
				v.onTouchEvent(event);
				return true;
			}
		});

		/* Checks if data exists */
		if (categoriesCursor == null || categoriesCursor.getCount() == 0) {
			/*
			 * If we fetched the data from server there could be a case where
			 * size is zero so it means there's no data in the server and no
			 * data on the phone as well, else, we show the progress bar
			 */
			if (ProductListWebAction.isHasExecuted()) {
				// The product fetch has already run and nothing is stored, so the empty message is
				// final. Otherwise the spinner stays until a PRODUCT_WEBACTION_COMPLETED broadcast
				// calls refreshCategoriesList.
				mNoTrends.setVisibility(View.VISIBLE);
				mTrendedBoothsProgressBar.setVisibility(View.GONE);
			} else {
				mNoTrends.setVisibility(View.GONE);
				mTrendedBoothsProgressBar.setVisibility(View.VISIBLE);
			}

			// The list stays hidden in both empty cases.
			mTrendedBoothsListView.setVisibility(View.GONE);
		} else {
			/* We have some data around here so show the list */
			mNoTrends.setVisibility(View.GONE);
			mTrendedBoothsProgressBar.setVisibility(View.GONE);
			mTrendedBoothsListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Broadcasts sent while the activity is paused do not reach this screen. Resuming
		// registers the receiver again but does not requery.
		AttendeeApp.removeObserver(trendedBoothBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver listens for trended-booth updates and also for completion of the product
		// fetch.
		IntentFilter filter = new IntentFilter("com.dranovio.attendee.TRENDED_BOOTH_UPDATED");
		filter.addAction("com.dranovio.attendee.PRODUCT_WEBACTION_COMPLETED");
		AttendeeApp.addObserver(trendedBoothBroadcastReceiver, filter);
	}
	/*
	 * view will resize itself inorder to display the rules.
	 */
	protected void resizeWebView(final boolean isExpanded) {
		// The threshold is a quarter of the screen height in pixels. For example, on a 1920-pixel
		// screen, content under 480 pixels is shown in full with no read-more link and no
		// animation.
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		final int screenHeight = metrics.heightPixels;		
		
		if( rulesWebViewMaxHeight < screenHeight / 4){
			ViewGroup.LayoutParams lp = rulesWebView.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			rulesWebView.setLayoutParams(lp);
			rulesWebView.setVisibility(View.VISIBLE);
			readMoreTextView.setVisibility(View.GONE);
			findViewById(R.id.hider).setVisibility(View.GONE);
			((ProgressBar)findViewById(R.id.overall_progressbar)).setVisibility(View.GONE);
		}
		else{
			// Taller content fades out, has its height changed while hidden, then fades back in.
			// For example, with a 1920-pixel screen and 1200-pixel content, collapsed gives 480
			// pixels and "Read More..", while expanded gives WRAP_CONTENT and "Read Less..".
			final Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// Content exactly a quarter screen high passes the outer test but fails this
					// strict one, so it gets WRAP_CONTENT and "Read Less.." even while collapsed.
					if (!isExpanded && rulesWebViewMaxHeight > screenHeight / 4) {
						ViewGroup.LayoutParams lp = rulesWebView.getLayoutParams();
						lp.height = screenHeight / 4;
						rulesWebView.setLayoutParams(lp);
						readMoreTextView.setText("Read More..");
					} else {
						ViewGroup.LayoutParams lp = rulesWebView.getLayoutParams();
						lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						rulesWebView.setLayoutParams(lp);
						readMoreTextView.setText("Read Less..");
					}
					rulesWebView.startAnimation(fadeInAnimation);
					final View hider = findViewById(R.id.hider);
					Animation hiderAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
					hiderAnimation.setAnimationListener(new Animation.AnimationListener() {
	
						@Override
						public void onAnimationStart(Animation animation) {
						}
	
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
	
						@Override
						public void onAnimationEnd(Animation animation) {
							hider.setVisibility(View.GONE);
						}
						
					});
					// The hider covers the view only until the first resize. Later toggles find it
					// gone and skip its fade.
					if (hider.getVisibility() == View.VISIBLE) {
						((ProgressBar)findViewById(R.id.overall_progressbar)).setVisibility(View.GONE);
						hider.startAnimation(hiderAnimation);
					}
				}
				
			});
			rulesWebView.setVisibility(View.VISIBLE);
			rulesWebView.startAnimation(fadeOutAnimation);
		}
		
	}
	
	
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}
	
	/* Custom Cursor adapter */
	private class TrendedBoothsCursorAdapter extends
			AttendeeListCursorAdapter {

		public TrendedBoothsCursorAdapter(Context context, int layout,
				Cursor c, String[] from, int[] to, int flags,
				String indexColumnName, boolean sortBooth) {
			// The flags argument is ignored, and the superclass always receives 0.
			super(context, layout, c, from, to, 0, indexColumnName, sortBooth);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The superclass supplies an inflated or recycled row. This method then overwrites its
			// three fields from the cursor row at the given position.
			View row = super.getView(position, convertView, parent);
			Cursor cursor = getCursor();
			
			// Move the cursor to the current position, and populate the row view.
			if(cursor.moveToPosition(position)){
				TextView trendedBoothText=(TextView) row.findViewById(R.id.trended_booth_name_textview);
					trendedBoothText.setText(cursor.getString(cursor.getColumnIndex("name")));

					TextView trendedBoothNumber=(TextView) row.findViewById(R.id.trended_booth_number_textview);
					// When no booth record exists the number is empty, and the row reads just
					// "Booth# : ".
					trendedBoothNumber.setText("Booth# : "+getBoothNumberForTrend(cursor.getString(cursor
						.getColumnIndex("uid"))));

                    ImageView visitedIcon = (ImageView) row.findViewById(R.id.visited_imageview);
                    // A reused row may hold another booth's mark: an unvisited booth clears it.
                    visitedIcon.setImageResource(isExhibitorVisited(cursor.getString(cursor
                            .getColumnIndex("uid"))) ? R.drawable.mark : 0);
				}
			return row;
		}

		/**
		 * Filtering ignores the constraint and reruns the full trended query, which also
		 * overwrites trendedBoothOrgIds from that thread.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Get the categories cursor.
			Cursor categoriesCursor = getNewExhibitorCategoriesCursor();
			return categoriesCursor;

		}
	}


    /* Checks if the given exhibitor has been visited */
    private boolean isExhibitorVisited(String org_id) {
        Log.d("gamification","org_id:"+org_id);
        // A booth counts as visited only when its exhibitor exists and the match type is exactly
        // "Q". A missing exhibitor or a null type counts as not visited.
        Exhibitor exhibitor = ManagedObjectContext.getInstance().findExhibitorByUID(org_id);
		if ((exhibitor != null) && (exhibitor.getMatchType() != null)
				&& exhibitor.getMatchType().equals("Q"))	{
			return true;
		}
		return false;
	}
	/**
	 * Returns the booth number belonging to the given org id.
	 *
	 * @param   org_id   Org id for which the boothnumber is required
	 * @return  String   The booth number, or an empty string if none is found
	 */
	private String getBoothNumberForTrend(String org_id) {
		String boothNumber="";
		// Looks up the booth by booth org id. A missing booth and a booth with no number both
		// yield "".
		Booth booth= ManagedObjectContext.getInstance().findBoothByBoothOrgID(org_id);
		if(booth!=null&&booth.getBoothNumber()!=null){
			return booth.getBoothNumber();
		}
		return boothNumber;
	}

    /**
     * Returns a Cursor for the trended categories and stores their uids
     * in trendedBoothOrgIds.
     *
     * @return  Cursor         Cursor object for the desired categories.
     */
    private Cursor getNewExhibitorCategoriesCursor() {
		ManagedObjectContext context = null;
		Cursor categoriesCursor = null;

		context = ManagedObjectContext.getInstance();

		try {
			// Trended categories are the rows of type 'trd', joined from product categories to
			// products and ordered by name. Any SQL or runtime failure is logged and leaves the
			// cursor null.
			categoriesCursor = context.queryRelatedEntities(
					Product_ExhibitorCategories.class, Product.class,
					CATEGORIES_COLUMNS,
                    // Only trended categories
                    "type='trd'",
					// Sort by the name column
					"name", false);

		} catch(SQLException se) {
			Log.e("V3", "SQLException: " + se.getLocalizedMessage());
		} catch (RuntimeException se) {
			se.printStackTrace();
			Log.e("V3", "RuntimeException: " + se.getLocalizedMessage());
		}

        // Walks the whole cursor to collect uids and leaves it positioned past the last row.
        // Readers tolerate this because each moves to an explicit position first.
        ArrayList<String> trendedBoothList = new ArrayList<String>();
        if (categoriesCursor != null) {
        categoriesCursor.moveToFirst();
        while(!categoriesCursor.isAfterLast()) {
            trendedBoothList.add(
                    categoriesCursor.getString(
                            categoriesCursor.getColumnIndex("uid")));
            categoriesCursor.moveToNext();
        }
        }

        // A null cursor yields an empty array, so the scanner then receives no org ids rather than
        // null.
        trendedBoothOrgIds = trendedBoothList.toArray(new String[trendedBoothList.size()]);

		return categoriesCursor;
	}
	
	 
    /**
     * Replaces the cursor for the categories list, then updates the view.
     */
    public void refreshCategoriesList() {
        // A null result from a failed query changes nothing on screen. A non-empty result replaces
        // the adapter's cursor after closing the old one, and an empty result is closed at once
        // while the empty message is shown.
        Cursor categoriesCursor = getNewExhibitorCategoriesCursor();
        if (categoriesCursor != null) {
            if(categoriesCursor.getCount()>0){
				if(mTrendedBoothsCursorAdapter.getCursor()!=null)
					mTrendedBoothsCursorAdapter.getCursor().close();
				mTrendedBoothsCursorAdapter.changeCursor(categoriesCursor);
				mNoTrends.setVisibility(View.GONE);
				mTrendedBoothsProgressBar.setVisibility(View.GONE);
				mTrendedBoothsListView.setVisibility(View.VISIBLE);
            }
            else{
				categoriesCursor.close();
				mNoTrends.setVisibility(View.VISIBLE);
				mTrendedBoothsProgressBar.setVisibility(View.GONE);
				mTrendedBoothsListView.setVisibility(View.GONE);
            }
        }
    }

	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
        super.onPrepareOptionsMenu(menu);
        
        // A guest user can only go to the home screen
        if (AttendeeApp.isUserAuthenticated()) {
        	// Settings appears only for authenticated users, and home is shown for everyone.
        	menu.findItem(R.id.settings_menu_item).setVisible(true);
        }
        menu.findItem(R.id.home_menu_item).setVisible(true);

        
        // Get the value of myExhibitors option 
		boolean myExhibitorsOn= preferences.getBoolean("myExhibitorsEnabled", false);
		
    	// The scan item needs a camera, the myExhibitorsEnabled setting (false if never set) and
    	// an authenticated user.
    	if (getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)&&myExhibitorsOn) {
        	if (AttendeeApp.isUserAuthenticated()) {
            	menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        	}
        } 	
    	
        return true;
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and home both clear any activities above their target, and home also finishes
        // this screen.
        switch (item.getItemId()) {
            case R.id.settings_menu_item:

            	// Settings
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(settingsIntent);
                break;

            case R.id.home_menu_item:
            	
            	// Home
            	Intent homeIntent = new Intent(this, DashboardActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                startActivity(homeIntent);
                finish();
            	break;
            	
            // Unlike the scan button, this path sends the menu item's title and no orgIds extra.
            case R.id.scan_exhibitors_menu_item:
            	
            	// Scan exhibitors barcode
            	Intent scanExh = new Intent(this, CaptureActivity.class);
            	scanExh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            		Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	scanExh.putExtra("HOME_TITLE", item.getTitle());
            	startActivity(scanExh);
            	break;
            	
            default:
            	// Any item not handled here, including the action bar's home, goes to the
            	// superclass.
            	return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
