/*
 * Tests the MRCP parsing and request code without a real recognizer. HeaderResponse reads response
 * and event start lines and headers, and ContentRecognizeResponse reads the XML recognition
 * result. MrcpClient.recognizeRequest is driven against a loopback ServerSocket whose thread plays
 * the server. That thread serves one RECOGNIZE for each entry of causes, in order, so the client
 * must send exactly that many requests. Each reply is an IN-PROGRESS response followed by a
 * RECOGNITION-COMPLETE event with that cause, and the RESULT body is sent only on success.
 */
package com.velbetec.speechtrainer.mrcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velbetec.speechtrainer.http.StreamReceiver;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse.WordGrade;
import com.velbetec.speechtrainer.mrcp.response.HeaderResponse;
import com.velbetec.speechtrainer.rtp.RtpSocket;
import com.velbetec.speechtrainer.sip.SipSessionInformation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MRCP: response and event headers, the recognition result's body, the grammar RECOGNIZE sends,
 * how completion causes map, and how word grades align with the sentence.
 */
@RunWith(RobolectricTestRunner.class)
public class MrcpRulesTest {

	/**
	 * Used both for direct parsing and as the scripted server's success body: sentence grade 2,
	 * and a score and confidence for each word.
	 */
	private static final String RESULT = "<result><interpretation><instance>option1</instance>"
			+ "<input mode=\"speech\" grade=\"2\">hello world</input>"
			+ "<word score=\"80\" confidence=\"90\">hello</word><word score=\"49\" confidence=\"70\">world</word>"
			+ "</interpretation></result>";

	@Test
	public void responsesAndEventsParse() throws IOException {
		// Response start line: version, message length, request id, status code and request state;
		// with no event, EventType is empty and CompletionCauseCode is -1.
		HeaderResponse response = new HeaderResponse("MRCP/2.0 83 12 200 IN-PROGRESS\r\nChannel-Identifier: 1@speechrecog\r\n\r\n");
		assertEquals(12, response.RequestId);
		assertEquals(200, response.Response);
		assertEquals("IN-PROGRESS", response.RequestState);
		assertEquals("", response.EventType);
		assertEquals(-1, response.CompletionCauseCode);

		// An event's start line puts the event name before the request id; Completion-Cause splits
		// into the number 2 and its text.
		HeaderResponse event = new HeaderResponse("MRCP/2.0 160 RECOGNITION-COMPLETE 12 COMPLETE\r\n"
				+ "Completion-Cause: 002 no-input-timeout\r\nContent-Length: 5\r\n\r\n");
		assertEquals("RECOGNITION-COMPLETE", event.EventType);
		assertEquals(12, event.RequestId);
		assertEquals("COMPLETE", event.RequestState);
		assertEquals(2, event.CompletionCauseCode);
		assertEquals("no-input-timeout", event.CompletionCauseText);
		assertEquals(5, event.ContentLength);

		// A start line that is not MRCP throws IOException.
		assertThrows(IOException.class, () -> new HeaderResponse("SIP/2.0 200 OK\r\n\r\n"));
	}

	@Test
	public void resultGivesSentenceGradeAndWordGrades() throws IOException {
		ContentRecognizeResponse result = new ContentRecognizeResponse(RESULT);
		assertEquals("hello world", result.RecognizedSentence);
		assertEquals(2, result.SpGrade);
		assertEquals(2, result.WordGrades.length);
		assertEquals("hello", result.WordGrades[0].Word);
		assertEquals(90, result.WordGrades[0].Confidence);
		// Word scores 80 and 49 become SpGrade 3 and 1, while the raw score stays available as
		// Score, which the client test checks.
		assertEquals(3, result.WordGrades[0].SpGrade);
		assertEquals(1, result.WordGrades[1].SpGrade);

		// A result without an interpretation throws IOException.
		assertThrows(IOException.class, () -> new ContentRecognizeResponse("<result></result>"));
	}

	@Test
	public void recognizeSendsNormalisedGrammarAndMapsCompletionCauses() throws Exception {
		// Six scripted replies: one success, four failure causes, and one with no Completion-Cause
		// header at all.
		final String[] causes = { "000 success", "001 no-match", "002 no-input-timeout", "003 recognition-timeout", "006 error", null };
		final List<String> grammars = new ArrayList<String>();
		// The client connects once and reuses the socket for every request, so one accepted
		// connection serves all six.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread script = new Thread(() -> {
			try (Socket socket = server.accept()) {
				for (String cause : causes) {
					String header = StreamReceiver.getResponseHeaderFromSocket(socket);
					// The request body, the grammar, is kept for later checks; the request's
					// Content-Length decides how many bytes to read.
					grammars.add(StreamReceiver.getResponseContentFromSocket(socket, contentLength(header)));
					// In an MRCP request start line, version, length and method come before the
					// request id, so the fourth token is echoed in both replies.
					String id = header.split("\\s+")[3];
					String body = "000 success".equals(cause) ? RESULT : "";
					socket.getOutputStream().write(("MRCP/2.0 50 " + id + " 200 IN-PROGRESS\r\n\r\n"
							+ "MRCP/2.0 99 RECOGNITION-COMPLETE " + id + " COMPLETE\r\n"
							+ (cause == null ? "" : "Completion-Cause: " + cause + "\r\n")
							+ "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		script.start();

		SipSessionInformation session = new SipSessionInformation("127.0.0.1", 5060, "127.0.0.1", 8060);
		session.setMrcpServer("127.0.0.1", server.getLocalPort());
		session.setMrcpChannelId("1@speechrecog");
		// Only the MRCP address and channel id set above are used to reach the scripted socket.
		MrcpClient client = new MrcpClient(session, null);
		client.setMrcpClientEventsListner(new MrcpClient.MrcpClientEventsListner() {
			@Override
			public void onMrcpRecognizeStartOfInput() {
			}

			@Override
			public void onMrcpAudioStreamingRequired(RtpSocket rtpSocket) {
			}
		});
		// The grammar gets these texts normalised: lower case, punctuation dropped, the double
		// space collapsed, and "Good-bye." becomes "goodbye".
		RecognizeOption[] options = { new RecognizeOption("Hello,  World!", 0), new RecognizeOption("Good-bye.", 1) };

		SuccessRecognizeOptionResponse success = (SuccessRecognizeOptionResponse) client.recognizeRequest(options);
		assertEquals(0, success.getSentenceIndex());
		// Sentence index 0 comes from instance option1; the words keep the option text's casing
		// and punctuation, split on whitespace, with the server's raw scores.
		assertEquals(2, success.getSentenceScore());
		WordGrade[] words = success.getWordsScores();
		assertEquals(2, words.length);
		assertEquals("Hello,", words[0].Word);
		assertEquals(80, words[0].Score);
		assertEquals("World!", words[1].Word);
		assertEquals(49, words[1].Score);
		String grammar = grammars.get(0);
		assertTrue(grammar, grammar.contains("public $branch = $option1 | $option2;\r\n"));
		assertTrue(grammar, grammar.contains("$option1 = hello world {option1};\r\n$option2 = goodbye {option2};\r\n"));

		// Follows causes after the success: no-match and recognition-timeout both give
		// MrcpCantRecognize, 002 gives no-input, 006 gives server error, and a missing header
		// gives unknown error.
		CompletionCause[] expected = { CompletionCause.MrcpCantRecognize, CompletionCause.MrcpNoInputTimeout,
				CompletionCause.MrcpCantRecognize, CompletionCause.MrcpServerError, CompletionCause.MrcpUnknownError };
		for (CompletionCause cause : expected) {
			assertEquals(cause, ((FailedRecognizeOptionResponse) client.recognizeRequest(options)).getCompletionCause());
		}
		// Once closed, the client answers with MrcpClientDead instead of sending a request.
		client.close();
		assertEquals(CompletionCause.MrcpClientDead, ((FailedRecognizeOptionResponse) client.recognizeRequest(options)).getCompletionCause());
		// The join is bounded at 5 s so a stuck script thread cannot hang the test.
		script.join(5000);
		server.close();
	}

	private static int contentLength(String header) {
		// Returns 0 when the header has no Content-Length.
		Matcher m = Pattern.compile("Content-Length: (\\d+)").matcher(header);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}
}
