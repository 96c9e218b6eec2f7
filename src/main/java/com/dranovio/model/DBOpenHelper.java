package com.dranovio.model;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's store. A new store gets its schema from an XML resource whose &lt;sql&gt;
 * elements are run in order; a store of another version is dropped and made anew. When the app
 * ships a filled store in its assets ("CSAttendee", with "Settings.xml"), openDataBase puts it in
 * place of a store just made and opens it into db.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String PRELOADED_DATABASE = "CSAttendee";
	private static final String PRELOADED_SETTINGS = "Settings.xml";

	private final Context context;
	private final String name;
	private final int version;
	private final int schema;
	private final String databaseDir;
	private final String preferencesDir;

	/** True once this helper has made the schema, i.e. the store holds nothing of its own yet. */
	private boolean created;

	/** The store openDataBase opened. */
	public SQLiteDatabase db;

	public DBOpenHelper(Context context, String name, int version, int schema, String databaseDir,
			String preferencesDir) {
		super(context, name, null, version);
		this.context = context;
		this.name = name;
		this.version = version;
		this.schema = schema;
		this.databaseDir = databaseDir;
		this.preferencesDir = preferencesDir;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		XmlResourceParser parser = context.getResources().getXml(schema);
		try {
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("sql")) {
					database.execSQL(parser.nextText());
				}
			}
		} catch (XmlPullParserException e) {
			throw new SQLException("bad schema resource", e);
		} catch (IOException e) {
			throw new SQLException("bad schema resource", e);
		} finally {
			parser.close();
		}
		created = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		List<String> tables = new ArrayList<String>();
		Cursor cursor = database.rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'",
				null);
		while (cursor.moveToNext()) {
			tables.add(cursor.getString(0));
		}
		cursor.close();
		for (String table : tables) {
			database.execSQL("DROP TABLE IF EXISTS \"" + table + "\"");
		}
		onCreate(database);
	}

	/**
	 * Opens the preloaded store into db. The assets are copied only over a store this helper has
	 * just made (or when none is in place yet), so a store in use keeps its data when it is
	 * opened again.
	 */
	public void openDataBase() throws SQLException {
		File file = new File(databaseDir, name);
		if (created || !file.exists()) {
			try {
				SQLiteDatabase.deleteDatabase(file);
				file.getParentFile().mkdirs();
				copyAsset(PRELOADED_DATABASE, file);
				File preferences = new File(preferencesDir, PRELOADED_SETTINGS);
				preferences.getParentFile().mkdirs();
				copyAsset(PRELOADED_SETTINGS, preferences);
			} catch (IOException e) {
				throw new SQLException("cannot copy the preloaded store", e);
			}
			created = false;
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// the copy may carry another version (or none); without this the next open would rebuild it
		db.setVersion(version);
	}

	private void copyAsset(String asset, File target) throws IOException {
		InputStream in = context.getAssets().open(asset);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
