package com.velbetec.speechtrainer.userdata.ranking;

/**
 * A rank level of a grade, reached when its condition is met by the sentences of the pool.
 */
public abstract class Rank {

	private final int mRankLevel;
	private final String mNextRankTip;
	private final Grade mGrade;

	public Rank(int rankLevel, String nextRankTip, Grade rankGrade) {
		mRankLevel = rankLevel;
		mNextRankTip = nextRankTip;
		mGrade = rankGrade;
	}

	/**
	 * @return the tip for reaching this rank, or an empty text when none is given
	 */
	public String getNextRankTip() {
		return mNextRankTip == null ? "" : mNextRankTip;
	}

	/**
	 * Moves the sentences that meet the condition into pool.ConsumedSentences when it is met.
	 * @return true when the condition is met
	 */
	public abstract boolean hasBeenFilled(SentencesPool pool);
}
