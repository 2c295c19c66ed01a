/*
 * Names the server-messages table and its single message id column.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableServerMessages {
	public static final String NAME = "ServerMessages";
	public static final String COLUMN_MESSAGE_ID = "MessageId";
}
