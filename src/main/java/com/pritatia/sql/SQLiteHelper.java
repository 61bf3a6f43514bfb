/*
 * Creates and versions the local SQLite database that stores URLs in a single table. Android's
 * open helper calls onCreate on the first open and calls onUpgrade when DATABASE_VERSION is higher
 * than the stored version.
 */
package com.pritatia.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite database helper for stored URLs
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_URLS = "urls";
	public static final String COLUMN_URL = "url";

	private static final String DATABASE_NAME = "siclient.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Builds "create table urls (url text not null ) ;", so the table has no primary key and the
	 * same URL can be stored more than once.
	 */
	private static final String CREATE_URLS = "create table " + TABLE_URLS
		+ " (" + COLUMN_URL + " text not null " + ") ;";

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.e(SQLiteHelper.class.getName(), "Creating database");
		database.execSQL(CREATE_URLS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(SQLiteHelper.class.getName(),
			"Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Dropping the table before calling onCreate discards every stored URL, and the table
		// comes back empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_URLS);
		onCreate(db);
	}
}
