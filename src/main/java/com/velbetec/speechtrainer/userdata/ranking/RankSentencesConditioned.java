/*
 * A rank reached by completing a number of sentences that each meet a minimum score and a minimum
 * difficulty, where a negative threshold turns that check off. hasBeenFilled draws matching
 * sentences from the pool's completed queue and, only when enough match, moves them to the
 * consumed list; otherwise it puts them back. It also records how many sentences are still needed,
 * and getNextRankTip writes that count into the tip text.
 */
package com.velbetec.speechtrainer.userdata.ranking;

import com.velbetec.common.SpLog;

import java.util.LinkedList;

public class RankSentencesConditioned extends Rank {

    public static final String XML_CONDITION_TYPE = "sentence";
    private final int mSentencesCount;
    private final int mSentencesScore;
    private final int mSentencesDifficulty;
    /**
     * Set by hasBeenFilled; it stays 0 until that method has run at least once.
     */
    private int mSentenceRequired;

    public RankSentencesConditioned(int rankLevel, String nextRankTip, Grade rankGrade, int sentencesCount, int sentencesScore, int sentencesDifficulty) {
        super(rankLevel, nextRankTip, rankGrade);

        mSentencesCount = sentencesCount;
        mSentencesScore = sentencesScore;
        mSentencesDifficulty = sentencesDifficulty;
    }

    @Override
    public String getNextRankTip() {
        String originalText = super.getNextRankTip();
        // Replaces %sentenceCount% with the number still missing at the last check.
        return originalText.replaceAll("%sentenceCount%", "" + mSentenceRequired);
    }

    @Override
    public boolean hasBeenFilled(SentencesPool pool) {

        boolean found = false;
        LinkedList<Sentence> tempList = new LinkedList<Sentence>();

        mSentenceRequired = mSentencesCount;

        // Bounds the loop by the starting queue size, so sentences re-added at the tail are not
        // examined a second time.
        int poll = pool.CompletedSentences.size();

        while (mSentenceRequired > 0 && poll > 0) {

            Sentence completedSentence = pool.CompletedSentences.poll();
            --poll;

            if (completedSentence == null) return false;

            found = true;

            // Both checks must pass; the difficulty check is reached only when the score check
            // passes or is disabled.
            if (mSentencesScore >=0 && completedSentence.Score < mSentencesScore) {
                found = false;
                // TODO : consider a debug mode gate
                SpLog.d("RankSentence", "Did not pass: Score " + completedSentence.Score + " while rank " + mSentencesScore);
            } else if (mSentencesDifficulty >=0 && completedSentence.Difficulty < mSentencesDifficulty) {
                found = false;
                // TODO : consider a debug mode gate
                SpLog.d("RankSentence", "Did not pass: sentence.Difficulty " + completedSentence.Difficulty + " while rank " + mSentencesDifficulty);
            }

            if (found) {
                // rank requirement was met with this sentence
                --mSentenceRequired;
                tempList.add(completedSentence);
            } else {
                // rank requirement was not met with this sentence, remove it from current processing list and place it back
                pool.CompletedSentences.add(completedSentence);
            }
        }

        // Example: count 3, min score 70, queue scores 80, 50, 90. 80 passes, 50 goes back to the
        // tail, 90 passes, and the loop ends with one still required. The result is false, 80 and
        // 90 are appended back, and the queue becomes 50, 80, 90.
        found = mSentenceRequired<=0;

        if (found) {
            // consume all processed sentences
            for (Sentence aSentence: tempList) {
                pool.ConsumedSentences.add(aSentence);
            }
        } else {
            // return all processed sentences back to completed queue
            for (Sentence aSentence: tempList) {
                pool.CompletedSentences.add(aSentence);
            }
        }

        return found;
    }
}
