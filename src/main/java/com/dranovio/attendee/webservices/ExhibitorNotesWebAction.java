/*
 * Merges exhibitor notes changed on the server since the last saved update ID. Each entry in
 * changes names an exhibitor by uid, and its content replaces the body of that exhibitor's note.
 * The new updateId is then stored and the context saved.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Note;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExhibitorNotesWebAction extends AuthenticatedWebAction {

    public ExhibitorNotesWebAction() {
        this.setAction("exhibitorNotes.jsp");
        this.setLastUpdateId(this.savedLastUpdateId());
    }

    @Override
    public void setResultsData(Object resultsData) {
        JSONObject results = (JSONObject) resultsData;
        JSONArray changes = (JSONArray) results.get("changes");
        ManagedObjectContext context = ManagedObjectContext.getInstance();
        if (changes != null) {
            for (int i = 0; i < changes.size(); i++) {
                JSONObject change = (JSONObject) changes.get(i);
                // Null entries in the array are skipped.
                if (change != null) {
                    String uid = (String) change.get("uid");
                    String content = (String) change.get("content");
                    Exhibitor exhibitor = Exhibitor.getExhibitor(context, uid);
                    Note note = Note.getNoteForExhibitor(context, exhibitor);
                    // The body is replaced outright; a change without content passes null.
                    note.setBody(content);
                }
            }
        }

        // Here updateId arrives as a JSON number (Long) and is turned into text, unlike the
        // exhibitor list, which casts it to String.
        this.setLastUpdateId(String.valueOf(((Long) results.get("updateId"))));
        this.saveLastUpdateId();
        context.save();
    }

}
