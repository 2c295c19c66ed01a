/*
 * Stores and reads the user's progress in SQLite. Speaking dialog results go in SpeakingSession,
 * and their per-sentence grades go in SessionSentence, linked by SessionId. Listening quiz results
 * go in ListeningSession, with one row per unit. Category levels go in CategoriesInfo, and a 0-3
 * AverageScore with Coverage goes in Units. The writers keep only the best result per unit and
 * dialog or per unit quiz: addSessionData replaces a stored grade on ties too, while syncProgress
 * replaces it only when the new grade is strictly higher. The readers combine these tables into
 * per-unit coverage, overall totals and timestamp-filtered JSON reports. Server sync results are
 * merged with zero timestamps, so the report queries skip them.
 */
package com.velbetec.speechtrainer.sp.sqlite.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.reports.pojos.BaseReport;
import com.velbetec.speechtrainer.reports.pojos.BranchReport;
import com.velbetec.speechtrainer.reports.pojos.CategoryReport;
import com.velbetec.speechtrainer.reports.pojos.QuizReport;
import com.velbetec.speechtrainer.reports.pojos.SyncBranch;
import com.velbetec.speechtrainer.reports.pojos.SyncCategory;
import com.velbetec.speechtrainer.reports.pojos.SyncQuiz;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.reports.pojos.SyncUnit;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.session.SessionGrades;
import com.velbetec.speechtrainer.sp.sqlite.repositories.base.BaseRepository;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.sqlite.base.SqliteConnectionBase;
import com.velbetec.speechtrainer.sqlite.structures.TotalSpeakingScoreInfo;
import com.velbetec.speechtrainer.sqlite.structures.UnitCoverageAndScore;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class represents the repository being used to perform data transactions on the scores of the application
 */
public class ScoresRepository extends BaseRepository implements ScoresStorageManager {

	/**
	 * Log tag passed to every SpLog call in this class.
	 */
	private static final String TAG = "SP_ScoresRepository";
	/**
	 * Dialog count used for a single-device-node unit whose first device node has more than one
	 * user-side leaf; see getNumDialogPracticesForUnit.
	 */
	private static final int TOTAL_DIALOG_NUMBER = 8;

	/**
	 * Per-unit coverage and score keyed by unit Id, filled by getUnitCoverageAndScore.
	 * addSessionData and addQuizData remove the unit's entry before writing new scores for it.
	 */
	protected final HashMap<Long, UnitCoverageAndScore> mUnitScoreCache = new HashMap<Long, UnitCoverageAndScore>();

	public ScoresRepository(SqliteConnectionBase sqlConnection) {
		super(sqlConnection);
	}

	@Override
	public double getAvgScoreForDialog(Unit unit) {
		double avgScore = 0;
		int numberOfDialogsInUnit = getLastDialogNumber(unit.Metadata);
		for (int i = 1; i <= numberOfDialogsInUnit; i++) {
			avgScore += Math.ceil(getScoreForDialog(unit.Metadata, i));
		}
		return avgScore / numberOfDialogsInUnit;
	}

	@Override
	public double getScoreForDialog(UnitMetadata md, int dialogNumber) {
		SQLiteDatabase db = getReadableDB();
		// keepAlive() here is paired with release() in the finally block, so the pair brackets the
		// query even if it throws.
		keepAlive();

		Cursor cursor = null;
		double lastGrade = 0;
		try {
			String whereClause = "UnitId = " + md.Id + " and DialogNumber = " + dialogNumber;

			cursor = db.query("SpeakingSession", new String[] { "SessionId", "DialogGrade" },
					whereClause, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				lastGrade = cursor.getDouble(1);
			}
		} finally {
			if (db.isOpen()) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
			release();
		}
		return lastGrade;
	}

	/** Save session data in DB */
	@Override
	public synchronized void addSessionData(Session session, Integer dialogNumber) {
		// Drops the cached coverage and score first, so the next getUnitCoverageAndScore call
		// recomputes it from the new rows.
		mUnitScoreCache.remove(session.SessionUnit.Metadata.Id);

		SQLiteDatabase db = getWritableDB();
		keepAlive();
		db.beginTransaction();
		try {
			// Insert to 'SpeakingSession' table
			boolean shouldInsert = true;
			boolean isHigherGrade = false;
			String whereClause = "UnitId = " + session.SessionUnit.Metadata.Id + " and DialogNumber = " + dialogNumber;
			Cursor cursor = db.query("SpeakingSession",
					new String[] { "SessionId", "DialogGrade" }, whereClause, null, null, null, null);

			// The comparison and the stored DialogGrade both use the session's float grade.
			float currentSessionGrade = session.getSessionGrade();
			ContentValues values = new ContentValues();
			// Starts as the session's own Id; on the update path it is replaced by the stored
			// SessionId so the sentence updates hit the rows inserted earlier.
			long sessionId = session.SessionId;
			if (cursor != null) {
				/* shouldInsert should be true if the session was never saved before */
				shouldInsert = (cursor.getCount() == 0);

				/* If the session was saved before, update it only when the new grade
				 * is not lower than the stored one, otherwise do nothing */
				if (!shouldInsert) {
					if(cursor.moveToFirst()) {
						double lastGrade = cursor.getDouble(1);
						// Uses <=, so an equal grade still refreshes SessionTime and rewrites the
						// sentence grades.
						if (lastGrade <= currentSessionGrade) {
							sessionId = cursor.getLong(0);
							isHigherGrade = true;
							values.put("SessionTime", System.currentTimeMillis());
							values.put("DialogGrade", currentSessionGrade);

							String idValue = String.valueOf(session.SessionUnit.Metadata.Id);
							String dialogId = String.valueOf(dialogNumber);
							// Updates by UnitId and DialogNumber with bound arguments, so every
							// row with that pair is touched; the log below expects exactly one.
							int rowsAffected = db.update("SpeakingSession", values, "UnitId=? AND DialogNumber=?", new String[]{idValue, dialogId});
							if(rowsAffected != 1) {
								SpLog.w(TAG, "Unable to update session data into SQLite. Rows affected:" + rowsAffected);
							} else {
								SpLog.d(TAG, "Updated session " + session.SessionId + " with score "
										+ session.getSessionGrade() + " of unit " + session.SessionUnit.Metadata.Id
										+ " into SQLite.");
							}
						} else {
							SpLog.d(TAG, "Not updating the session data - grade was lower than highest score");
						}
					}
				}
				cursor.close();
			}
			if (shouldInsert) {
				values.put("UnitId", session.SessionUnit.Metadata.Id);
				values.put("UnitLevel", session.SessionUnit.Metadata.Level);
				values.put("SessionTime", System.currentTimeMillis());
				values.put("DialogNumber", dialogNumber.intValue());
				values.put("DialogGrade", currentSessionGrade);
				// NumOfSentences is the branch size; getTotalSpeakingScore uses it to weight this
				// dialog's grade.
				values.put("NumOfSentences", session.getUserBranch().size());
				values.put("SessionId", sessionId);
				long res = db.insert("SpeakingSession", null, values);
				if (res < 0) { // Something went wrong...
					SpLog.w(TAG, "Unable to insert session data into SQLite. Result:" + res);
					return;
				} else {
					SpLog.d(TAG, "Inserted session " + session.SessionId + " with score "
							+ session.getSessionGrade() + " of unit " + session.SessionUnit.Metadata.Id
							+ " into SQLite. Id:" + res);
				}
			}

			// Sentence rows are written only when the session row was inserted or upgraded, never
			// when the new grade was lower.
			if ((shouldInsert) || isHigherGrade) {
				for (UserDialogNodeScores score : session.getUserBranch()) {
					values = new ContentValues();
					long sentenceRes = -1;
					values.put("NodeId", score.UserNode.NodeId);
					values.put("Grade", score.SentenceScore);
					if (shouldInsert) {
						values.put("SessionId", sessionId);
						values.put("RankLevel", -1);
						sentenceRes = db.insert("SessionSentence", null, values);
					} else if (sessionId != -1) {
						String updateWhereClause = String.format(Locale.US, "%s = %d AND %s = %d",
								"SessionId", sessionId, "NodeId", score.UserNode.NodeId);
						sentenceRes = db.update("SessionSentence", values, updateWhereClause, null);
					}

					// For an insert this is the new row id; for an update it is the changed row
					// count. Either way, 0 or -1 ends the method at the first failing sentence.
					if (sentenceRes > 0) {
						SpLog.e(TAG, "Inserted session data into SQLite. Result: " + sentenceRes);
					} else {
						SpLog.e(TAG, "Unable to insert session data into SQLite. Result:" + sentenceRes);
						return;
					}
				}
			}
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			release();
		}
	}

	@Override
	public synchronized List<UnitMetadata> getDialogScoredUnits() {
		SQLiteDatabase db = getReadableDB();
		try {
			ArrayList<UnitMetadata> list = new ArrayList<UnitMetadata>();

			Cursor c = db.query("SpeakingSession",
					new String[] { "UnitId" }, null, null, "UnitId",
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						long unitId = c.getLong(0);
						UnitMetadata md = UnitsProvider
								.getInstance().getUnitMetadata(unitId);
						if (md != null) {
							list.add(md);
						}
						c.moveToNext();
					}
				}
				c.close();
			}
			return list;
		} finally {
			db.close();
		}
	}

	/** If dialogNumber = null - get all dialogs */
	@Override
	public synchronized List<SessionGrades> getSessionsForDialogUnit(UnitMetadata md, Integer dialogNumber) {
		SQLiteDatabase db = getReadableDB();
		try {
			// Get all of the unit's sessions
			ArrayList<SessionGrades> sessionsList = new ArrayList<SessionGrades>();
			// The unit Id and the optional dialog number are concatenated into the where clause as
			// numbers.
			String whereClause = "UnitId = " + md.Id;
			if (dialogNumber != null) {
				whereClause = whereClause + " AND DialogNumber = " + dialogNumber;
			}
			Cursor sessionsCursor = db.query("SpeakingSession", new String[] {
							"SessionId", "SessionTime" }, whereClause,
					null, null, null, null);
			if (sessionsCursor != null) {
				/* Found unit's session data */
				if (sessionsCursor.moveToFirst()) {
					while (!sessionsCursor.isAfterLast()) {
						long sessionId = sessionsCursor.getLong(0);
						long sessionTime = sessionsCursor.getLong(1);

						/* The branch/session ID was given, extract all session sentences(nodes) */
						Cursor sentencesCursor = db.query("SessionSentence", new String[] {
										"SentenceId", "NodeId", "Grade" }, "SessionId = " + sessionId,
								null, null, null, null, null);
						if (sentencesCursor.moveToFirst()) {
							ArrayList<Integer> sentenceIds = new ArrayList<Integer>();
							ArrayList<Integer> nodeIds = new ArrayList<Integer>();
							ArrayList<Float> grades = new ArrayList<Float>();
							while (!sentencesCursor.isAfterLast()) {
								int sentenceId = sentencesCursor.getInt(0);
								int nodeId = sentencesCursor.getInt(1);
								float sentenceGrade = sentencesCursor
										.getFloat(2);
								sentenceIds.add(sentenceId);
								nodeIds.add(nodeId);
								grades.add(sentenceGrade);
								sentencesCursor.moveToNext();
							}
							SessionGrades sessionGrades = new SessionGrades(sessionId,
									md.Id, sessionTime, sentenceIds,
									nodeIds, grades);
							sessionsList.add(sessionGrades);
						}
						sentencesCursor.close();
						sessionsCursor.moveToNext();
					}
				}
				sessionsCursor.close();
			}

			return sessionsList;
		} finally {
			db.close();
		}
	}

	/**
	 * Save listening session to DB.
	 * Only stores the highest score found for each listening unit.
	 */
	@Override
	public synchronized void addQuizData(UnitMetadata md, QuizGrades score) {
		mUnitScoreCache.remove(md.Id);
		SQLiteDatabase db = getReadableDB();
		keepAlive();
		db.beginTransaction();
		try {
			float newUnitScore;
			String countWhereClause = String.format(Locale.US, "%s = %d", "UnitId", md.Id);
			// Counts existing rows for the unit to choose between insert and update.
			int quizCount = getCount("ListeningSession", countWhereClause);

			long rowsAffected;
			ContentValues values = new ContentValues();
			if (quizCount == 0) {
				values.put("UnitId", md.Id);
				values.put("UnitLevel", md.Level);
				values.put("Questions", score.TotalQuestions);
				values.put("Answers", score.CorrectAnswers);
				values.put("SessionTime", System.currentTimeMillis());
				rowsAffected = db.insert("ListeningSession", null, values);
			} else {
				// A stored row with strictly more Answers means the new result is worse; the
				// method returns and the transaction ends without being marked successful.
				String higherCountWhereClause = String.format(Locale.US, "%s = %d and %s > %d",
						"UnitId", md.Id, "Answers", score.CorrectAnswers);
				int higherQuizCount = getCount("ListeningSession", higherCountWhereClause);
				if (higherQuizCount == 0) {
					values.put("Answers", score.CorrectAnswers);
					values.put("SessionTime", System.currentTimeMillis());
					String updateWhereClause = String.format(Locale.US, "%s = %d", "UnitId", md.Id);
					rowsAffected = db.update("ListeningSession", values, updateWhereClause, null);
				} else {
					return;
				}
			}

			if (rowsAffected < 0) {
				SpLog.e(TAG, "Unable to insert listening session data into SQLite. Result:" + rowsAffected);
				return;
			} else {
				SpLog.d(TAG, "Inserted listening session for unit "+ md.Id + " with score " + score.CorrectAnswers +
						" out of " + score.TotalQuestions + " into SQLite.");
			}

			// Zero or negative questions give -1, which skips the Units update. A negative correct
			// count is treated as 0. Example: 7 of 10 gives 0.7, stored as AverageScore 2.1.
			if (score.TotalQuestions <= 0) {
				newUnitScore = -1;
			} else {
				if (score.CorrectAnswers < 0) {
					newUnitScore = 0;
				} else {
					newUnitScore = (float) score.CorrectAnswers / score.TotalQuestions;
				}
			}

			if (newUnitScore >= 0) {
				ContentValues averageScoreValues = new ContentValues();
				averageScoreValues.put("AverageScore", 3 * newUnitScore); // A value between 0-3
				averageScoreValues.put("Coverage", 1);
				long averageScoreRes = db.update("Units", averageScoreValues, "Id=" + md.Id, null);
				if (averageScoreRes < 0) {
					SpLog.w(TAG, "Unable to update unit total score data into SQLite. Result:" + averageScoreRes);
					// Returning here skips setTransactionSuccessful, so endTransaction rolls back
					// the ListeningSession write made above.
					return;
				} else {
					if (mDEBUG) {
						SpLog.d(TAG, "Updated unit's total score score with score " + newUnitScore + " of unit "
								+ md.Id + " into SQLite. Id:" + averageScoreRes);
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			release();
		}
	}

	@Override
	public synchronized List<UnitMetadata> getScoredQuizUnits() {
		SQLiteDatabase db = getReadableDB();
		try {
			ArrayList<UnitMetadata> list = new ArrayList<UnitMetadata>();

			Cursor c = db.query("ListeningSession", new String[] {
					"UnitId" }, null, null, null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							long unitId = c.getLong(0);
							UnitMetadata md = UnitsProvider
									.getInstance().getUnitMetadata(unitId);
							if (md != null) {
								list.add(md);
							}
							c.moveToNext();
						}
					}
				} finally {
					c.close();
				}
			}
			return list;
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized QuizGrades getQuizScores(UnitMetadata md) {
		SQLiteDatabase db = getReadableDB();
		try {
			Cursor c = db.query("ListeningSession", new String[] {
					"Questions", "Answers" }, "UnitId=" + md.Id, null, null,
					null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						int total = c.getInt(0);
						int correct = c.getInt(1);
						return new QuizGrades(md.Id, total, correct, 0L);
					}
				} finally {
					c.close();
				}
			}
			return null;
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized UnitCoverageAndScore getUnitCoverageAndScore(UnitMetadata md) {
		SQLiteDatabase db = getReadableDB();
		try {
			float totalScore = 0.0f;
			List<SessionGrades> sessionGrades = getSessionsForDialogUnit(md);
			QuizGrades quizGrades = getQuizScores(md);

			for (SessionGrades sg : sessionGrades) {
				double score = 0;

				for (int i = 0; i < sg.UserBranchNodeScores.length; i++) {
					// Negative node scores add nothing but still count in the divisor: scores 3, 1
					// and -1 give 4 / 3 = 1.33.
					score += (sg.UserBranchNodeScores[i] > 0) ? sg.UserBranchNodeScores[i] : 0;
				}
				totalScore += (score / sg.UserBranchNodeScores.length);
			}

			// The ready unit is cast to SpeakingV3Unit; its dialog count is needed for both the
			// score and the coverage.
			SpeakingV3Unit speakingUnit = (SpeakingV3Unit) UnitsProvider.getInstance().retreiveReadyUnit(md.Id);
			if(speakingUnit != null) {
				int numberOfDialogs = getNumDialogPracticesForUnit(speakingUnit);
				totalScore /= numberOfDialogs;

				boolean isQuizDone = (quizGrades != null && quizGrades.TotalQuestions > 0);
				float coverage = (float) (sessionGrades.size() + (isQuizDone ? 1 : 0))
						/ (numberOfDialogs + 1); // (+1 for the listening quiz)

				UnitCoverageAndScore score = new UnitCoverageAndScore(md, totalScore, coverage);
				// Only the ready-unit path caches its result; the fallback below returns an
				// undivided score with zero coverage and is not cached.
				mUnitScoreCache.put(md.Id, score);

				return score;
			} else {
				return new UnitCoverageAndScore(md, totalScore, 0.0f);
			}
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized List<BranchReport> getUnreportedBranchs(long time){
		List<BranchReport> branchReports = new ArrayList<BranchReport>();
		SQLiteDatabase db = getReadableDB();
		try {
			Cursor c = db.query("SpeakingSession", new String[] {"SessionId", "UnitId", "SessionTime", "DialogNumber", "DialogGrade"},
					"SessionTime > " + time, null, null, null, null, null);
			if (c != null) {
				try {

					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							BranchReport report = new BranchReport();
							report.setAsrSessionId(String.valueOf(c.getLong(0)));
							report.setUnitId(c.getLong(1));
							report.setTimestamp(c.getLong(2));
							report.setBranchId(c.getInt(3));
							report.setBranchGrade(c.getDouble(4));

							Cursor sc = db.query("SessionSentence", new String[] {"SentenceId", "NodeId", "Grade"},
									"SessionId = " + report.getAsrSessionId(), null, null, null, null);
							if (sc != null) {
								try {
									if (sc.moveToFirst()) {
										while (!sc.isAfterLast()) {
											report.addBranchNode(sc.getInt(2), sc.getInt(1));
											sc.moveToNext();
										}
									}
								} finally {
									sc.close();
								}
							}
							// calculate how much nodes we practiced for this branch
							report.setPracticedSentences(report.getClientSessionBranch().size());
							branchReports.add(report);
							c.moveToNext();
						}
					}
				} finally {
					c.close();
				}
			}
		} finally {
			db.close();
		}
		return branchReports;
	}

	@Override
	public synchronized List<QuizReport> getUnreportedQuizGrades(long time){
		List<QuizReport> result = new ArrayList<QuizReport>();
		SQLiteDatabase db = getReadableDB();
		try {
			Cursor c = db.query("ListeningSession", new String[] {"Questions", "Answers", "SessionTime", "UnitId",},
					"SessionTime > " + time, null, null, null, null, null);
			if (c != null) {
				try {

					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							QuizReport report = new QuizReport();
							report.setQuestionAnswered(c.getInt(0));
							report.setCorrectAnswers(c.getInt(1));
							report.setTimestamp(c.getLong(2));
							report.setUnitId(c.getLong(3));
							result.add(report);
							c.moveToNext();
						}
					}
				} finally {
					c.close();
				}
			}
		} finally {
			db.close();
		}
		SpLog.d(TAG, "found %d listening practices to report.", result.size());
		return result;
	}

	/**
	 * Reports each category whose LevelTimestamp is strictly after lastReportTime, with the
	 * category Id as a string and the level index as the new level. Levels set by syncProgress
	 * carry timestamp 0, so they are not returned for a lastReportTime of 0 or more.
	 */
	public synchronized List<CategoryReport> getUnreportedCategories(long lastReportTime) {
		List<CategoryReport> result = new ArrayList<CategoryReport>();
		SQLiteDatabase db = getReadableDB();
		Cursor cursor = db.query("CategoriesInfo", new String[] {"CategoryId", "LevelIndex", "LevelTimestamp"},
				"LevelTimestamp > " + lastReportTime, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					CategoryReport report = new CategoryReport();
					report.setCategoryId(String.valueOf(cursor.getLong(0)));
					report.setNewLevel(cursor.getInt(1));
					report.setTimestamp(cursor.getLong(2));
					result.add(report);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return result;
	}

	@Override
	public synchronized String getJsonReports(String unitType, long lastReportTime){
		List<BaseReport> reports = new ArrayList<BaseReport>();
		if (unitType.equals("Speaking")){
			reports.addAll(getUnreportedBranchs(lastReportTime));
		} else if (unitType.equals("Listening")){
			reports.addAll(getUnreportedQuizGrades(lastReportTime));
		} else if (unitType.equals("SpeakV3")) {
			reports.addAll(getUnreportedBranchs(lastReportTime));
			reports.addAll(getUnreportedQuizGrades(lastReportTime));
			reports.addAll(getUnreportedCategories(lastReportTime));
		}
		String s = null;
		if (!reports.isEmpty()) {
			Gson gson = new Gson();
			s = gson.toJson(reports); // convert java object to JSON format,
			// and returned as JSON formatted string
		}
		return s;
	}

	/**
	 * @return Calculate how well the user is practicing, based on the scores he got getting speaking V3 units
	 */
	@Override
	public synchronized TotalSpeakingScoreInfo getTotalSpeakingScore() {
		SQLiteDatabase db = getReadableDB();

		Cursor sessionsCursor = db.query("SpeakingSession", new String[] {
						"DialogGrade", "NumOfSentences" },
				null, null, null, null, null);

		float sessionGradeSum = 0;
		int sentencesSum = 0;
		if ((sessionsCursor != null) && (sessionsCursor.moveToFirst())) {
			while (!sessionsCursor.isAfterLast()) {
				sessionGradeSum += sessionsCursor.getDouble(0)
						* sessionsCursor.getInt(1);
				sentencesSum += sessionsCursor.getInt(1);
				sessionsCursor.moveToNext();
			}
		}
		if (sessionsCursor != null) {
			sessionsCursor.close();
		}
		db.close();

		TotalSpeakingScoreInfo scoreInfo = new TotalSpeakingScoreInfo();
		if (sentencesSum != 0) {
			scoreInfo.TotalScore = sessionGradeSum / sentencesSum;
			scoreInfo.TotalNumOfSentences = sentencesSum;
		}
		return scoreInfo;
	}

	@Override
	public synchronized double getTotalQuizScore() {
		// TODO Make these methods faster!!!
		// Get all quize units
		List<UnitMetadata> quizedUnits = getScoredQuizUnits();
		int totalQuestions = 0;
		int correntAnswers = 0;
		for (UnitMetadata md : quizedUnits) {
			QuizGrades quizGrades = getQuizScores(md);
			if (quizGrades != null){
				totalQuestions += quizGrades.TotalQuestions;
				correntAnswers += quizGrades.CorrectAnswers;
			}
		}

		return (totalQuestions != 0) ? (double) correntAnswers / (double) totalQuestions : 0;
	}

	@Override
	public synchronized double getTotalCoverage() {
		// TODO Make these methods faster!!!
		// Get all finished quiz units
		List<UnitMetadata> quizedUnits = getScoredQuizUnits();
		int finishedUnits = 0;
		for (UnitMetadata md : quizedUnits) {
			QuizGrades quizGrades =  getQuizScores(md);
			if ((quizGrades != null) && (((int)(((double) quizGrades.CorrectAnswers /
					(double) quizGrades.TotalQuestions) * 100)) >= 60)){
				finishedUnits++;
			}
		}

		return (double) finishedUnits / (double) UnitsProvider
				.getInstance().getAllUnitMetadata().length;
	}

	@Override
	public synchronized int getPassedQuizNumber(Category c) {
		// TODO Make these methods faster!!!
		// Get all quize units
		List<UnitMetadata> quizedUnits = getScoredQuizUnits();
		int passedQuizes = 0;
		for (UnitMetadata md : quizedUnits) {
			if(md.Categories.contains(c)){
				passedQuizes++;
			}
		}
		return passedQuizes;
	}

	/**
	 * Not supported, use {@link #addSessionData(Session, Integer)} instead.
	 */
	@Override
	public synchronized void addSessionData(Session session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized List<SessionGrades> getSessionsForDialogUnit(UnitMetadata md) {
		return getSessionsForDialogUnit(md, null);
	}

	/**
	 * @return The highest dialog number practiced for a specific unit
     */
	@Override
	public synchronized int getLastDialogNumber(UnitMetadata md) {
		int lastDialogNumber = 0;

		/* Practices with DialogNumber 32 are ignored */
		String rawQuery = String.format(Locale.US, "select max(%s) from %s where %s = %d and %s not like 32",
				"DialogNumber", "SpeakingSession", "UnitId", md.Id, "DialogNumber");
		SQLiteDatabase db = getReadableDB();

		Cursor maxCursor = db.rawQuery(rawQuery, null);
		if (maxCursor != null && maxCursor.moveToFirst()) {
			lastDialogNumber = maxCursor.getInt(0);
		}
		if (maxCursor != null) {
			maxCursor.close();
		}
		db.close();
		SpLog.i(TAG, "last dialog number: " + lastDialogNumber);
		return Math.abs(lastDialogNumber);
	}

	@Override
	public synchronized boolean isQuizOpen(UnitMetadata md) {
		SpeakingV3Unit unit = (SpeakingV3Unit) UnitsProvider.getInstance().retreiveReadyUnit(md.Id);
		return unit != null && getLastDialogNumber(md) == getNumDialogPracticesForUnit(unit);
	}

	@Override
	public synchronized void addAchievement (Category c, UnitMetadata md) {
		SQLiteDatabase db = getReadableDB();
		Cursor cursor = db.query("CategoriesInfo", new String[]{"LevelIndex"},
				"CategoryId = " + c.getId(), null, null, null, null, null);
		int finishedLevel = c.getIndexOfUnit(md) + 1; // finished level number
		if (cursor != null){
			if (cursor.moveToFirst()) {
				int currentLevel = cursor.getInt(0);
				if (finishedLevel > currentLevel) {
					List<UnitMetadata> categoryLevels = UnitsProvider.getInstance().getAllUnitMetadata(c);
					if (finishedLevel <= categoryLevels.size()){
						ContentValues values = new ContentValues();
						values.put("LevelIndex", finishedLevel);
						values.put("LevelTimestamp", System.currentTimeMillis());
						db.update("CategoriesInfo", values, "CategoryId = " + c.getId(), null);
					}
				}
			}
			cursor.close();
		}
	}

	@Override
	public synchronized int getAchievement (Category c) {
		int currentLevel = 0;
		SQLiteDatabase db = getReadableDB();
		Cursor cursor = db.query("CategoriesInfo", new String[]{"LevelIndex"},
				"CategoryId = " + c.getId(), null, null, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()) {
				currentLevel = cursor.getInt(0);
			}
			cursor.close();
		}
		return currentLevel;
	}

	/**
	 * @return How many dialog practices can be run on the unit
	 */
	public static int getNumDialogPracticesForUnit(SpeakingV3Unit unit) {
		int numOfDialogs;
		if (unit.isMulti()){
			numOfDialogs = unit.InteractiveDialogs.DeviceSideNodes.length;
		} else{
			numOfDialogs = (unit.InteractiveDialogs.DeviceSideNodes[0].
					getUserSideLeafNodes().size() == 1) ? 1 : TOTAL_DIALOG_NUMBER;
		}
		return numOfDialogs;
	}

	@Override
	public synchronized boolean syncProgress(SyncResult syncResult) {
		SQLiteDatabase db = getWritableDB();
		keepAlive();
		db.beginTransaction();
		try {

			/* First, sync categories progress */
			if (syncResult.getCategories() != null) {
				for (SyncCategory sc : syncResult.getCategories()) {
					Category category = UnitsProvider.getInstance().getCategory(sc.getId());
					if (category != null) {
						Cursor cursor = db.query("CategoriesInfo", new String[]{"LevelIndex"},
								"CategoryId = " + sc.getId(), null, null, null, null, null);
						if (cursor != null){
							if (cursor.moveToFirst()) {
								int currentLevel = cursor.getInt(0);
								// A synced level only raises the stored level, and it must not
								// exceed the number of units in the category.
								if (currentLevel < sc.getLevel()) {
									List<UnitMetadata> categoryLevels = UnitsProvider.getInstance()
											.getAllUnitMetadata(category);
									if (sc.getLevel() <= categoryLevels.size()){
										ContentValues values = new ContentValues();
										values.put("LevelIndex", sc.getLevel());
										values.put("LevelTimestamp", 0); // Use timestamp of zero since no time is given from sync result

										db.update("CategoriesInfo", values,
												"CategoryId = " + sc.getId(), null);
									}
								}
							}
							cursor.close();
						}
					}
				}
			}

			/* Second, sync units progress */
			if (syncResult.getUnits() != null) {
				for(SyncUnit su : syncResult.getUnits()) {
					UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(su.getId());
					if (md != null) {
						SpLog.i(TAG, "Syncing unit: " + md.Name);

						/* Syncing branches */
						for (SyncBranch sb : su.getBranches()){

							/* A dummy session ID to link between a session and its
							 * finished sentences, with a positive random number. */
							long dummySpeakingSessionId = Math.abs(TrainerApplication.getApplicationRandomizer().nextLong());
							/* Insert to 'SpeakingSession' table */
							boolean shouldInsert = true;
							boolean isHigherGrade = false;
							String whereClause = "UnitId = " + md.Id + " and DialogNumber = " + sb.getId();
							Cursor cursor = db.query("SpeakingSession",
									new String[] { "SessionId", "DialogGrade" }, whereClause, null, null, null, null);

							float currentSessionGrade = (float) sb.getGrade();
							ContentValues values = new ContentValues();
							if (cursor != null) {
								/* shouldInsert should be true if the session was never saved before */
								shouldInsert = (cursor.getCount() == 0);

								/* If the session was saved before, update it only when the new grade
								 * is higher than the stored one, otherwise do nothing */
								if (!shouldInsert) {
									if (cursor.moveToFirst()) {
										double lastGrade = cursor.getDouble(1);
										// Unlike addSessionData, this uses a strict comparison, so
										// an equal synced grade changes nothing.
										if (lastGrade < currentSessionGrade) {
											isHigherGrade = true;
											values.put("SessionTime", 0); // Use timestamp of zero since no time is given from sync result
											values.put("DialogGrade", currentSessionGrade);
											int rowsAffected = db.update("SpeakingSession", values, whereClause, null);
											if(rowsAffected != 1) {
												SpLog.w(TAG, "Unable to update session data into SQLite. Rows affected:" + rowsAffected);
											}
										} else {
											SpLog.d(TAG, "Not updating the session data - grade was lower than highest score");
										}
									}
								}
								cursor.close();
							}

							if (shouldInsert) {
								// Non-positive synced grades are stored as 1
								if (currentSessionGrade <= 0) {
									currentSessionGrade = 1.0F;
								}
								values.put("UnitId", md.Id);
								values.put("UnitLevel", md.Level);
								values.put("SessionTime", 0); // Use timestamp of zero since no time is given from sync result
								values.put("DialogNumber", sb.getId());
								values.put("DialogGrade", currentSessionGrade);
								values.put("NumOfSentences", sb.getPracticedSentences());
								values.put("SessionId", dummySpeakingSessionId);
								long res = db.insert("SpeakingSession", null, values);
								if (res < 0) { // Something went wrong...
									SpLog.w(TAG, "Unable to insert session data into SQLite. Result:" + res);
									continue;
								}
							}

							if ((shouldInsert) || isHigherGrade) {
								// The sync result has no node data, so an inserted session gets
								// rows with NodeId 0 to practiced-1, each carrying the branch
								// grade. Only the insert path writes these rows.
								for (int i = 0; i < sb.getPracticedSentences(); i++) {
									values = new ContentValues();
									long sentenceRes = -1;
									values.put("NodeId", i);
									values.put("Grade", currentSessionGrade);
									if (shouldInsert) {
										values.put("SessionId", dummySpeakingSessionId);
										values.put("RankLevel", -1);
										sentenceRes = db.insert("SessionSentence", null, values);
									}

									if (sentenceRes > 0) {
										SpLog.i(TAG, "Inserted session data into SQLite. Result: " + sentenceRes);
									} else {
										SpLog.w(TAG, "Unable to insert session data into SQLite. Result:" + sentenceRes);
									}
								}
							}
						}

						/* Syncing quiz */
						if (su.getQuiz() != null) {
							/* Add listening session to DB.
							   Only stores the highest score found for each listening unit. */
							SyncQuiz syncQuiz = su.getQuiz();
							String countWhereClause = String.format(Locale.US, "%s = %d", "UnitId", md.Id);
							// The quiz merge follows addQuizData: the first result inserts, and
							// later ones overwrite Answers only when no stored row has more
							// correct answers.
							int quizCount = getCount("ListeningSession", countWhereClause);

							long rowsAffected;
							ContentValues values = new ContentValues();
							if (quizCount == 0) {
								values.put("UnitId", md.Id);
								values.put("UnitLevel", md.Level);
								values.put("Questions", syncQuiz.getTotalQuestions());
								values.put("Answers", syncQuiz.getCorrectAnswers());
								values.put("SessionTime", 0); // Use timestamp of zero since no time is given from sync result
								rowsAffected = db.insert("ListeningSession", null, values);
							} else {
								String higherCountWhereClause = String.format(Locale.US, "%s = %d and %s > %d",
										"UnitId", md.Id, "Answers", syncQuiz.getCorrectAnswers());
								int higherQuizCount = getCount("ListeningSession", higherCountWhereClause);
								if (higherQuizCount != 0) {
									// This continue moves on to the next unit, skipping this
									// unit's AverageScore update.
									continue;
								}

								values.put("Answers", syncQuiz.getCorrectAnswers());
								values.put("SessionTime", 0); // Use timestamp of zero since no time is given from sync result
								String updateWhereClause = String.format(Locale.US, "%s = %d", "UnitId", md.Id);
								rowsAffected = db.update("ListeningSession", values, updateWhereClause, null);
							}

							if (rowsAffected < 0) {
								SpLog.e(TAG, "Unable to insert listening session data into SQLite. Result:" + rowsAffected);
								continue;
							} else {
								SpLog.d(TAG, "Inserted listening session for unit " + md.Id + " with score "
										+ syncQuiz.getCorrectAnswers() + " out of " + syncQuiz.getTotalQuestions() + " into SQLite.");
							}
							float newUnitScore;
							// Same scoring as addQuizData: AverageScore is 3 times correct over
							// total, and it is skipped when there are no questions.
							if (syncQuiz.getTotalQuestions() <= 0) {
								newUnitScore = -1;
							} else {
								if (syncQuiz.getCorrectAnswers() < 0) {
									newUnitScore = 0;
								} else {
									newUnitScore = (float) syncQuiz.getCorrectAnswers() / syncQuiz.getTotalQuestions();
								}
							}

							if (newUnitScore >= 0) {
								ContentValues averageScoreValues = new ContentValues();
								averageScoreValues.put("AverageScore", 3 * newUnitScore); // A value between 0-3
								averageScoreValues.put("Coverage", 1);
								long averageScoreRes = db.update("Units", averageScoreValues, "Id=" + md.Id, null);
								if (averageScoreRes < 0) {
									SpLog.w(TAG, "Unable to update unit total score data into SQLite. Result:" + averageScoreRes);
									continue;
								} else if (mDEBUG) {
									SpLog.d(TAG, "Updated unit's total score score with score " + newUnitScore + " of unit "
											+ md.Id + " into SQLite. Id:" + averageScoreRes);
								}
							}
						}
					}
				}
			}

			// Reached only when no exception was thrown; the early continue statements above do
			// not prevent the commit.
			db.setTransactionSuccessful();
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
        finally {
			db.endTransaction();
			db.close();
			release();
		}
		return true;
	}
}
