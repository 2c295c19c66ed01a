package com.velbetec.speechtrainer.mrcp;

/**
 * The outcome of a recognize request: a {@link SuccessRecognizeOptionResponse} or a
 * {@link FailedRecognizeOptionResponse}.
 */
public interface RecognizeOptionResponse {
}
