package org.welmemex.flowengine.exceptions;

/**
 * Any failure of the flow engine: reading the flow definitions, a missing flow or stage, a bad
 * extra type.
 */
public class WorkflowException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WorkflowException(String message) {
		super(message);
	}

	public WorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
