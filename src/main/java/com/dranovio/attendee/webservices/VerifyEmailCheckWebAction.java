package com.dranovio.attendee.webservices;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeAppConstants;

import org.json.simple.JSONObject;

/**
 * Asks verifyEmailCheck.jsp whether the attendee has followed the emailed verification link.
 * When the server answers hasVerified true, the stored verification code becomes "verified", which
 * is what AttendeeApp.isUserAuthenticated() reads.
 */
public class VerifyEmailCheckWebAction extends NativeWebAction {

	private static boolean initiatedFromAlreadyVerifiedButtonClick;

	public static boolean isInitiatedFromAlreadyVerifiedButtonClick() {
		return initiatedFromAlreadyVerifiedButtonClick;
	}

	public static void setInitiatedFromAlreadyVerifiedButtonClick(boolean value) {
		initiatedFromAlreadyVerifiedButtonClick = value;
	}

	public VerifyEmailCheckWebAction() {
		setAction(AttendeeAppConstants.VERIFY_EMAIL_CHECK_ACTION_NAME);
		getParameters().put(AttendeeAppConstants.TOKEN_PARAMETER, AttendeeApp.getAuthenticationToken());
		getParameters().put(AttendeeAppConstants.VERIFICATION_CODE_PARAMETER, AttendeeApp.getVerficationCode());
		getParameters().put(AttendeeAppConstants.DEVICE_PARAMETER, AttendeeApp.getDeviceID());
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject) resultsData;
		if (Boolean.TRUE.equals(results.get(AttendeeAppConstants.HAS_VERIFIED_ACCOUNT))) {
			AttendeeApp.setVerficationCode(AttendeeAppConstants.VERIFIED);
		}
	}
}
