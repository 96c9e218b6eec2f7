/*
 * Lists the event's maps, with sorted names from the block data source followed by static map
 * names, and opens the chosen one in the map view, a web view or a PDF viewer. onResume either
 * starts a data load, showing a cancellable progress dialog and registering as the data source
 * delegate, or builds the list at once. When the load ends, blockDataSourceFinishedProcessing
 * builds the list. On both paths, a list of exactly one entry opens that entry straight away. A
 * sponsor banner rotates on a Timer started from onResume and stopped in onPause, and the timer
 * thread posts each change to the UI thread.
 */
package com.dranovio.attendee;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.NativeWebAction;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.ProgressDialog;

public class MapsListActivity extends CSAMenuActivity implements BlockDataSource.BlockDataSourceDelegate {
	
	/**
	 * Read in onPrepareOptionsMenu for the myExhibitorsEnabled flag; onCreate loads it from the
	 * app-wide "Settings" preferences.
	 */
	SharedPreferences settings;
	
	/**
	 * Rows shown by the adapter: sorted block-data map names first, then static map names, so a
	 * position at or past the block-name count indexes the static map lists.
	 */
	private List<String> maps = new ArrayList<String>();
	private ListView mapsList = null;
	private FadeInNetworkImageView adImageView = null;
	/**
	 * Non-null only while rotation runs; onPause cancels and clears it, and updateSponsor starts a
	 * new one only when it is null, so a resume never stacks two timers.
	 */
	private Timer timer;
	/**
	 * Posted to the UI thread on each timer tick; cleared in onPause.
	 */
	private Runnable r = null;
	/**
	 * Scratch copy of the sorted block map names, refilled on every click to count how many rows
	 * come before the static maps.
	 */
	private List<String> tempMaps = new ArrayList<String>();
	
	/**
	 * Adapter over maps; each list rebuild sets a new instance instead of notifying the old one.
	 */
	public class MapsListAdapter extends BaseAdapter{
	
		private LayoutInflater inflater = null;
		
		public MapsListAdapter(){
			inflater = (LayoutInflater)MapsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return maps.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the row index, not the map name; the click handler reads the name from maps
			// by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Set view object
			View vi = convertView;
			// A recycled row is reused as is; only a null convertView inflates a new row.
			if(convertView == null)
				vi = inflater.inflate(R.layout.maps_row_layout,null);
							
			TextView mapVenue = (TextView)vi.findViewById(R.id.mapVenue_TextView);
			mapVenue.setText(maps.get(position));
			vi.setBackgroundResource(R.drawable.actionbar_item_background);
			
			return vi;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.maps_view);
	    
	    mapsList = (ListView)findViewById(R.id.maps_list_view);
	    
	    mapsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	BlockDataSource blockDataSource = BlockDataSource.getInstance();
	            Map<String, ArrayList<BlockDataSource.ExhibitData>> dataSource = blockDataSource.getData();
	        	
	        	// The block-name count is recomputed on each click rather than stored, so it
	        	// reflects the data source at click time.
	        	tempMaps.clear();
	        	tempMaps.addAll(blockDataSource.sortMapNames(dataSource));
	        	
	        	String mapName = maps.get(position);
	        	// Names not in the static list are block-data maps and open in MapsActivity with
	        	// the name and the total row count.
	        	if(!StaticMapsManager.getInstance().getStaticMapNames().contains(mapName)) {
		            Intent intent = new Intent(MapsListActivity.this, MapsActivity.class);
		            
		            intent.putExtra("MAPS_MAP_NAME", mapName);
		            intent.putExtra("MAPS_COUNT", maps.size());
		            
		            // The map view starts only once block data is loaded; before that the click
		            // does nothing.
		            if (blockDataSource.isDataLoaded()){
		            	startActivity(intent);
		            }
	        	} 
	        	else {
					// Static rows follow the block names, so subtracting their count gives the
					// static index: with 3 block maps, row 4 maps to static URL 1. A URL ending in
					// "jpg" goes to the web view, and any other URL goes to the PDF viewer.
					if(StaticMapsManager.getInstance().getStaticMapURLs().get(position-tempMaps.size()).endsWith("jpg")) {
						// Open using browser
						Intent browserIntent = new Intent(MapsListActivity.this, OpenWebViewActivity.class);
						browserIntent.putExtra("URL", StaticMapsManager.getInstance().getStaticMapURLs().get(position-tempMaps.size()));
						browserIntent.putExtra("TITLE", StaticMapsManager.getInstance().getStaticMapNames().get(position-tempMaps.size()));
						startActivity(browserIntent); 
					} else {
						// Open using PDF reader
						Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
						intent.setDataAndType(Uri.parse(StaticMapsManager.getInstance().getStaticMapURLs().get(position-tempMaps.size())), "application/pdf");  
						intent.putExtra("IS_SHOW_MAPS", true);
						startActivity(intent);  
					}

	        	}
	        }
	    });
	    
        adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);
		// Mode 0 is Context.MODE_PRIVATE.
		settings = AttendeeApp.getContext().getSharedPreferences("Settings", 0);
	    
	    // ActionBar Settings
		getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getMapsCustomName());
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
	}
	
	//ad image
	private void updateSponsor() {	
		// A null sponsor hides the banner. With one sponsor it is shown once. With more, the
		// timer's first run at delay 0 fetches the next sponsor again and shows that one, then
		// repeats every banner_rotation_duration milliseconds.
		displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
		
		if(displayedSponsor != null) {
			r = new Runnable() {

				@Override
				public void run() {
			    	displayedSponsor = SponsorsManager.getInstance().getNextSponsor();					
					displayBanner();
				}				
			};
			
			TimerTask task = new TimerTask() {
				@Override
				public void run() {				
					// A TimerTask runs on the timer's own thread, so the view change is posted to
					// the UI thread through the image view.
					adImageView.post(r);
				}				
			};
			
			// If more than one sponsor, display it one by one in a time interval
			if(SponsorsManager.getInstance().getSponsorCount() > 1) {			
				if(timer == null) {
					timer = new Timer();
					timer.schedule(task, 0, getResources().getInteger(R.integer.banner_rotation_duration));
				}		
			} else {
			    displayBanner();
			}
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads the sponsor's banner from its server location through the shared image loader and
	 * falls back to its bundled banner image on a load error; hides the view when there is no
	 * sponsor.
	 */
	private void displayBanner() {
		// Display banner
		if(displayedSponsor != null) {
		    adImageView.setVisibility(View.VISIBLE);
		    adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
		    adImageView.setErrorImage(displayedSponsor.getBannerImage());
		}
		else {
			adImageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // Clearing r and cancelling the timer stop rotation while paused; onResume calls
	    // updateSponsor to start it again.
	    r = null;

		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if (progressDialog != null) {
			// Dialog.cancel() runs the OnCancelListener set in onResume, so pausing during a load
			// also detaches the delegate and finishes the activity.
			progressDialog.cancel();
		}
	}
	
	@Override
	public void userClickAdBanner(
			View adBannerButton) {		
		// Redirect to URL if sponsor type is web
		if(displayedSponsor != null) {
			// Ad type 0 treats the target as a web URL for any viewer app; any other type treats
			// it as an exhibitor UID. An empty URL or an unknown UID shows an error dialog with
			// only an OK button.
			if(displayedSponsor.getAdType() == 0) {
				if((displayedSponsor.getTarget() != null) && (displayedSponsor.getTarget().length() > 0)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(displayedSponsor.getTarget()));
					startActivity(intent);				
				} else {
					new AttendeeAlertDialog(MapsListActivity.this,
							0,
							null,
							R.string.error_sponsor_title,
							R.string.error_sponsor_msg,
							null, 
							R.string.ok_button,
							0, //Not showing Cancel button. Showing Ok button only. 
							0, //Not showing Neutral button 
							null, 
							null);
				}
			}
			else {
				// Open exhibitor
				String sponsorUID = displayedSponsor.getTarget();
				if(ManagedObjectContext.getInstance().findExhibitorByUID(sponsorUID) != null) {
					Intent intent = new Intent(MapsListActivity.this, ExhibitorInfoActivity.class);
					intent.putExtra("uid", sponsorUID);
					startActivity(intent);
				} else {
					new AttendeeAlertDialog(MapsListActivity.this,
							0,
							null,
							R.string.error_sponsor_title,
							R.string.error_sponsor_msg,
							null, 
							R.string.ok_button,
							0, //Not showing Cancel button. Showing Ok button only. 
							0, //Not showing Neutral button 
							null, 
							null);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		BlockDataSource blockDataSource;
		URI url;
		
		//auto update sponsor image
		updateSponsor();

		/** Refresh the MapsList if the first load failed **/
		
		String action = null;
		action = SettingsManager.getInstance().getMapsURL().getPath();
		// Asks DataUpdater to retry once when its last fetch of the maps path failed and no block
		// data is loaded yet.
		if (DataUpdater.getInstance().getWebActionState(action) == NativeWebAction.STATE_FAILED && !BlockDataSource.getInstance().isDataLoaded()) {
			DataUpdater.getInstance().runOnce();
		}
		
		// Reload data if needed.
		blockDataSource = BlockDataSource.getInstance();
		url = SettingsManager.getInstance().getMapsURL();
		// A load is needed only when data is not loaded and the maps URL has a non-empty host.
		// When offline, nothing happens here and maps keeps its previous contents.
		if (!blockDataSource.isDataLoaded() && url != null && url.getHost() != null && !url.getHost().equals("")) {
			if (AttendeeApp.isConnected() && url != null && url.getHost() != null && !url.getHost().equals("")) {
				// Registering as delegate makes the data source call
				// blockDataSourceFinishedProcessing when loading ends.
				blockDataSource.delegate = this;
				progressDialog = new ProgressDialog(MapsListActivity.this);
				progressDialog.setMessage(getString(R.string.loading_maps_message));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				// Cancelling the dialog, by the back key or through onPause, unregisters the
				// delegate and closes the screen.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						BlockDataSource.getInstance().delegate = null;
						MapsListActivity.this.finish();
					}
				});
				progressDialog.show();
			}
		} else {
			// Data is already loaded or there is no usable maps URL, so the list is built now;
			// static map names are added only when the device is online.
			Map<String, ArrayList<BlockDataSource.ExhibitData>> dataSource = blockDataSource.getData();
			maps.clear();
			maps.addAll(blockDataSource.sortMapNames(dataSource));
			if (AttendeeApp.isConnected()) {
				maps.addAll(StaticMapsManager.getInstance().getStaticMapNames());
			}
			
			mapsList.setAdapter(new MapsListAdapter());
			mapsList.setSelector(getResources().getDrawable(R.drawable.actionbar_item_background));
			
	        // A single entry skips the list and opens directly, picking the viewer the same way a
	        // click would; with one row, static index 0 is that row.
	        if(maps.size() == 1) {
	        	String mapName = maps.get(0);
	        	if (!StaticMapsManager.getInstance().getStaticMapNames().contains(mapName)) {
					Intent intent = new Intent(this, MapsActivity.class);
					intent.putExtra("MAPS_COUNT", 1);
					
					intent.putExtra("MAPS_MAP_NAME", mapName);
					startActivity(intent);
				}
	        	else {
	        		if(StaticMapsManager.getInstance().getStaticMapURLs().get(0).endsWith("jpg")) {
						// Open using browser
	        			Intent browserIntent = new Intent(MapsListActivity.this, OpenWebViewActivity.class);
	        			browserIntent.putExtra("URL", StaticMapsManager.getInstance().getStaticMapURLs().get(0));
	        			browserIntent.putExtra("TITLE", StaticMapsManager.getInstance().getStaticMapNames().get(0));
	        			startActivity(browserIntent); 
					} else {
						// Open using PDF reader
						Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
						intent.setDataAndType(Uri.parse(StaticMapsManager.getInstance().getStaticMapURLs().get(0)), "application/pdf");  
						intent.putExtra("IS_SHOW_MAPS", true);
						intent.putExtra("MAPS_COUNT", 1);
						startActivity(intent); 
					}

	        	}
	        }
		}
		// Shown only when no rows are listed, which includes the offline case before data has
		// loaded.
		TextView noMessagesLabel = (TextView) findViewById(R.id.no_maps_label);
		if (maps.size() > 0)
			noMessagesLabel.setVisibility(View.GONE);
		else
			noMessagesLabel.setVisibility(View.VISIBLE);
 	}
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		return super.onCreateDialog(id);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
		// Only logged in user can change settings
		if(AttendeeApp.isUserAuthenticated()) { 
			menu.findItem(R.id.settings_menu_item).setVisible(true);		
		}
		
        menu.findItem(R.id.home_menu_item).setVisible(true);
        
        // The scan item needs a camera, the myExhibitorsEnabled preference and a signed-in user.
        boolean myExhibitorsOn = settings.getBoolean("myExhibitorsEnabled",false);        
    	// QR Scan Menu Item: needs a camera, myExhibitors enabled and a logged in user
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && myExhibitorsOn && AttendeeApp.isUserAuthenticated())
        {
        	menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        }		
                
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Each handled item starts its screen with NEW_TASK and CLEAR_TOP, finishes this activity
       // and returns true; other items go to the superclass.
       switch (item.getItemId()) {
    	   case R.id.settings_menu_item:
            {
           		Intent settingsIntent = new Intent(MapsListActivity.this, SettingsActivity.class);
           		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
           		startActivity(settingsIntent);
           		this.finish();
           		return true;
        	}
           
    	   case R.id.home_menu_item:
            {
           		// Let's go Home!
           		Intent homeIntent = new Intent(MapsListActivity.this, DashboardActivity.class);
           		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
           		startActivity(homeIntent);
           		this.finish();
           		return true;
        	}
    	   case R.id.scan_exhibitors_menu_item:
    	   {
    		    Intent scanExhibitor = new Intent(MapsListActivity.this, CaptureActivity.class);
               	scanExhibitor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
   		   		scanExhibitor.putExtra("HOME_TITLE", item.getTitle()); // Save 'Scan Exhibitor' title so that the scanner can be identified properly.
   		   		startActivityForResult(scanExhibitor, 0);
   		   		this.finish();
   		   		return true;
    	   }
           default:
               return super.onOptionsItemSelected(item);
       }
    }
    
    /**
     * Non-null from the start of a load until blockDataSourceFinishedProcessing dismisses it.
     */
    private ProgressDialog progressDialog;
 
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
		// We aren't listening for notifications from the DataUpdater, only from the BlockDataSource.
	}

	@Override
	public void blockDataSourceFinishedProcessing() {
		// Runs on whichever thread the data source calls from; the list rebuild below is posted to
		// the UI thread.
		progressDialog.dismiss();
		progressDialog = null;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BlockDataSource blockDataSource = BlockDataSource.getInstance();
				// Unregistered first so later loads do not call back into this activity.
				blockDataSource.delegate = null;

				Map<String, ArrayList<BlockDataSource.ExhibitData>> dataSource = blockDataSource.getData();
				
				maps.clear();
				maps.addAll(blockDataSource.sortMapNames(dataSource));
				// Unlike onResume, static names are appended here regardless of connectivity.
				maps.addAll(StaticMapsManager.getInstance().getStaticMapNames());
				mapsList.setAdapter(new MapsListAdapter());
				
		        // A single static entry opens in the web view for "jpg" URLs, otherwise in the
		        // PDF viewer.
		        if(maps.size() == 1) {
		        	String mapName = maps.get(0);
		        	// A block-data name opens MapsActivity with a count of 1.
		        	if (!StaticMapsManager.getInstance().getStaticMapNames().contains(mapName)) {
			            Intent intent = new Intent(MapsListActivity.this, MapsActivity.class);
			            intent.putExtra("MAPS_COUNT", maps.size());
			            intent.putExtra("MAPS_MAP_NAME", mapName);
			            
			            startActivity(intent);
		        	}
		        	else if(StaticMapsManager.getInstance().getStaticMapURLs().get(0).endsWith("jpg")) {
						// Open using browser
						Intent browserIntent = new Intent(MapsListActivity.this, OpenWebViewActivity.class);
						browserIntent.putExtra("URL", StaticMapsManager.getInstance().getStaticMapURLs().get(0));
						browserIntent.putExtra("TITLE", StaticMapsManager.getInstance().getStaticMapNames().get(0));
						startActivity(browserIntent); 
		        	}
		        	else {
						// Open using PDF reader
						Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
						intent.setDataAndType(Uri.parse(StaticMapsManager.getInstance().getStaticMapURLs().get(0)), "application/pdf");  
						intent.putExtra("IS_SHOW_MAPS", true);
						intent.putExtra("MAPS_COUNT", 1);
						startActivity(intent); 
		        	}
		        }
				// Shown only when the rebuilt list is empty.
				TextView noMessagesLabel = (TextView) findViewById(R.id.no_maps_label);
				if (maps.size() > 0)
					noMessagesLabel.setVisibility(View.GONE);
				else
					noMessagesLabel.setVisibility(View.VISIBLE);
				}
		});
	}
    
    @Override
    protected void onStart() {
    	//send google analytics screen view
    	AnalyticUtil.sendScreenView(getEasyTracker(), this.getString(R.string.maps_list_track_screen));
    	
    	// The screen view is sent before super.onStart runs.
    	super.onStart();
    }
}
