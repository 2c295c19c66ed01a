package com.velbetec.speechtrainer.sip.response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status line and headers of a SIP response. Header names match in any case and in their
 * compact forms (t, m, l).
 */
public class HeaderResponse {

	public final int Response;
	/** The tag of the To header; null when it has none */
	public final String ToTag;
	/** The host of the Contact header; null when there is none */
	public final String ContactIp;
	/** The port of the Contact header; 5060 when it gives none */
	public final int ContactPort;
	public final int ContentLength;
	public final String Header;

	private static final Pattern msStatusLineRegex = Pattern.compile("^SIP/2\\.0\\s+(\\d{3})");
	private static final Pattern msToTagRegex = Pattern.compile("(?im)^(?:To|t)\\s*:.*?;\\s*tag=([^;\\s]+)");
	private static final Pattern msContactRegex = Pattern.compile("(?im)^(?:Contact|m)\\s*:[^\\r\\n]*?sips?:(?:[^@>;\\s]*@)?([^:>;\\s]+)(?::(\\d+))?");
	private static final Pattern msContentLengthRegex = Pattern.compile("(?im)^(?:Content-Length|l)\\s*:\\s*(\\d+)");

	public HeaderResponse(final String header) throws IOException {
		this.Header = header;
		final Matcher status = msStatusLineRegex.matcher(header);
		if (!status.find()) {
			throw new IOException("Got an invalid SIP status line: " + header);
		}
		this.Response = Integer.parseInt(status.group(1));
		final Matcher toTag = msToTagRegex.matcher(header);
		this.ToTag = toTag.find() ? toTag.group(1) : null;
		final Matcher contact = msContactRegex.matcher(header);
		if (contact.find()) {
			this.ContactIp = contact.group(1);
			this.ContactPort = (contact.group(2) != null) ? Integer.parseInt(contact.group(2)) : 5060;
		} else {
			this.ContactIp = null;
			this.ContactPort = 5060;
		}
		final Matcher length = msContentLengthRegex.matcher(header);
		this.ContentLength = length.find() ? Integer.parseInt(length.group(1)) : 0;
	}
}
