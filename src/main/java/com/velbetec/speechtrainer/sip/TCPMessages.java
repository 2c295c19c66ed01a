/*
 * Builds SIP request messages as byte arrays by filling %name% placeholders in fixed text
 * templates: an INVITE with an SDP body, plus body-less ACK, BYE and OPTIONS requests. Values come
 * from the SipSessionInformation passed to the constructor, from codec details captured once at
 * construction, and from application-wide config and user data read at build time. INVITE, BYE and
 * OPTIONS each call getNextSequence on the session for their CSeq, while ACK reads
 * getCurrentSequence. So the order in which these builders are called decides which CSeq numbers
 * the requests carry.
 */
package com.velbetec.speechtrainer.sip;

import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.codecs.CodecDetails;
import com.velbetec.speechtrainer.codecs.CodecFactory;

public class TCPMessages {
	
	/**
	 * INVITE header template; every %name% token is swapped by a replace helper, and
	 * %contentLength% must be filled last because it depends on the finished body.
	 */
	private static final String SIP_INVITE_HEADER = 
			"INVITE sip:%serverIp%:%serverPort% SIP/2.0\r\n" +
					"Via: SIP/2.0/TCP %clientIp%:%clientPort%; rport; branch=z9hG4bK74bf9\r\n" +
					"Max-Forwards: 70\r\n" +
					"To: sip:%serverIp%:%serverPort%\r\n" +
					"From: sip:%clientIp%:%clientPort%;tag=1928301774\r\n" +
					"Call-ID: %callId%\r\n" +
					"User-Agent: %useragent%\r\n" +
					"CSeq: %cseq% INVITE\r\n" +
						"Contact: <sip:%clientIp%:%clientPort%>\r\n" +
						"Content-Type: application/sdp\r\n" +
						"Content-Length: %contentLength%\r\n\r\n";

	/**
	 * SDP body offering an MRCPv2 speech-recognition channel over TCP and a send-only audio
	 * stream. %clientIp% and %codecRtpNumber% each occur twice, and String.replace substitutes
	 * every occurrence.
	 */
	private static final String SIP_INVITE_CONTENT = 
			"v=0\r\n" +
					"o=userId123456 2890844526 2890842809 IN IP4 %clientIp%\r\n" +
					"s=-\r\n" +
					"c=IN IP4 %clientIp%\r\n" +
					"a=key:%auth_key%\r\n" +
					"a=sig:%auth_sig%\r\n" +
					"m=application 9 TCP/MRCPv2 1\r\n" +
					"a=setup:active\r\n" +
					"a=connection:new\r\n" +
					"a=resource:speechrecog\r\n" +
					"a=cmid:1\r\n" +
					"m=audio %localRtpPort% RTP/AVP %codecRtpNumber%\r\n" +
					"a=rtpmap:%codecRtpNumber% %codecName%/%audioSamplingRate%\r\n" +
					"a=sendonly\r\n" +
					"a=mid:1\r\n";
	
	/**
	 * ACK, BYE and OPTIONS carry no body, so their Content-Length is fixed at 0. Their To header
	 * also takes the server's tag through %tag%.
	 */
	private static final String SIP_ACK_HEADER =   
			"ACK sip:%serverIp%:%serverPort% SIP/2.0\r\n" +
						"Via: SIP/2.0/TCP %clientIp%:%clientPort%;rport;branch=z9hG4bK74bf9\r\n" +
						"Max-Forwards: 70\r\n" +
						"From: sip:%clientIp%:%clientPort%;tag=1928301774\r\n" +
						"To: sip:%serverIp%:%serverPort%; tag=%tag%\r\n" +
						"Call-ID: %callId%\r\n" +
						"CSeq: %cseq% ACK\r\n" + 
						"Content-Length: 0\r\n\r\n";
										
	private static final String SIP_BYE_HEADER = 	
			"BYE sip:%serverIp%:%serverPort% SIP/2.0\r\n" +
						"Via: SIP/2.0/TCP %clientIp%:%clientPort%; rport; branch=z9hG4bK74bf9\r\n" +
						"Max-Forwards: 70\r\n" +
						"From: sip:%clientIp%:%clientPort%;tag=1928301774\r\n" +
						"To: sip:%serverIp%:%serverPort%; tag=%tag%\r\n" +
						"Call-ID: %callId%\r\n" +
						"CSeq: %cseq% BYE\r\n" +
						"Content-Length: 0\r\n\r\n";
	
	private static final String SIP_OPTIONS_HEADER = 
			"OPTIONS sip:%serverIp%:%serverPort% SIP/2.0\r\n" +
						"Via: SIP/2.0/TCP %clientIp%:%clientPort%;rport;branch=z9hG4bK74bf9\r\n" +
						"Max-Forwards: 70\r\n" +
						"From: sip:%clientIp%:%clientPort%;tag=1928301774\r\n" +
						"To: sip:%serverIp%:%serverPort%; tag=%tag%\r\n" +
						"Call-ID: %callId%\r\n" +
						"CSeq: %cseq% OPTIONS\r\n"+
						"Content-Length: 0\r\n\r\n";

	
	
	private final SipSessionInformation mSessionInfo;
	private final CodecDetails mCodecDetails;

	
	public TCPMessages(SipSessionInformation sessionInfo)
	{
		this.mSessionInfo = sessionInfo;
		// Codec details are fetched once here and used by every INVITE this instance builds.
		this.mCodecDetails = CodecFactory.getCodecDetails();
	}	
		

	/**
	 * Fills the body first, measures it, then fills the header, because the header's
	 * Content-Length needs the final body size.
	 */
	public byte[] createMsg_01_SIP_INVITE(int rtpPort)
	{
		String SipInviteContent = replaceLocalIp(SIP_INVITE_CONTENT);
		SipInviteContent = replaceRtpNumber(SipInviteContent);
		SipInviteContent = replaceCodecName(SipInviteContent);
		SipInviteContent = replaceSamplingRate(SipInviteContent);
		SipInviteContent = replaceLocalRtpPort(SipInviteContent, rtpPort);
		SipInviteContent = replaceAuthenticationKey(SipInviteContent);
									
		// The length must be taken after all substitutions, since tokens and values differ in
		// size. For example, "%localRtpPort%" (14 chars) replaced by "5004" (4 chars) shrinks the
		// body by 10.
		int contentLength = SipInviteContent.length();
		String SipInviteHeader = replaceServerIp(SIP_INVITE_HEADER);
		SipInviteHeader = replaceServerSipPort(SipInviteHeader);
		SipInviteHeader = replaceLocalIp(SipInviteHeader);
		SipInviteHeader = replaceLocalSipPort(SipInviteHeader);
		SipInviteHeader = replaceCallId(SipInviteHeader);
		// Each INVITE consumes a new sequence number from the shared session state.
		SipInviteHeader = replaceCSeq(SipInviteHeader, mSessionInfo.getNextSequence());
		SipInviteHeader = replaceUserAgent(SipInviteHeader);
		SipInviteHeader = replaceContentLenght(SipInviteHeader, contentLength);
		
		// Header and body are joined and encoded with the platform default charset, because
		// getBytes() is called without an argument.
		return new StringBuilder(SipInviteHeader).append(SipInviteContent).toString().getBytes();
	}


	/**
	 * The authentication key and signature are read from the LMS connector's user data on every
	 * INVITE, so they reflect the current user.
	 */
	private String replaceAuthenticationKey(String sipInviteContent) {
		return sipInviteContent
				.replace("%auth_key%", TrainerApplication.getLmsConnector().getUserData().getSipAuthenticationKey())
				.replace("%auth_sig%", TrainerApplication.getLmsConnector().getUserData().getSipAuthenticationSig());
	}

	
	public byte[] createMsg_02_SIP_ACK()
	{
		String SipAckHeader = replaceServerIp(SIP_ACK_HEADER);
		// Unlike the other builders, this reads the session's current sequence instead of
		// requesting the next one, so building an ACK does not advance the count.
		SipAckHeader = replaceCSeq(SipAckHeader, mSessionInfo.getCurrentSequence());
		SipAckHeader = replaceServerSipPort(SipAckHeader);
		SipAckHeader = this.replaceLocalIp(SipAckHeader);
		SipAckHeader = replaceLocalSipPort(SipAckHeader);
		SipAckHeader = replaceCallId(SipAckHeader);
		SipAckHeader = replaceServerCallerTag(SipAckHeader);
			
		return SipAckHeader.getBytes();
	}
	
		
	public byte[] createMsg_03_SIP_BYE()
	{
		String SipByeHeader = replaceServerIp(SIP_BYE_HEADER);	
		// BYE requests a fresh sequence number, just as INVITE and OPTIONS do.
		SipByeHeader = replaceCSeq(SipByeHeader, mSessionInfo.getNextSequence());
		SipByeHeader = replaceServerSipPort(SipByeHeader);
		SipByeHeader = this.replaceLocalIp(SipByeHeader);
		SipByeHeader = replaceLocalSipPort(SipByeHeader);
		SipByeHeader = replaceCallId(SipByeHeader);
		SipByeHeader = replaceServerCallerTag(SipByeHeader);
		
		return SipByeHeader.getBytes();
	}	
		
	public byte[] createMsg_0x_SIP_OPTIONS()
	{
		String SipOptionsHeader = replaceServerIp(SIP_OPTIONS_HEADER);
		SipOptionsHeader = replaceCSeq(SipOptionsHeader, mSessionInfo.getNextSequence());
		SipOptionsHeader = replaceServerSipPort(SipOptionsHeader);
		SipOptionsHeader = this.replaceLocalIp(SipOptionsHeader);
		SipOptionsHeader = replaceLocalSipPort(SipOptionsHeader);
		SipOptionsHeader = replaceCallId(SipOptionsHeader);
		SipOptionsHeader = replaceServerCallerTag(SipOptionsHeader);
	
		return SipOptionsHeader.getBytes();
	}

	private String replaceUserAgent(String SipInviteHeader) {
		return SipInviteHeader.replace("%useragent%",TrainerApplication.getApplicationDetails().getClientUserAgent());
	}
	
	/**
	 * The given number is written in decimal in place of every %cseq% token.
	 */
	private String replaceCSeq(String str ,int newSequance)
	{
		return str.replace("%cseq%", Integer.toString(newSequance));
	}
	
	private String replaceServerIp(String str) {	
		return str.replace("%serverIp%",mSessionInfo.getSipServerIp());
	}
	
	private String replaceServerSipPort(String str)
	{
		// Ports are written in radix 10, for example 5060 becomes "5060".
		return str.replace("%serverPort%",Integer.toString(mSessionInfo.getSipServerPort(),10));
	}
	
	
	private String replaceLocalIp(String str)
	{	
		return str.replace("%clientIp%",this.mSessionInfo.getLocalIp());
	}
	
	private String replaceLocalSipPort(String str)
	{
		return str.replace("%clientPort%",Integer.toString(mSessionInfo.getLocalSipPort(),10));
	}
	
	
	
	private String replaceLocalRtpPort(String str,int rtpPort)
	{
		return str.replace("%localRtpPort%",Integer.toString(rtpPort,10));
	}
	
	
	private String replaceContentLenght(String str,int contentLength)
	{
		return str.replace("%contentLength%",Integer.toString(contentLength,10));
	}
	

	/**
	 * TextUtils.isEmpty treats null and "" alike. In either case the input is returned unchanged,
	 * and the %tag% token stays in the text.
	 */
	private String replaceServerCallerTag(String str)
	{
		final String callTag = mSessionInfo.getServerCallerTag();
		if(!TextUtils.isEmpty(callTag))
		{
			return str.replace("%tag%", callTag);
		}
		else
			return str;
	}
	
	private String replaceCallId(String str)
	{			
		return str.replace("%callId%", mSessionInfo.getCallId());
	}
	
	private String replaceRtpNumber(String str)
	{
		return str.replace("%codecRtpNumber%", Integer.toString(this.mCodecDetails.getRtpNumber()));
	}
	
	
	private String replaceCodecName(String str)
	{
		return str.replace("%codecName%", this.mCodecDetails.getName());
	}
	
	
	/**
	 * The sampling rate is read from the application config on each call rather than from the
	 * codec details.
	 */
	private String replaceSamplingRate(String str)
	{
		int samplingRate = TrainerApplication.getConfig().getAudioSamplingRate();
		return str.replace("%audioSamplingRate%", Integer.toString(samplingRate));
	}

}
