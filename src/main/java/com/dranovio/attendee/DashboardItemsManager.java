/*
 * Builds the ordered list of dashboard tiles from a dashboard JSON and keeps it in a singleton. On
 * the first call the bundled raw resource is used; a remote copy is then requested. processJSON
 * turns the Dashboard array into plain tiles. It turns the Dashboard_Additional_Info array into
 * tiles that also queue an icon download and fill DashboardAdditionalItemDownloadManager. After
 * each tile is added, reorderItemsAsPerConfiguration filters tiles by saved settings and device
 * features, records custom tile names, sorts by display order, swaps in the new list and
 * broadcasts an update. The express registration tile can later be taken out and put back.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dranovio.attendee.ui.helpers.BitmapRequestManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardItemsManager {

	/**
	 * The express_reg tile that was last taken out of the list, kept so addExpressBarCodeToList
	 * can put it back.
	 */
	public DashboardItem expressBarCodeItem;
	private static DashboardItemsManager instance = new DashboardItemsManager();
	/**
	 * Custom tile names copied from each tile's displayName during reordering; the getters return
	 * an empty string until a tile has set them.
	 */
	private String myExhibitorsCustomName, myScheduleCustomName, speakersCustomName, mapsCustomName, socialmediaCustomName, aboutShowCustomName, sessionsCustomName, messagesCustomName, newProductCustomName, whwcCustomName, gamificationCustomName, scanExhibitorsCustomName;

	/**
	 * Cleared at the start of initialize and left false by the bundled first pass; set true only
	 * by a processJSON pass run from the network callbacks.
	 */
	public static boolean hasExecuted = false;

	private JSONObject dashboardJsonObj=null;

	/**
	 * Tiles after filtering and sorting; processJSON, reorderItemsAsPerConfiguration and the
	 * express methods each assign a new list here.
	 */
	public List<DashboardItem> dashboardItemsList=new ArrayList<>();
	
	public static DashboardItemsManager getInstance() {
		return instance;
	}
	
	/**
	 * Lines are joined without separators; a read error or invalid JSON gives null. The id is used
	 * as given, with no zero check.
	 */
	private static JSONObject loadDashboardItems(int id) {
		JSONObject dashboardJson = null;
		StringBuffer dataBuilder = new StringBuffer();
		String line;
		InputStream is = AttendeeApp.getContext().getResources().openRawResource(id);
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			while ((line = rd.readLine()) != null) {
				dataBuilder.append(line);
			}
		}
		catch (IOException e) {
			return dashboardJson;
		}
		finally {
			try {
				rd.close();
			}
			catch (IOException e) {
			}
		}
		try {
			dashboardJson = new JSONObject(dataBuilder.toString());
		}
		catch (JSONException e) {
		}
		return dashboardJson;
	}
	
	private DashboardItemsManager() {}
	
	public synchronized void initialize() {
		// The cached dashboard is dropped only when the device is online, which forces a fresh
		// fetch; offline, the cached copy may still answer.
		if (AttendeeApp.getRequestQueue().getCache() != null) {
			if (AttendeeApp.getRequestQueue().getCache().get(GetDashboardJSONPath()) != null && AttendeeApp.isConnected()) {
				AttendeeApp.getRequestQueue().getCache().remove(GetDashboardJSONPath());
			}
		}

		// A new list, not the one the dashboard shows: it is handed the new one when told
		dashboardItemsList = new ArrayList<>();

		hasExecuted = false;

		// Only the first call shows bundled tiles at once; passing initialLoad true keeps
		// hasExecuted false until the network pass.
		if (dashboardJsonObj == null) {
			dashboardJsonObj = loadDashboardItems(R.raw.dashboard);
			processJSON(true);
		}

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, GetDashboardJSONPath(), null, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("DashboardItemsManager", "response : " + response.toString());
						dashboardItemsList = new ArrayList<>();
						dashboardJsonObj = response;
							if (dashboardJsonObj == null) {
								dashboardJsonObj = loadDashboardItems(R.raw.dashboard);
							}else {
								// A non-null response is processed as a non-initial pass, which
								// sets hasExecuted.
								processJSON(false);
							}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On network failure the bundled dashboard is processed again; because this
					// counts as a non-initial pass, it still sets hasExecuted.
					dashboardJsonObj = loadDashboardItems(R.raw.dashboard);
					if (dashboardJsonObj != null)
						processJSON(false);

				}
			});
		AttendeeApp.getRequestQueue().add(jsObjRequest);
	}
	
	private synchronized void processJSON(boolean initialLoad) {

		dashboardItemsList=new ArrayList<>();
		// optJSONArray gives null for a missing or non-array key, so a JSON without Dashboard
		// yields no plain tiles.
		JSONArray dashboardItemsArray = dashboardJsonObj.optJSONArray("Dashboard");

		if(dashboardItemsArray != null) {
			for (int i = 0; i < dashboardItemsArray.length(); i++) {
				JSONObject obj = dashboardItemsArray.optJSONObject(i);
				String identifier = obj.optString("identifier");
				String displayName = obj.optString("displayName");
				int displayOrder = obj.optInt("displayOrder");

				// A tile with an empty displayName is skipped, whatever its identifier.
				if(!TextUtils.isEmpty(displayName)) {

					dashboardItemsList.add(new DashboardItem(identifier, displayName, displayOrder));
					// Reordering after every add filters, sorts and broadcasts once per tile, so
					// listeners see the list grow one step at a time.
					reorderItemsAsPerConfiguration();
				}
			}
		}

		JSONArray dashboardAdditionalItemsArray = dashboardJsonObj.optJSONArray("Dashboard_Additional_Info");

		if(dashboardAdditionalItemsArray != null) {
			for (int i = 0; i < dashboardAdditionalItemsArray.length(); i++) {
				JSONObject obj = dashboardAdditionalItemsArray.optJSONObject(i);
				String identifier = obj.optString("identifier");
				String displayName = obj.optString("displayName");
				int displayOrder = obj.optInt("displayOrder");
				String url = obj.optString("url");

				// The icon is requested for every entry, including ones skipped below for an empty
				// displayName.
				BitmapRequestManager.getInstance().addBitmapRequest(identifier, GetDashboardIconsPath(identifier), true);

				if(!TextUtils.isEmpty(displayName)) {

					// Items with a direct url get a single entry; otherwise their item list is downloaded
					if(!TextUtils.isEmpty(url)){
						ArrayList<DashboardAdditionalItem> additionalListItem = new ArrayList<>();
						additionalListItem.add(new DashboardAdditionalItem(url, displayName));
						DashboardAdditionalItemDownloadManager.getInstance().setDashboardItemsList(identifier, additionalListItem);
					}else {
						DashboardAdditionalItemDownloadManager itemDownloadManager = DashboardAdditionalItemDownloadManager.getInstance();
						// The download is asynchronous: the tile is added now, and its item list
						// fills in when the response or the bundled fallback is processed.
						itemDownloadManager.initialize(identifier);
					}

					dashboardItemsList.add(new DashboardItem(identifier, displayName, displayOrder, true));
					reorderItemsAsPerConfiguration();
				}
			}
		}

		if (!initialLoad) {
			hasExecuted = true;
		}

	}

	public String getScanExhibitorsCustomName() {
		return scanExhibitorsCustomName != null ? scanExhibitorsCustomName : "";
	}
	
	public String getMyExhibitorsCustomName() {
		return myExhibitorsCustomName != null ? myExhibitorsCustomName : "";
	}

	public void setMyExhibitorsCustomName(String myExhibitorsCustomName) {
		this.myExhibitorsCustomName = myExhibitorsCustomName;
	}

	public String getMyScheduleCustomName() {
		return myScheduleCustomName != null ? myScheduleCustomName : "";
	}
	
	public void setMyScheduleCustomName(String myScheduleCustomName) {
		this.myScheduleCustomName = myScheduleCustomName;
	}

	public void setAboutShowCustomName(String abtShowCustomName){aboutShowCustomName=abtShowCustomName;}

	public void setsocialmediaCustomName(String socialmediaCustomName){this.socialmediaCustomName=socialmediaCustomName;}
	
	public String getSpeakersCustomName() {
		return speakersCustomName != null ? speakersCustomName : "";
	}

	public String getAboutShowCustomName() {
		return aboutShowCustomName != null ? aboutShowCustomName : "";
	}

	public String getSocialmediaCustomName() {
		return socialmediaCustomName != null ? socialmediaCustomName : "";
	}

	public void setSpeakersCustomName(String speakersCustomName) {
		this.speakersCustomName = speakersCustomName;
	}
	
	public String getMapsCustomName() {
		return mapsCustomName != null ? mapsCustomName : "";
	}

	public String getSessionsCustomName() {
		return sessionsCustomName != null ? sessionsCustomName : "";
	}

	public void setSessionsCustomName(String sessionsCustomName) {
		this.sessionsCustomName = sessionsCustomName;
	}
	
	public String getMessagesCustomName() {
		return messagesCustomName != null ? messagesCustomName : "";
	}
	
	public String getNewProductCustomName() {
		return newProductCustomName != null ? newProductCustomName : "";
	}

	 public void setNewProductCustomName(String newProductCustomName) {
		this.newProductCustomName = newProductCustomName;
	}
	
	public String getWhwcCustomName() {
		return whwcCustomName != null ? whwcCustomName : "";
	}

	public void setWhwcCustomName(String whwcCustomName) {
		this.whwcCustomName = whwcCustomName;
	}

	public String getGamificationCustomName() {
		return gamificationCustomName != null ? gamificationCustomName : "";
	}

	public void setGamificationCustomName(String gamificationCustomName) {
		this.gamificationCustomName = gamificationCustomName;
	}
	
	/**
	 * Settings default to true, so a tile is removed only when its flag has been saved as false.
	 */
	public synchronized void reorderItemsAsPerConfiguration() {

		SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// Removals go to a copy while a snapshot is iterated, and the copy is sorted before it
		// replaces the list: the show info pass runs this on a worker thread while the dashboard
		// adds tiles on the main thread, so neither iterates a list the other changes.
		List<DashboardItem> items = new ArrayList<DashboardItem>(dashboardItemsList);
		List<DashboardItem> copyDashboardItemsList = new ArrayList<DashboardItem>(items);
		for (DashboardItem item : items) {
            // scan_exhibitor has no branch in the chain below, so here it only records its name;
            // its removal is decided by the camera check at the end.
            if (item.getIdentifier().equals("scan_exhibitor")) {
				scanExhibitorsCustomName = item.getDisplayName();
			}

				if (item.getIdentifier().equals("myexhibitors")) {
					if (!settings.getBoolean("exhibitorSearch", true)) {
						copyDashboardItemsList.remove(item);
					} else {
						myExhibitorsCustomName = item.getDisplayName();
					}
				} else if(item.getIdentifier().equals("myschedule")) {
					if (!settings.getBoolean("myAgenda", true)) {
						copyDashboardItemsList.remove(item);
					} else {
						myScheduleCustomName = item.getDisplayName();
					}
				} else if(item.getIdentifier().equals("speakers")) {
					speakersCustomName = item.getDisplayName();
				} else if(item.getIdentifier().equals("aboutshow")) {
					aboutShowCustomName= item.getDisplayName();
				}else if(item.getIdentifier().equals("socialmedia")) {
						socialmediaCustomName = item.getDisplayName();
				} else if(item.getIdentifier().equals("sessions")) {
						sessionsCustomName = item.getDisplayName();
				} else if(item.getIdentifier().equals("maps")) {
					// A maps URL with no host counts as absent, and the tile then stays only if at
					// least one static map name exists.
					URI mapsURL = SettingsManager.getInstance().getMapsURL();
					if (mapsURL == null || mapsURL.getHost() == null || mapsURL.getHost().equals("")) {
						if (StaticMapsManager.getInstance().getStaticMapNames().size() == 0) {
							copyDashboardItemsList.remove(item);
						} else {
							mapsCustomName = item.getDisplayName();
						}
					} else {
						mapsCustomName = item.getDisplayName();
					}
				} else if(item.getIdentifier().equals("messages")) {
					messagesCustomName = item.getDisplayName();
				}else if (item.getIdentifier().equals("express_reg")) {
                    // The express tile is hidden only for an authenticated user without express
                    // enabled; an unauthenticated user keeps it.
                    if (!AttendeeApp.isExpressEnabled() && AttendeeApp.isUserAuthenticated()) {
                        // Kept, as removeExpressBarCodeFromList does, for addExpressBarCodeToList
                        expressBarCodeItem = item;
                        copyDashboardItemsList.remove(item);
                    }
                } else if(item.getIdentifier().equals("newproduct")) {
					if (AttendeeApp.isNPSEnabled()) {
				    	newProductCustomName = item.getDisplayName();
					} else {
						copyDashboardItemsList.remove(item);
					}
				} else if(item.getIdentifier().equals("whwc")) {
					whwcCustomName = item.getDisplayName();
				} else if(item.getIdentifier().equals("gamification")) {
					gamificationCustomName = item.getDisplayName();
				}

				// Scanning needs a camera and both exhibitor features enabled
				if (!AttendeeApp.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
						|| !settings.getBoolean("myExhibitorsEnabled", true) || !settings.getBoolean("exhibitorSearch", true)) {
					if (item.getIdentifier().equals("scan_exhibitor")) {
						copyDashboardItemsList.remove(item);
					}
				}
		}
		
		// Sorts ascending by displayOrder. Collections.sort is stable, so equal orders keep their
		// JSON order: orders 3,1,3 give 1,3,3, with the two 3s in their original order.
		Collections.sort(copyDashboardItemsList, new Comparator<DashboardItem>() {
		    @Override
		    public int compare(DashboardItem obj1, DashboardItem obj2) {	
			return obj1.getDisplayOrder() > obj2.getDisplayOrder() ? 1 : (obj1.getDisplayOrder() < obj2.getDisplayOrder() ? -1 : 0);
		    }
		});
		dashboardItemsList = copyDashboardItemsList;
		// Sent after every reorder, so listeners can redraw from the new list.
		AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.SHOWINFO_UPDATED"));
	}

	public synchronized void removeExpressBarCodeFromList() {
		// Iterates the current list and removes from a copy; every express_reg tile is removed,
		// and the last one found is the one remembered.
		List<DashboardItem> tempDashboardItemsList = new ArrayList<DashboardItem>(dashboardItemsList);
		for(DashboardItem item : dashboardItemsList) {
			if (item.getIdentifier().equals("express_reg")) {
				expressBarCodeItem = item;
				tempDashboardItemsList.remove(item);
			}			
		}
		dashboardItemsList = tempDashboardItemsList;
	}
	
	public synchronized void addExpressBarCodeToList() {
		boolean alreadyAdded = false;
		List<DashboardItem> tempDashboardItemsList = new ArrayList<DashboardItem>(dashboardItemsList);
		// Nothing is added if an express_reg tile is already present or none was ever removed.
		// Otherwise the index is displayOrder - 1 clamped to 0..size: order 5 in a 3-tile list
		// gives min(4,3)=3, an append, and order 0 gives max(0,-1)=0, the front.
		for(DashboardItem item : dashboardItemsList) {
			if (item.getIdentifier().equals("express_reg")) {
				alreadyAdded = true;
				break;
			}			
		}
		// While initialize() reloads the tiles the list can be shorter than the tile's place, so
		// it goes at the end then.
		if (expressBarCodeItem != null && !alreadyAdded)
			tempDashboardItemsList.add(Math.max(0, Math.min(expressBarCodeItem.getDisplayOrder() - 1, tempDashboardItemsList.size())), expressBarCodeItem);
		dashboardItemsList = tempDashboardItemsList;
	}

	public static String GetDashboardJSONPath() {
		SettingsManager sm = SettingsManager.getInstance();
		String[] screenNames = sm.getValidEventIds().split(",");
		// Result is the base URL, then the first valid event id, then /dashboard/dashboard.json;
		// ids E1,E2 give E1/dashboard/dashboard.json after the base.
		return sm.getResourceFetchBaseURL() + screenNames[0] + "/" + "dashboard/" + "dashboard.json";
	}
	
	public static String GetDashboardIconsPath(String entityType) {
		SettingsManager sm = SettingsManager.getInstance();
		String[] screenNames = sm.getValidEventIds().split(",");
		// Identifier maps on an hdpi screen with event id E1 gives
		// E1/dashboard/icons/android/hdpi/icon_dash_maps.png after the base.
		String samplePath = sm.getResourceFetchBaseURL() + screenNames[0] + "/" + "dashboard/" + "icons/" + "android/" + getScreenDensityPath() + 
						"icon_dash_" + entityType + ".png";
		Log.d("DashboardItemsManger", "Downloading ICON : " + samplePath );
		return samplePath;
	}
	
	/**
	 * Low and medium map to mdpi and high maps to hdpi. Xhigh and every other value, including
	 * higher and in-between densities, map to xhdpi.
	 */
	public static String getScreenDensityPath() {
		String returnString;
		switch(AttendeeApp.getContext().getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
				returnString = "mdpi/";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				returnString = "hdpi/";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				returnString = "xhdpi/";
				break;
			default:
				returnString = "xhdpi/";
		}
		
		return returnString;
	}

	/**
	 * Static, so it reflects the latest initialize anywhere in the app.
	 */
	public static boolean hasExecuted() {
		return hasExecuted;
	}

	/**
	 * Lets callers set or reset the flag outside initialize and processJSON.
	 */
	public static void setHasExecuted(boolean hasExecuted) {
		DashboardItemsManager.hasExecuted = hasExecuted;
	}
}
