/*
 * Shows a switch for push notifications, stores its state under notification_settings in the
 * Settings preferences, and registers or unregisters the stored registration id with the server on
 * a background task whenever the switch changes.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.actionbarsherlock.view.MenuItem;
import com.dranovio.attendee.util.AsyncTask;

import org.holoeverywhere.widget.Switch;

public class SettingsActivity extends CSABaseActivity implements CompoundButton.OnCheckedChangeListener{

	SharedPreferences settings;
	AsyncTask<Void, Void, Void> mRegisterTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
		getSupportActionBar().setTitle("Settings");

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		Switch s = (Switch) findViewById(R.id.push_notification_switch);

		settings = AttendeeApp.getContext().getSharedPreferences(
				"Settings", 0);

		if (s != null) {
			// The listener is attached before setChecked, so if the stored value (true when never
			// saved) differs from the layout's initial state, onCheckedChanged runs once and saves
			// and sends it again.
			s.setOnCheckedChangeListener(this);
			s.setChecked(settings.getBoolean("notification_settings", true));
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = true;

		switch (item.getItemId()) {

		case android.R.id.home: {
			// app icon in action bar clicked; go home
			NavUtils.navigateUpFromSameTask(this);
			break;
		}

		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}



	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Is the toggle on?
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("notification_settings", isChecked);

		// commit writes synchronously, so the new value is stored before the broadcast below is
		// sent.
		editor.commit();
		
		// Only turning notifications on sends ACTION_MULTIPLE_EVENTS_ADDED.
		if (isChecked) {
			Intent intent = new Intent("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED");
			AttendeeApp.getContext().sendBroadcast(intent);
		}

		registerInBackground(isChecked);
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey) {

	}
	
	/**
	 * Registers or unregisters the stored registration ID with the server
	 * asynchronously.
	 */
	private void registerInBackground(final boolean register) {
		new AsyncTask<Boolean, Void, String>() {
			@Override
			protected String doInBackground(Boolean... params) {
				String msg = "";
				// Only params[0] is read; execute passes the flag first, followed by two unused
				// nulls.
				boolean register = params[0];
				Context context = AttendeeApp.getContext();
				// With no stored registration_id nothing is sent; the returned message is always
				// empty and onPostExecute ignores it.
				String regid = settings.getString("registration_id", "");
				if (!TextUtils.isEmpty(regid)) {

					if (register) {
						ServerUtilities.register(context, regid);
					} else {
						ServerUtilities.unregister(context, regid);
					}
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(register, null, null);
	}

}
