/*
 * Builds the queue of scored sentences that rank checks draw from. It takes them from the sessions
 * of every unit that getDialogScoredUnits returns and keeps only ids the ranking data still lists
 * as unconsumed. CompletedSentences starts with those sentences, and ConsumedSentences starts
 * empty and is filled by rank checks as they use sentences.
 */
package com.velbetec.speechtrainer.userdata.ranking;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.session.SessionGrades;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Provides the completed, not yet consumed sentences with their difficulty and score for rank evaluation.
 */
class SentencesPool {

    // sentences completed by the user and not yet consumed by a rank
    public Queue<Sentence> CompletedSentences;
    // keeps a ledger of sentences consumed by rank algorithm.
    public List<Sentence> ConsumedSentences;

    public SentencesPool(ScoresStorageManager scores, RankingData ranking) {
        HashSet<Integer> remainingIds = ranking.getUnConsumedSentences();
        LinkedList<Sentence> sentences = new LinkedList<Sentence>();

        ConsumedSentences = new LinkedList<Sentence>();

        List<UnitMetadata> dialogScoredUnits = scores.getDialogScoredUnits();
        for (UnitMetadata aDialogMetaData : dialogScoredUnits) {

            List<SessionGrades> grades = scores.getSessionsForDialogUnit(aDialogMetaData);
            for (SessionGrades aUnitSessionGradeData : grades) {

                // Node scores and sentence ids are read at the same index, so the id array must be
                // at least as long as the score array. An id that appears in several sessions adds
                // one entry per occurrence.
                for (int i = 0; i < aUnitSessionGradeData.UserBranchNodeScores.length; i++) {
                    int currentId = aUnitSessionGradeData.TableColumnSentenceIds[i];
                    if (remainingIds.contains(new Integer(currentId))) {
                        // Scores round up, so 72.3 becomes 73; the difficulty is the unit's Level.
                        int score = (int) Math.ceil(aUnitSessionGradeData.UserBranchNodeScores[i]);
                        Sentence aSentence = new Sentence(currentId, score, aDialogMetaData.Level);
                        sentences.add(aSentence);
                    }
                }
            }

        }

        for (Sentence aSentence : sentences) {
            SpLog.d("SentencesPool", "Sentence level " + aSentence.Difficulty + " score " + aSentence.Score);
        }

        CompletedSentences = sentences;
    }
}
