/*
 * Builds MRCP RECOGNIZE and STOP requests as byte arrays by filling %name% placeholders in fixed
 * text templates. The channel identifier comes from the session information given at construction,
 * while user agent, no-input timeout and keep-recording flag are read from TrainerApplication at
 * build time. For RECOGNIZE, the options become an ABNF grammar body whose length fills
 * Content-Length before header and body are joined. Each message ends with
 * replaceMrcpMessageLength writing the total length into the start line.
 */
package com.velbetec.speechtrainer.mrcp;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sip.SipSessionInformation;

public class TCPMessages
{
	/**
	 * %optionsIds% becomes the alternatives of the root rule and %optionsText% the rule lines,
	 * each ending in CRLF.
	 */
	private static final String MRCP_RECOGNIZE_CONTENT=
            "#ABNF 1.0 ISO-8859-1;\r\n"+
			"root $branch;\r\n"+
			"public $branch = %optionsIds%;\r\n"+
			"%optionsText%";

	/**
	 * Content-Length counts only the grammar body, while %msg-len% counts the whole message
	 * including this header; the blank line ending the header separates it from the body.
	 */
	private static final String MRCP_RECOGNIZE_HEADER=
			"MRCP/2.0 %msg-len% RECOGNIZE %mrcp_session_id%\r\n" +
			"User-Agent: %useragent%\r\n" +
			"Channel-Identifier: %cid%\r\n" +
			"Confidence-Threshold: 0.9\r\n" +
			"No-Input-Timeout: %no_input_timeout%\r\n" +
			"Recognition-Timeout: 10000\r\n" +
			"Speech-Complete-Timeout: 4000\r\n" +
			"Start-Input-Timers: true\r\n" +
			"Keep-recording: %should_keep_recording%\r\n" +
			"Content-Type: application/srgs\r\n" +
			"Content-ID: rec123@asr.example\r\n" +
			"Content-Length: %contentLength%\r\n\r\n";
	private static final String MRCP_STOP_HEADER=
			"MRCP/2.0 %msg-len% STOP %mrcp_session_id%\r\n" +
			"Channel-Identifier: %cid%\r\n" +
			"\r\n";

	private final SipSessionInformation mSessionInfo;

	public TCPMessages(SipSessionInformation aSessionInfo)
	{
		mSessionInfo=aSessionInfo;
	}
	/**
	 * ^M = 0x0D
	 * ^J = 0x0A
	 *
	 * <ul>
	 * <li>
	 * C->S:MRCP/2.0 <message-length> RECOGNIZE <session-ID> ^M^J</li>
	 * <li>User-Agent: <user-agent>^M^J</li>
	 * <li>Channel-Identifier(C):<ChannelID>^M^J</li>
	 * <li>Confidence-Threshold: 0.9 ^M^J</li>
	 * <li>No-Input-Timeout: <timeout>^M^J</li>
	 * <li>Recognition-Timeout: 10000^M^J</li>
	 * <li>Speech-Complete-Timeout: 4000^M^J</li>
	 * <li>Start-Input-Timers:true ^M^J</li>
	 * <li>Keep-recording: <true|false>^M^J</li>
	 * <li>Content-Type: application/srgs ^M^J</li>
	 * <li>Content-ID: <content-id> ^M^J</li>
	 * <li>Content-Length:<contentLength>^M^J</li>
	 * <li>^M^J</li>
	 * <li>#ABNF 1.0 ISO-8859-1;^M^J</li>
	 * <li>root $branch;^M^J</li>
	 * <li>public $branch = $option1 | $option2;^M^J</li>
	 * <li>$option1 = this is sentence 1 {option1};^M^J</li>
	 * <li>$option2 = this is sentence 2 {option2};^M^J</li>
	 * </ul>
	 *
	 * @param aOptions sentences options to grammar
	 * @param aMrcpSessionId the MRCP session id to set into message
	 * @return a buffer with RECOGNIZE message
	 */
	public byte[] createMsg_03_MRCP_RECOGNIZE(RecognizeOption[] aOptions,int aMrcpSessionId)
	{
		String contentText;
		String optionsIdsString,optionsString;
		optionsIdsString=createOptionsIdString(aOptions);
		optionsString=createOptionsTextString(aOptions);
		contentText=MRCP_RECOGNIZE_CONTENT;
		contentText=contentText.replace("%optionsIds%",optionsIdsString);
		contentText=contentText.replace("%optionsText%",optionsString);
		// Measured after both grammar placeholders are filled, so it covers exactly the body
		// appended below.
		int contentLength=contentText.length();
		String headerText;
		headerText=MRCP_RECOGNIZE_HEADER;
		headerText=replaceMrcpChannelId(headerText);
		headerText=replaceUserAgent(headerText);
		headerText=headerText.replace("%no_input_timeout%",Integer.toString(TrainerApplication.getNaa().getMrcpRecognizeNoInputTimeout()));
		headerText=replaceMrcpSessionId(headerText, aMrcpSessionId);
		headerText=replaceContentLenght(headerText,contentLength);
		headerText=headerText.replace("%should_keep_recording%", TrainerApplication.getConfig().shouldKeepRecording()?"true":"false");
		String msg=headerText+contentText;
		// Must run last: it measures the joined header and body, and any placeholder replaced
		// afterwards would change the length it wrote.
		msg=replaceMrcpMessageLength(msg);
		// Lengths above are counted in chars, so they match the byte count only when every char
		// encodes to one byte in the platform default charset.
		return msg.getBytes();
	}
	private String replaceUserAgent(String aOriginalString) {
		return aOriginalString.replace("%useragent%",
				  TrainerApplication.getApplicationDetails().getClientUserAgent());
	}

	/**
	 *<ul>
	 *<li>
	 * C->S:MRCP/2.0 <message-length> STOP <session-ID>	^M^J
	 *</li>
	 *<li>
	 *Channel-Identifier:<channel-id>^M^J
	 *</li>
	 *<li>
	 *^M^J
	 *</li>
	 *</ul>
	 */
	public byte[] createMsg_04_MRCP_STOP(int aMrcpSessionId)
	{
		String headerText;
		headerText=MRCP_STOP_HEADER;
		headerText=replaceMrcpChannelId(headerText);
		headerText=replaceMrcpSessionId(headerText, aMrcpSessionId);
		headerText=replaceMrcpMessageLength(headerText);

		return headerText.getBytes();
	}

	private String replaceMrcpSessionId(String aOriginalString, int aMrcpSessionId) {
		return aOriginalString.replace("%mrcp_session_id%",
				Integer.toString(aMrcpSessionId, 10));
	}

	private String createOptionsTextString(RecognizeOption[] aOptions) {
		StringBuilder result;
		RecognizeOption option;
		result=new StringBuilder();
		for (int i = 0; i < aOptions.length; i++) {
			// Each option yields one rule line, e.g. index 0 with text hello world gives $option1
			// = hello world {option1}; plus CRLF, the tag naming the matched option.
			option=aOptions[i];
			result.append('$');
			result.append(option.getSentenceId());
			result.append(" = ");
			result.append(option.getSentenceForRecognize());
			result.append(" {");
			result.append(option.getSentenceId());
			result.append("};\r\n");
		}
		return result.toString();
	}

	private String createOptionsIdString(RecognizeOption[] aOptions) {
		StringBuilder result;
		result=new StringBuilder();
		for (int i = 0; i < aOptions.length; i++) {
			// The separator goes only between ids, so two options give $option1 | $option2 and one
			// option gives just $option1.
			if (i!=0)
				result.append(" | ");
			result.append('$');
			result.append(aOptions[i].getSentenceId());
		}
		return result.toString();
	}

	private String replaceMrcpChannelId(String aMsgText)
	{
		return aMsgText.replace("%cid%", mSessionInfo.getMrcpChannelId());
	}
	private String replaceContentLenght(String aMsgText, int aContentLength)
	{
		return aMsgText.replace("%contentLength%",
				Integer.toString(aContentLength, 10));
	}

	private String replaceMrcpMessageLength(String aOriginalMsg)
	{
		// The start line must hold the total length including its own digits; example: 98 chars
		// without the placeholder gives "98", 2 digits, so 100 is written.
		int msgLengthWithNoSizeValue=aOriginalMsg.length()-"%msg-len%".length();
		String tempLengthString = Integer.toString(msgLengthWithNoSizeValue, 10);
		int tempLengthStringLength = tempLengthString.length();
		String tempOrinigal=aOriginalMsg.replace("%msg-len%",
				Integer.toString(msgLengthWithNoSizeValue+tempLengthStringLength, 10));
		// Adding digits can cross a power of ten: with 98 the written 100 has 3 digits, making the
		// message 101 long, so it is rewritten once with 101, which fits.
		if (tempOrinigal.length()!=tempLengthStringLength+msgLengthWithNoSizeValue)
		{
			if (tempOrinigal.length()==tempLengthStringLength+msgLengthWithNoSizeValue+1){
				tempOrinigal=aOriginalMsg.replace("%msg-len%",
						Integer.toString(msgLengthWithNoSizeValue+tempLengthStringLength+1, 10));
			}
			else{
				// Any other mismatch is only reported on standard error, and the first attempt is
				// returned.
				System.err.println("Failed to set the correct msg-len!!!!");
				System.err.println("Original length:"+aOriginalMsg);
				System.err.println("msgLengthWithNoSizeValue:"+msgLengthWithNoSizeValue);
				System.err.println("tempLengthString:"+tempLengthString);
				System.err.println("tempLengthStringLength:"+tempLengthStringLength);
				System.err.println("tempOrinigal.length():"+tempOrinigal.length());
				System.err.println("(tempLengthStringLength+msgLengthWithNoSizeValue):"+
						(tempLengthStringLength+msgLengthWithNoSizeValue));

			}
		}
		return tempOrinigal;
	}
}
