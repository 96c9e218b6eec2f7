package com.dranovio.attendee;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.holoeverywhere.app.AlertDialog;

/**
 * Keeps whether the user accepted the license agreement, and shows it.
 */
public class EulaHelper {

	private static final String PREFS = "Settings";
	private static final String ACCEPTED_KEY = "eulaAccepted";

	public static boolean hasAcceptedEula(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ACCEPTED_KEY, false);
	}

	/**
	 * Shows the agreement. Already accepted, it only has a close button. Otherwise accepting stores it
	 * and goes on to the dashboard as the splash does; declining closes the activity.
	 */
	public static void showEula(boolean accepted, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula_text);
		if (accepted) {
			builder.setPositiveButton(R.string.close_button_text, null);
		} else {
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
					editor.putBoolean(ACCEPTED_KEY, true);
					editor.commit();
					activity.startActivity(new Intent(activity, DashboardActivity.class));
					activity.finish();
				}
			});
			builder.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
		}
		builder.show();
	}
}
