package com.velbetec.speechtrainer.sqlite.base;

import android.database.sqlite.SQLiteDatabase;

/**
 * A helper that correctly builds all tables for DB and initialize all meta data for these.
 */
public interface ITablesHelper {
	/**
	 * call to purge given tables from local DB.  
	 */
	void purgeTables(SQLiteDatabase db, String...tables);

	/**
	 * Create the tables for the DB.
	 * @param db
	 */
	void createTables(SQLiteDatabase db);

	/**
	 * Update the local DB from previous schema version to newer one without deleting its content. 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	void updateTables(SQLiteDatabase db, int oldVersion, int newVersion);
	

}
