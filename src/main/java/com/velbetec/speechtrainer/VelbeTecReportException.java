package com.velbetec.speechtrainer;

/**
 * Wraps a crash cause with a message for the crash report (ChewbaccaUncaughtExceptionHandler
 * reports the message and the cause).
 */
public class VelbeTecReportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VelbeTecReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
