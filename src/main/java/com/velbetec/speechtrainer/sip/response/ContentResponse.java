package com.velbetec.speechtrainer.sip.response;

/**
 * The body of a SIP response.
 */
public class ContentResponse {

	public final String Content;

	public ContentResponse(final String content) {
		this.Content = content;
	}
}
