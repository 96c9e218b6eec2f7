/*
 * Replaces the locally stored session filters with the server's full list and links sessions to
 * their filter values. setResultsData first deletes every stored SessionsFilterCriteria and
 * SessionsFilterCriteriaValue. It then rebuilds each criterion from "filters", each of its values
 * from "values", and joins each value to the sessions named in its "options". The action sends the
 * saved update ID and stores the new one afterwards, and its static hasExecuted flag is cleared by
 * the constructor and set before SESSION_FILTERS_UPDATED is broadcast.
 */
package com.dranovio.attendee.webservices;

import android.content.Intent;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session;
import com.dranovio.attendee.models.SessionsFilterCriteria;
import com.dranovio.attendee.models.SessionsFilterCriteriaValue;
import com.dranovio.attendee.models.SessionsFilterCriteria_SessionsFilterCriteriaValue;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SessionFiltersWebAction extends NativeWebAction {
    private static boolean hasExecuted;

    public SessionFiltersWebAction() {
        super();
        setAction("sessionFilters.jsp");
        setLastUpdateId(this.savedLastUpdateId());
        setHasExecuted(false);
    }


    public static boolean hasExecuted() {
        return hasExecuted;
    }

    public static void setHasExecuted(boolean hasExecuted) {
        SessionFiltersWebAction.hasExecuted = hasExecuted;
    }

    @Override
    public void setResultsData(Object resultsData) {
        Session session;
        JSONObject results = (JSONObject) resultsData;
        // results is cast and used without a null check, so the data must be a JSONObject. When
        // "filters" is absent, the stored filters are left unchanged and only the update-ID step
        // runs.
        JSONArray filters = (JSONArray) results.get("filters");
        JSONObject theCriteria;
        JSONObject theValue;
        if (filters != null) {
            ManagedObjectContext mContext = ManagedObjectContext.getInstance();
            List<SessionsFilterCriteria> allCrits = mContext.getListForType(SessionsFilterCriteria.class);
            List<SessionsFilterCriteriaValue> allCritValues = mContext.getListForType(SessionsFilterCriteriaValue.class);
            SessionsFilterCriteria sessionFitlerCriteria;
            SessionsFilterCriteriaValue sessionFitlerCriteriaValue;
            SessionsFilterCriteria_SessionsFilterCriteriaValue crit_value;
            JSONArray values;
            JSONArray opdids;
            // delete old criteria, from the end: each delete takes the object out of this live list
            int i, j, k;
            for (i = allCrits.size() - 1; i >= 0; i--) {
                mContext.deleteObject(allCrits.get(i));
            }
            // delete old crit values
            for (i = allCritValues.size() - 1; i >= 0; i--) {
                mContext.deleteObject(allCritValues.get(i));
            }
            mContext.save();
            // add new criteria
            for (i = 0; i < filters.size(); i++) {
                // outer array, the criteria
                theCriteria = (JSONObject) filters.get(i);
                sessionFitlerCriteria = SessionsFilterCriteria.getSessionsFilterCriteria(mContext, (String) theCriteria.get("id"));
                sessionFitlerCriteria.setName((String) theCriteria.get("desc"));
                sessionFitlerCriteria.setSequence((String) theCriteria.get("seq_num"));
                // add each value
                values = (JSONArray) theCriteria.get("values");
                for (j = 0; j < values.size(); j++) {

                    theValue = (JSONObject) values.get(j);
                    // Values are looked up by trimmed name, so two criteria offering "Keynote"
                    // share one value object, while the stored name keeps the untrimmed text.
                    sessionFitlerCriteriaValue = SessionsFilterCriteriaValue.getSessionsFilterCriteriaValue(mContext, ((String) theValue.get("name")).trim());
                    sessionFitlerCriteriaValue.setName((String) theValue.get("name"));
                    mContext.save();

                    // addValues returns the join record between this criterion and this value;
                    // that record, not the bare value, is what each session receives.
                    crit_value = sessionFitlerCriteria.addValues(sessionFitlerCriteriaValue);
                    mContext.save();

                    // add opdids
                    opdids = (JSONArray) theValue.get("options");
                    for (k = 0; k < opdids.size(); k++) {
                        // get this opdid
                        session = mContext.findSessionByUID(((String) opdids.get(k)).trim());
                        // An option ID that names no stored session gives a null session here; the
                        // resulting NullPointerException is caught and that ID is skipped.
                        try {
                            session.addFilterCriteriaAndValue(crit_value);
                        } catch (NullPointerException npe) {
                            continue;
                        }
                    }

                }
            }

            mContext.save();

        }
        // A missing "updateId" gives null, which setLastUpdateId ignores, so the ID loaded in the
        // constructor is saved again.
        Long updateId = (Long) results.get("updateId");
        String lastUpdateTime = updateId != null ? String.valueOf(updateId) : null;
        setLastUpdateId(lastUpdateTime);

        saveLastUpdateId();
        hasExecuted = true;
        AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.SESSION_FILTERS_UPDATED"));
    }

}
