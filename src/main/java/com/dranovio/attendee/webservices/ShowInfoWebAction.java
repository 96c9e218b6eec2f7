/*
 * Stores the show configuration from the showInfo response in the "Settings" shared preferences.
 * This covers date text, location, title, per-code descriptions, feature switches, show and
 * appointment date ranges and the time zone. After committing, it reorders the dashboard items and
 * resets the date-time formatters with the calendar time zone. A missing required value throws
 * NullPointerException partway through; the catch commits what was already written and skips the
 * later steps. Product more-info is enabled in every case.
 */
package com.dranovio.attendee.webservices;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeCalendar;
import com.dranovio.attendee.DashboardItemsManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ShowInfoWebAction extends NativeWebAction {

	/**
	 * Response keys. SHOW_APP_URL also serves as a preference key.
	 */
	public static final String STRING_DATE = "dates";
	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";
	public static final String APPOINTMENT_START_DATE = "appt_start_date";
	public static final String APPOINTMENT_END_DATE = "appt_end_date";
	public static final String DESCRIPTION = "description";
	public static final String SHOW_CODE = "showCode";
	public static final String SHOW_CODE_DESC = "code";
	public static final String SHOW_APP_URL = "showUrl";
	public static final String TITLE = "title";
	public static final String LOCATION = "location";

	public ShowInfoWebAction() {
		setAction("showInfo.jsp");
		// The saved id is passed even when it is null.
		setLastUpdateId(savedLastUpdateId());
	}

	@Override
	public void setResultsData(Object resultsData) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		try {
			JSONObject results = (JSONObject) resultsData;

			String dates = (String) results.get(STRING_DATE);
			editor.putString("showDateString", dates);

			String location = (String) results.get(LOCATION);
			editor.putString("location", location);

			// Each entry stores its description under "showDescription_" plus the trimmed code.
			// The URL key is overwritten on each entry, so the last entry's URL is kept.
			JSONArray aboutArray = (JSONArray) results.get("aboutShow");
			if (aboutArray != null) {
				for (int i = 0; i < aboutArray.size(); i++) {
					JSONObject obj = (JSONObject) aboutArray.get(i);

					String url = (String) obj.get(SHOW_APP_URL);
					editor.putString(SHOW_APP_URL, url);

					String desc = (String) obj.get(DESCRIPTION);
					String code = (String) obj.get(SHOW_CODE);
					editor.putString("showDescription_" + code.trim(), desc);
				}
			}
			// With no entries, an empty description is stored under the key with an empty code,
			// and the URL is cleared.
			if (aboutArray == null || aboutArray.isEmpty()) {
				editor.putString("showDescription_", "");
				editor.putString(SHOW_APP_URL, "");
			}

			JSONArray showCodesArray = (JSONArray) results.get("showCodes");
			if (showCodesArray != null && !showCodesArray.isEmpty()) {
				for (int i = 0; i < showCodesArray.size(); i++) {
					JSONObject obj = (JSONObject) showCodesArray.get(i);

					String showCodeDesc = (String) obj.get("description");
					String code = (String) obj.get("code");
					// These codes are used untrimmed, unlike the description keys above.
					editor.putString("showCodeDesc_" + code, showCodeDesc);
				}
			}
			
			
			String title = (String) results.get(TITLE);
			editor.putString("showTitle", title);

			
			// Each feature switch is unboxed directly, so it must be present. A missing one
			// throws, and the settings after it are not written.
			boolean contactMeEnabled = (Boolean) results.get("contactMeEnabled");
			editor.putBoolean("contactMeEnabled", contactMeEnabled);
			
			boolean myExhibitorsEnabled = (Boolean) results.get("myExhibitorsEnabled");
			editor.putBoolean("myExhibitorsEnabled", myExhibitorsEnabled);
			
			boolean scheduleExportEnabled = (Boolean) results.get("scheduleExportEnabled");
			editor.putBoolean("scheduleExportEnabled", scheduleExportEnabled);
			
			boolean speakerDetailsEnabled = (Boolean) results.get("speakerDetailsEnabled");
			editor.putBoolean("speakerDetailsEnabled", speakerDetailsEnabled);
			
			boolean sessionDetailsEnabled = (Boolean) results.get("sessionDetailsEnabled");
			editor.putBoolean("sessionDetailsEnabled", sessionDetailsEnabled);
			
			// The dates are JSON integers read as Long, and the same presence rule applies.
			long showStartDate = (Long) results.get(START_DATE);
			editor.putLong("showStartDate", showStartDate);

			long showEndDate = (Long) results.get(END_DATE);
			editor.putLong("showEndDate", showEndDate);

			long appointmentStartDate = (Long) results.get(APPOINTMENT_START_DATE);
			editor.putLong("appointmentStartDate", appointmentStartDate);

			long appointmentEndDate = (Long) results.get(APPOINTMENT_END_DATE);
			editor.putLong("appointmentEndDate", appointmentEndDate);
			
			boolean appointmentsEnabled = (Boolean) results.get("appointmentsEnabled");
			editor.putBoolean("appointmentsEnabled", appointmentsEnabled);
			
			boolean exhibitorMatchEnabled = (Boolean) results.get("exhibitorMatch");
			editor.putBoolean("exhibitorMatch", exhibitorMatchEnabled);
			
			
			boolean exhibitorSearchEnabled = (Boolean) results.get("exhibitorSearch");
			editor.putBoolean("exhibitorSearch", exhibitorSearchEnabled);
			
			boolean literatureEnabled = (Boolean) results.get("literatureEnabled");
			editor.putBoolean("literatureEnabled", literatureEnabled);
			
			boolean pressReleaseEnabled = (Boolean) results.get("pressReleaseEnabled");
			editor.putBoolean("pressReleaseEnabled", pressReleaseEnabled);

			boolean videosEnabled = (Boolean) results.get("videosEnabled");
			editor.putBoolean("videosEnabled", videosEnabled);

			boolean myAgendaEnabled = (Boolean) results.get("myAgenda");
			editor.putBoolean("myAgenda", myAgendaEnabled);

			// This switch is not written to preferences; it is passed straight to AttendeeApp
			// before the commit.
			boolean npsEnabled = (Boolean) results.get("newProductShowcaseEnabled");
			AttendeeApp.setNPSEnable(npsEnabled);
			
			String timeZone = (String) results.get("timeZone");
			// A missing or empty time zone falls back to "US/Central".
			if (!TextUtils.isEmpty(timeZone)) {
				editor.putString("timeZone", timeZone);
			}else{
				editor.putString("timeZone","US/Central");
			}

			// commit writes synchronously, so the values are stored before the dashboard and
			// formatter steps run.
			editor.commit();
			
			// reordering or removing dashboard items
			DashboardItemsManager.getInstance().reorderItemsAsPerConfiguration();
			AttendeeApp.setUpDateTimeFormatters(AttendeeCalendar.getTimeZone());
		} catch (NullPointerException e) {
			// Keeps the partial edits. The dashboard and formatters are not refreshed on this
			// path.
			editor.commit();
		}
		// Runs after both the normal path and the catch path.
		AttendeeApp.setProductMoreInfoEnable(true);

	}

}
