/*
 * Fetches lists of extra dashboard entries, each a name and a target, over Volley and keeps them
 * in one in-memory map on a singleton. initialize requests a remote JSON file. On success, or
 * through a bundled raw resource when the request fails, processJSON reads the array stored under
 * the identifier and puts the result in the map. An entry whose target ends in .json starts
 * another download whose list is stored under the entry's name, so nested lists arrive later and
 * the map can be incomplete when it is read.
 */
package com.dranovio.attendee;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardAdditionalItemDownloadManager {
	
	private static DashboardAdditionalItemDownloadManager instance = new DashboardAdditionalItemDownloadManager();
	
	private RequestQueue mRequestQueue;

	/*Additional info JSON object*/
	JSONObject additionalItemJson;
	
	/**
	 * Maps an identifier, or a nested entry's name, to its parsed list; put replaces any earlier
	 * list stored under the same key.
	 */
	public Map<String, ArrayList<DashboardAdditionalItem>> additionalItemsJSONMap = new HashMap<String, ArrayList<DashboardAdditionalItem>>();
	
	public static DashboardAdditionalItemDownloadManager getInstance() {
		return instance;
	}
	
	/**
	 * Joins the lines without separators and parses the result. An id of 0, which getIdentifier
	 * returns when no resource matches, gives null, and so does a read error or invalid JSON.
	 */
	private static JSONObject loadAdditionalJSON(int id) {
	    JSONObject returnObject = null;
        if (id != 0) {
            StringBuffer dataBuilder = new StringBuffer();
            String line;
            InputStream is = AttendeeApp.getContext().getResources().openRawResource(id);
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            try {
                while ((line = rd.readLine()) != null) {
                    dataBuilder.append(line);
                }
            } catch (IOException e) {
                return returnObject;
            } finally {
                try {
                    rd.close();
                } catch (IOException e) {
                }
            }
            try {
                returnObject = new JSONObject(dataBuilder.toString());
            } catch (JSONException e) {

            }
        }
        return returnObject;
	}
	
	private DashboardAdditionalItemDownloadManager() {}

	public void initialize(final String identifier) {
		this.mRequestQueue = AttendeeApp.getRequestQueue();
		final String packageName = AttendeeApp.getContext().getResources().getResourcePackageName(R.id.used_for_package_name_retrieval);
	    if (AttendeeApp.getRequestQueue().getCache() != null) {
			// The cached copy is dropped only when the device is online, which sends the GET to
			// the network; when offline, the cached response may still be served.
			if (AttendeeApp.getRequestQueue().getCache().get(GetDashboardAdditionJSONPath(identifier)) != null && AttendeeApp.isConnected()) {
				AttendeeApp.getRequestQueue().getCache().remove(GetDashboardAdditionJSONPath(identifier));
			}
	    }
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, GetDashboardAdditionJSONPath(identifier), null, 
			new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
			additionalItemJson = response;
			// The fallback is the bundled raw resource named exactly as the identifier, so
			// identifier docs reads raw resource docs.
			if (additionalItemJson == null) {
			    additionalItemJson = loadAdditionalJSON(AttendeeApp.getContext().getResources().getIdentifier(identifier, "raw", packageName));
			}
			if (additionalItemJson != null) {
                processJSON(identifier);
			}    
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
				additionalItemJson = loadAdditionalJSON(AttendeeApp.getContext().getResources().getIdentifier(identifier,"raw", packageName));
				if (additionalItemJson != null) {
					processJSON(identifier);
				}
		    }
		});
		mRequestQueue.add(jsObjRequest);
	}

	/**
	 * Downloads jsonFileName but stores the parsed list under identifier. The bundled fallback is
	 * the file name without .json, so target guides.json falls back to raw resource guides.
	 */
	public void initialize(final String identifier, final String jsonFileName) {
		this.mRequestQueue = AttendeeApp.getRequestQueue();
		final String packageName = AttendeeApp.getContext().getResources().getResourcePackageName(R.id.used_for_package_name_retrieval);
		if (AttendeeApp.getRequestQueue().getCache() != null) {
			// Unlike the one-argument form, this drops the cached copy whether or not the device
			// is online.
			if (AttendeeApp.getRequestQueue().getCache().get(GetAdditionalItemJSONPath(jsonFileName)) != null) {
				AttendeeApp.getRequestQueue().getCache().remove(GetAdditionalItemJSONPath(jsonFileName));
			}
		}
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, GetAdditionalItemJSONPath(jsonFileName), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("DashboardAdditionalItemDownloadManager", "onResponse: " + response);
						additionalItemJson = response;
						if (additionalItemJson == null) {
							additionalItemJson = loadAdditionalJSON(AttendeeApp.getContext().getResources().getIdentifier(jsonFileName.replace(".json",""), "raw", packageName));
						}
						if (additionalItemJson != null) {
					processJSON(identifier);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.w("DashboardAdditionalItemDownloadManager","VolleyError in PDFDownloadManager: "+error);
						Log.d("DashboardAdditionalItemDownloadManager","Loading local json : " + identifier + ".json");
				additionalItemJson = loadAdditionalJSON(AttendeeApp.getContext().getResources().getIdentifier(jsonFileName.replace(".json",""),"raw", packageName));
				if (additionalItemJson != null) {
					processJSON(identifier);
				}
			}
		});
		mRequestQueue.add(jsObjRequest);
	}
	
	protected void processJSON(String identifier) {
		ArrayList<DashboardAdditionalItem> additionalDashboardItem = new ArrayList<DashboardAdditionalItem>();
		// Reads the array whose key equals identifier. A missing key still stores an empty list,
		// which replaces any earlier one.
		JSONArray items = additionalItemJson.optJSONArray(identifier);
		if (items != null) {
			for(int i=0;i<items.length();i++) {
				JSONObject obj = items.optJSONObject(i);
				// optString returns an empty string for a missing key, so entries without target
				// or name are still added, with empty values.
				String target = obj.optString("target");
				String name = obj.optString("name");

				if(target!=null && name!=null) {
					// Targets pointing at another JSON file are loaded as a nested list under the item's name
					if (target.endsWith(".json")){
						DashboardAdditionalItemDownloadManager.getInstance().initialize(name,target);
					}

					DashboardAdditionalItem dashboardAdditionalItem = new DashboardAdditionalItem(target,name);
					additionalDashboardItem.add(dashboardAdditionalItem);
				}
			}
		}
		additionalItemsJSONMap.put(identifier, additionalDashboardItem);
	}
	 
	/**
	 * Returns null, not an empty list, until something has been stored for the identifier.
	 */
	public List<DashboardAdditionalItem> getAdditionalItemsJSONMap(String identifier){
		return additionalItemsJSONMap.get(identifier);
	}
	
	public List<String> getListItemLabels(String identifier) {
		List<String> listItem = new ArrayList<String>();
		try {
		    // For an unknown identifier, get returns null and the loop throws; the catch turns
		    // that into an empty result.
		    for (DashboardAdditionalItem p : additionalItemsJSONMap.get(identifier)) {
				listItem.add(p.getName());
		    }
		}
		catch(Exception e){
			
		}
		return listItem;
	}
	
	public List<String> getListItemURLs(String identifier) {
		List<String> listItem = new ArrayList<String>();
		try {
		    for (DashboardAdditionalItem p : additionalItemsJSONMap.get(identifier)) {
				listItem.add(p.getTarget());
		    }
		}
		catch(Exception e){
			
		}
		return listItem;
	}

	/**
	 * Stores a ready-made list, for entries that point straight at a url; a later processJSON for
	 * the same key replaces it.
	 */
	public void setDashboardItemsList(String identifier,  ArrayList<DashboardAdditionalItem> dashboardItemsList){
		additionalItemsJSONMap.put(identifier,dashboardItemsList);
	}
	
	private static int itemIndex = 0;
	/**
	 * A single static index serves every identifier and is advanced before each read. From 0, a
	 * 3-item list yields elements 1, 2, 0. A 1-item list always yields element 0, since 1 wraps to
	 * 0. An unknown or empty list returns null and leaves the index unchanged.
	 */
	public DashboardAdditionalItem getNextItem(String identifier) {
		DashboardAdditionalItem item = null;
		if (additionalItemsJSONMap != null && additionalItemsJSONMap.get(identifier) != null && additionalItemsJSONMap.get(identifier).size()!=0) {
			itemIndex++;
			if(itemIndex >= additionalItemsJSONMap.get(identifier).size())
				itemIndex = 0;
			item =  additionalItemsJSONMap.get(identifier).get(itemIndex);
		}

		return item;
	}
	
	/**
	 * Result is the base URL, then the first of the comma-separated valid event ids, then
	 * /additional_items/<identifier>.json; ids E1,E2 and identifier docs give
	 * E1/additional_items/docs.json after the base.
	 */
	public static String GetDashboardAdditionJSONPath(String identifier) {
		SettingsManager sm = SettingsManager.getInstance();
		String[] screenNames = sm.getValidEventIds().split(",");
		return sm.getResourceFetchBaseURL() + screenNames[0] + "/additional_items/"+identifier+".json";
	}
	
	/**
	 * Appends the file name as given, so it must already carry its extension.
	 */
	public static String GetAdditionalItemJSONPath(String jsonfile) {
		SettingsManager sm = SettingsManager.getInstance();
		String[] screenNames = sm.getValidEventIds().split(",");
		return sm.getResourceFetchBaseURL() + screenNames[0] + "/additional_items/"+""+jsonfile;
	}
}
