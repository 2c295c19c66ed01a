/*
 * Holds a recognition result with no recognized option and its cause, such as MrcpClientDead when
 * a recognition is requested after close.
 */
package com.velbetec.speechtrainer.mrcp;

public class FailedRecognizeOptionResponse implements RecognizeOptionResponse {

	private final CompletionCause mCompletionCause;

	public FailedRecognizeOptionResponse(CompletionCause completionCause) {
		this.mCompletionCause = completionCause;
	}

	public CompletionCause getCompletionCause() {
		return mCompletionCause;
	}
}
