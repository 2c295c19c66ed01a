package com.velbetec.speechtrainer.session;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The Session class represents a single session of the user as he scores through a dialog (unit)
 */
public class Session {
    /**
     * These are shared across the whole app and start as null. Nothing in this class assigns them,
     * so callers must check for null.
     */
    public static Session CurrentLiveSession = null;
    public static DialogNodeDeviceSide CurrentLiveSessionDeviceNode = null;
    /**
     * Helpful tag for logging
     */
    private static final String TAG = "SP_ST Session";
    /**
     * The dialog (unit) this session refers to
     */
    public final SpeakingUnit SessionUnit;
    /**
     * The ID of this session. Is randomly generated, and used as the storage hierarchy identifier for the session.
     * Used later on in the upload flows
     */
    public final long SessionId;
    /**
     * A list of scores the user had in the session
     */
    private final List<UserDialogNodeScores> mSelectedBranch;
    /**
     * The path to the session stored data
     */
    private final String mSessionPath;
    
    /**
     * Creates a session with a randomly generated session ID
     * @param unit The dialog (unit) this session refers to
     */
    public Session(SpeakingUnit unit) {
        // The ID is drawn from the app-wide randomizer rather than a local Random.
        this(unit, Math.abs(TrainerApplication.getApplicationRandomizer().nextLong()));
    }
    
    /**
     * Special possible constructor used when recovering an ongoing session
     * @param unit The dialog (unit) this session refers to
     * @param sessionId A given session ID 
     */
    public Session(SpeakingUnit unit, long sessionId) {
        this.SessionId = sessionId;
        this.SessionUnit = unit;
        this.mSelectedBranch = new ArrayList<UserDialogNodeScores>();
        // The path depends only on the unit's metadata ID and not on SessionId, so every session
        // of the same unit resolves to the same directory.
        this.mSessionPath = TrainerApplication.getConfig().getStoragePath() + "/live_sessions/" + unit.Metadata.Id + "/";
    }
    
    /**
     * A getter for the session storage path
     * @return The session storage path
     */
    public String getSessionStoragePath() {
        return this.mSessionPath;
    }
    
    /**
     * Adds a user dialog node short result
     * @param scores The scores of the user in a single dialog node line
     */
    public void addUserDialogNodeScores(UserDialogNodeScores scores) {
        // Null is rejected here so the list never holds null. replaceScores, getSessionGrade and
        // hasSkippedSentences all dereference its entries without checking.
        if (scores == null) {
            throw new NullPointerException();
        }
        this.mSelectedBranch.add(scores);
    }
    
    /**
     * Getter, for the list of scores the user had for the session
     * @return The immutable list of user scores
     */
    public List<UserDialogNodeScores> getUserBranch() {
        return Collections.unmodifiableList(this.mSelectedBranch);
    }
    
    /**
     * Given a score of a specific node has been changed, it should be replaced in the list of scores
     * @param newScores The new score for a specific dialog node line - replaces the old node line score
     */
    public void replaceScores(UserDialogNodeScores newScores) {
        // Go through the list of scores... once you find on with the same UserNode ID replace and return
        for (int i = 0; i < this.mSelectedBranch.size(); i++) {
            UserDialogNodeScores curScore = this.mSelectedBranch.get(i);
            SpLog.e(TAG, "Checking stored score " + curScore.UserNode.NodeId + " with parameter " + newScores.UserNode.NodeId);
            // Only the first entry with a matching NodeId is replaced. If nothing matches, the
            // list is left unchanged and the miss is only logged.
            if (curScore.UserNode.NodeId == newScores.UserNode.NodeId) {
                this.mSelectedBranch.set(i, newScores);
                return;
            }
        }
        SpLog.e(TAG, "Replacing score did not happen!!! Could not find score with ID " + newScores.UserNode.NodeId);
    }

    /**
     * Return the session grade as the average score of all its dialog nodes scores
     * @return The average score the user had for this session
     */
    public float getSessionGrade() {
        // This is the unweighted mean of SentenceScore over every stored node, skipped ones
        // included. For example, scores 80, 90 and 70 give 240 / 3 = 80.0.
        Collection<UserDialogNodeScores> branch = this.getUserBranch();
        int sentenceScoresSum = 0;
        for (UserDialogNodeScores userDialogScores : branch) {
            sentenceScoresSum += userDialogScores.SentenceScore;
        }
        // An empty branch divides 0f by 0 and returns NaN instead of throwing.
        return ((float)sentenceScoresSum)/branch.size();
    }

	/**
	 * Returns true as soon as one node is marked Skipped. An empty branch returns false.
	 */
	public boolean hasSkippedSentences() {
		boolean result = false;
		for (UserDialogNodeScores userScors : this.mSelectedBranch) {
		    if (userScors.Skipped) {
		        result = true;
		        break;
		    }
		}
		return result;
	}
}
