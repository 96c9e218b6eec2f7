/*
 * Loads the event's social media entries into one shared list. initialize picks a JSON file name
 * from the configured show codes or event ids and fetches it with Volley; if the request fails it
 * falls back to the bundled raw resource instead. processJSON turns each array element into a
 * SocialMedia with a bundled icon and a server icon URL, appends it to the public list and sorts
 * the list by name. The list fills only after the asynchronous callback, so it stays empty until
 * then, and each processed response appends without clearing earlier entries.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.res.Resources;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialManager {

	/**
	 * Created eagerly; with the constructor private, getInstance is the only way to reach it.
	 */
	private static SocialManager instance = new SocialManager();
	private RequestQueue mRequestQueue;
	private Context context;
	private JSONObject socialJsonObj = null;
	/**
	 * Read directly by SocialMediaActivity, which holds this same list object rather than a copy,
	 * so later additions appear there too.
	 */
	public List<SocialMedia> socialMediaList = new ArrayList<SocialMedia>();	

	private SocialManager() {

	}

	public static SocialManager getInstance() {
		return instance;
	}
	
	/**
	 * Joins the resource's lines with no separators and parses the result as one JSON object; a
	 * read or parse failure returns null instead of throwing.
	 */
	private static JSONObject getSocialMediaList(int resourceId) {
    	StringBuffer sb = new StringBuffer();
		Resources resources = AttendeeApp.getContext().getResources();
		InputStream inputStream  = resources.openRawResource(resourceId);        
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String temp;
		
		JSONObject socialMediaList= null;
		
		try {
			while((temp = bufferedReader.readLine()) != null ){
				sb.append(temp);				
			}
			
			socialMediaList = new JSONObject(sb.toString());
			
		} catch (IOException e) {
		    return null;
		} catch (JSONException e) {
			return null;
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
			}
		}
		
		return socialMediaList;
    }
	
	/**
	 * Must run before the list is read; context is stored here and later used by
	 * loadSocialImageFromAsset.
	 */
	public void initialize(){
		
		context = AttendeeApp.getContext();
		mRequestQueue = AttendeeApp.getRequestQueue();
		
		SettingsManager settings = SettingsManager.getInstance();
		
		String showCodes = settings.getValidShowCodes();
		String evnetId = settings.getValidEventIds();
		String[] showCodesList = null;
		String[] eventidsLIst = null;
		
		if(showCodes!=null)
			showCodesList = showCodes.split(",");
				
		eventidsLIst = evnetId.split(",");
				
		String FileName = "";
		// Example: show codes "A,B" give socialmedia_B.json; a single or absent show code with
		// event ids "12,34" gives socialmedia_12.json; otherwise plain socialmedia.json.
		if (showCodesList!=null && showCodesList.length > 1){
			FileName = "socialmedia.json";
			FileName = FileName.replace(".json","");
			FileName += "_" + showCodesList[1] + ".json";
		} else if (eventidsLIst.length > 1) {
			FileName = "socialmedia.json";
			FileName = FileName.replace(".json","");
			FileName += "_" + eventidsLIst[0] + ".json";
		} else {
			FileName = "socialmedia.json";
		}
	
		// The first event id is always the folder, e.g. base +
		// "12/socialmedia/socialmedia_12.json".
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, settings.getResourceFetchBaseURL() + eventidsLIst[0] + "/socialmedia/" + FileName, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				socialJsonObj = response;
				if(socialJsonObj!=null && (SocialManager.this.socialJsonObj)==null )
					SocialManager.this.socialJsonObj = SocialManager.getSocialMediaList(R.raw.socialmedia);
				
				if(SocialManager.this.socialJsonObj != null){
					processJSON();
				}
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("V3", "----------------VolleyError: " + error);
	
				// Any Volley error falls back to R.raw.socialmedia; if that also fails to parse,
				// nothing is added to the list.
				SocialManager.this.socialJsonObj = SocialManager.getSocialMediaList(R.raw.socialmedia); 
				
				if(SocialManager.this.socialJsonObj != null){
					processJSON();
				}
			}
		});
	
		// Returns at once; the list is filled later on the callback.
		mRequestQueue.add(jsObjRequest);
	}
	
	/**
	 * A missing or non-array "SocialMedia" key leaves the list unchanged.
	 */
	protected void processJSON() {
		
		JSONArray socialJsonArray = socialJsonObj.optJSONArray("SocialMedia");		
		
		if(socialJsonArray !=null ){
			
			SettingsManager settings = SettingsManager.getInstance();
			String eventidString = settings.getValidEventIds();
				
			String[] eventidsLIst = eventidString.split(",");
			
			
			for(int i=0; i< socialJsonArray.length(); i++ ){
				SocialMedia socialObj = null;

				JSONObject eachSocial = socialJsonArray.optJSONObject(i);
				
				// optString gives "" for a missing name; showcode defaults to null and eventid to
				// 0, both meaning "not set".
				String name = eachSocial.optString("name");
				String url = eachSocial.optString("url");
				String showCode = eachSocial.optString("showcode", null);
				int eventId = eachSocial.optInt("eventid", 0);
				
				// showcode wins over eventid, which wins over neither. Example: name "twitter",
				// showcode "B" gives asset icon_twitter_B.png and URL base +
				// "12/socialmedia/icon_twitter_B.png".
				if(showCode!=null){
					Bitmap bitmapImage = loadSocialImageFromAsset("icon_" + name + "_" + showCode + ".png");
					socialObj = new SocialMedia(name, url, showCode, bitmapImage,settings.getResourceFetchBaseURL() + eventidsLIst[0] + "/socialmedia/" + "icon_"+ name + "_" + showCode +".png");
				} else if(eventId!=0){
					Bitmap bitmapImage = loadSocialImageFromAsset("icon_" + name + "_" + eventId + ".png");
					socialObj = new SocialMedia(name, url, eventId, bitmapImage, settings.getResourceFetchBaseURL() + eventidsLIst[0] + "/socialmedia/" + "icon_"+ name + "_" + eventId +".png");					
				} else{
					Bitmap bitmapImage = loadSocialImageFromAsset("icon_" + name + ".png");
					socialObj = new SocialMedia(name, url,bitmapImage ,settings.getResourceFetchBaseURL() + eventidsLIst[0] + "/socialmedia/" + "icon_" + name + ".png");
				}
				
				socialMediaList.add(socialObj);
				
			}
			//Sort alphabetically
			
			Collections.sort(socialMediaList,new Comparator<SocialMedia>() {
				
				@Override
				public int compare(SocialMedia data1, SocialMedia data2){										
					// String.compareTo is case-sensitive, so names starting uppercase sort before
					// lowercase ones.
					return data1.getName().compareTo(data2.getName());
				}
			});
					
		}		
		
	}

	/**
	 * Returns null when the asset is missing or cannot be decoded; the stream is closed after
	 * decoding either way.
	 */
	private Bitmap loadSocialImageFromAsset(String imageFileName) {
		 
		Bitmap bitmap = null;
		InputStream is;
		
		try {
	        is = context.getAssets().open(imageFileName);
	    }
	    catch (IOException e) {
	    	 Log.i("V3", "###Image couldnt be found");
	        return null;
	    }
	 
	    bitmap = BitmapFactory.decodeStream(is);
	    try {
	        is.close();
	    } catch (IOException e) {
	    }
	 
	    if (bitmap == null) {
	        Log.i("V3", "###Image couldnt be decoded");
	    }
	 
	    return bitmap;
	}

	/**
	 * Reports 0 for a null or empty list.
	 */
	public int getSocialMediaCount() {
		return (socialMediaList ==null || socialMediaList.size() == 0) ? 0 : socialMediaList.size();
	}


}
