package com.dranovio.attendee.webservices;

import android.content.Intent;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeAppConstants;
import com.dranovio.attendee.Notification;

import org.json.simple.JSONObject;

/**
 * Asks ExpressBarCode.jsp whether the attendee has an express badge barcode, stores the flag that
 * AttendeeApp.isExpressEnabled() reads and announces EXPRESS_BARCODE_CHECK.
 */
public class CheckExpressBarCodeWebAction extends AuthenticatedWebAction {

	public CheckExpressBarCodeWebAction() {
		super();
		setAction(AttendeeAppConstants.EXPRESS_BARCODE_ACTION_NAME);
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject) resultsData;
		// Sent as the text "true" or "false", as login.jsp does.
		String exprsBarCode = (String) results.get(AttendeeAppConstants.EXPRS_BAR_CODE);
		AttendeeApp.setExpressBarCodeStatus(Boolean.valueOf(exprsBarCode));
		AttendeeApp.sendNotification(new Intent(Notification.EXPRESS_BARCODE_CHECK));
	}
}
