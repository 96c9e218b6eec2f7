package com.dranovio.attendee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * The Class SponsorsManager.
 */
public class SponsorsManager
{

	/** The instance. */
	private static SponsorsManager		instance	= new SponsorsManager();

	/** The application's context. */
	private Context						context;

	/** The request queue. */
	private RequestQueue				mRequestQueue;

	/** The sponsor JSON obj. */
	private JSONObject					sponsorJsonObj	= null;

	/** The sponsors list. */
	public List<Sponsor>				sponsorsList	= new ArrayList<Sponsor>();

	/** The sponsor index. */
	private static int					sponsorIndex	= 0;

	/** Determines if the JSON file from the server has been parsed already. */
	private static boolean				hasExecuted;


	/**
	 * Gets the single instance of SponsorsManager.
	 * 
	 * @return single instance of SponsorsManager
	 */
	public static SponsorsManager getInstance()
	{
		return instance;
	}

	/**
	 * Instantiates a new sponsors manager.
	 */
	private SponsorsManager()
	{
	}

	private static JSONObject loadSponsorsList(int resourceid)
	{
		StringBuffer stringBuffer = new StringBuffer();
		InputStream inputStream = AttendeeApp.getContext().getResources().openRawResource(resourceid);

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		JSONObject sponsorsJson = null;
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
			return sponsorsJson;
		}
		try
		{
			sponsorsJson = new JSONObject(stringBuffer.toString());
		}
		catch (JSONException e)
		{
		}
		return sponsorsJson;
	}

	public void initialize()
	{
		hasExecuted = false;
		context = AttendeeApp.getContext();
		mRequestQueue = AttendeeApp.getRequestQueue();
		// send a request to get the sponsors list json file
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, SponsorsManager.GetSponsorJSONPath(), null, new Response.Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response)
			{
				sponsorJsonObj = response;
				if (sponsorJsonObj != null)
				{
					processJSON();
				}
			}
		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.d("V3", "----------------VolleyError: " + error);
			}
		});
		mRequestQueue.add(jsObjRequest);
	}

	/**
	 * Process json.
	 */
	protected void processJSON()
	{

		JSONArray sponsors = sponsorJsonObj.optJSONArray("Sponsors");
		SettingsManager settings = SettingsManager.getInstance();
		String validEventId[] = settings.getValidEventIds().split(",");
		sponsorsList.clear();
		if (sponsors != null)
		{
			for (int i = 0; i < sponsors.length(); i++)
			{
				JSONObject sponsor = sponsors.optJSONObject(i);

				String targetUrl = sponsor.optString("target");
				String img = sponsor.optString("image");
				String adType = sponsor.optString("adtype");
				if (targetUrl != null && img != null)
				{
					Bitmap bitmap = loadSponsorImageFromAsset(img);
					sponsorsList.add(new Sponsor(targetUrl, adType, bitmap, settings.getResourceFetchBaseURL() + validEventId[0] + "/sponsors/" + img));
				}
			}
		}
		hasExecuted = true;
	}

	/**
	 * Load sponsor image from asset.
	 * 
	 * @param imgName
	 *            the img name
	 * @return the bitmap
	 */
	private Bitmap loadSponsorImageFromAsset(String imgName)
	{
		Bitmap bitmap = null;
		InputStream inStream;
		try
		{
			inStream = context.getAssets().open(imgName);
		}
		catch (IOException e)
		{
			Log.i("V3", "###Image couldnt be found");
			return null;
		}
		bitmap = decodeFile(inStream);
		try
		{
			inStream.close();
		}
		catch (IOException e)
		{
		}
		if (bitmap == null)
		{
			Log.i("V3", "###Image couldnt be decoded");
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Decodes image and scales it to reduce memory consumption.
	 * 
	 * @param f
	 *            the image stream
	 * @return the bitmap
	 */
	private Bitmap decodeFile(InputStream f)
	{
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		f.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(f, null, o);
		try
		{
			f.reset();
		}
		catch (IOException e)
		{
			return null;
		}

		// The new size we want to scale to
		final int REQUIRED_SIZE = 50;

		// Find the correct scale value. It should be the power of 2.
		int scale = 1;
		while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
			scale *= 2;

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeStream(f, null, o2);
	}

	/**
	 * Gets the sponsor count.
	 * 
	 * @return the sponsor count
	 */
	public int getSponsorCount()
	{
		return (sponsorsList == null || sponsorsList.size() == 0) ? 0 : sponsorsList.size();
	}

	/**
	 * Gets the next sponsor. This method caters for a looping index.
	 * 
	 * @return the next sponsor
	 */
	public Sponsor getNextSponsor()
	{
		if (sponsorsList != null && sponsorsList.size() != 0)
		{
			sponsorIndex++;
			if (sponsorIndex >= sponsorsList.size())
			{
				sponsorIndex = 0;
			}
			return sponsorsList.get(sponsorIndex);
		}
		else
			return null;
	}

	public static String GetSponsorJSONPath()
	{
		SettingsManager settings = SettingsManager.getInstance();
		String validEventId[] = settings.getValidEventIds().split(",");
		return (settings.getResourceFetchBaseURL() + validEventId[0] + "/sponsors/" + "sponsors.json");

	}

	/**
	 * Determines if the JSON file from the server has been parsed already.
	 * 
	 * @return true, if successful
	 */
	public static boolean hasExecuted()
	{
		return hasExecuted;
	}

	/**
	 * Set the flag that determined if the JSON file from the server has been parsed
	 * already.
	 */
	public static void setHasExecuted(boolean hasExecuted)
	{
		SponsorsManager.hasExecuted = hasExecuted;
	}
}
