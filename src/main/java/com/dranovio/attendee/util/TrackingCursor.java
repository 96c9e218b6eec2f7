package com.dranovio.attendee.util;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A cursor that remembers itself until it is closed, so a screen can log the cursors still open
 * (by their column names) to find the ones nobody closed.
 */
public class TrackingCursor extends CursorWrapper {

	private static final Set<TrackingCursor> openCursors =
			Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<TrackingCursor, Boolean>()));

	public TrackingCursor(Cursor cursor) {
		super(cursor);
		openCursors.add(this);
	}

	@Override
	public void close() {
		openCursors.remove(this);
		super.close();
	}

	/**
	 * Logs, under the given tag, the column names of each tracked cursor not yet closed.
	 */
	public static void logOpenCursorColumnNames(String tag) {
		synchronized (openCursors) {
			for (TrackingCursor cursor : openCursors) {
				Log.d(tag, "open cursor: " + Arrays.toString(cursor.getColumnNames()));
			}
		}
	}
}
