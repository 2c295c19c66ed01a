/*
 * Signals a missing flow with a message taken from a Cause constant, optionally wrapping the
 * underlying throwable.
 */
package org.welmemex.flowengine.exceptions;

public class FlowNotFoundException extends WorkflowException {

    private static final long serialVersionUID = 3L;


    public FlowNotFoundException(Cause cause, Throwable cause2) {
        super(cause.getMessage(), cause2);
    }

    public FlowNotFoundException(Cause cause) {
        super(cause.getMessage());
    }


    /**
     * Each constant carries the fixed message text passed to the superclass constructor.
     */
    public static enum Cause {
        FLOW_NOT_FOUND("A flow with the specified id could not be found.\n Please check the flow definitions xml file");

        private String message;

        Cause(String message) {
            this.message = message;
        }


        public String getMessage() {
            return message;
        }
    }
}
