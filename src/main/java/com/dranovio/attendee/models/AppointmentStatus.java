package com.dranovio.attendee.models;

import android.graphics.Color;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.R;

/**
 * Label, icon and colour of an appointment status code: 0 needs the attendee's approval, 1 is
 * pending the exhibitor's approval, 2 is confirmed, 3 and 4 are declined, 5 and 6 are cancelled.
 */
public class AppointmentStatus {

	/**
	 * An unknown code gives an empty label.
	 */
	public static String getStatusDescription(int status) {
		int label;
		switch (status) {
		case 0:
			label = R.string.appointment_status_needs_approval;
			break;
		case 1:
			label = R.string.appointment_status_pending_exhibitor_approval;
			break;
		case 2:
			label = R.string.appointment_status_confirmed;
			break;
		case 3:
		case 4:
			label = R.string.appointment_status_declined;
			break;
		case 5:
		case 6:
			label = R.string.appointment_status_cancelled;
			break;
		default:
			return "";
		}
		return AttendeeApp.getContext().getString(label);
	}

	/**
	 * -1 means the code has no icon.
	 */
	public static int getStatusIcon(int status) {
		if (status == 0 || status == 1) {
			return R.drawable.ico_question_mark;
		} else if (status == 2) {
			return R.drawable.ico_checkmark_green;
		} else if (status >= 3 && status <= 6) {
			return R.drawable.ico_x_red;
		}
		return -1;
	}

	/**
	 * Green when confirmed, red when declined or cancelled, dark grey while waiting.
	 */
	public static int getStatusColorCode(int status) {
		if (status == 2) {
			return Color.rgb(0x2E, 0x7D, 0x32);
		} else if (status >= 3 && status <= 6) {
			return Color.rgb(0xC6, 0x28, 0x28);
		}
		return Color.DKGRAY;
	}
}
