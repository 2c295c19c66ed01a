package com.velbetec.speechtrainer.sp.push;

/**
 * A push message from the LMS, as GcmIntentService reads it from the GCM extras "type",
 * "title", "message" and "data".
 */
public class GcmLmsResponse {

	private String mType;
	private String mTitle;
	private String mMessage;
	private String mData;

	public GcmLmsResponse() {
	}

	public void setType(String type) {
		mType = type;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setData(String data) {
		mData = data;
	}
}
