/*
 * Shows one broadcast message, looked up by the "uid" intent extra, with its subject as the title,
 * its date and time, and its body rendered in a WebView. Opening an unread message marks it read
 * and dirty, saves the context and then triggers one DataUpdater run. Back always leads to the
 * messages list, and the options menu offers settings, home and exhibitor scanning.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.models.BroadcastMessage;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.UIUtil;
import com.dranovio.attendee.webservices.DataUpdater;

import java.util.Date;

public class MessageViewActivity extends CSAMenuActivity {
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Home is always shown; scanning needs a camera, a signed-in user and My Exhibitors
    	// enabled.
    	super.onPrepareOptionsMenu(menu);
		// Only logged in user can change settings
		if(AttendeeApp.isUserAuthenticated()) {
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		}

        menu.findItem(R.id.home_menu_item).setVisible(true);
    	// QR Scan Menu Item
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && AttendeeApp.isUserAuthenticated() && AttendeeApp.isMyExhibitorEnabled())
        {
        	menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
        }
        
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.messages_view);
	    
		// Window pixel format and dithering
		getWindow().setFormat(PixelFormat.RGBA_8888);
	   	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	   	
        ManagedObjectContext context = ManagedObjectContext.getInstance();

		String messageUID = getIntent().getStringExtra("uid");
	    // The intent must carry the uid of a stored broadcast message, because the result is used
	    // directly below.
	    BroadcastMessage theSelectedMessage = context.findBroadcastMessageByUID(messageUID);
	    
	    // Mark as read and save
	    if(!theSelectedMessage.getRead()) {
	    	theSelectedMessage.setRead(true);	    	
	    	theSelectedMessage.setDirty(true);
			context.save();
			
			// Try to update all the dirty objects back to the server
	        DataUpdater.getInstance().runOnce();
		}
	    
	    // ActionBar Settings
	    getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	    getSupportActionBar().setTitle(theSelectedMessage.getSubject());
	    getSupportActionBar().setLogo(R.drawable.icon);

	    TextView messageDateTimeField = (TextView)this.findViewById(R.id.message_date_text_view);
        Date messageDate = theSelectedMessage.getDateTime();
        // Medium date and time are joined by one space, each in the app's own format.
        StringBuilder dateTimeString = new StringBuilder(AttendeeApp.formatMediumDate(messageDate));
		dateTimeString.append(" ").append(AttendeeApp.formatTime(messageDate));
		messageDateTimeField.setText(dateTimeString);
	    
		TextView subjectTextView = (TextView)this.findViewById(R.id.message_subject_text_view);
		subjectTextView.setText(theSelectedMessage.getSubject());
		
		WebView descriptionWebView = (WebView)this.findViewById(R.id.message_web_view);
	    // TextUtils.isEmpty covers both null and empty bodies, so either falls back to the
	    // no_description_available string.
	    WebView webView = UIUtil.setupWebView(descriptionWebView, (TextUtils.isEmpty(theSelectedMessage.getBody()) ? getResources().getString(R.string.no_description_available).toString() :
        	theSelectedMessage.getBody()), null);
	    webView.getSettings().setDefaultFontSize(16);

	}
	
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}
	
    // Back button always returns to the messages list
    @Override
    public void onBackPressed() { 
    	// Starts a new MessagesActivity instead of returning to the previous screen, then
    	// finishes, so the list shows even when this screen was opened from elsewhere.
    	Intent intent = new Intent(this, MessagesActivity.class);
    	this.startActivity(intent);
    	this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
           // Items handled here return true; others go to CSAMenuActivity.
           case android.R.id.home:
              //handle home button here
        	  this.finish();
              break;

           // Settings opens on top without clearing the stack or finishing this screen, unlike the
           // home item.
           case R.id.settings_menu_item:
           {
          		Intent settingsIntent = new Intent(MessageViewActivity.this, SettingsActivity.class);
          		startActivity(settingsIntent);
           		break;
           }

    	   case R.id.home_menu_item:
           {
          		// Let's go Home!
          		Intent homeIntent = new Intent(MessageViewActivity.this, DashboardActivity.class);
           		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          		startActivity(homeIntent);
           		this.finish();
           		break;
       	   }
    	   case R.id.scan_exhibitors_menu_item:
    	   {
     		   // Starts the scanner for a result with NEW_TASK and CLEAR_TOP but keeps this screen
     		   // open.
     		   Intent scanIntent = new Intent(MessageViewActivity.this, CaptureActivity.class);
                	scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);         		   
    		   // Save 'Scan Exhibitor' title so that the scanner can be identified properly.
    		   scanIntent.putExtra("HOME_TITLE", item.getTitle()); 
    		   startActivityForResult(scanIntent, 0);
        		break;
    	   }
    	   default:
    		   return super.onOptionsItemSelected(item);
       }
       
       // Every handled case breaks to here and reports the item as consumed.
       return true;
    }
    
    @Override
    protected void onStart() {
    	//send google analytics screen view
    	AnalyticUtil.sendScreenView(getEasyTracker(), this.getString(R.string.message_detail_track_screen));
    	
    	// The screen view is sent before super.onStart runs.
    	super.onStart();
    }
}
