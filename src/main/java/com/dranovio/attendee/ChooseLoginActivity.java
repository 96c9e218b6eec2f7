/*
 * Runs the login screen, which offers two ways in: email and password, or last name with a numeric
 * badge number. Each way has its own panel, toggled by a header button, and opening one panel
 * closes the other. Text watchers keep each panel's login button enabled only while both of its
 * fields hold text, and the Done key calls the same handlers as the buttons. A request runs as a
 * web action with this activity as delegate; actionCompleted stores the returned token, event id
 * and name in AttendeeApp, then opens the dashboard or, for the badge route with secure login, the
 * verification screen. Failures show a dialog offering to retry, switch route or continue as a
 * guest, and while resumed a timer rotates sponsor banners when more than one sponsor exists.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.AsyncTask;
import com.dranovio.attendee.util.UIUtil;
import com.dranovio.attendee.webservices.AccountVerificationWebAction;
import com.dranovio.attendee.webservices.AuthenticatedWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.webservices.WebAction;
import com.dranovio.webservices.WebActionDelegate;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class ChooseLoginActivity extends CSABaseActivity implements WebActionDelegate {

	/**
	 * Intent extra set to true when the dashboard opens after a password login, from onCreate for
	 * an already authenticated user, and on back press; the guest and badge routes open the
	 * dashboard without it.
	 */
	private static final String LOGIN_STATUS_KEY = "LoginResult";

	/**
	 * Static, so the updater fetched after a successful login stays referenced beyond this
	 * activity instance; each success path reassigns it from DataUpdater.getInstance() and runs it
	 * once.
	 */
	static DataUpdater dataUpdater;	
	
	/**
	 * Kept in a field, unlike the badge verification action, so onPause and onResume can detach
	 * and reattach this activity as its delegate.
	 */
	AuthenticatedWebAction loginAction;

	/**
	 * Created only when more than one sponsor exists; onPause cancels and nulls it so the next
	 * onResume can start a fresh one.
	 */
	private Timer timer;
	private EditText userIDField = null;
	private EditText passwordField = null;
	private EditText lastNameField = null;
	private EditText badgeNumField = null;
	private ProgressDialog progressDialog = null;
	private Sponsor displayedSponsor = null;
	/**
	 * These four lengths act as non-empty flags for their fields. Each watcher updates its value
	 * on every pure insertion and when the field becomes empty, while deletions that leave text
	 * keep the old value, so 'abc' trimmed to 'ab' still reads 3; only zero versus non-zero is
	 * relied on.
	 */
	private int userIDFieldLength = 0;
	private int passwordFieldLength = 0;
	private int lastNameFieldLength = 0;
	private int badgeNumFieldLength = 0;
	private LinearLayout emailPasswordLayout = null;
	private LinearLayout lastNameBadgeNumLayout = null;
	private Button lastNameBadgeNumButton = null;
	private Button emailPasswordNumButton = null;
	private Tracker easyTracker = null;
	private Button loginButtonEmailPwd = null;
	private Button loginButtonLastNameBadge = null;
	private ScrollView scrollView = null;
	private FadeInNetworkImageView adImageView = null;
	/**
	 * Rotation step that the timer posts to the UI thread; nulled in onPause.
	 */
	private Runnable bannerUpdater = null;
	private TextView noteRegNumTextView = null;
	private InputMethodManager inputMgr = null;
	/**
	 * Most recent error dialog; its Try Again button dismisses it, and switching panels dismisses
	 * it too.
	 */
	private AlertDialog alert = null;

	@Override
	protected void onResume() {
		// The banner view is looked up on every resume; the authenticated path in onCreate calls
		// finish() there, so it never reaches this point without a layout.
		adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_button_login_screen);
	    updateSponsor();
	    // Restores the delegate that onPause cleared, so a login started before the pause reports
	    // back to this activity again.
	    if(loginAction != null) {
	    	loginAction.setDelegate(this);
	    }
	    super.onResume();
	}

	@Override
	protected void onPause() {
	    // Dropping the runnable and cancelling the timer stops banner rotation while paused;
	    // updateSponsor rebuilds both on the next resume.
	    bannerUpdater = null;
  	    if(timer != null) {
	    	timer.cancel();
	    	timer = null;
	    }
	    
	    // Closed here so it does not stay attached to the paused window; each request creates a
	    // new one.
	    if(progressDialog != null)
	    {
	    	progressDialog.dismiss();
	    }
	    
        // Only the stored login action is detached; the badge verification action is local to
        // continueToVerify and keeps this activity as delegate.
        if(loginAction != null) {
        	loginAction.setDelegate(null); 
        }
	    super.onPause();
	}	
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// On API levels 14 and 15 only, the action bar's indeterminate progress spinner is hidden
		// each time the menu is prepared.
		if( Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setSupportProgressBarIndeterminateVisibility(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}	

    private void updateSponsor() {

        // A null sponsor means there is nothing to show, so the banner slot is hidden and no timer
        // starts.
        displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
        
        if (displayedSponsor != null) { 
        	// rotates to the next sponsor's banner
        	bannerUpdater = new Runnable() {
        		public void run() {
        			displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
        			displayBanner();
        		}
        	};

        	TimerTask task = new TimerTask() {
        		@Override
        		public void run() {
                	// TimerTask runs on the Timer's own thread, so the view update is posted to
                	// the image view's UI thread rather than run here.
                	adImageView.post(bannerUpdater);
        		}
        	};

        	// With two or more sponsors the task fires at once (delay 0) and then every
        	// banner_rotation_duration milliseconds, fetching another sponsor each time, so the
        	// one picked above is replaced immediately. With exactly one, the banner is shown once
        	// and no timer runs.
        	if(SponsorsManager.getInstance().getSponsorCount() > 1) {
        		// This guard keeps repeated updateSponsor calls from starting a second timer.
        		if(timer == null) {
        			timer = new Timer();
        			timer.schedule(task, 0, getResources().getInteger(R.integer.banner_rotation_duration));
        		}
        	}else {
        		displayBanner();
        	}
        }else {
        	//No displayed sponsor, hide ad section
        	adImageView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Will update adImageView's image with displayedSponsor's info
     */
    private void displayBanner() {
        if (displayedSponsor != null) {
        	adImageView.setVisibility(View.VISIBLE);
        	// The banner loads from the sponsor's server location through the app's shared image
        	// loader, and the sponsor's banner image is set as the error image for a failed load.
        	adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
        	adImageView.setErrorImage(displayedSponsor.getBannerImage());
        } else {
        	//No banner image, hide the banner image slot
        	adImageView.setVisibility(View.GONE);
        }
    }

	@Override
	public void userClickAdBanner(View adBannerButton) {

	    // Only ad type 0 is handled; for any other type, or with no sponsor, a tap does nothing.
	    if ((displayedSponsor != null) && (displayedSponsor.getAdType() == 0)) {

	        // A non-empty target is logged to analytics and opened with ACTION_VIEW; a null or
	        // empty one shows the sponsor error dialog instead.
	        if ((displayedSponsor.getTarget() != null) && (displayedSponsor.getTarget().length() > 0)) {

	        	AnalyticUtil.sendClickEventTrack(easyTracker,
	        			getString(R.string.ui_event_category),
	        			getString(R.string.banner_press_action),
	        			displayedSponsor.getTarget()
	        	);

	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(displayedSponsor.getTarget()));
	            startActivity(intent);
	        } else {
	                // Sponsor has no target to open
	                new AttendeeAlertDialog(this, 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null,R.string.ok_button, 0, 0, null, null);
	        }
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);

		// An already authenticated user skips this screen. finish() inside onCreate means onStart,
		// onResume and onPause are not called, so the view fields and tracker below are never
		// needed on this path.
		if(AttendeeApp.isUserAuthenticated()) {
			Intent intent = new Intent(this, DashboardActivity.class);
			intent.putExtra(LOGIN_STATUS_KEY, true);
			startActivity(intent);
			//This Activity will be destroyed
			finish();
		}else {
			setContentView(R.layout.login_choose_view);

			inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

			userIDField =(EditText) findViewById(R.id.email_edit_text_box);
			passwordField =(EditText) findViewById(R.id.password_edit_text_box);
			emailPasswordLayout = (LinearLayout) findViewById(R.id.email_password_layout);
			lastNameBadgeNumLayout = (LinearLayout) findViewById(R.id.lastname_badge_layout);
			emailPasswordNumButton = (Button) findViewById(R.id.enter_email_password_button);
			lastNameBadgeNumButton = (Button) findViewById(R.id.enter_lastname_badge_button);
			lastNameField =(EditText) findViewById(R.id.lastname_edit_text_box);
			badgeNumField =(EditText) findViewById(R.id.badgenumber_edit_text_box);
			noteRegNumTextView = (TextView) findViewById(R.id.note_regnum_label);
			scrollView = (ScrollView) findViewById(R.id.login_scrollview);
			loginButtonEmailPwd =(Button) findViewById(R.id.login_choice1_button);
			// Both login buttons start disabled, greyed by the colour filter and the disabled text
			// colour; the watchers below enable them once both fields of a pair hold text.
			loginButtonEmailPwd.setEnabled(false);
			loginButtonEmailPwd.getBackground().setColorFilter(getResources().getColor(R.color.toolbarBackgroundColor), PorterDuff.Mode.MULTIPLY);
			loginButtonEmailPwd.setTextColor(getResources().getColor(R.color.button_disabled_text));
			loginButtonLastNameBadge =(Button) findViewById(R.id.login_choice2_button);
			loginButtonLastNameBadge.setEnabled(false);
			loginButtonLastNameBadge.getBackground().setColorFilter(getResources().getColor(R.color.toolbarBackgroundColor), PorterDuff.Mode.MULTIPLY);
			loginButtonLastNameBadge.setTextColor(getResources().getColor(R.color.button_disabled_text));
			noteRegNumTextView.setText(Html.fromHtml(getString(R.string.note_regnum_text)));
			userIDField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Example: typing 'a' into an empty field gives before 0 and length 1, so the
					// flag becomes 1 and the button enables if the password flag is also above
					// zero. Deleting that 'a' gives before 1 and length 0, so the flag resets and
					// the button turns off.
					if(before == 0 && s.length() > 0) {
						userIDFieldLength = s.length();
						if(passwordFieldLength > 0) {
							loginButtonEmailPwd.setEnabled(true);
							loginButtonEmailPwd.setTextColor(Color.WHITE);
						}
					} else if(before > 0 && s.length() == 0){
						userIDFieldLength = s.length();
						loginButtonEmailPwd.setEnabled(false);
						loginButtonEmailPwd.setTextColor(getResources().getColor(R.color.button_disabled_text));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}            	
			});

			// Mirrors the email watcher with the roles swapped: enabling also needs
			// userIDFieldLength above zero.
			passwordField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(before == 0 && s.length() > 0) {
						passwordFieldLength = s.length();
						if(userIDFieldLength > 0) {
							loginButtonEmailPwd.setEnabled(true);
							loginButtonEmailPwd.setTextColor(Color.WHITE);
						}
					} else if(before > 0 && s.length() == 0){
						passwordFieldLength = s.length();
						loginButtonEmailPwd.setEnabled(false);
						loginButtonEmailPwd.setTextColor(getResources().getColor(R.color.button_disabled_text));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}            	
			});

			passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// When the password field gains focus the form scrolls to 300 pixels. When
					// focus moves back to the email field it scrolls to a negative target, which
					// ScrollView clamps to the top.
					if(passwordField.hasFocus()) {
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.smoothScrollTo(0, 300);
							}
						});	    						    				
					} else if(!passwordField.hasFocus() && userIDField.hasFocus()) {
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.smoothScrollTo(0, -300);
							}
						});	    						    				
					}
				}
			});        

			// Same pattern for the badge route: loginButtonLastNameBadge needs both
			// lastNameFieldLength and badgeNumFieldLength above zero.
			lastNameField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(before == 0 && s.length() > 0) {
						lastNameFieldLength = s.length();
						if(badgeNumFieldLength > 0) {
							loginButtonLastNameBadge.setEnabled(true);
							loginButtonLastNameBadge.setTextColor(Color.WHITE);
						}
					} else if(before > 0 && s.length() == 0){
						lastNameFieldLength = s.length();
						loginButtonLastNameBadge.setEnabled(false);
						loginButtonLastNameBadge.setTextColor(getResources().getColor(R.color.button_disabled_text));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}            	
			});

			badgeNumField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(before == 0 && s.length() > 0) {
						badgeNumFieldLength = s.length();
						if(lastNameFieldLength > 0) {
							loginButtonLastNameBadge.setEnabled(true);
							loginButtonLastNameBadge.setTextColor(Color.WHITE);
						}
					} else if(before > 0 && s.length() == 0){
						badgeNumFieldLength = s.length();
						loginButtonLastNameBadge.setEnabled(false);
						loginButtonLastNameBadge.setTextColor(getResources().getColor(R.color.button_disabled_text));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}            	
			});

			badgeNumField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Same as the password field, but scrolls to 600 when the badge field takes
					// focus and back toward the top when focus returns to the last name field.
					if(badgeNumField.hasFocus()) {
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.smoothScrollTo(0, 600);
							}
						});	    						    				
					} else if(!badgeNumField.hasFocus() && lastNameField.hasFocus()) {
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.smoothScrollTo(0, -600);
							}
						});	    						    				
					}
				}
			});        

			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// A hardware Enter key or the IME Done action submits only while the button is
					// enabled, so the both-fields rule still applies; returning false leaves the
					// default editor handling in place.
					if(((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
						if(loginButtonEmailPwd.isEnabled()) {
							performLogin(null);
						}
					}
					return false;
				}
			});        

			badgeNumField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
						if(loginButtonLastNameBadge.isEnabled()) {
							continueToVerify(null);
						}
					}
					return false;
				}
			});        

			// The tracker is created only on this path; on the authenticated path above it stays
			// null.
			easyTracker = AnalyticUtil.getAnalyticTracker(this);
		}
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			// The home button closes this screen; every other item is also reported as handled,
			// since the method always returns true.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return true;
	}

	public void performLogin(View view)
	{

		// The click is logged before the connectivity check, so attempts made while offline are
		// counted too.
		AnalyticUtil.sendClickEventTrack(easyTracker,
				getString(R.string.ui_event_category),
				getString(R.string.button_press_action),
				getString(R.string.login_type1_track_button)
		);

		// Offline, no request is sent and only a toast shows; the fields were never disabled, so
		// they stay editable.
		if(!AttendeeApp.isConnected())
		{
			Toast.makeText(this, getString(R.string.error_verify_email_message), Toast.LENGTH_LONG).show();
			return;
		}

		String username = userIDField.getText().toString();
		String password = passwordField.getText().toString();

		// An empty username does nothing, with no message. A username without '@', such as
		// 'attendee', shows the failure dialog that offers the last name and badge route, before
		// any request is made.
		if(!TextUtils.isEmpty(username))
		{
			if(!username.contains("@"))
			{
				displayUnsuccessfullLoginErrorMessage();
			}
			else 
			{
				// Fields stay disabled for the whole request; only the two error dialogs enable
				// them again.
				enableAllComponents(false);
				loginAction = new AuthenticatedWebAction();
				loginAction.setDelegate(this);		
				loginAction.setUserName(username);
				loginAction.setPassword(password);
				// The event ids come from SettingsManager, and the action was stored in
				// loginAction before this so the lifecycle methods can swap its delegate.
				loginAction.setEventId(SettingsManager.getInstance().getValidEventIds());

				// A non-cancelable dialog covers the screen until actionCompleted or onPause
				// dismisses it.
				progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("Logging In...");
				progressDialog.show();

				loginAction.execute();
			}
		}
	}

	/**
	 * Used by the badge login button and by the Done key on the badge field; that button is
	 * enabled only with both fields non-empty, so the last name is not rechecked here.
	 */
	public void continueToVerify(View view)
	{

		AnalyticUtil.sendClickEventTrack(easyTracker,
				getString(R.string.ui_event_category),
				getString(R.string.button_press_action),
				getString(R.string.login_type2_track_button)
		);

		if(!AttendeeApp.isConnected())
		{
			Toast.makeText(this, getString(R.string.error_verify_email_message), Toast.LENGTH_LONG).show();
			return;
		}

		String lastName = lastNameField.getText().toString();
		String badgeNum = badgeNumField.getText().toString();

		// The badge number must pass UIUtil.isNumeric; otherwise only the invalid entry alert
		// shows and nothing is disabled.
		if(!UIUtil.isNumeric(badgeNum))
		{
			new AttendeeAlertDialog(this, 0, null, R.string.invalid_entry_message_title, R.string.invalid_entry_message, "", R.string.ok_button, 0, 0, null, null);
		}
		else 
		{
			// Only the email and password fields are disabled here, because enableAllComponents
			// touches just those two.
			enableAllComponents(false);
			AccountVerificationWebAction verifyAction = new AccountVerificationWebAction();
			verifyAction.setDelegate(this);
			verifyAction.setLastName(lastName);
			verifyAction.setBadgeNumber(badgeNum);
			verifyAction.setEventId(SettingsManager.getInstance().getValidEventIds());

			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			// The message reads the secure-login flag already held in AttendeeApp, before this
			// request's own response sets it again.
			progressDialog.setMessage(AttendeeApp.isSecureLoginEnabled() ? "Sending verification email..." : "Loggin in...");
			progressDialog.show();

			verifyAction.execute();
		}
	}

	/**
	 * Guest route: opens the dashboard without the login-status extra and does not finish this
	 * activity.
	 */
	public void continueWithoutLoggin()
	{

		AnalyticUtil.sendClickEventTrack(easyTracker,
				getString(R.string.ui_event_category),
				getString(R.string.button_press_action),
				getString(R.string.continue_as_guest_track_button)
		);

		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
	}

	/**
	 * Toggles the email panel: opening it hides the badge panel, and closing it leaves the badge
	 * panel's visibility unchanged. The tapped button's arrow points down while its panel is open,
	 * and the other button's arrow is reset. The badge error dialog also calls this with
	 * emailPasswordNumButton.
	 */
	public void enterEmailAndPassword(View button)
	{
		emailPasswordLayout.setVisibility(emailPasswordLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		lastNameBadgeNumLayout.setVisibility(emailPasswordLayout.getVisibility() == View.VISIBLE ? View.GONE : lastNameBadgeNumLayout.getVisibility());
		((Button) button).setCompoundDrawablesWithIntrinsicBounds( 0, 0, emailPasswordLayout.getVisibility() == View.VISIBLE ? R.drawable.img_arrow_down:R.drawable.img_arrow, 0);
		lastNameBadgeNumButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.img_arrow, 0);
		// Focus goes to the email field even when the panel is closing; the keyboard is then shown
		// or hidden to match the panel.
		userIDField.requestFocus();
		if(emailPasswordLayout.getVisibility() == View.VISIBLE)
		{
			inputMgr.showSoftInput(userIDField, InputMethodManager.SHOW_IMPLICIT);
		}
		else 
		{
			inputMgr.hideSoftInputFromWindow(userIDField.getWindowToken(), 0);
			inputMgr.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMgr.hideSoftInputFromWindow(lastNameField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMgr.hideSoftInputFromWindow(badgeNumField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		// Dismissing any open error dialog here is how the dialog's switch-route button closes it.
		if(alert != null)
		{
			alert.dismiss();
		}
		// If these fields held text, clearing them fires their watchers with the field now empty,
		// which resets both flags to 0 and disables the badge login button.
		lastNameField.getText().clear();
		badgeNumField.getText().clear();

	}

	public void enterLastNameAndBagde(View button)
	{
		lastNameBadgeNumLayout.setVisibility(lastNameBadgeNumLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		emailPasswordLayout.setVisibility(lastNameBadgeNumLayout.getVisibility() == View.VISIBLE ? View.GONE : emailPasswordLayout.getVisibility());
		((Button) button).setCompoundDrawablesWithIntrinsicBounds( 0, 0, lastNameBadgeNumLayout.getVisibility() == View.VISIBLE ? R.drawable.img_arrow_down:R.drawable.img_arrow, 0);
		emailPasswordNumButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.img_arrow, 0);
		lastNameField.requestFocus();

		// The keyboard is toggled first, then set to match the panel: shown for the last name
		// field when open, hidden for all four fields when closed.
		inputMgr.toggleSoftInputFromWindow(lastNameField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

		if(lastNameBadgeNumLayout.getVisibility() == View.VISIBLE)
		{
			inputMgr.showSoftInput(lastNameField, InputMethodManager.SHOW_IMPLICIT);
		}
		else 
		{
			inputMgr.hideSoftInputFromWindow(userIDField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMgr.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMgr.hideSoftInputFromWindow(lastNameField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMgr.hideSoftInputFromWindow(badgeNumField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		if(alert != null)
		{
			alert.dismiss();
		}
		// Clearing the email and password fields resets their flags and disables the email login
		// button through the same watchers.
		userIDField.getText().clear();
		passwordField.getText().clear();
	}

	/**
	 * Back does not call super, so this activity stays alive; it opens the dashboard with the
	 * login-status extra set to true even when no login has happened.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(this, DashboardActivity.class);
		intent.putExtra(LOGIN_STATUS_KEY, true);
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Toggles only the email and password fields; the last name and badge fields are never
	 * disabled here.
	 */
	public void enableAllComponents(boolean enabled)
	{
		userIDField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
	}

	@Override
	public void actionCompleted(WebAction action) 
	{
		// Both request types end here, and the progress dialog shown when the request started is
		// closed first.
		progressDialog.dismiss();
		
		if(action instanceof AuthenticatedWebAction)
		{
			if(action.success())
			{
				String token = ((AuthenticatedWebAction)action).getToken();

				// A success still needs a non-empty token; otherwise the same failure dialog as a
				// rejected login appears.
				if((token != null) && (token.length() > 0))
				{
					AttendeeApp.setAuthenticationToken(token);
					AttendeeApp.setAttendeeEventId(((AuthenticatedWebAction)action).getEventId());
					String name = ((AuthenticatedWebAction)action).getAttendeeName();
					AttendeeApp.setAttendeeName(name);
					// A password login resets the verification code to null.
					AttendeeApp.setVerficationCode(null);

					// A single data refresh starts once the token and attendee details are stored.
					dataUpdater = DataUpdater.getInstance();
				    dataUpdater.runOnce();
					
					// Clearing both fields disables the email login button through the watchers,
					// so returning to this screen shows an empty, disabled form.
					userIDField.getText().clear();
					passwordField.getText().clear();

					AnalyticUtil.sendClickEventTrack(easyTracker,
							getString(R.string.identity_category),
							getString(R.string.credential_action),
							getString(R.string.login_type1_label)
					);					

					Intent intent = new Intent(this, DashboardActivity.class);
					intent.putExtra(LOGIN_STATUS_KEY, true);
					
					startActivity(intent);
				}
				else
				{
					displayUnsuccessfullLoginErrorMessage();
				}
			}
			else 
			{
				displayUnsuccessfullLoginErrorMessage();
			}
		}
		else if(action instanceof  AccountVerificationWebAction)
		{
			if(action.success())
			{
				 // doInBackground copies the response into AttendeeApp and returns the error
				 // message, which onPostExecute receives as errorMsg to pick the next screen.
				 new AsyncTask<Integer, Void, String>(){
					@Override
					protected String doInBackground(Integer... n)
					{
						boolean secureLoginEnabled = ((AccountVerificationWebAction)action).isSecureLoginEnabled();
						AttendeeApp.setSecureLoginEnabled(secureLoginEnabled);
						AttendeeApp.setAttendeeEventId(((AccountVerificationWebAction)action).getEventId());
						String name = ((AccountVerificationWebAction)action).getAttendeeName();
						AttendeeApp.setAttendeeName(name);
						// The token is stored only when the response carries no error message.
						if(TextUtils.isEmpty(((AccountVerificationWebAction)action).getErrorMessage()))
							AttendeeApp.setAuthenticationToken(((AccountVerificationWebAction)action).getToken());

						// The email is stored only with secure login on and a non-empty email, and
						// the code only under both of those plus a non-empty code; empty values
						// leave whatever AttendeeApp already held.
						if(secureLoginEnabled)
						{
							String email = ((AccountVerificationWebAction)action).getAttendeeEmail();		
							if(!TextUtils.isEmpty(email))
							{
								AttendeeApp.setAttendeeEmail(email);

								String vCode = ((AccountVerificationWebAction)action).getVerificationCode();		
								if(!TextUtils.isEmpty(vCode))
								{
									AttendeeApp.setVerficationCode(vCode);
								}
							}
						}
						
						return ((AccountVerificationWebAction)action).getErrorMessage();
					}
					@Override
					protected void onPostExecute(String errorMsg)
					{
						// Three outcomes. No error, secure login on and an email in AttendeeApp
						// opens VerificationActivity; no error with secure login off marks the
						// attendee verified and opens the dashboard. Anything else, such as secure
						// login on with no email, goes to displayErrorMessage, which swaps an
						// empty message for the default text.
						if(TextUtils.isEmpty(errorMsg) && !TextUtils.isEmpty(AttendeeApp.getAttendeeEmail()) && AttendeeApp.isSecureLoginEnabled())
						{					
							// The last name is read before the fields are cleared; clearing first
							// would store an empty string.
							AttendeeApp.setLastName(lastNameField.getText().toString());
							badgeNumField.getText().clear();
							lastNameField.getText().clear();

							Intent verifyIntent = new Intent(ChooseLoginActivity.this, VerificationActivity.class);
							startActivity(verifyIntent);
							super.onPostExecute(errorMsg);
						}
						else if(TextUtils.isEmpty(errorMsg) && !AttendeeApp.isSecureLoginEnabled())
						{
							AttendeeApp.setLastName(lastNameField.getText().toString());
							badgeNumField.getText().clear();
							lastNameField.getText().clear();
							// This branch skips the verification screen, so the code is set to
							// 'verified' and acknowledgement is recorded here.
							AttendeeApp.setVerficationCode("verified");
							AttendeeApp.setHasAcknowledgedVerification(true);
							
							dataUpdater = DataUpdater.getInstance();
						    dataUpdater.runOnce();
                                     
						    // Unlike the password route, this dashboard launch carries no
						    // login-status extra.
						    Intent verifyIntent = new Intent(ChooseLoginActivity.this, DashboardActivity.class);
							startActivity(verifyIntent);
							super.onPostExecute(errorMsg);
						}
						else
						{
							displayErrorMessage(errorMsg);						
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
			}
			else 
			{
				// A failed request, as opposed to a returned error message, always uses the
				// default verification error text.
				displayErrorMessage(getString(R.string.error_verify_email_message));
			}
		}
	}

	private void displayErrorMessage(String errorMsg)
	{
		// Example: an empty errorMsg, from secure login with no email, becomes the default
		// verification error string.
		if(TextUtils.isEmpty(errorMsg))
		{
			errorMsg = getString(R.string.error_verify_email_message);
		}
		
		// With a badge number present, it and the message form one analytics label; badge 1234
		// with message 'Not found' gives '1234-Error logged:-Not found'.
		if(!TextUtils.isEmpty(badgeNumField.getText()))
		{
			AnalyticUtil.sendClickEventTrack(easyTracker,
					getString(R.string.identity_category),
					getString(R.string.credential_action),
					badgeNumField.getText() + "-Error logged:-" + errorMsg);					
		}
		
		LayoutInflater inflater =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The shared stacked-button layout is reused; here its middle button is relabelled and
		// leads to the email and password panel.
		final View layout = inflater.inflate(R.layout.login_stacked_buttons_dialog, null);

		((Button) layout.findViewById(R.id.dialogButtonLoginMethod)).setText(R.string.email_badge);

		// Each listener reads the alert field when clicked, so Try Again closes whichever dialog
		// was assigned last, which is the one built below.
		OnClickListener tryAgainClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		};

		OnClickListener emailPasswordClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				enterEmailAndPassword(emailPasswordNumButton);
			}
		};   	

		OnClickListener withoutLogginClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				continueWithoutLoggin();
			}
		};

		layout.findViewById(R.id.dialogButtonTryAgain).setOnClickListener(tryAgainClickListener);
		layout.findViewById(R.id.dialogButtonLoginMethod).setOnClickListener(emailPasswordClickListener);
		layout.findViewById(R.id.dialogButtonGuest).setOnClickListener(withoutLogginClickListener);
		// The dialog built by AttendeeAlertDialog is kept in alert so the buttons and panel
		// toggles can dismiss it, and the fields are enabled again since the request that disabled
		// them has ended.
		alert = new AttendeeAlertDialog(this, 0, layout,R.string.invalid_entry_message_title, 0, errorMsg, 0, 0, 0, null, null).dialog;
		enableAllComponents(true);
	}

	/**
	 * Password-route error dialog: the same layout, but the middle button keeps its layout label
	 * and opens the last name and badge panel, and the message comes from the invalid entry
	 * resource. A username without '@' also shows it, before any request.
	 */
	private void displayUnsuccessfullLoginErrorMessage()
	{

		LayoutInflater inflater =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.login_stacked_buttons_dialog, null);

		OnClickListener tryAgainClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		};

		OnClickListener lastNameBadgeClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				enterLastNameAndBagde(lastNameBadgeNumButton);
			}
		};   	

		OnClickListener withoutLogginClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				continueWithoutLoggin();
			}
		};

		layout.findViewById(R.id.dialogButtonTryAgain).setOnClickListener(tryAgainClickListener);
		layout.findViewById(R.id.dialogButtonLoginMethod).setOnClickListener(lastNameBadgeClickListener);
		layout.findViewById(R.id.dialogButtonGuest).setOnClickListener(withoutLogginClickListener);
		alert = new AttendeeAlertDialog(this, 0, layout,R.string.invalid_entry_message_title, R.string.invalid_entry_message, null, 0, 0, 0, null, null).dialog;
		// In the missing '@' case this runs although the fields were never disabled.
		enableAllComponents(true);
	}

	@Override
	protected void onStart() {

		// A screen view is logged on every start, before super.onStart.
		AnalyticUtil.sendScreenView(easyTracker, getString(R.string.login_track_screen));
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}
}
