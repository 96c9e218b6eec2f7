/*
 * Downloads floor-map booth geometry and map images in the background. doInBackground receives the
 * stored ETag as its first parameter and compares it with the ETag the maps URL returns. On a new
 * ETag with no error, the reply is parsed, every booth, corner and join row is marked deleted, and
 * BlockDataSource is fed the JSON. Otherwise BlockDataSource reloads from the database. Either way
 * processResultData rebuilds booths from whatever JSON it gets and queues a Volley request for
 * each map image into the static bitmap cache. The ETag is saved to preferences only when
 * processing succeeds, so an unchanged map is not parsed again.
 */
package com.dranovio.attendee.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.SettingsManager;
import com.dranovio.attendee.models.Booth;
import com.dranovio.attendee.models.Booth_Corner;
import com.dranovio.attendee.models.Corner;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MapsWebAction extends AsyncTask<String, String, Boolean> {
    private static final String LOG_TAG = "MapsWebAction";
    private static boolean hasExecuted = false;
    /**
     * Static cache of decoded map images keyed by map name, filled by Volley callbacks that may
     * arrive after doInBackground has returned.
     */
    static HashMap<String, Bitmap> mapsBitmaps = new HashMap<String, Bitmap>();


    JSONObject resultData = null;

    /**
     * Set by executeMapsRequest on a non-2xx status or a network exception; it makes
     * doInBackground take the local-data branch.
     */
    private boolean errorExecuting = false;

    @Override
    protected Boolean doInBackground(String... params) {

        // Cleared at the start so hasExecuted() reads false while a refresh is in flight;
        // onPostExecute sets it again.
        hasExecuted = false;


        ResponseMessage rm = executeMapsRequest();
        Log.d(LOG_TAG,"Stored ETAG : '"+params[0]+"' Response ETAG : '"+rm.mapETAG+"'");
        // The remote data is parsed only when its ETag differs from the stored one and the request
        // did not fail. For example, with a stored ETag "abc" and a reply ETag "abc", the local
        // data is reused.
        if (!params[0].equals(rm.mapETAG)&&!errorExecuting){
            resultData = convertStreamToJSON(rm.is);
            // Old geometry is marked deleted before the new booths are created, so booths from the
            // previous map do not linger alongside the new ones.
            deleteAllBoothCorners();
            BlockDataSource.getInstance().saveData(resultData);
            processResultData(resultData, rm.mapETAG);
        }else{
            // The body was not read on this branch, so the stream is closed here; a failed request
            // may still have returned one.
            if (rm.is != null) {
                try {
                    rm.is.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Close exception", e);
                }
            }
            BlockDataSource.getInstance().saveDatafromDB();
            // The map pictures are kept in memory only, so they are fetched again (no booths to add).
            processResultData(new JSONObject(), params[0]);
        }
        // The result is always false; callers learn of completion through hasExecuted().
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground, so hasExecuted() turns true only once the
        // whole background pass is done.
        hasExecuted = true;
        super.onPostExecute(result);
    }

    public static boolean hasExecuted() {
        return hasExecuted;
    }

    public static void setHasExecuted(boolean hasExecuted) {
        MapsWebAction.hasExecuted = hasExecuted;
    }

    /**
     * Returns the body stream and the ETag. When there is no URL host, the stream is null and the
     * ETag is "". On a network error or a non-2xx status, errorExecuting is also set.
     */
    public ResponseMessage executeMapsRequest(){

        /*
         *   HTTP action
         */

        URI url = SettingsManager.getInstance().getMapsURL();
        InputStream content = null;
        Header header = null;
        String mapEtag = "";
        if (url != null && url.getHost() != null && !url.getHost().equals("")) {
            try {
                Log.d(LOG_TAG, "Executing : " + url);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(new HttpGet(url));
                // Integer division keeps the status class: 200 / 100 = 2 passes, while 304 / 100 =
                // 3 and 404 / 100 = 4 set the error flag. The ETag and body are still read
                // afterwards.
                if (response.getStatusLine().getStatusCode() / 100 != 2) {
                    errorExecuting = true;
                }
                header = response.getFirstHeader("ETag");
                content = response.getEntity().getContent();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Network exception", e);
                errorExecuting = true;
            }
        }

        if (header!=null) {
            mapEtag = header.getValue();
        }

        return new ResponseMessage(content,mapEtag);
    }

    /**
     * Reads the whole stream as UTF-8 and parses it as one JSON object; a null stream yields an
     * empty object, which processResultData treats as having no booths.
     */
    private JSONObject convertStreamToJSON(InputStream content) {
        JSONObject jsonObject;
        if (content!=null) {
            BufferedReader streamReader = null;
            StringBuilder responseStrBuilder = new StringBuilder();
            try {
                streamReader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String inputStr;
            try {
                // Lines are joined without separators, which is harmless for JSON because line
                // breaks only appear between tokens.
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The stream is closed in the finally block, so it is released even when
                    // reading fails.
                    content.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }



            jsonObject = (JSONObject) JSONValue.parse(responseStrBuilder.toString());
        }else{
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    public void processResultData(JSONObject saveData, String mapETAG){

        boolean processed = true;
        try {
            long start = System.currentTimeMillis();
            // Each top-level key is a map name, and its value is an array of exhibits. The name is
            // passed to Booth.getBooth and so ties each booth to its map.
            for (Object key : saveData.keySet()) {
                JSONArray array = (JSONArray)saveData.get(key);
                for(int i=0;i<array.size();i++) {
                    JSONObject exhibitJSON = (JSONObject)array.get(i);
                    String desc = (String)exhibitJSON.get("COMPANY");

                    String orgId = "0";
                    try{
                        orgId = (String)exhibitJSON.get("ORG_ID");
                    }catch(Exception e){}

                    String cusId = "0";
                    try{
                        cusId = (String)exhibitJSON.get("CUST_ID");
                    }catch(Exception e){}

                    String booth = "0";
                    try{
                        // BOOTH may be a JSON number or a string. A number such as 1204 becomes
                        // "1204"; a string makes the Long cast throw, and the catch reads it as a
                        // String instead.
                        Long tempBooth = (Long)exhibitJSON.get("BOOTH");
                        booth = String.valueOf(tempBooth);
                    }catch (Exception e){
                        booth = (String) exhibitJSON.get("BOOTH");
                    }

                    if (booth==null){
                        booth = "0";
                    }
                    JSONArray corners = (JSONArray)exhibitJSON.get("CORNERS");

                    // Each corner is created with its index j as its position in the outline.
                    // Booth.getBooth is called for every corner with the same arguments.
                    for(int j=0;j<corners.size();j++) {
                        JSONObject corner = (JSONObject)corners.get(j);
                        Corner.createNewCorner(ManagedObjectContext.getInstance(), j, ((Number)corner.get("X")).doubleValue(), ((Number)corner.get("Y")).doubleValue(), Booth.getBooth(ManagedObjectContext.getInstance(), booth, desc, (String)key,cusId,orgId));
                    }
                }
            }
            Log.d("JSONTEST","millis to process json: "+(System.currentTimeMillis()-start));
        } catch (Exception e) {
            e.printStackTrace();
            processed = false;
        }

        BlockDataSource blockDataSource = BlockDataSource.getInstance();
        for(String imageName: blockDataSource.getMapNames()){

            SettingsManager settings = SettingsManager.getInstance();
            String eventCodes = settings.getValidEventIds();
            String[] validEventCodes = eventCodes.split(",");
            // The URL is the resource base plus the first comma-separated valid event ID, then
            // /maps/, the name and .jpg, with spaces encoded. A map named "Hall A" ends in
            // /maps/Hall%20A.jpg.
            Request<?> newRequest =  new ImageRequest((settings.getResourceFetchBaseURL()+validEventCodes[0]+"/maps/"+imageName+".jpg").replaceAll(" ","%20"),new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // A copy of the delivered bitmap is cached under the map name, replacing any
                    // earlier image for that name.
                    mapsBitmaps.put(imageName, Bitmap.createBitmap(response));
                }
            }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            AttendeeApp.getRequestQueue().add(newRequest);
        }
        // Stored only after processing succeeds, so a later run with the same ETag takes the local-data
        // branch.
        if (processed) {
            setMapETAG(mapETAG);
        }
    }

    /**
     * Marks the Booth_Corner join rows first, then booths, then corners, as deleted in the shared
     * context.
     */
    private void deleteAllBoothCorners() {

        List<Booth> booths = ManagedObjectContext.getInstance().getAllBooths();
        List<Booth_Corner> boothCorners = ManagedObjectContext.getInstance().getAllBoothCorners();
        List<Corner> corners = ManagedObjectContext.getInstance().getAllCorners();
        for(Booth_Corner boothCorner:boothCorners){
                    ManagedObjectContext.getInstance().addDeletedObject(boothCorner);
        }

        for(Booth booth:booths){
            ManagedObjectContext.getInstance().addDeletedObject(booth);
        }

        for(Corner corner:corners){
            ManagedObjectContext.getInstance().addDeletedObject(corner);
        }
    }

    public static HashMap<String, Bitmap> getMapsBitmaps() {
        return mapsBitmaps;
    }

    /**
     * Written to the Settings preferences under MAP_ETAG; commit writes synchronously before
     * returning.
     */
    public static void setMapETAG(String mapETAG){
        SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor= settings.edit();
        editor.putString("MAP_ETAG", mapETAG);
        editor.commit();

    }

    /**
     * Carries the response body and its ETag from executeMapsRequest to doInBackground; the stream
     * is null when no request was made or it failed before reading the body.
     */
    private class ResponseMessage{

        InputStream is;
        String mapETAG;

        ResponseMessage(InputStream is,String mapETAG){
            this.is = is;
            this.mapETAG = mapETAG;
        }
    }
}
