/*
 * Holds the table and column name constants for per-category level records: an id, a level index
 * and a level timestamp.
 */
package com.velbetec.speechtrainer.sp.sqlite.tables;

/**
 * Stores sql related constants
 */
public class TableCategoriesInfo {
	public static final String NAME = "CategoriesInfo";
	public static final String COLUMN_ID = "CategoryId";
	public static final String COLUMN_LEVEL = "LevelIndex";
	public static final String COLUMN_TIMESTAMP = "LevelTimestamp";
}
