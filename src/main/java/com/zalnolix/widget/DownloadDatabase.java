/*
 * Keeps resume state for downloads in a single SQLite table, one row per download URL with its
 * total length, last written byte position, notification id and ad metadata. DownloadTask inserts
 * a row when a download first learns its length, updates the position after each chunk and deletes
 * the row on success. Every query goes through the shared singleton and matches rows by down_url.
 */
package com.zalnolix.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDatabase extends SQLiteOpenHelper {
	private static DownloadDatabase instance = null;

	private DownloadDatabase(Context context) {
		super(context, "data.db", null, 1);
	}

	public static DownloadDatabase getInstance(Context context) {
		if (instance == null)
			instance = new DownloadDatabase(context);

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// down_url has no unique constraint, so repeated inserts for one URL leave several rows;
		// the getters below then return the value from the last row read.
		db.execSQL("CREATE TABLE IF NOT EXISTS data( _id INTEGER PRIMARY KEY AUTOINCREMENT,ad_name VARCHAR(40),down_url TEXT,total_length INTEGER,pack_name VARCHAR(40),ad_id VARCHAR(40),token VARCHAR(40),no_id INTEGER,last_position INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all saved download state and recreates the empty table.
		db.execSQL("DROP TABLE data");
		onCreate(db);
	}

	public void insertRecord(String url, int total_length, String ad_name,
			String pack_name, String ad_id, String token, int no_id) {
		// Uses the static instance, which is this object when it was obtained through getInstance.
		SQLiteDatabase db = instance.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("down_url", url);
		values.put("total_length", total_length);
		values.put("ad_name", ad_name);
		values.put("pack_name", pack_name);
		values.put("ad_id", ad_id);
		values.put("token", token);
		values.put("no_id", no_id);
		db.insert("data", null, values);
	}

	public void updateLastPosition(String url, int last_position) {
		SQLiteDatabase db = instance.getWritableDatabase();

		// SQLite treats column names case-insensitively, so the upper-case names match the
		// lower-case schema.
		String sql = "UPDATE data SET LAST_POSITION=? WHERE DOWN_URL=?";

		db.execSQL(sql, new Object[] { last_position, String.valueOf(url) });
	}

	/**
	 * 0 means "nothing saved", which DownloadTask treats as a fresh download starting at byte 0.
	 */
	public int getLastPosition(String down_url) {
		int last_position = 0;

		SQLiteDatabase db = instance.getReadableDatabase();

		Cursor cursor = db.query("data", new String[] { "last_position" },
				"down_url=?", new String[] { String.valueOf(down_url) }, null, null, null);

		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				last_position = cursor.getInt(0);
			}

			cursor.close();
			return last_position;
		}

		cursor.close();
		return 0;
	}

	public int getTotalLength(String down_url) {
		SQLiteDatabase db = instance.getReadableDatabase();

		int file_length = 0;

		Cursor cursor = db.query("data", new String[] { "total_length" },
				"down_url=?", new String[] { String.valueOf(down_url) }, null, null, null);

		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				file_length = cursor.getInt(0);
			}

			cursor.close();
			return file_length;
		}

		cursor.close();

		return 0;
	}

	/**
	 * -1 when no row exists; DownloadTask reuses a saved id only when it is greater than 0.
	 */
	public int getNoId(String down_url) {
		SQLiteDatabase db = instance.getReadableDatabase();

		int no_id = -1;

		Cursor cursor = db.query("data", new String[] { "no_id" }, "down_url=?",
				new String[] { String.valueOf(down_url) }, null, null, null);

		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				no_id = cursor.getInt(0);
			}

			cursor.close();
			return no_id;
		}

		cursor.close();

		return -1;
	}

	/**
	 * Ordering by _id descending with limit 1 returns the most recently inserted URL, or null when
	 * the table is empty.
	 */
	public String getLatestDownUrl() {
		String down_url = null;
		SQLiteDatabase db = instance.getReadableDatabase();
		Cursor cursor = db.query("data", new String[] { "down_url" }, null,
				null, null, null, "_id desc", "1");

		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				down_url = cursor.getString(0);
			}

			cursor.close();

			return down_url;
		}

		cursor.close();

		return null;
	}

	/**
	 * Columns come back in the order ad_name, down_url, pack_name, ad_id, token; the caller owns
	 * the cursor and must close it.
	 */
	public Cursor queryLatestRecord() {
		SQLiteDatabase db = instance.getReadableDatabase();
		Cursor cursor = db.query("data", new String[] { "ad_name", "down_url",
				"pack_name", "ad_id", "token" }, null, null, null, null,
				"_id desc", "1");

		return cursor;
	}

	/**
	 * Deletes every row with that URL, including duplicates.
	 */
	public void deleteRecord(String down_url) {
		SQLiteDatabase db = instance.getWritableDatabase();
		db.delete("data", "down_url=?", new String[] { String.valueOf(down_url) });
	}
}
