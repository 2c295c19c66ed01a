/*
 * Names the unit metadata table and its columns for identity, type, version, level, free flag,
 * coverage, average score, sort order, size and poster URL; queries must use the value "Units",
 * not the class name.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableUnitsMetadata {
	public static final String NAME = "Units";
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_TYPE = "Type";
	public static final String COLUMN_NAME = "Name";
	public static final String COLUMN_VERSION = "Version";
	public static final String COLUMN_LEVEL = "Level";
	public static final String COLUMN_IS_FREE = "Free";
	public static final String COLUMN_COVERAGE = "Coverage";
	public static final String COLUMN_AVERAGE_SCORE = "AverageScore";
	public static final String COLUMN_SORT_ORDER = "SortOrder";
	public static final String COLUMN_UNIT_SIZE = "UnitSize";
	public static final String COLUMN_UNIT_POSTER_URL ="PosterUrl";

}
