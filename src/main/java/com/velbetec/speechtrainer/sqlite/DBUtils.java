/*
 * Reads table metadata from a SQLite database.
 */
package com.velbetec.speechtrainer.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velbetec.common.SpLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBUtils {

	private static final String TAG = "SP_ST DBUtils";

	/**
	 * The column names of a table, or null when the table can't be read.
	 */
	public static List<String> getColumns(SQLiteDatabase db, String tableName) {
		Cursor cursor = null;
		try {
			// A cursor knows its column names even when it holds no rows, so one row at most is
			// asked for and none are read.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
			// Arrays.asList is fixed-size, so it is copied into a list the caller can change.
			return cursor != null ? new ArrayList<String>(Arrays.asList(cursor.getColumnNames())) : null;
		} catch (Exception e) {
			SpLog.e(TAG, "Could not read the columns of " + tableName, e);
			return null;
		} finally {
			// The cursor is closed on every path, including after a failed query.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
