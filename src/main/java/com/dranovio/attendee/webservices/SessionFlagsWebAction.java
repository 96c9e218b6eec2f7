/*
 * Applies per-session flag changes from the server to sessions already stored locally. Each entry
 * in "changes" is matched by "uid". For a stored session it sets mine, eligibleToAdd, dependentId
 * and, when parseable, cost, then marks the record dirty; one save covers all entries. A non-empty
 * change list also triggers the ACTION_MULTIPLE_EVENTS_ADDED broadcast, and afterwards the update
 * ID is stored and hasExecuted is set before SESSIONS_UPDATED is sent.
 */
package com.dranovio.attendee.webservices;

import android.content.Intent;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SessionFlagsWebAction extends AuthenticatedWebAction {

    private static boolean hasExecuted;

    public static boolean hasExecuted() {
        return SessionFlagsWebAction.hasExecuted;
    }

    private static final class JSON {
        public static final String CHANGES = "changes";
        public static final String UPDATE_ID = "updateId";
    }

    public SessionFlagsWebAction() {
        super();
        setAction("sessionFlags.jsp");
        setLastUpdateId(savedLastUpdateId());
        hasExecuted = false;
    }

    @Override
    public void setResultsData(Object resultsData) {

        JSONObject results = (JSONObject) resultsData;
        JSONArray changes = (JSONArray) results.get(JSON.CHANGES);
        JSONObject u;
        String cost, uid;
        double value;
        boolean eligibleToAdd;
        if (changes != null && changes.size() > 0) {
            ManagedObjectContext mContext = ManagedObjectContext.getInstance();
            for (int i = 0; i < changes.size(); i++) {
                u = (JSONObject) changes.get(i);
                uid = (String) u.get("uid");
                // Changes for UIDs with no stored session are ignored, so no new sessions are
                // created here.
                if (Session.exists(mContext, uid) == true) {
                    Session session = Session.getSession(mContext, uid);
                    session.setMine(((Boolean) u.get("mine")));
                    eligibleToAdd = false;
                    // A missing eligibleToAdd value counts as false.
                    if (((Boolean) u.get("eligibleToAdd")) != null) {
                        eligibleToAdd = ((Boolean) u.get("eligibleToAdd"));
                    }
                    session.setEligibleToAdd(eligibleToAdd);
                    session.setDependentId(((String) u.get("dependentId")));
                    cost = (String) u.get("cost");
                    if (cost != null) {
                        try {
                            // A cost such as "12.50" becomes 12.5. "NaN" parses but is discarded,
                            // and unparseable text keeps the previous cost.
                            value = Double.parseDouble(cost);
                            if (!Double.isNaN(value)) {
                                session.setCost(value);
                            }
                        } catch (NumberFormatException nfe) {
                            // leave the cost unchanged
                        }
                    }
                    session.setRecordDirty(true);
                }
            }
            mContext.save();

            Log.e("V3", "########################## Trigger ACTION_MULTIPLE_EVENTS_ADDED from SessionFlags!!");
            Intent intent = new Intent("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED");
            AttendeeApp.getContext().sendBroadcast(intent);
        }

        try {
            // The update ID is cast to String. Any other type throws inside the try, gets logged,
            // and leaves the saved ID as it was.
            setLastUpdateId((String) results.get(JSON.UPDATE_ID));
            saveLastUpdateId();
        } catch (Exception e) {
            Log.e("V3", "check out the type of lastUpdateId in: " + SessionFlagsWebAction.class.getSimpleName());
        }

        hasExecuted = true;
        AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.SESSIONS_UPDATED"));
    }

}
