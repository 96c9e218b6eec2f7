package com.dranovio.attendee.webservices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.SettingsManager;
import com.dranovio.webservices.WebAction;

/**
 * Subclass of {@link WebAction} for handling protocol version, baseUrl, event ID and showCode parameters.
 */
public class NativeWebAction extends WebAction {
    /**
     * Sent as the "protocolVersion" parameter. It is stored as a decimal string, so
     * getProtocolVersion parses it back, e.g. 3 becomes "3" and then 3 again.
     */
    static int BASE_PROTOCOL_VERSION = 3;

    /**
     * Guards runningWebservicescount so that a count change and its start or finish notification
     * happen as one step.
     */
    static Object LOCK = new Object();
    private static int runningWebservicescount = 0;

    /**
     * Initializes code to 200 and sets baseUrl parameter to current "webServiceUrl" in SettingsManager
     */
    public NativeWebAction() {
        setCode(200);
        SettingsManager settings = SettingsManager.getInstance();
        setProtocolVersion(BASE_PROTOCOL_VERSION);
        setBaseURL(settings.getWebServiceURL());
        setEventId(settings.getValidEventIds());
        // When no show codes are configured, the "showCodes" parameter is left out of the request
        // entirely.
        if (settings.getValidShowCodes() != null) {
            setShowCode(processShowCodes(settings.getValidShowCodes()));
        }
    }

    /**
     * Processes provided string and returns it as a set of quoted showCodes in 'XXX','YYY','ZZZ' format.
     *
     * @param showCodesRaw Unparsed showCodes string in native format.
     */
    private String processShowCodes(String showCodesRaw) {
        // Splits on commas and quotes each code without trimming spaces. For example "ABC,DEF"
        // gives "'ABC','DEF'", and "A, B" gives "'A',' B'". Empty entries at the end are dropped
        // by split.
        String[] codes = showCodesRaw.split("\\,");
        String returnString = "";
        for (int i = 0; i < codes.length; i++) {
            returnString += "'" + codes[i] + "',";
        }
        // Drops the comma added after the last code.
        returnString = returnString.substring(0, returnString.length() - 1);
        return returnString;
    }

    /**
     * Sets showCode parameter for web service call.
     *
     * @param value The showCode you wish to assign to this web service call.
     */
    protected void setShowCode(String value) {
        getParameters().put("showCodes", value);
    }

    /**
     * Gets protocol version used by web service call.
     */
    public int getProtocolVersion() {
        return Integer.parseInt((String) getParameters().get("protocolVersion"));
    }

    /**
     * Sets protocol version used by web service call.
     *
     * @param value New protocol version to assign to the web service call.
     */
    protected void setProtocolVersion(int value) {
        getParameters().put("protocolVersion", Integer.toString(value));
    }

    /**
     * Gets the event ID used for this web service call.
     *
     * @return The event ID pulled from the parameter map.
     */
    public String getEventId() {
        return (String) getParameters().get("eventId");
    }

    /**
     * Sets the event ID for this web service call.
     *
     * @param value The new event ID to use for this web service call.
     */
    protected void setEventId(String value) {
        getParameters().put("eventId", value);
    }

    /**
     * Gets the current last update ID for this web service call.
     *
     * @return last update ID
     */
    public String getLastUpdateId() {
        return (String) getParameters().get("lastUpdateId");
    }

    /**
     * Sets the given last update ID for this web service call.
     *
     * @param value The new update ID to use for this web service call.
     */
    public void setLastUpdateId(String value) {
        // A null value is ignored, so the earlier update ID stays in place and cannot be cleared
        // through this setter.
        if (value != null) {
            getParameters().put("lastUpdateId", value);
        }
    }

    /**
     * Gets previously saved last update ID from persistent storage.
     *
     * @return last update ID
     */
    public String savedLastUpdateId() {
        // Reads the same "Settings" file that saveLastUpdateId writes to. MODE_MULTI_PROCESS makes
        // it reread values written by other processes.
        SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String updateId = settings.getString(getLastUpdateIdKey(), null);
        return updateId;
    }

    /**
     * Saves the current last update ID to persistent storage.
     */
    public void saveLastUpdateId() {
        // With no update ID, nothing is written and any value saved earlier stays.
        if (getLastUpdateId() != null) {
            SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getLastUpdateIdKey(), getLastUpdateId());
            editor.commit();
        }
    }

    /**
     * Return key for last update ID of this class for persistent storage (shared preferences)
     *
     * @return class name and lastUpdateId concatenated
     */
    private String getLastUpdateIdKey() {
        // The key is made per concrete subclass, so each web action keeps its own update ID. For
        // example ProductListWebAction uses
        // "com.dranovio.attendee.webservices.ProductListWebAction_lastUpdateId".
        return this.getClass().getName() + "_lastUpdateId";
    }

    /**
     * Must be paired with incrementRunningWebservicescount. NOTIFY_FINISHED_UPDATING is sent only
     * when the count drops back to exactly 0.
     */
    public static void decrementRunningWebservicescount() {
        synchronized (LOCK) {
            runningWebservicescount--;
            Log.w("V3", "$$$$$$$ Decrement runningWebservicescount: " + runningWebservicescount);
            if (runningWebservicescount == 0) {
                AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.NOTIFY_FINISHED_UPDATING"));
            }
        }
    }

    public static void incrementRunningWebservicescount() {
        synchronized (LOCK) {
            // NOTIFY_START_UPDATING is sent only when the count goes from 0 to 1, so overlapping
            // calls announce the start once.
            if (runningWebservicescount == 0) {
                AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.NOTIFY_START_UPDATING"));
            }
            runningWebservicescount++;
            Log.w("V3", "^^^^^ Increment runningWebservicescount: " + runningWebservicescount);
        }
    }

    public static int getRunningWebservicescount() {
        synchronized (LOCK) {
            return runningWebservicescount;
        }
    }

}
