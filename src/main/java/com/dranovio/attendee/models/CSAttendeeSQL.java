/*
 * Holds the app's single SQLite handle and the row-level operations on it. The constructor builds
 * the databases and shared_prefs directory paths under the data directory, then opens a writable
 * database through DBOpenHelper. If both expected asset files are listed, it swaps that handle for
 * the one opened by openDataBase. getAllEntitiesOfType turns rows into HelperSQLObject subclasses
 * by reflection, and insert, update and delete map objects back to rows keyed by _id. The
 * transaction methods all act on the same handle, so callers must pair beginTransaction with
 * endTransaction.
 */
package com.dranovio.attendee.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.R;
import com.dranovio.model.DBOpenHelper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CSAttendeeSQL {
	private static final int DATABASE_VERSION = 25;
	private static final String DATABASE_NAME = "CSAttendee.db";
	/**
	 * Compared case-insensitively against the start of an insert exception's message. A message
	 * such as "Error code 19: UNIQUE constraint failed" is logged as a repeated insert rather than
	 * a generic error.
	 */
	private static final String ERROR19 = "error code 19";
	private static final String CSDBERROR = "CSATTENDEE_DB_ERROR";
	/**
	 * Static but rewritten by every constructor call; for one package each call writes the same
	 * string.
	 */
	private static String DATABASE_PATH;
	private static String SHARED_PREFERENCE_PATH;

	private volatile SQLiteDatabase db;

	private boolean preloadFileFound;
	private boolean sharedPrefFound;

	/**
	 * One-element where-argument array shared by deleteRecordsFromTable and updateObject; both are
	 * synchronized on this instance, so they never overwrite it mid-call.
	 */
	private final String[] ID = new String[1];
	private Context context = AttendeeApp.getContext();

	public CSAttendeeSQL() {

		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(Environment.getDataDirectory()).append("/data/")
				.append(context.getPackageName()).append("/databases/");
		DATABASE_PATH = pathBuilder.toString();

		pathBuilder = new StringBuilder();
		pathBuilder.append(Environment.getDataDirectory()).append("/data/")
				.append(context.getPackageName()).append("/shared_prefs/");
		SHARED_PREFERENCE_PATH = pathBuilder.toString();

		// Locks on the application context, so constructors running on different threads open the
		// database one at a time.
		synchronized (context) {
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context,
					DATABASE_NAME, DATABASE_VERSION, R.xml.sqldatabases,
					DATABASE_PATH, SHARED_PREFERENCE_PATH);

			// Lists the asset root; the switch below needs an entry named exactly CSAttendee and
			// one named Settings.xml. On IOException both flags stay false and the writable handle
			// is kept.
			try {
				preloadFileFound = Arrays.asList(context.getResources()
						.getAssets().list("")).contains("CSAttendee");
				sharedPrefFound = Arrays.asList(context.getResources()
						.getAssets().list("")).contains("Settings.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.db = dbOpenHelper.getWritableDatabase();

			// Switch to the preloaded database when it and the settings ship in the assets
			if (preloadFileFound && sharedPrefFound) {
				try {
					// The handle opened above is closed before openDataBase; if that call throws,
					// a writable handle is opened again.
					db.close();
					dbOpenHelper.openDataBase();
					preloadFileFound = true;
					this.db = dbOpenHelper.db;
				} catch (SQLException sqle) {
					preloadFileFound = false;
					this.db = dbOpenHelper.getWritableDatabase();
				}
			}
		}
	}

	public static int getDatabaseVersion() {
		return DATABASE_VERSION;
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}

	public void beginTransaction() {
		this.db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		this.db.setTransactionSuccessful();
	}

	public void endTransaction() {
		// An SQLiteException thrown while ending is caught and dropped, so the caller gets no
		// error from this call.
		try {
			this.db.endTransaction();
		} catch (SQLiteException sqle) {
		}
	}

	public <T extends HelperSQLObject> List<T> getAllEntitiesOfType(
			Class<T> classToLoad, ManagedObjectContext context) {
		return getAllEntitiesOfType(classToLoad, context, null);
	}

	public <T extends HelperSQLObject> List<T> getAllEntitiesOfType(
			Class<T> classToLoad, ManagedObjectContext context,
			String predicate) {
		// getConstructor finds only a public constructor taking a ManagedObjectContext; without
		// one the method returns null, not an empty list.
		Constructor<T> constructor;
		try {
			constructor = classToLoad
					.getConstructor(ManagedObjectContext.class);
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}
		List<T> list = new ArrayList<T>();

		// The predicate is a raw WHERE clause with no bound arguments; rows come back in ascending
		// _id order.
		Cursor cursor = this.db.query(HelperSQLObject.getTableName(classToLoad),
				HelperSQLObject.getColumnNames(classToLoad), predicate, null, null,
				null, "_id ASC");

		if (cursor.moveToFirst()) {
			do {
				T object = null;
				try {
					object = constructor.newInstance(context);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					// Inside do-while, continue jumps to the moveToNext condition, so a row whose
					// object cannot be built is skipped and the loop goes on.
					continue;
				} catch (InstantiationException e) {
					e.printStackTrace();
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					continue;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					continue;
				}
				object.initFromCursor(cursor);
				list.add(object);
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed())
			cursor.close();
		return list;
	}

	public synchronized void deleteRecordsFromTable(
			List<? extends HelperSQLObject> records) {
		// Only objects with a positive ID are deleted; unsaved ones are passed over. The list is
		// cleared afterwards either way, so it must be mutable.
		for (HelperSQLObject object : records) {
			long ID = object.getID();
			if (ID > 0) {
				this.ID[0] = String.valueOf(ID);
				db.delete(object.getTableName(), "_id=?", this.ID);
			}
		}
		records.clear();
	}

	public synchronized long insertObject(HelperSQLObject object) {
		ContentValues args = object.getContentValues();
		String table = object.getTableName();
		long newRowID;

		try {
			newRowID = db.insertOrThrow(table, null, args);
		} catch (SQLException sqle) {
			String error = sqle.getLocalizedMessage();
			if (error.regionMatches(true, 0, ERROR19, 0, ERROR19.length())) {
				Log.d(CSDBERROR, "Tried to insert same ref more than once");
			} else {
				Log.d(CSDBERROR, sqle.getLocalizedMessage());
			}
			// Any failed insert returns 0 instead of a row id, so callers can test for 0.
			newRowID = 0;
		}
		return newRowID;
	}

	public synchronized long updateObject(HelperSQLObject object) {
		ContentValues args = object.getContentValues();
		String table = object.getTableName();
		ID[0] = String.valueOf(object.getID());
		// Returns the number of rows changed, 0 when no row has that _id.
		long rowsAffected = db.update(table, args, "_id=?", ID);
		return rowsAffected;
	}

	public <T extends HelperSQLObject> Cursor query(Class<T> classToLoad,
			String[] columns, String predicate, String[] args, String sortField,
			boolean sortDirection) {
		String tableName = HelperSQLObject.getTableName(classToLoad);
		String sortCommand = null;
		// With sortField "name", true gives "name COLLATE NOCASE", which is ascending and ignores
		// case, and false gives "name DESC", which compares case-sensitively.
		if (sortField != null) {
			sortCommand = sortField + " "
					+ (sortDirection ? "COLLATE NOCASE" : "DESC");
		}
		// Null columns means every column mapped for the class.
		String[] columnsToLoad = columns == null ? HelperSQLObject
				.getColumnNames(classToLoad) : columns;

		Cursor cursor = this.db.query(tableName, columnsToLoad, predicate,
				args, null, null, sortCommand);

		return cursor;
	}

	public Cursor getWordMatches(String query, String[] columns) {
		String selection = "name LIKE ?";
		// A query of "ann" becomes "%ann%", which matches any Speaker name containing it, such as
		// "Banner".
		String[] selectionArgs = new String[] { "%" + query + "%" };
		return query(selection, selectionArgs, columns);
	}

	/**
	 * Performs a query on the Speaker table.
	 * 
	 * @param selection
	 *            The selection clause
	 * @param selectionArgs
	 *            Selection arguments for "?" components in the selection
	 * @param columns
	 *            The columns to return from the query
	 * @return A Cursor over all rows matching the query, or null if none match
	 */
	private Cursor query(String selection, String[] selectionArgs,
			String[] columns) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("Speaker");
		Cursor cursor = builder.query(db, columns, selection, selectionArgs,
				null, null, null);

		// An empty result is closed and returned as null, so callers must test for null rather
		// than for an empty cursor.
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
		}
		return cursor;
	}

	/**
	 * Runs the given raw SQL and returns a cursor over the selection.
	 */
	public Cursor query(String sqlQuery, String[] selectionArgs) {
		// The cursor is returned unread; the caller must close it.
		return db.rawQuery(sqlQuery, selectionArgs);
	}

}
