package com.velbetec.lms.services;

/**
 * Indicates that an LMS call failed, providing the error code from the LMS service, plus a system message description (if available)
 */
public class FailedLmsServiceCallException extends Exception {

	private static final long serialVersionUID = 2229816605546110628L;
	private final int mErrorCode;
    public final int billerErrorCode;
	private String mMessage;
	
	/**
	 * Create a FailedLmsServiceCallException with the given error code
	 * @param errorCode
	 */
	public FailedLmsServiceCallException(int errorCode) {
		this(errorCode, null);
	}

	/**
	 * Create a FailedLmsServiceCallException with the given error code and a system error
	 * @param errorCode
	 * @param systemError
	 */
	public FailedLmsServiceCallException(int errorCode, String systemError) {
		this(errorCode,systemError,0);
	}
    /**
     * Create a FailedLmsServiceCallException with the given error code , a system error and biiler error code
     * @param errorCode
     * @param systemError
     * @param billerErrorCode
     */
    public FailedLmsServiceCallException(int errorCode, String systemError , int billerErrorCode) {
        mErrorCode = errorCode;
        this.billerErrorCode=billerErrorCode;
        mMessage = systemError == null ? "LMS error number: " + mErrorCode : systemError;
    }	
	/**
	 * Get the LMS error code
	 * @return
	 */
	public int getLmsErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}
}
