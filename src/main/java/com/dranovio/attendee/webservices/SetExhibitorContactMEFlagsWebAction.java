/*
 * Posts the uids of exhibitors matching "dirty=1 contactME=1" under the "contactME" key. execute
 * and executeInSameThread both rebuild the post data first and make the request only when
 * something matched. For each uid the server returns in "ids", the exhibitor is marked dirty, and
 * then the store is saved.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SetExhibitorContactMEFlagsWebAction extends AuthenticatedWebAction {

	public SetExhibitorContactMEFlagsWebAction() {
		super();
		setAction("setExhContactME.jsp");
	}
	
	/**
	 * With no matching exhibitors the root map stays empty. The execute methods use that empty map
	 * to skip the request.
	 */
	private void buildPostData() {
		Map<String, Object> jsonRoot = new HashMap<String, Object>();
		
		List<Exhibitor> exhibitors = Exhibitor.exhibitorsThatMatchPredicate("dirty=1 contactME=1");
		
		if (exhibitors.size() > 0) {
			List<String> contactMEChanges = new ArrayList<String>(exhibitors.size());
			
			for (Exhibitor exhibitor : exhibitors) {							
				contactMEChanges.add(exhibitor.getUID());
			}
			
			jsonRoot.put("contactME", contactMEChanges);
		}
		
		setPostData(jsonRoot);
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject)resultsData;
		
		JSONArray uids = (JSONArray)results.get("ids");		
		
		ManagedObjectContext moc = ManagedObjectContext.getInstance();
		
		// A missing "ids" array or null entries are skipped, but the store is saved either way.
		if (uids != null) {
			for (int i = 0; i < uids.size(); i++) {
				String uid = (String)uids.get(i);
				
				if (uid != null) {
					Exhibitor exhibitor = Exhibitor.getExhibitor(moc, uid);
					
					exhibitor.setDirty(true);
				}
			}
		}
		
		moc.save();
	}

	@Override
	public void execute() {
		buildPostData();
		
		// An empty map means no exhibitor matched, so no request is made.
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
