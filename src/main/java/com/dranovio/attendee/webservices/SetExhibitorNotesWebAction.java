/*
 * Uploads the note body of each exhibitor flagged noteDirty, as one uid/content pair per
 * exhibitor. It then clears noteDirty for each uid the server returns in "ids". Both execute paths
 * build the post data first and send only when at least one note changed. The store is saved after
 * results are applied.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Note;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SetExhibitorNotesWebAction extends AuthenticatedWebAction {

	public SetExhibitorNotesWebAction() {
		super();
		setAction("setExhibitorNotes.jsp");
	}
	
	private void buildPostData() {
		Map<String, Object> jsonRoot = new HashMap<String, Object>();
		ManagedObjectContext moc = ManagedObjectContext.getInstance();

		List<Exhibitor> exhibitors = Exhibitor.exhibitorsThatMatchPredicate("noteDirty=1");
		
		if (exhibitors.size() > 0) {
			List<Map<String, Object>> noteChanges = new ArrayList<Map<String, Object>>();
			
			for (Exhibitor exhibitor : exhibitors) {
				// The note is looked up per exhibitor, and its body is sent as it stands.
				Note note = Note.getNoteForExhibitor(moc, exhibitor);				
				
				Map<String, Object> change = new HashMap<String, Object>();
				change.put("uid", exhibitor.getUID());
				change.put("content", note.getBody());
				noteChanges.add(change);
			}
			
			jsonRoot.put("changes", noteChanges);
		}
		
		setPostData(jsonRoot);
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject)resultsData;
		
		JSONArray uids = (JSONArray)results.get("ids");		
		
		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		
		// Uids missing from the response keep noteDirty set, so their notes are sent again next
		// time.
		if (uids != null) {
			for (int i = 0; i < uids.size(); i++) {
				String uid = (String)uids.get(i);
				
				if (uid != null) {
					Exhibitor exhibitor = Exhibitor.getExhibitor(moc, uid);
					
					exhibitor.setNoteDirty(false);
				}
			}
		}
		
		// The store is saved even when "ids" is absent.
		moc.save();
	}

	@Override
	public void execute() {
		buildPostData();
		
		if (getPostData().size() > 0) {
			super.execute();
		}
		
		return;
	}

	@Override
	public void executeInSameThread() {
		buildPostData();
		
		if (getPostData().size() > 0) {		
			super.executeInSameThread();
		}
		
		return;
	}
}
