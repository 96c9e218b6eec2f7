package com.dranovio.attendee.gcm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.MessageViewActivity;
import com.dranovio.attendee.MessagesActivity;
import com.dranovio.attendee.R;
import com.dranovio.attendee.models.BroadcastMessage;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.webservices.AppointmentsWebAction;
import com.dranovio.attendee.webservices.BroadcastMessageListWebAction;
import com.dranovio.attendee.webservices.SetBroadcastMessageFlagsWebAction;
import com.dranovio.webservices.WebAction;
import com.dranovio.webservices.WebActionDelegate;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.preference.PreferenceManager;

public class GCMIntentService extends IntentService implements
		WebActionDelegate {

	private static final String TAG = "GCMIntentService";

	private static final int NOTIFICATION_ID = 100;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!AttendeeApp.isApplicationInForeground()) {
				if (intent.getAction().equals("com.dranovio.attendee.MESSAGES_UPDATED")) {
					Log.i("V3", "<<<<--------------broadcast received for msgs in gcm service!!!!");
					processResults();
				}
				else if (intent.getAction().equals("com.dranovio.attendee.APPOINTMENTS_UPDATED")) {
					Log.i("V3", "<<<<--------------broadcast received for appts in gcm service!!!!");
					
					processResults();
				}
			}
		}
	};

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	public void onDestroy() {

		AttendeeApp.removeObserver(this.broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		AttendeeApp.addObserver(this.broadcastReceiver, new IntentFilter("com.dranovio.attendee.MESSAGES_UPDATED"));
		AttendeeApp.addObserver(this.broadcastReceiver, new IntentFilter("com.dranovio.attendee.APPOINTMENTS_UPDATED"));

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type; message types that are not recognized are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i(TAG, "Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String ding = intent.getStringExtra("ding");
				if ("Appointment Updates Available".equals(ding)) {
					Log.i(TAG, "hoooooooooooooooooooo: Received message: " + ding);
					AppointmentsWebAction apptAction = new AppointmentsWebAction();
					apptAction.executeTriggeredByGCM();
				}
				else if ("Message Updates Available".equals(ding)) {
					Log.i(TAG, "hoooooooooooooooooooo: Received message: " + ding);
					SetBroadcastMessageFlagsWebAction msgAction = SetBroadcastMessageFlagsWebAction.createFromContext(ManagedObjectContext.getInstance());
					msgAction.executeTriggeredByGCM();
					BroadcastMessageListWebAction msgListAction = new BroadcastMessageListWebAction();
					msgListAction.executeTriggeredByGCM();
				}
			}
		} // end if
		/**
		 * Release the wake lock provided by the {@code WakefulBroadcastReceiver}.
		 */
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	private boolean isAppForground() {

		ActivityManager mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();

			if (info.uid == getApplicationInfo().uid && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether a notification was already fired for the given key and marks it as fired.
	 */

	public static boolean isNotificationFiredForMessage(Context context, String notification) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String key = String.format("notification_fired_%s", notification);
		boolean val = settings.getBoolean(key, false);
		settings.edit().putBoolean(key, true).commit();
		Log.i("V3", "kk----------isNotificationFiredForMessage: " + val);
		return val;
	}

	@SuppressLint("NewApi")
	private void generateNotification(List<BroadcastMessage> unreadMessages, int unreadMessagesCount) {

		Intent remainderIntent = null;
		if (unreadMessagesCount > 1) {
			remainderIntent = new Intent(this, MessagesActivity.class);
		}
		else if (unreadMessagesCount == 1) {
			remainderIntent = new Intent(this, MessageViewActivity.class);
			remainderIntent.putExtra("uid", unreadMessages.get(0).getUID() );
		}
		remainderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, unreadMessagesCount, remainderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Resources res = getResources();
		String packageName = res.getResourcePackageName(R.id.used_for_package_name_retrieval);
		
		
		String messageBody = null;
		if (unreadMessagesCount == 1) {

			BroadcastMessage message = unreadMessages.get(0);
			messageBody = message.getSubject();
		}
		else {
			messageBody = unreadMessagesCount + " new messages";
		}

		String titleBody = getResources().getString(R.string.app_name);

		Notification builtNotification;
		if (Build.VERSION.SDK_INT >= 16) {

			// Use the notification builder introduced in API 16 for the InboxStyle, which shows a summary of the messages in the notification.

			Notification.Builder builder = new Notification.Builder(this).setContentTitle(titleBody).setContentText(messageBody)
			      .setNumber(unreadMessagesCount).setTicker(messageBody)
			      .setDefaults(Notification.DEFAULT_SOUND).setLights(0xFF0088FF, 2000, 500) //blue lights
			      .setSmallIcon(res.getIdentifier("icon_notification", "drawable", packageName) == 0 ? R.drawable.icon_notification_generic : R.drawable.icon_notification)
			      .setContentIntent(pi).setPriority(Notification.PRIORITY_MAX)
			      .setAutoCancel(true);
			Notification.InboxStyle richNotification = new Notification.InboxStyle(builder);
			richNotification.setBigContentTitle(titleBody);

			for (int i = 0; i < unreadMessagesCount; i++) {

				richNotification.addLine(unreadMessages.get(i).getSubject().replaceAll("\n", " "));
			}
			builtNotification = richNotification.build();
		}
		else {

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this) // use the NotificationCompat builder since InboxStyle came only in API 16
			      .setContentTitle(titleBody).setContentText(messageBody).setTicker(messageBody).setNumber(unreadMessagesCount)
			      .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setLights(0xFF0088FF, 2000, 500) //blue lights
			      .setSmallIcon(res.getIdentifier("icon_notification", "drawable", packageName) == 0 ? R.drawable.icon_notification_generic : R.drawable.icon_notification)
			      .setContentIntent(pi);
			builtNotification = builder.getNotification();
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// pass the Notification object to the system
		notificationManager.notify(101, builtNotification);
	}

	public void processResults() {

	   String pred = "read=0 dirty=0";
	   ManagedObjectContext ctx = ManagedObjectContext.getInstance();
	   List<BroadcastMessage> msgs = ctx.getAllBroadcastMessagesThatMatchPredicate(pred, "dateTime", true);
	   
	   int unreadMessageCount = msgs.size();
	   if (unreadMessageCount > 0) {
	      generateNotification(msgs ,unreadMessageCount);
	   }
	}
	
	@Override
	public void actionCompleted(WebAction action) {

	}

}
