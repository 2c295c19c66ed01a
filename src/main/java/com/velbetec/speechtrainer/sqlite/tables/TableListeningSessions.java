/*
 * Names the listening-session table and its columns; its id column "SessionId" has the same name
 * used in TableSpeakingSessions and TableSessionSentences.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableListeningSessions {
	public static final String NAME = "ListeningSession";
	public static final String COLUMN_ID = "SessionId";
	public static final String COLUMN_UNIT_ID = "UnitId";
	public static final String COLUMN_UNIT_LEVEL = "UnitLevel";
	public static final String COLUMN_TIME = "SessionTime";
	public static final String COLUMN_QUESTIONS_DONE = "Questions";
	public static final String COLUMN_CORRECT_ANSWERS = "Answers";

}
