package com.velbetec.speechtrainer.mrcp;

/**
 * Why a recognition ended without a recognized option.
 */
public enum CompletionCause {
	/** The server heard speech that matched no option (causes 001 and 003), or stopped answering */
	MrcpCantRecognize,
	/** No speech within the no-input timeout (cause 002) */
	MrcpNoInputTimeout,
	/** Cause 006 */
	MrcpServerError,
	/** No or an unknown completion cause */
	MrcpUnknownError,
	/** The client was closed */
	MrcpClientDead,
	/** The client got no response */
	MrcpClientError
}
