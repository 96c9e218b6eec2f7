/*
 * Downloads images through a Volley request queue and keeps each decoded bitmap in a static map
 * under a name the caller supplies. A static counter tracks outstanding downloads:
 * addBitmapRequest raises it before queuing, and each success or error callback lowers it, setting
 * the completed flag when it reaches zero. Callers poll isRequestedCompleted and then read
 * getIconBitmaps. Nothing here sets the flag back to false except setRequestedCompleted.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dranovio.attendee.AttendeeApp;

import java.util.HashMap;

public class BitmapRequestManager {

    private static BitmapRequestManager instance = null;
    private String DEBUGTAG = "BitmapRequestManager";
    static HashMap<String, Bitmap> iconBitmaps = new HashMap<String, Bitmap>();
    private static int itemsInQueue = 0;
    private static boolean requestedCompleted = false;
    
    private RequestQueue rq;

    public static BitmapRequestManager getInstance() {
        if (instance == null) {
            instance = new BitmapRequestManager();
        }
        return instance;
    }

    public void setInstance(BitmapRequestManager brq) {
        instance = brq;
    }

    /**
     * The queue comes from AttendeeApp when the object is built. setRq can replace it for sending,
     * but cache clearing in addBitmapRequest always uses AttendeeApp's queue.
     */
    public BitmapRequestManager() {
        rq = AttendeeApp.getRequestQueue();
    }

    public static int getItemsInQueue() {
        return itemsInQueue;
    }

    public static void setItemsInQueue(int num) {
        itemsInQueue = num;
    }

    public static boolean isRequestedCompleted() {
        return requestedCompleted;
    }
    
    public static void setRequestedCompleted(boolean value){
        requestedCompleted = value;
    }

    public static HashMap<String, Bitmap> getIconBitmaps() {
        return iconBitmaps;
    }

    public RequestQueue getRq() {
        if (rq == null) {
            throw new IllegalStateException("RequestQueue not initialised");
        }
        return rq;
    }

    public void setRq(RequestQueue rq) {
        this.rq = rq;
    }

    // Queues a download of the image at url and stores the result under name
    public void addBitmapRequest(final String name, final String url, final boolean clearCache) {
        // A null or empty url queues nothing and leaves the counter unchanged, so it cannot hold
        // the completed flag back.
        if (!TextUtils.isEmpty(url)) {
            // The cached copy is dropped only when the device is connected, so an offline device
            // keeps the image it already has.
            if (clearCache) {
                if(AttendeeApp.isConnected()) {
                    if (AttendeeApp.getRequestQueue().getCache() != null) {
                        if (AttendeeApp.getRequestQueue().getCache().get(url) != null) {
                            Log.w(DEBUGTAG, "Clearing Cache :" + url);
                            AttendeeApp.getRequestQueue().getCache().remove(url);
                        }
                    }
                }
            }
            try {
                Log.d(DEBUGTAG, "Adding item :" + itemsInQueue + ": " + url);
                // The counter is raised before the request is added, so it already includes this
                // download by the time either callback lowers it.
                itemsInQueue++;

                // Width and height 0 are passed to ImageRequest, so Volley decodes at full size.
                // On success a copy of the bitmap is stored, and a later download under the same
                // name overwrites it.
                ImageRequest bitmapRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {

                    @Override
                    public void onResponse(final Bitmap response) {
                        itemsInQueue--;
                        Log.d(DEBUGTAG, "Image Download Success. ITEMSINQUEUE : " + itemsInQueue);
                        iconBitmaps.put(name, Bitmap.createBitmap(response));
                        
                        if (itemsInQueue == 0) {
                            requestedCompleted = true;
                        }
                    }

                }, 0, 0, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // A failure still lowers the counter, so a batch with failed downloads can
                        // still complete; the name simply has no entry in iconBitmaps.
                        itemsInQueue--;
                        Log.e(DEBUGTAG, "Image Download Failed. ITEMSINQUEUE : " + itemsInQueue);
                        if (itemsInQueue == 0) {
                            requestedCompleted = true;
                        }
                    }
                });
                rq.add(bitmapRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
