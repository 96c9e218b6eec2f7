/*
 * Uploads the mine, visited and match-type flags of every exhibitor marked dirty. It then clears
 * the dirty mark on each exhibitor the server lists in "ids". The post data is rebuilt on each
 * execute call, and the request is skipped when no exhibitor is dirty.
 */
package com.dranovio.attendee.webservices;

import android.text.TextUtils;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SetExhibitorFlagsWebAction extends AuthenticatedWebAction {

	public SetExhibitorFlagsWebAction() {
		super();
		setAction("setExhibitorFlags.jsp");
	}
	
	private void buildPostData() {
		Map<String, Object> jsonRoot = new HashMap<String, Object>();
		
		List<Exhibitor> exhibitors = Exhibitor.exhibitorsThatMatchPredicate("dirty=1");
		
		if (exhibitors.size() > 0) {
			List<Map<String, Object>> flagChanges = new ArrayList<Map<String, Object>>(exhibitors.size());
			
			for (Exhibitor exhibitor : exhibitors) {
				// The "OTHER" exhibitor is never sent. If it is the only dirty one, "changes" is
				// still posted as an empty list, so the request goes out.
				if (!(exhibitor.getUID()).equals("OTHER")) {
					// mine is sent as 1 or 0. visited is "Y" when any visit value is stored and
					// "N" otherwise.
					int mine = exhibitor.isMine() ? 1 : 0;
					String visited = exhibitor.getVisited() != null ? "Y" : "N";
					
					Map<String, Object> change = new HashMap<String, Object>();
					change.put("uid", exhibitor.getUID());
					change.put("mine", mine);
					change.put("visited", visited);
					change.put("matchType", exhibitor.getMatchType());
					// A null or empty match type is replaced with "S".
					if(TextUtils.isEmpty(exhibitor.getMatchType())) {
						change.put("matchType", "S");
					}
					flagChanges.add(change);
				}
			}
			
			jsonRoot.put("changes", flagChanges);
		}
		
		setPostData(jsonRoot);
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject)resultsData;
		
		JSONArray uids = (JSONArray)results.get("ids");		
		
		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		
		// Exhibitors not listed in "ids" stay dirty and are sent again on the next run.
		if (uids != null) {
			for (int i = 0; i < uids.size(); i++) {
				String uid = (String)uids.get(i);
				
				if (uid != null) {
					Exhibitor exhibitor = Exhibitor.getExhibitor(moc, uid);
					
					exhibitor.setDirty(false);
				}
			}
		}
		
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
