/*
 * Names the table of per-sentence grades; its "SessionId" and "RankLevel" column names equal those
 * in the session tables and TableRankings.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableSessionSentences {
	public static final String NAME = "SessionSentence";
	public static final String COLUMN_SESSION_ID = "SessionId";
	public static final String COLUMN_SENTENCE_ID = "SentenceId";
	public static final String COLUMN_SENTENCE_RANK_LEVEL_ID = "RankLevel";
	public static final String COLUMN_NODE_ID = "NodeId";
	public static final String COLUMN_SENTENCE_GRADE = "Grade";

}
