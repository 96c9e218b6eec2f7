/*
 * Builds the request that asks the server to send an email verification, and reads the server's
 * reply. Request values and response values share one parameter map. The constructor fills it with
 * the event IDs, a random numeric device ID and, when the user is signed in, the token.
 * setResultsData then writes server values into that same map, so the getters return the server's
 * values once the action has run. The static hasExecuted flag tracks whether any instance has
 * received results since the last instance was constructed.
 */
package com.dranovio.attendee.webservices;

import android.text.TextUtils;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.SettingsManager;

import java.security.SecureRandom;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AccountVerificationWebAction extends NativeWebAction {
	/**
	 * Static, so it is shared by every instance. Each constructor clears it and setResultsData
	 * sets it.
	 */
	private static boolean hasExecuted;

	public static boolean hasExecuted() {
		return hasExecuted;
	}

	public AccountVerificationWebAction() {
		setCode(200);
		setAction("sendEmailVerification.jsp");
		// The same eventId key is later overwritten by attendeeEventId if the server returns one.
		String eventID = SettingsManager.getInstance().getValidEventIds();
		getParameters().put("eventId", eventID);
		// The generated ID is stored both in the request and in AttendeeApp, so the app keeps the
		// value that was sent.
		String randomDeviceId = getRandomString(8);
		setDeviceID(randomDeviceId);
		if(AttendeeApp.isUserAuthenticated())
			setToken(AttendeeApp.getAuthenticationToken());
		hasExecuted = false;
	}

	private void setDeviceID(String randomString) {
		getParameters().put("uniqueDeviceId", randomString);
		AttendeeApp.setDeviceID(randomString);
	}

    /**
     * Each of the length characters is a digit picked uniformly through SecureRandom.nextInt(10).
     * For length 8 you might get "04719352"; leading zeros are kept because the result is a
     * string. A length of zero or less gives an empty string.
     */
    public String getRandomString(int length) {
        // Create a string of all characters
        String charset = "0123456789";

        // Create a random
        SecureRandom rand = new SecureRandom();

        // Create a StringBuffer to put word
        StringBuffer sb = new StringBuffer();

        // Append a random character from the string
        // to the string builder so length is reached
        for (int i = 0; i < length; i++) {
            int pos = rand.nextInt(charset.length());
            sb.append(charset.charAt(pos));
        }

        return sb.toString();
    }

    public String getLastName() {
        return (String) getParameters().get("lastName");
    }
    public void setLastName(String value) {
        getParameters().put("lastName", value);
    }
    
	/**
	 * Writes the same "token" key as setToken, so whichever of the two is called last sets the
	 * value that is sent.
	 */
	public void setBadgeNumber(String value) {
		getParameters().put("token", value);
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
    public void setEventId(String name) {
        getParameters().put("eventId", name);
    }
    @Override
    public String getEventId() {
        return (String)getParameters().get("eventId");
    }

	public void setAttendeeEmail(String email) {
		getParameters().put("email", email);
	}
	   
    public String getAttendeeEmail() {
        return (String)getParameters().get("email");
    }
    
    public void setVerificationCode(String verficationCode) {
    	getParameters().put("verificationCode", verficationCode);
    }
    
    public String getVerificationCode() {
    	 return (String)getParameters().get("verificationCode");
    }
   
    public void setSecureLoginEnabled(boolean secure) {
        getParameters().put("secureLogin", secure);
	}
	public boolean isSecureLoginEnabled() {
		// Returns true when the key is absent. A stored value must be a Boolean, or the cast
		// fails.
		return getParameters().get("secureLogin") != null ? (Boolean) getParameters().get("secureLogin") : true;
	}
    
    public void setErrorMessage(String errorMsg){
		getParameters().put("description", errorMsg); 
    }
    public String getErrorMessage(){
    	return (String)getParameters().get("description");
    }
    
    public void setErrorCode(String errorCode){
		getParameters().put("code", errorCode); 
    }
    public String getErrorCode(){
    	return (String)getParameters().get("code");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setResultsData(Object resultsData) {
		// Set before parsing. If the casts below throw, the flag still reads true.
		hasExecuted = true;
        JSONObject results = (JSONObject) resultsData;

		// Empty or missing name, event ID and token leave the existing parameters unchanged.
		String name = (String) results.get("name");
        if (!TextUtils.isEmpty(name)) {
            setAttendeeName(name);
        }

        String eventId = (String) results.get("attendeeEventId");
        if (!TextUtils.isEmpty(eventId)) {
            setEventId(eventId);
        }

        String token = (String) results.get("token");
        if (!TextUtils.isEmpty(token)) {
            setToken(token);
        }

        // A missing secureLogin field means secure login is on. The result is always written back
        // to the parameters.
        boolean secureLoginEnabled = true;
        if (results.get("secureLogin") != null) {
            secureLoginEnabled = (Boolean) results.get("secureLogin");
        }
        setSecureLoginEnabled(secureLoginEnabled);


        // If the success array has several entries, later entries overwrite the email and code
        // from earlier ones.
        JSONArray success = (JSONArray) results.get("success");
        if(success!=null){
            for(int i = 0; i < success.size(); i ++) {
                JSONObject sucsessObj = (JSONObject) success.get(i);
                String email = (String) sucsessObj.get("email");
                if(!TextUtils.isEmpty(email)){
                    setAttendeeEmail(email);
                }
                String verificationCode = (String) sucsessObj.get("verificationCode");
                if(!TextUtils.isEmpty(verificationCode)){
                	setVerificationCode(verificationCode);
                }
				String exprsBarCode = (String) sucsessObj.get("exprsBarCode");
				if (!TextUtils.isEmpty(exprsBarCode)) {
					// Boolean.valueOf gives true only for "true" in any letter case. Any other
					// non-empty text stores false.
					AttendeeApp.setExpressBarCodeStatus(Boolean.valueOf(exprsBarCode));
				}
            }
        }

		// As with success entries, the last error that has a description or code wins for each
		// field.
		JSONArray errors = (JSONArray) results.get("error");
		if (errors != null) {
			for (int i = 0; i < errors.size(); i++) {
				JSONObject e = (JSONObject)errors.get(i);
				if((String)e.get("description")!=null){
					setErrorMessage((String)e.get("description"));
				}
				if((String)e.get("code")!=null){
					setErrorCode((String)e.get("code"));
				}
			}
		}
    }
}
