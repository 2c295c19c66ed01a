/*
 * Checks that the application's ranking data starts with no rank (-1). After achievements at rank
 * 3 and then rank 2, the current rank is still 3, the highest, not the one recorded last.
 */
package com.velbetec.speechtrainer.sp.sqlite.repositories;

import static org.junit.Assert.assertEquals;

import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.userdata.ranking.RankingData;
import com.velbetec.speechtrainer.userdata.ranking.Sentence;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ranks achieved are stored in the app's database; the current rank is the highest one. */
@RunWith(RobolectricTestRunner.class)
public class RankingRulesTest {

	@Test
	public void achievedRanksAreStoredAndTheHighestIsCurrent() {
		RankingData ranking = ((SpTrainerApplication) RuntimeEnvironment.getApplication()).createRankingDataSingleton();
		assertEquals(-1, ranking.getCurrentRank());
		ranking.setNewAchivement(3, Collections.<Sentence>emptyList());
		ranking.setNewAchivement(2, Collections.<Sentence>emptyList());
		assertEquals(3, ranking.getCurrentRank());
	}
}
