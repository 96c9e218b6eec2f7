/*
 * Scanner screen that keeps the camera preview and an inactivity timer running while visible and
 * handles each decoded code. A code is split on '|'; the first field must equal CSICSI, ignoring
 * case, and the fifth field must be the UID of a known exhibitor with a name. The exhibitor's
 * mine, contact-me and lead-retrieval flags choose one of four dialogs. Accepting a dialog updates
 * the exhibitor, saves the context on a new thread and opens either the gamification screen or the
 * exhibitor info screen. Any invalid code shows an error dialog that finishes the activity.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.InactivityTimer;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles a scanned exhibitor code: looks up the exhibitor, asks the user to confirm
 * and records the visit.
 */
public final class CaptureActivity extends CSAMenuActivity {

	private static final String TAG = CaptureActivity.class.getSimpleName();
	public static final int HISTORY_REQUEST_CODE = 0x0000bacc;
	private InactivityTimer inactivityTimer;
	private CameraPreviewView cameraPreview;
	private TextView statusView;
	/**
	 * Taken from the "orgIds" extra; when it is non-null, accepting an exhibitor leads to
	 * GamificationActivity, not ExhibitorInfoActivity, and UIDs in it get the trended-booth
	 * wording.
	 */
	private String[] trendedBooths;
	private String characterSet;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Window window = getWindow();
		// Keep the screen from turning off while the user watches this thing for barcodes.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.scan_exhibitor);
		cameraPreview = (CameraPreviewView) findViewById(R.id.preview_view);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		if(getIntent().getStringExtra("HOME_TITLE") != null) {
			getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE")); 
		}
		
		if(getIntent().getExtras() != null) {
			// Stays null if the activity was started without extras.
			this.trendedBooths = getIntent().getExtras().getStringArray("orgIds");
		}

		getSupportActionBar().setLogo(R.drawable.icon);
		
		inactivityTimer = new InactivityTimer(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		
		// Checked so the timer is not resumed again while it is already running.
		if (!inactivityTimer.isRunning())
			inactivityTimer.onResume();
		// Paired with cameraPreview.stop() in onPause, so the camera runs only while the activity
		// is in the foreground.
		cameraPreview.start(this);
	}

	@Override
	protected void onPause() {
		inactivityTimer.onPause();
		cameraPreview.stop();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the focus and camera hardware keys before super can act on them.
		if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Handle these events so they don't launch the Camera app
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A barcode has been decoded; validate it and offer to add the exhibitor.
	 * 
	 * @param rawResult The contents of the barcode.
	 */
	void handleDecodeExternally(Result rawResult) {
		inactivityTimer.onActivity();
	
		// For example "CSICSI|x|y|z|EX1" becomes five trimmed fields, with the exhibitor UID at
		// index 4.
		List<String> resultArray = splitScanResult(rawResult.toString());
		
		try{
			
			// Any index past the end of the split fields, here or at get(4), jumps to the
			// IndexOutOfBoundsException handler, which shows the same invalid-code dialog.
			if (((String)resultArray.get(0)).trim().equalsIgnoreCase("CSICSI")){ //$NON-NLS-1$
				
				//validate scan result
				if(resultArray.size() > 3) {
					
					// Passing size() > 3 still leaves exactly four fields possible; get(4) then
					// throws and the catch below handles it.
					if(!TextUtils.isEmpty(resultArray.get(4))){
							
						final ManagedObjectContext context = ManagedObjectContext.getInstance();
						// The UID is trimmed once more before the lookup, though splitScanResult
						// has already trimmed every field.
						final Exhibitor scanExh = ManagedObjectContext.getInstance().findExhibitorByUID(((String) resultArray.get(4)).trim());
						if(scanExh != null && scanExh.getName() != null) {
							// The four branches cover every mix of mine, contact-me and purchased
							// lead retrieval. For example, mine=true, contactME=true goes here
							// with an OK-only dialog, while mine=true, contactME=false,
							// purchased=true falls to the yes/no branch below.
							if (scanExh.isMine() && (scanExh.isContactME() ||(!scanExh.isContactME() && !scanExh.isPurchasedLeadRetrieval()))) {
								String successMsg = getResources().getString(R.string.existing_exhibitor_without_contactme_message);
								String exhName = scanExh.getName();
								
								// '#' is removed from the name before it replaces the "[exhibitor
								// name]" placeholder in the message.
								if (exhName.contains("#")) {
									exhName = exhName.replace("#", "");
								}
								
								successMsg= successMsg.replace("[exhibitor name]", exhName);
								
								// The exhibitor is changed only when the user presses OK, and
								// there is no negative listener here.
								displayAddExhibitorAlertMessage(R.string.existing_exhibitor_message_title,0, successMsg, 0, R.string.ok_button, 0, new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
									
										// Match type "Q" and the visit date are set;
										// setDirty(true) then flags the exhibitor before the
										// context is saved.
										scanExh.setMatchType("Q");
										scanExh.setVisited(AttendeeCalendar.getCurrentDate());
										
										scanExh.setDirty(true);
										
										// The save runs on a new thread and any Throwable is only
										// logged. Navigation below starts at once without waiting
										// for the save, and nothing reports a failure to the user.
										Thread saveInbackground = new Thread(new Runnable() {
									        public void run() {
									        	try {
													context.save();
												} catch (Throwable e) {
													Log.e(TAG, "Saving the visited exhibitor failed", e);
												}
									        }
									    });
										
									    saveInbackground.start();
										
										// The choice of next screen depends only on whether orgIds
										// were supplied, not on whether this UID is in the list.
										if (trendedBooths != null) {
											
											Intent gamficationIntent = new Intent(CaptureActivity.this, GamificationActivity.class);
											CaptureActivity.this.startActivity(gamficationIntent);
											
										} else {
										
											Intent exhInfo = new Intent(CaptureActivity.this, ExhibitorInfoActivity.class);
								    	    exhInfo.putExtra("uid", (String) resultArray.get(4));
								    	    CaptureActivity.this.startActivity(exhInfo);
										}
									
									}
								}, null);
								
						    } else if (scanExh.isMine() && !scanExh.isContactME() && scanExh.isPurchasedLeadRetrieval()) {
						    	String successMsg = getResources().getString(R.string.existing_exhibitor_with_contactme_message);
						    	String exhName = scanExh.getName();
								
								if (exhName.contains("#")) {
									exhName = exhName.replace("#", "");
								}
								
						    	successMsg= successMsg.replace("[exhibitor name]", exhName);
						    	
						    	// Yes turns on contact-me with today's date and records the visit.
						    	// No dismisses the dialog and resumes decoding, so the user stays
						    	// on the scanner.
						    	displayAddExhibitorAlertMessage(R.string.existing_exhibitor_message_title,0, successMsg, 0, R.string.yes_button, R.string.no_button, new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										scanExh.setContactME(true);
										scanExh.setContactMEDate(AttendeeCalendar.getCurrentDate());
										scanExh.setMatchType("Q");
										scanExh.setVisited(AttendeeCalendar.getCurrentDate());
										
										scanExh.setDirty(true);
										
										Thread saveInbackground = new Thread(new Runnable() {
									        public void run() {
									        	try {
													context.save();
												} catch (Throwable e) {
													Log.e(TAG, "Saving the contact-me exhibitor failed", e);
												}
									        }
									    });
										
									    saveInbackground.start();
										
										Intent exhInfo = new Intent(CaptureActivity.this, ExhibitorInfoActivity.class);
							    	    exhInfo.putExtra("uid", (String) resultArray.get(4));
							    	    CaptureActivity.this.startActivity(exhInfo);
									}
								}, new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// 	dismiss the alert and stay on the current view
										dialog.dismiss();
										// Continues scanning instead of finishing, unlike the
										// invalid-code dialogs that call finish().
										cameraPreview.resumeDecoding();
									}
								});
						    	
						    } else if (!scanExh.isMine() && (scanExh.isContactME() ||(!scanExh.isContactME() && !scanExh.isPurchasedLeadRetrieval()))) {
						    	
						    	String successMsg;
								
								int titleMsgResourceId;
						    	
						    	// The trended message and title are used only when orgIds were
						    	// passed and contain this exhibitor's UID; otherwise the regular
						    	// add wording is used.
						    	if(trendedBooths != null && Arrays.asList(trendedBooths).contains(scanExh.getUID())){
								
									successMsg = getResources().getString(R.string.add_trended_exhibitor);
									
									titleMsgResourceId = R.string.add_trended_booth_success_message_title;
									
								} else {
									
									successMsg = getResources().getString(R.string.add_exhibitor_without_contactme_message);
									
									titleMsgResourceId = R.string.add_exhibitor_success_message_title;
								}
									
								String exhName = scanExh.getName();
								
								if (exhName.contains("#")) {
									exhName = exhName.replace("#", "");
								}
								
						    	successMsg= successMsg.replace("[exhibitor name]", exhName);
						    	
						    	displayAddExhibitorAlertMessage(titleMsgResourceId,0, successMsg, 0, R.string.ok_button, 0, new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// Accepting also marks the exhibitor as mine, so a later
										// scan of the same code takes one of the two "existing
										// exhibitor" branches above.
										scanExh.setMine(true);
										scanExh.setMatchType("Q");
										scanExh.setVisited(AttendeeCalendar.getCurrentDate());
										
										scanExh.setDirty(true);
										
										Thread saveInbackground = new Thread(new Runnable() {
									        public void run() {
									        	try {
													context.save();
												} catch (Throwable e) {
													Log.e(TAG, "Saving the added exhibitor failed", e);
												}
									        }
									    });
										
									    saveInbackground.start();
									    
									    if (trendedBooths != null) {
									    	
										    Intent gamficationIntent = new Intent(CaptureActivity.this, GamificationActivity.class);
										    CaptureActivity.this.startActivity(gamficationIntent);
										    
									    } else {
									    
										    Intent exhInfo = new Intent(CaptureActivity.this, ExhibitorInfoActivity.class);
										    exhInfo.putExtra("uid", (String) resultArray.get(4));
										    CaptureActivity.this.startActivity(exhInfo);
									    }
									}
								}, null);
								
								
								
							} else if (!scanExh.isMine() && !scanExh.isContactME() && scanExh.isPurchasedLeadRetrieval()) {
								
								String successMsg = getResources().getString(R.string.add_exhibitor_with_contactme_message);
						    	
								String exhName = scanExh.getName();
								
								if (exhName.contains("#")) {
									exhName = exhName.replace("#", "");
								}
								
								successMsg= successMsg.replace("[exhibitor name]", exhName);
						    	
						    	
						    	// Yes sets contact-me with its date, mine and the visit in one
						    	// step. No resumes decoding, as in the existing-exhibitor case.
						    	displayAddExhibitorAlertMessage(R.string.add_exhibitor_success_message_title,0, successMsg, 0, R.string.yes_button, R.string.no_button, new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										scanExh.setContactME(true);
										scanExh.setContactMEDate(AttendeeCalendar.getCurrentDate());
										scanExh.setMine(true);
										scanExh.setVisited(AttendeeCalendar.getCurrentDate());
										scanExh.setMatchType("Q");
										
										
										scanExh.setDirty(true);
										
										Thread saveInbackground = new Thread(new Runnable() {
									        public void run() {
									        	try {
													context.save();
												} catch (Throwable e) {
													Log.e(TAG, "Saving the added contact-me exhibitor failed", e);
												}
									        }
									    });
										
									    saveInbackground.start();
									    
									    if (trendedBooths != null) {
									    	
										    Intent gamficationIntent = new Intent(CaptureActivity.this, GamificationActivity.class);
										    CaptureActivity.this.startActivity(gamficationIntent);
										    
									    } else {
									    
										    Intent exhInfo = new Intent(CaptureActivity.this, ExhibitorInfoActivity.class);
										    exhInfo.putExtra("uid", (String) resultArray.get(4));
										    CaptureActivity.this.startActivity(exhInfo);
									    }
									}
								}, new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// 	dismiss the message and stay on the same page
										dialog.dismiss();
										cameraPreview.resumeDecoding();
									}
								});
								
						    }
							
						}else {
							// Reached when the UID is not found or the exhibitor has no name;
							// pressing OK closes the scanner.
							displayAddExhibitorAlertMessage(R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}, null);
						}
					} else {
						displayAddExhibitorAlertMessage(R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, null);
					}
						
				} else {
					displayAddExhibitorAlertMessage(R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, null);
				}
				
			} else{
				displayAddExhibitorAlertMessage(R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, null);
			}
		} catch(IndexOutOfBoundsException indexExp){
			// Field lists that are too short land here, for example a code with only four fields.
			displayAddExhibitorAlertMessage(R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null);
		}catch (NullPointerException nulExp){
			displayAddExhibitorAlertMessage(R.string.invalid_exhibitor_message_title, R.string.scan_invalid_exhibitor_message, "", 0, R.string.ok_button, 0, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null);
		}

	}
	
	private void displayAddExhibitorAlertMessage(int titleMsgResourceId, int msgResourceId, String msgString, int neutralButtonResId, int postiveButtonResId, int negativeButtonResId, OnClickListener postiveButtonListener, OnClickListener negativeButtonListener) {
	
		new AttendeeAlertDialog(this, 0, null, titleMsgResourceId, msgResourceId, msgString, neutralButtonResId, postiveButtonResId, negativeButtonResId, postiveButtonListener, negativeButtonListener);
	}
	
	private List<String> splitScanResult(String rawResult) {
		
		// split takes a regex, so the pipe is escaped. Trailing empty fields are dropped, so
		// "CSICSI|a|b|c|" yields four fields.
		String[] scanContent = rawResult.toString().split("\\|");
		
		List<String> resultList = new ArrayList<String>();
		
		// Each field is trimmed, so spaces around separators do not change the prefix match or the
		// UID.
		for(int i = 0; i < scanContent.length; i++) {
			resultList.add(scanContent[i].trim());
		}
		
		return resultList;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The settings item is made visible only for an authenticated user; the home item is
		// always shown.
		if (AttendeeApp.isUserAuthenticated()) {
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		}
		
		menu.findItem(R.id.home_menu_item).setVisible(true);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent homeActivityIntent;

		switch (item.getItemId()) {
			case R.id.settings_menu_item:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				break;

			case R.id.home_menu_item:
				homeActivityIntent = new Intent(this, DashboardActivity.class);

				/**
				 * Clear the activities above DashboardActivity in the back stack instead of stacking
				 * another DashboardActivity on top of them.
				 */
				homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

				// CLEAR_TOP removes the activities above an existing dashboard, and finish() also
				// removes this scanner.
				startActivity(homeActivityIntent);
				finish();
				
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey) {
		
	}
	
	@Override
	protected void onStart() {
		
		// The screen view is sent before super.onStart, on each start, including returns from the
		// screens this activity opens.
		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.scan_exh_track_screen));
		
		super.onStart();
	}
}
