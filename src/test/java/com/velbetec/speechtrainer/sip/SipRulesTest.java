/*
 * Parses SIP response text with HeaderResponse and SDP bodies with ContentInviteResponse; plain
 * JUnit is enough because no Android class is involved. Both parsers throw IOException on input
 * they can't use.
 */
package com.velbetec.speechtrainer.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.velbetec.speechtrainer.sip.response.ContentInviteResponse;
import com.velbetec.speechtrainer.sip.response.HeaderResponse;

import java.io.IOException;

import org.junit.Test;

/** SIP response headers and the SDP of an INVITE's answer. */
public class SipRulesTest {

	@Test
	public void headerGivesStatusTagContactAndLength() throws IOException {
		// Header names are matched regardless of case, as the lower-case "to" shows; the tag comes
		// from To, and the host and port come from the Contact URI.
		HeaderResponse ok = new HeaderResponse("SIP/2.0 200 OK\r\nVia: SIP/2.0/TCP 10.0.0.2:5060\r\n"
				+ "to: sip:10.0.0.1:8060;tag=ab12\r\nContact: <sip:asr@10.0.0.9:7000;transport=tcp>\r\nContent-Length: 42\r\n\r\n");
		assertEquals(200, ok.Response);
		assertEquals("ab12", ok.ToTag);
		assertEquals("10.0.0.9", ok.ContactIp);
		assertEquals(7000, ok.ContactPort);
		assertEquals(42, ok.ContentLength);

		// The compact forms "t" and "m" stand for To and Contact.
		HeaderResponse moved = new HeaderResponse("SIP/2.0 302 Moved\r\nt: sip:10.0.0.1\r\nm: <sip:10.0.0.7>\r\n\r\n");
		assertEquals(302, moved.Response);
		assertNull(moved.ToTag);
		assertEquals("10.0.0.7", moved.ContactIp);
		// A Contact without a port gives 5060, the SIP default; without a tag ToTag is null, and
		// without Content-Length it is 0.
		assertEquals(5060, moved.ContactPort);
		assertEquals(0, moved.ContentLength);

		// A non-SIP start line throws IOException.
		assertThrows(IOException.class, () -> new HeaderResponse("HTTP/1.1 200 OK\r\n\r\n"));
	}

	@Test
	public void inviteAnswerGivesMrcpPortChannelAndRtpPort() throws IOException {
		// The MRCP port comes from the application media line, the channel from a=channel, and the
		// RTP port from the audio media line.
		ContentInviteResponse answer = new ContentInviteResponse("v=0\r\nc=IN IP4 10.0.0.1\r\n"
				+ "m=application 32416 TCP/MRCPv2 1\r\na=channel: 32AB@speechrecog\r\nm=audio 48260 RTP/AVP 102\r\n");
		assertEquals(32416, answer.MrcpServerPort);
		assertEquals("32AB@speechrecog", answer.MrcpChannelId);
		assertEquals(48260, answer.RtpPort);

		// An SDP without the MRCP application line throws IOException.
		assertThrows(IOException.class, () -> new ContentInviteResponse("v=0\r\nm=audio 48260 RTP/AVP 102\r\n"));
	}
}
