/*
 * Names the speaking-session table; unit id, level and time share column names with
 * TableListeningSessions, adding dialog number, dialog grade and sentence count.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableSpeakingSessions {
	public static final String NAME = "SpeakingSession";
	public static final String COLUMN_ID = "SessionId";
	public static final String COLUMN_UNIT_ID = "UnitId";
	public static final String COLUMN_UNIT_LEVEL = "UnitLevel";
	public static final String COLUMN_TIME = "SessionTime";
	public static final String COLUMN_DIALOG_NUMBER = "DialogNumber";
	public static final String COLUMN_DIALOG_GRADE = "DialogGrade";
	public static final String COLUMN_NUM_OF_SENTENCES = "NumOfSentences";

}
