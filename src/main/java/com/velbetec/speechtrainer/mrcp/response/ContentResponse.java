package com.velbetec.speechtrainer.mrcp.response;

/**
 * The body of an MRCP message.
 */
public class ContentResponse {

	public final String Content;

	public ContentResponse(String content) {
		this.Content = content;
	}

	@Override
	public String toString() {
		return Content;
	}
}
