/*
 * Applies a speaker delta from the speakerList.jsp response to the local object context: adds and
 * updates set name, bio and showCode on the speaker fetched by uid, deletes remove by uid, and the
 * returned updateId is stored. Then each speaker with no Session_Speaker row pointing at it is
 * deleted and the context saved.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Session_Speaker;
import com.dranovio.attendee.models.Speaker;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SpeakerListWebAction extends NativeWebAction {
	
	
	
	public SpeakerListWebAction(){
		this.setAction("speakerList.jsp");
		// Restores the update ID stored by the previous run.
		this.setLastUpdateId(savedLastUpdateId());
	}

	/**
	 * Expects a JSONObject with optional adds, updates and deletes arrays; a missing array skips
	 * that step.
	 */
	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject) resultsData;
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		
		JSONArray adds = (JSONArray) results.get("adds");
		JSONArray updates = (JSONArray) results.get("updates");
		JSONArray deletes = (JSONArray) results.get("deletes");
		
		String uid;
		Speaker speaker;
		
		
		if(adds!=null)
		{
			for(int i=0; i<adds.size(); i++)
			{
				JSONObject a = (JSONObject)adds.get(i);
				uid = (String)a.get("uid");
				
				speaker = Speaker.getSpeaker(context, uid);
				speaker.setName((String)a.get("name"));
				speaker.setBio((String)a.get("bio"));
				speaker.setShowCode((String)a.get("showCode"));
				speaker.setRecordDirty(true);
				
			}
			
			// Adds are saved at once; updates and deletes wait for the final save at the end.
			context.save();
		}
		if(updates != null)
		{
			for(int i=0; i<updates.size(); i++)
			{
				JSONObject u = (JSONObject)updates.get(i);
				uid = (String)u.get("uid");
				
				speaker = Speaker.getSpeaker(context, uid);
				speaker.setName((String)u.get("name"));
				speaker.setBio((String)u.get("bio"));
				speaker.setShowCode((String)u.get("showCode"));
				speaker.setRecordDirty(true);
				
			}
		}
		if(deletes != null)
		{
			for(int i=0; i<deletes.size(); i++)
			{
				// Delete entries are bare uid strings, not objects.
				String d = (String)deletes.get(i);
				
				speaker = Speaker.getSpeaker(context, d);
				
				context.deleteObject(speaker);
				
			}
		}
		
		this.setLastUpdateId((String)results.get("updateId"));
		saveLastUpdateId();
		//deleting values that are not associated with a session
		List<Speaker> spkList = context.getAllSpeakers();
    	int matchFound;
    	for(Speaker speakers:spkList){
    		matchFound = 0;
    		for(Session_Speaker ses_spk: context.getListForType(Session_Speaker.class)){
    			// Counts join rows whose ID for the Speaker class equals this speaker's ID; a
    			// count of zero deletes the speaker.
    			if(((ses_spk.getID(speakers.getClass()))==speakers.getID())){
    				matchFound++;
    			}
    		}
    		if(matchFound==0){
				context.deleteObject(speakers);
			}
    	}
    	context.save();
	}
}
