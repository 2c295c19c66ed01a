/*
 * Checks how ScoresStorageManager.syncProgress merges sync results into stored progress. result
 * builds a SyncResult from XML with one category level, one unit's branch grade and its quiz
 * counts. assertProgress reads back the stored level, the dialog score of branch 1 and the quiz
 * counts. The test registers a single unit in category 9, applies three results in turn, and
 * expects each value to keep the larger of stored and synced.
 */
package com.velbetec.speechtrainer.sp.sqlite.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

/**
 * Progress synced from the LMS raises the stored progress and never lowers it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresSyncRulesTest {

	private static SyncResult result(int level, double grade, int correct) throws Exception {
		String xml = "<Result><LastSync>5</LastSync><Category id=\"9\" level=\"" + level + "\"/>"
				+ "<Unit id=\"301\"><Branch id=\"1\" grade=\"" + grade + "\" practiced_sentences=\"2\"/>"
				+ "<Quiz questions_answered=\"4\" correct_answers=\"" + correct + "\"/></Unit></Result>";
		// The false argument turns off strict parsing, so SyncResult members missing from this
		// short XML do not make the read fail.
		return new Persister().read(SyncResult.class, xml, false);
	}

	private static void assertProgress(ScoresStorageManager scores, UnitMetadata md, Category c, int level, double grade, int correct) {
		assertEquals(level, scores.getAchievement(c));
		assertEquals(grade, scores.getScoreForDialog(md, 1), 0.001);
		assertEquals(correct, scores.getQuizScores(md).CorrectAnswers);
		// TotalQuestions is 4 in every case because each result sends questions_answered 4.
		assertEquals(4, scores.getQuizScores(md).TotalQuestions);
	}

	@Test
	public void syncKeepsTheBetterOfStoredAndSyncedProgress() throws Exception {
		Category category = new Category(9L);
		category.setUnlockedUnits(1);
		UnitMetadata md = new UnitMetadata(301, "Synced", "poster.png", "SpeakV3", "Beginner", 0, true, 1,
				Collections.singletonList(category));
		// Unit 301 in category 9 is made known to the units storage and the provider before any
		// sync runs.
		TrainerApplication.getUnitsDataStorage().setUnitsMetadata("sync-rules", new UnitMetadata[] {md});
		UnitsProvider.createInstance(TrainerApplication.getUnitsDataStorage());
		ScoresStorageManager scores = TrainerApplication.getSessionsScoresStorage();
		assertEquals(0, scores.getAchievement(category));

		assertTrue(scores.syncProgress(result(1, 2.0, 3)));
		assertProgress(scores, md, category, 1, 2.0, 3);
		// The first stored session for the unit holds two branch node scores.
		assertEquals(2, scores.getSessionsForDialogUnit(md).get(0).UserBranchNodeScores.length);

		// Lower values (level 0, grade 1.0, 1 correct) leave level 1, grade 2.0 and 3 correct in
		// place, although syncProgress still returns true.
		assertTrue(scores.syncProgress(result(0, 1.0, 1)));
		assertProgress(scores, md, category, 1, 2.0, 3);

		// A higher grade 3.0 and 4 correct replace the stored ones; level 1 equals the stored
		// level, so it stays 1.
		assertTrue(scores.syncProgress(result(1, 3.0, 4)));
		assertProgress(scores, md, category, 1, 3.0, 4);
	}
}
