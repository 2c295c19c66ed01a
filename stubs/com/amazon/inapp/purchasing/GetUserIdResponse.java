/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1) user id answer.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	private final String mRequestId;
	private final String mUserId;

	GetUserIdResponse(String requestId, String userId) {
		mRequestId = requestId;
		mUserId = userId;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public String getUserId() {
		return mUserId;
	}
}
