// Host stand-in for the device calendar: the calendar provider at authority com.android.calendar,
// another program of the device that the JVM host (Robolectric) lacks. Calendars and events are
// kept in memory, each table handing out ids as SQLite does (one more than the highest; one
// calendar to start with); query, insert, update and delete
// on calendars and events as the app's CalendarManager uses them, with selections of
// "column=?" / "column!=value" joined by AND. While `available` is false it answers nothing, as a
// device with no calendar. HostApp installs it for the start and every test alike.
package com.dranovio.stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceCalendar extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri CALENDARS = Uri.parse("content://" + AUTHORITY + "/calendars");
	private static final Pattern TERM = Pattern.compile("(\\w+)\\s*(!=|=)\\s*(\\S+)");
	private static final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<String, TreeMap<Long, ContentValues>>();
	/** Whether the device has a calendar at all. */
	public static boolean available;

	/** The rows of a table ("calendars" or "events") by id. */
	public static TreeMap<Long, ContentValues> table(String name) {
		return tables.computeIfAbsent(name, n -> new TreeMap<Long, ContentValues>());
	}

	@Override
	public boolean onCreate() {
		tables.clear();
		available = true;
		ContentValues calendar = new ContentValues();
		calendar.put("calendar_displayName", "Personal");
		insert(CALENDARS, calendar);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		if (!available) {
			return null;
		}
		MatrixCursor c = new MatrixCursor(projection);
		for (Map.Entry<Long, ContentValues> row : table(uri.getPathSegments().get(0)).entrySet()) {
			if (matches(row.getKey(), row.getValue(), selection, args)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = projection[i].equals("_id") ? row.getKey() : row.getValue().get(projection[i]);
				}
				c.addRow(values);
			}
		}
		return c;
	}

	private static boolean matches(long id, ContentValues row, String selection, String[] args) {
		if (selection == null) {
			return true;
		}
		int arg = 0;
		for (String term : selection.split("(?i)\\s+and\\s+")) {
			Matcher m = TERM.matcher(term.trim());
			if (!m.matches()) {
				throw new IllegalArgumentException("selection: " + selection);
			}
			String wanted = m.group(3).equals("?") ? args[arg++] : m.group(3);
			String value = m.group(1).equals("_id") ? Long.toString(id) : row.getAsString(m.group(1));
			if (wanted.equals(value) != m.group(2).equals("=")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!available) {
			return null;
		}
		TreeMap<Long, ContentValues> table = table(uri.getPathSegments().get(0));
		long id = table.isEmpty() ? 1 : table.lastKey() + 1;
		table.put(id, new ContentValues(values));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		ContentValues row = available ? table(uri.getPathSegments().get(0)).get(ContentUris.parseId(uri)) : null;
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return available && table(uri.getPathSegments().get(0)).remove(ContentUris.parseId(uri)) != null ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
