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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class StaticMapsManager.
 */
public class StaticMapsManager
{
	/** Determines if the JSON file from the server or static file has been parsed already. */
	private static boolean	hasExecuted;

	/** The instance. */
	private static StaticMapsManager	instance			= new StaticMapsManager();

	/** The static map index. */
	private static int					staticMapIndex		= 0;

	/** The request queue. */
	private RequestQueue				mRequestQueue;

	/** The static maps list. */
	public List<StaticMap>				staticMapsList	= new ArrayList<StaticMap>();

	/** The static maps json. */
	JSONObject							staticMapsJson;

	/**
	 * Gets the single instance of StaticMapsManager.
	 * 
	 * @return single instance of StaticMapsManager
	 */
	public static StaticMapsManager getInstance()
	{
		return instance;
	}

	private static JSONObject loadStaticMapsList(int resourceid)
	{
		StringBuffer stringBuffer = new StringBuffer();
		InputStream inputStream = AttendeeApp.getContext().getResources().openRawResource(resourceid);

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		JSONObject staticmapsJson = null;
		String readStr;
		try
		{
			while ((readStr = reader.readLine()) != null)
			{
				stringBuffer.append(readStr);
			}
		}
		catch (IOException e)
		{
			return staticmapsJson;
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
			}
		}
		try
		{
			staticmapsJson = new JSONObject(stringBuffer.toString());
		}
		catch (JSONException e)
		{
		}
		return staticmapsJson;
	}

	/**
	 * Instantiates a new static maps manager.
	 */
	private StaticMapsManager()
	{
	}

	public void initialize()
	{
		hasExecuted = false;
		mRequestQueue = AttendeeApp.getRequestQueue();

		SettingsManager settings = SettingsManager.getInstance();
		String validEventId[] = settings.getValidEventIds().split(",");

		// send a request to get the static maps list json file
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, settings.getResourceFetchBaseURL() + validEventId[0] + "/maps/static_maps.json", null, new Response.Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response)
			{
				Log.d("V3", "----------------onResponse: " + response);
				staticMapsJson = response;
				if (staticMapsJson == null)
				{
					staticMapsJson = loadStaticMapsList(R.raw.static_maps);
				}
				if (staticMapsJson != null)
				{
					processJSON();
				}
			}
		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.w("V3", "----------------VolleyError in static maps: " + error);
				staticMapsJson = loadStaticMapsList(R.raw.static_maps);
				if (staticMapsJson != null)
				{
					processJSON();
				}
			}
		});
		mRequestQueue.add(jsObjRequest);
	}

	/**
	 * Process json.
	 */
	protected void processJSON()
	{

		JSONArray staticMaps = staticMapsJson.optJSONArray("StaticMaps");
		staticMapsList.clear();
		if (staticMaps != null)
		{
			for (int i = 0; i < staticMaps.length(); i++)
			{
				JSONObject staticmap = staticMaps.optJSONObject(i);

				String targetUrl = staticmap.optString("target");
				String name = staticmap.optString("name");
				if (targetUrl != null && name != null)
				{
					staticMapsList.add(new StaticMap(targetUrl, name));
				}
			}
		}

		hasExecuted = true;
	}

	/**
	 * Gets the static maps list.
	 * 
	 * @return the static maps list
	 */
	public List<StaticMap> getStaticMapsList()
	{
		return staticMapsList;
	}

	/**
	 * Gets the static map names.
	 * 
	 * @return the static map names
	 */
	public List<String> getStaticMapNames()
	{
		List<String> staticMapNames = new ArrayList<String>();
		for (StaticMap staticMap : staticMapsList)
		{
			staticMapNames.add(staticMap.getName());
		}

		return staticMapNames;
	}

	/**
	 * Gets the static map urls.
	 * 
	 * @return the static map urls
	 */
	public List<String> getStaticMapURLs()
	{
		List<String> staticMapURLs = new ArrayList<String>();
		for (StaticMap staticMap : staticMapsList)
		{
			staticMapURLs.add(staticMap.getTarget());
		}

		return staticMapURLs;
	}

	/**
	 * Sets the static maps list.
	 * 
	 * @param staticMapsList
	 *            the new static maps list
	 */
	public void setStaticMapsList(List<StaticMap> staticMapsList)
	{
		this.staticMapsList = staticMapsList;
	}

	/**
	 * Gets the next static map. This method caters for a looping index.
	 * 
	 * @return the next static map
	 */
	public StaticMap getNextStaticMap()
	{
		if (staticMapsList != null && staticMapsList.size() != 0)
		{
			staticMapIndex++;
			if (staticMapIndex >= staticMapsList.size())
			{
				staticMapIndex = 0;
			}
			return staticMapsList.get(staticMapIndex);
		}
		else
			return null;
	}

	/**
	 * Determines if the JSON file from the server or static file has been parsed already.
	 * 
	 * @return true, if successful
	 */
	public static boolean hasExecuted()
	{
		return hasExecuted;
	}

	/**
	 * Set the flag that determined if the JSON file from the server or static file has been parsed
	 * already.
	 */
	public static void setHasExecuted(boolean hasExecuted)
	{
		StaticMapsManager.hasExecuted = hasExecuted;
	}
}
