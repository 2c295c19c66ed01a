package com.velbetec.speechtrainer.userdata.ranking;

import java.util.Collection;
import java.util.HashSet;

/**
 * The stored ranks the user reached and the sentences not yet used for a rank.
 */
public interface RankingData {

	/**
	 * @return the highest rank level reached, or -1 when none
	 */
	int getCurrentRank();

	/**
	 * Stores a reached rank level and marks the sentences it used as consumed.
	 */
	void setNewAchivement(int rankLevel, Collection<Sentence> consumedSentences);

	/**
	 * @return the ids of the spoken sentences no rank has used yet
	 */
	HashSet<Integer> getUnConsumedSentences();
}
