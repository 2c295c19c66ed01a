/*
 * Gives repository subclasses access to a shared SQLite connection object: readable and writable
 * databases, its shared preferences, keep-alive and release calls, a row counter and a table
 * purge. Each method forwards to the connection passed to the constructor, and getCount builds its
 * SQL text from its arguments exactly as given.
 */
package com.velbetec.speechtrainer.sp.sqlite.repositories.base;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sqlite.base.SqliteConnectionBase;

public abstract class BaseRepository {
	private SqliteConnectionBase mDB;
	protected final boolean mDEBUG = TrainerApplication.getConfig().DEBUG();

	public BaseRepository(SqliteConnectionBase db) {
		super();
		mDB = db;
	}

	protected SQLiteDatabase getReadableDB() {
		return mDB.getReadableDatabase();
	}

	protected SQLiteDatabase getWritableDB() {
		return mDB.getWritableDatabase();
	}

	protected SharedPreferences getSharedPreferences() {
		return mDB.getSharedPreferences();
	}

	protected void keepAlive() {
		mDB.keepMeAlive();
	}

	protected void release() {
		mDB.releaseMe();
	}
	/**
	 * Returns 0 when the cursor is null or has no first row. The where text goes in unchanged
	 * after "where", so it must be a complete condition: table "T" with where "a=1" runs "select
	 * count(*) from T where a=1".
	 */
	protected int getCount(String table, String where) {
		String sql = null;
		if (!TextUtils.isEmpty(where))
			sql = String.format("select count(*) from %s where %s", table, where);
		else
			sql = String.format("select count(*) from %s", table);
		Cursor cursor = getReadableDB().rawQuery(sql, null);
		int res = 0;
		if (cursor != null) {
			if (cursor.moveToFirst())
				res = cursor.getInt(0);
			cursor.close();
		}
		return res;
	}

	protected void purgeTables(String... tables) {
		SQLiteDatabase db = getWritableDB();
		mDB.purgeTables(db, tables);
	}

}
