/*
 * Records which exhibitors the user visited, from the server's list since the last saved update
 * ID. Each visit keeps only the latest date on the exhibitor and marks it with a contact request.
 * An exhibitor with no match type gets "S". The update ID is always stored, but the context is
 * saved only when at least one visit arrived.
 */
package com.dranovio.attendee.webservices;

import android.text.TextUtils;

import com.dranovio.attendee.AttendeeCalendar;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExhibitorVisitsWebAction extends AuthenticatedWebAction {

    public ExhibitorVisitsWebAction() {
        this.setAction("exhibitorVisits.jsp");
        this.setLastUpdateId(this.savedLastUpdateId());
    }

    @Override
    public void setResultsData(Object resultsData) {
        JSONObject results = (JSONObject) resultsData;
        ManagedObjectContext context = ManagedObjectContext.getInstance();

        JSONArray visits = (JSONArray) results.get("visits");
        if (visits != null) {
            for (int i = 0; i < visits.size(); i++) {
                JSONObject visit = (JSONObject) visits.get(i);
                // Visits identify the exhibitor under id, not uid as the other feeds do.
                String uid = (String) visit.get("id");

                Exhibitor exhibitor = Exhibitor.getExhibitor(context, uid);
                Long visitMillis = (Long) visit.get("date");
                if (visitMillis != null) {
                    Date visitedDate = AttendeeCalendar.getDate(visitMillis);
                    // Keeps the most recent date only: with a stored visit of the 10th, an
                    // incoming visit of the 8th is ignored, while one of the 12th replaces it.
                    if ((exhibitor.getVisited() == null) || (visitedDate.after(exhibitor.getVisited()))) {
                        exhibitor.setVisited(visitedDate);
                        exhibitor.setRecordDirty(true);
                    }
                }
                // Checked before the default below is applied, so an exhibitor with no match type
                // is not marked as mine on this pass. On a later sync its "S" match type makes
                // this test true.
                if (!TextUtils.isEmpty(exhibitor.getMatchType())){
                    exhibitor.setMine(true);
                }
                if (TextUtils.isEmpty(exhibitor.getMatchType())){
                    exhibitor.setMatchType("S");
                }
                // Every visited exhibitor gets a contact request, whether or not it already had
                // one.
                exhibitor.setContactME(true);
                // the exhibitor screen shows the request's date: a visit's request dates from the visit
                if (exhibitor.getContactMEDate() == null) {
                    exhibitor.setContactMEDate(exhibitor.getVisited());
                }

                exhibitor.setRecordDirty(true);
            }
        }
        this.setLastUpdateId((String) results.get("updateId"));
        this.saveLastUpdateId();
        // The update ID above is saved even when no visits came back; only the context save is
        // skipped.
        if ((visits != null && visits.size() > 0)) {
            context.save();
        }
    }
}
