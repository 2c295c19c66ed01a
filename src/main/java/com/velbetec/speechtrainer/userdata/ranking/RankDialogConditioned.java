package com.velbetec.speechtrainer.userdata.ranking;

/**
 * A rank reached by completing a dialog: any spoken sentence not yet used by a rank fills it,
 * and it consumes none.
 */
public class RankDialogConditioned extends Rank {

	public RankDialogConditioned(int rankLevel, String nextRankTip, Grade rankGrade) {
		super(rankLevel, nextRankTip, rankGrade);
	}

	@Override
	public boolean hasBeenFilled(SentencesPool pool) {
		return !pool.CompletedSentences.isEmpty();
	}
}
