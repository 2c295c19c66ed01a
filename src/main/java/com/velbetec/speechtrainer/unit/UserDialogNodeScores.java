package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse.WordGrade;

/**
 * The user's result on one step of a dialog: the device node, the option the user said, the
 * sentence score, the word scores (may be null), and whether the step was skipped.
 */
public class UserDialogNodeScores {
	public final DialogNodeDeviceSide DeviceNode;
	public final DialogNodeUserSide UserNode;
	public final int SentenceScore;
	public final WordGrade[] WordsScores;
	public final boolean Skipped;

	public UserDialogNodeScores(DialogNodeDeviceSide deviceNode, DialogNodeUserSide userNode, int sentenceScore, WordGrade[] wordsScores, boolean skipped) {
		DeviceNode = deviceNode;
		UserNode = userNode;
		SentenceScore = sentenceScore;
		WordsScores = wordsScores;
		Skipped = skipped;
	}

	/**
	 * The file the user's recording of this step is kept in, one per user node, e.g. node 7 gives
	 * "user_node_7.wav".
	 */
	public String getUserRecordingFilename() {
		return "user_node_" + UserNode.NodeId + ".wav";
	}
}
