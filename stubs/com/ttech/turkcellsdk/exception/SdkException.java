/*
 * Stand-in for the Turkcell SDK's exception.
 */
package com.ttech.turkcellsdk.exception;

public class SdkException extends Exception {
	private static final long serialVersionUID = 1L;

	public SdkException(String message) {
		super(message);
	}
}
