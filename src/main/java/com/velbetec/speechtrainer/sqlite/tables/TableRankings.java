/*
 * Names the ranking table with its level and achieved-time columns.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableRankings {
	public static final String NAME = "Ranking";
	public static final String COLUMN_LEVEL = "RankLevel";
	public static final String COLUMN_ACHIVED_TIME = "RankAchivedTime";

}
