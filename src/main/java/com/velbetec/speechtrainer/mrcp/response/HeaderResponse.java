package com.velbetec.speechtrainer.mrcp.response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start line and headers of an MRCPv2 message from the server: a response
 * ("MRCP/2.0 len request-id status-code request-state") or an event
 * ("MRCP/2.0 len event-name request-id request-state").
 */
public class HeaderResponse {

	/** The status code of a response; 0 for an event */
	public final int Response;
	public final int RequestId;
	public final String RequestState;
	/** The event name; empty for a response */
	public final String EventType;
	/** -1 when the message has no Completion-Cause */
	public final int CompletionCauseCode;
	public final String CompletionCauseText;
	public final int ContentLength;
	public final String Header;

	private static final Pattern msStartLineRegex = Pattern.compile("^MRCP/\\d\\.\\d\\s+\\d+\\s+(\\S+)\\s+(\\d+)\\s+(\\S+)");
	private static final Pattern msCompletionCauseRegex = Pattern.compile("(?im)^Completion-Cause\\s*:\\s*(\\d+)\\s*(.*?)\\s*$");
	private static final Pattern msContentLengthRegex = Pattern.compile("(?im)^Content-Length\\s*:\\s*(\\d+)");

	public HeaderResponse(String header) throws IOException {
		this.Header = header;
		final Matcher start = msStartLineRegex.matcher(header);
		if (!start.find()) {
			throw new IOException("Got an invalid MRCP start line: " + header);
		}
		if (start.group(1).matches("\\d+")) {
			this.RequestId = Integer.parseInt(start.group(1));
			this.Response = Integer.parseInt(start.group(2));
			this.EventType = "";
		} else {
			this.EventType = start.group(1);
			this.RequestId = Integer.parseInt(start.group(2));
			this.Response = 0;
		}
		this.RequestState = start.group(3);

		final Matcher cause = msCompletionCauseRegex.matcher(header);
		if (cause.find()) {
			this.CompletionCauseCode = Integer.parseInt(cause.group(1));
			this.CompletionCauseText = cause.group(2);
		} else {
			this.CompletionCauseCode = -1;
			this.CompletionCauseText = null;
		}
		final Matcher length = msContentLengthRegex.matcher(header);
		this.ContentLength = length.find() ? Integer.parseInt(length.group(1)) : 0;
	}

	@Override
	public String toString() {
		return Header;
	}
}
