/*
 * Signals a missing stage, with the message chosen by a Cause constant and an optional wrapped
 * throwable.
 */
package org.welmemex.flowengine.exceptions;

public class StageNotFoundException extends WorkflowException {

    private static final long serialVersionUID = 2L;

    public StageNotFoundException(Cause cause, Throwable cause1) {
        super(cause.getMessage(), cause1);
    }

    public StageNotFoundException(Cause cause) {
        super(cause.getMessage());
    }

    public static enum Cause {
        STAGE_NOT_FOUND("A stage with the specified id could not be found.\n Please check the unit flow definitions xml file"),
        /**
         * Flow.getInitialStage throws this when no stage in the flow has isInitial set.
         */
        INITIAL_STAGE_NOT_FOUND("Could not find the first stage");

        private String message;

        Cause(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
