/*
 * Base request for calls that carry the attendee's token and event ID. On its own it targets
 * login.jsp; subclasses change the action in their constructors. setResultsData copies the
 * returned token, name, event ID and express barcode status. The static hasExecuted flag is
 * cleared on construction and set when results arrive.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.AttendeeApp;

import org.json.simple.JSONObject;

public class AuthenticatedWebAction extends NativeWebAction {
	private static boolean hasExecuted;

	public static boolean hasExecuted() {
		return hasExecuted;
	}

	public AuthenticatedWebAction() {
		setCode(200);
		setAction("login.jsp");
		// The token is added only for an authenticated user, so unauthenticated requests carry
		// only the event ID.
		setEventId(AttendeeApp.getAttendeeEventId());
		if(AttendeeApp.isUserAuthenticated())
			setToken(AttendeeApp.getAuthenticationToken());
		hasExecuted = false;
	}

  public String getUserName() {
        return (String) getParameters().get("user");
    }
    public void setUserName(String value) {
        getParameters().put("user", value);
    }
    
    public void setPassword(String value) {
        getParameters().put("password", value);
    }
    
    public String getToken() {
        return (String) getParameters().get("token");
    }
    public void setToken(String value) {
        getParameters().put("token", value);
    }

    public void setAttendeeName(String name){
    	getParameters().put("attendeeName", name); 
    }
    
    public String getAttendeeName(){
    	return (String)getParameters().get("attendeeName");
    }
    @Override
    public void setEventId(String name){
    	getParameters().put("eventId", name); 
    }
    @Override
    public String getEventId() {
    	return (String)getParameters().get("eventId");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setResultsData(Object resultsData) {
		// Set before the reply is parsed.
		hasExecuted = true;
    	JSONObject results = (JSONObject) resultsData;
    	String token = (String)results.get("token");
    	// Only an empty-string token skips the copy. A missing token (null) still passes this
    	// check, so the name and event ID are copied.
    	if(!"".equals(token)){
	    	setToken(token);
			String name = (String)results.get("name");
			setAttendeeName(name);
			String eventId = (String)results.get("attendeeEventId");
			setEventId(eventId);

			String exprsBarCode = (String)results.get("exprsBarCode");
			// A missing exprsBarCode turns into false through Boolean.valueOf.
			AttendeeApp.setExpressBarCodeStatus(Boolean.valueOf(exprsBarCode));
    	}
    }
}
