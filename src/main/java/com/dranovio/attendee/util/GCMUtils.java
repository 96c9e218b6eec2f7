package com.dranovio.attendee.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerUtilities;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMUtils {
	static GoogleCloudMessaging gcm;
	static final String TAG = "V3";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Registration goes ahead only when notifications are enabled and Play Services are available.
	 * A new registration starts only when no stored ID matches the current app version.
	 */
	public static void GCMRegistration(Activity activity) {

		if (AttendeeApp.isNotificationEnabled()) {
			if (checkPlayServices(activity)) {
				gcm = GoogleCloudMessaging.getInstance(activity);

				String regid = getRegistrationId(activity);
				Log.i(TAG, "*GCM***Done checking play services: ok to proceed.");

				// If there is not one, we create it.
				if (TextUtils.isEmpty(regid)) {
					// Do the registration in a background thread.
					registerInBackground(activity.getApplicationContext());
				}
			} else {
				Log.i(TAG, "*GCM***No valid Google Play Services APK found.");
			}
		}

	}

	// ////////////Helper methods for GCM///////////
	/**
	 * check if google play services apk is installed or not
	 * */
	private static boolean checkPlayServices(Activity activity) {
		// On any result other than SUCCESS this returns false. A recoverable error shows the
		// resolution dialog; any other error finishes the calling activity.
		boolean result = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.i(TAG, "*GCM******In checkPlayServices");
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				activity.finish();
			}
			result = false;
		}
		return result;
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String registrationId = prefs.getString("registration_id", "");
		if (TextUtils.isEmpty(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, the stored registration ID is discarded.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// After an app update this returns an empty string, so the caller registers again.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the
	 * application's shared pref.
	 */
	public static void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// gcm can still be null here if GCMRegistration was never called in this
					// process.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					getRegistrationId(context);
					String regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;
					// Send the regID to the backend and persist it.
					if (!TextUtils.isEmpty(regid)) {
						if (!sendRegistrationIdToBackend(context, regid)) {
							gcm.unregister();
						} else {
							// The ID is stored together with the current version code, so
							// getRegistrationId returns it until the next app update.
							storeRegistrationId(context, regid);
						}
					}
				} catch (IOException ex) {
					// A failed register stores nothing, so the next GCMRegistration call tries
					// again.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(final String msg) {
				Log.i(TAG, "*GCM******Finished registration" + msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Sends the registration ID to the backend server.
	 */
	public static boolean sendRegistrationIdToBackend(Context context, final String regid) {
		boolean success = ServerUtilities.register(context, regid);
		Log.i(TAG, "*GCM******GCM registered succussfully on backend? " + success);
		return success;
	}

	/**
	 * Stores the registration ID and app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "*GCM***Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		// commit writes synchronously; this runs on the background thread of registerInBackground.
		editor.commit();
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Resends the stored ID without registering again. Nothing is sent when no ID is stored or
	 * when the app version has changed since it was saved.
	 */
	public static void updateGCMRegId(final Context context) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String regid = getRegistrationId(context);
				Log.e("GCM registration****", regid);
				if (!TextUtils.isEmpty(regid)) {
					sendRegistrationIdToBackend(context, regid);
				}
				return regid;
			}

			@Override
			protected void onPostExecute(final String msg) {
				Log.i(TAG, "*GCM******Finished registration" + msg);
			}
		}.execute(null, null, null);

	}

}
