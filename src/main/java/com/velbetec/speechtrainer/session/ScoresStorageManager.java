/*
 * Declares the contract for storing finished Session results and quiz grades per unit, and for
 * reading back scores, coverage, achievements and sync reports over that stored data;
 * implementations decide how and where it is kept.
 */
package com.velbetec.speechtrainer.session;

import com.velbetec.speechtrainer.reports.pojos.BranchReport;
import com.velbetec.speechtrainer.reports.pojos.QuizReport;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.sqlite.structures.TotalSpeakingScoreInfo;
import com.velbetec.speechtrainer.sqlite.structures.UnitCoverageAndScore;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.List;

public interface ScoresStorageManager {
	
	/**
	 * The confidence is a boxed Integer, so callers may pass null; the overload below takes no
	 * confidence at all.
	 */
	public void addSessionData(Session session, Integer avgConfidence);
	public void addSessionData(Session session);
	public QuizGrades getQuizScores(UnitMetadata dialog);
	public double getAvgScoreForDialog(Unit unit);
	public void addQuizData(UnitMetadata dialogMetadata, QuizGrades grades);
	public List<UnitMetadata> getScoredQuizUnits();
	public List<UnitMetadata> getDialogScoredUnits();
	public double getScoreForDialog(UnitMetadata dialog, int sentenceIndex);
	public TotalSpeakingScoreInfo getTotalSpeakingScore();
	public void addAchievement(Category category, UnitMetadata unit);
	public int getPassedQuizNumber(Category category);
	public boolean isQuizOpen(UnitMetadata scoredQuizUnit);
	public int getLastDialogNumber(UnitMetadata quizMetaData);
	public int getAchievement(Category category);
	public double getTotalQuizScore();
	public UnitCoverageAndScore getUnitCoverageAndScore(UnitMetadata unitMetadata);
	/**
	 * The sync time is a long, the same type that the unreported-report queries below take as
	 * their cut-off.
	 */
	public String getJsonReports(String string, long timeOfLastSync);
	public List<SessionGrades> getSessionsForDialogUnit(UnitMetadata unit);
	/**
	 * Returns a boolean, so callers learn the outcome without an exception being part of the
	 * contract.
	 */
	public boolean syncProgress(SyncResult dataToSync);
	public double getTotalCoverage();
	/**
	 * Overload that adds a boxed revision number, which callers may pass as null.
	 */
	public List<SessionGrades> getSessionsForDialogUnit(UnitMetadata unit, Integer lastRevisionNumber);
	public List<BranchReport> getUnreportedBranchs(long lastSyncTime);
	public List<QuizReport> getUnreportedQuizGrades(long lastSyncTime);
	
}
