/*
 * Records rank progress in SQLite. The Ranking table holds one row per achieved rank level, with
 * the time it was reached. SessionSentence rows carry the rank level that consumed them, and -1
 * marks a sentence not yet consumed. setNewAchivement writes the rank row and stamps the given
 * sentences with that level in one transaction, which takes them out of the set
 * getUnConsumedSentences returns. getCurrentRank reports the highest level recorded, and each
 * public method is synchronized and opens and closes its own database handle.
 */
package com.velbetec.speechtrainer.sp.sqlite.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.sp.sqlite.repositories.base.BaseRepository;
import com.velbetec.speechtrainer.sqlite.base.SqliteConnectionBase;
import com.velbetec.speechtrainer.userdata.ranking.RankingData;
import com.velbetec.speechtrainer.userdata.ranking.Sentence;

import java.util.Collection;
import java.util.HashSet;

public class RankingRepository extends BaseRepository implements RankingData {
	
	private static final String TAG = "SP_RankingRepository";
	
	public RankingRepository(SqliteConnectionBase sqlConnection) {
		super(sqlConnection);
	}

	@Override
	public synchronized int getCurrentRank() {
		SQLiteDatabase db = getReadableDB();
		try {
			Cursor ranksCursor = db.query("Ranking", 
					new String[] {
							"RankLevel"
					}, 
					null, 
					null, 
					null, 
					null, 
					null);
			// When the table has no rows the result stays -1; otherwise the scan keeps the
			// maximum, so stored levels 1, 3, 2 give 3.
			int rankId = -1;
			if (ranksCursor!=null && ranksCursor.moveToFirst()) {
				while(!ranksCursor.isAfterLast()) {
					int newId = ranksCursor.getInt(0);
					if (newId > rankId) {
						rankId = newId;
					}
					ranksCursor.moveToNext();
				}
			}
			ranksCursor.close();
			return rankId;
		}
		finally {
			db.close();
		}
	}

	@Override
	public synchronized void setNewAchivement(int rankLevel, Collection<Sentence> consumedSentences) {
		SQLiteDatabase db = getReadableDB();
		// Paired with release in the finally block, which runs whether the writes succeed or
		// throw.
		this.keepAlive();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("RankLevel", rankLevel);
			values.put("RankAchivedTime", System.currentTimeMillis());
			long res = db.insert("Ranking", null, values);
			// A negative insert result skips the sentence updates and leaves the transaction
			// unmarked, so endTransaction rolls it back.
			if (res < 0) {
				SpLog.w(TAG, "Unable to insert rank achivement into SQLite. Result:" + res);
			}
			else {
				for(Sentence setnence : consumedSentences) {
					ContentValues valuesSentence = new ContentValues();
					valuesSentence.put("RankLevel", rankLevel);
					// Every SessionSentence row with this SentenceId is stamped, so a sentence
					// appearing in several sessions is consumed in all of them.
					db.update("SessionSentence",
							valuesSentence,
							"SentenceId="+setnence.SentenceId,
							null);
				}
				db.setTransactionSuccessful();
			}
		}
		finally {
			db.endTransaction();
			db.close();
			this.release();
		}

	}


	@Override
	public synchronized HashSet<Integer> getUnConsumedSentences(){
		SQLiteDatabase db = getReadableDB();
		Cursor sentencesCursor = null;

		try {
			// Only rows still at RankLevel -1 match, and the set drops any repeated id.
			sentencesCursor = db.query("SessionSentence",
					new String[] {
							"SentenceId"
					},
					"RankLevel = -1",
					null,
					null,
					null,
					null);
			HashSet<Integer> sentences = new HashSet<Integer>();
			if (sentencesCursor!=null && sentencesCursor.moveToFirst()) {
				while(!sentencesCursor.isAfterLast()) {
					int id = sentencesCursor.getInt(0);
					sentences.add(id);
					sentencesCursor.moveToNext();
				}
			}
			return sentences;
		}
		finally{
			if (sentencesCursor!=null) sentencesCursor.close();
			db.close();
		}
	}
}
