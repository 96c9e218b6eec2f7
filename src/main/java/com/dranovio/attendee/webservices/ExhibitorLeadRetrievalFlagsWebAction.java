/*
 * Marks each exhibitor whose uid appears in the orderHolders response as having purchased lead
 * retrieval, then stores the new updateId and saves the context.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExhibitorLeadRetrievalFlagsWebAction extends AuthenticatedWebAction {

    public ExhibitorLeadRetrievalFlagsWebAction() {
        super();
        setAction("exhLeadRetrievalTracking.jsp");
        setLastUpdateId(savedLastUpdateId());
    }

    @Override
    public void setResultsData(Object resultsData) {
        JSONObject results = (JSONObject)resultsData;
        ManagedObjectContext context = ManagedObjectContext.getInstance();
        JSONArray orderHolders = (JSONArray)results.get("orderHolders");
        if (orderHolders != null) {
            for (int i = 0; i < orderHolders.size(); i++) {
                // Each entry is a comma-separated uid list, so "E1,E2" marks two exhibitors. Flags
                // are only ever set to true here, never cleared.
                String[] uidArray = ((String)orderHolders.get(i)).split("\\,");
                for(int j = 0; j < uidArray.length; j++)
                {
                    Exhibitor exhibitor = Exhibitor.getExhibitor(context, uidArray[j]);
                    exhibitor.setPurchasedLeadRetrieval(true);
                    exhibitor.setRecordDirty(true);
                }
            }
        }
        // Here updateId must be present, because a missing value makes toString throw before the
        // id and the context are saved.
        setLastUpdateId(((Long)results.get("updateId")).toString());
        saveLastUpdateId();
        context.save();

    }
}
