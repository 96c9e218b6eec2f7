package com.dranovio.attendee;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers and unregisters the device's push registration ID with the push servlet: a form POST
 * to pushServletURL + "/register" or "/unregister" with regId, eventId and, when signed in, token.
 */
public final class ServerUtilities {

	private ServerUtilities() {
	}

	/**
	 * @return true when the servlet answered with a 2xx status
	 */
	public static boolean register(Context context, String regId) {
		return post("/register", regId);
	}

	public static void unregister(Context context, String regId) {
		post("/unregister", regId);
	}

	private static boolean post(String path, String regId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", regId));
		params.add(new BasicNameValuePair(AttendeeAppConstants.EVENT_ID, SettingsManager.getInstance().getValidEventIds()));
		if (AttendeeApp.getAuthenticationToken() != null) {
			params.add(new BasicNameValuePair(AttendeeAppConstants.TOKEN_PARAMETER, AttendeeApp.getAuthenticationToken()));
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(SettingsManager.getInstance().getPushServletURL() + path);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			return response.getStatusLine().getStatusCode() / 100 == 2;
		} catch (IOException e) {
			Log.w("ServerUtilities", "push servlet " + path + " failed", e);
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
