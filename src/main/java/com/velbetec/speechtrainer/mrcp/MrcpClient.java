/*
 * Recognizes speech through an MRCP server reached over a pooled TCP socket. recognizeRequest
 * writes a RECOGNIZE message tagged with a fresh random request id. It then reads header/content
 * responses until a COMPLETE state, a timeout or a dead client turns into a success or failure
 * response. IN-PROGRESS events go to the listener: one asks it to start streaming audio over the
 * RTP socket, the other reports start of input. recognizeRequest and close serialize on
 * mAccessMonitor, while stopRecognize takes no lock and reads the volatile request id, so it can
 * act while a request is waiting.
 */
package com.velbetec.speechtrainer.mrcp;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.http.StreamReceiver;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse.WordGrade;
import com.velbetec.speechtrainer.mrcp.response.ContentResponse;
import com.velbetec.speechtrainer.mrcp.response.HeaderResponse;
import com.velbetec.speechtrainer.pools.SocketsPool;
import com.velbetec.speechtrainer.rtp.RtpSocket;
import com.velbetec.speechtrainer.sip.SipSessionInformation;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class MrcpClient implements NetworkedRecognizer{
	private final SipSessionInformation mSessionInfo;
	private final SocketsPool.PoolableSocket mMrcpSocket;
	private final TCPMessages mMessagesBuilder;
	private final RtpSocket mRtpSocket;
	/**
	 * Cleared only by close. Once false, the response loop exits and new requests fail with
	 * MrcpClientDead.
	 */
	private boolean mClientAlive;
	/**
	 * Id of the RECOGNIZE request in flight: between 1 and 32767 while waiting, and -1 once a
	 * request ends. stopRecognize sends STOP only when it is positive.
	 */
	private volatile int mCurrentMrcpSessionId;
	private long mLastMrcpRequestTime;
	private static final String TAG = "SP_ST MrcpClient";
	public static final int MRCP_VERSION = 5;  

	private final Object mAccessMonitor = new Object();
	/**
	 * The listener is invoked without a null check, so it must be set before a request can receive
	 * IN-PROGRESS responses.
	 */
	private MrcpClientEventsListner mListener;

	public MrcpClient(SipSessionInformation sessionInfo, RtpSocket rtpSocket) throws UnknownHostException, IOException{
		this.mSessionInfo = sessionInfo;
		this.mMrcpSocket = SocketsPool.createSocket(mSessionInfo.getMrcpServerIp(), mSessionInfo.getMrcpServerPort());
		SpLog.i(TAG, "Created MRCP socket for "+mSessionInfo.getMrcpServerIp() + ":" +mSessionInfo.getMrcpServerPort());
		this.mMessagesBuilder = new TCPMessages(mSessionInfo);
		this.mRtpSocket = rtpSocket;
		mClientAlive  = true;
		this.mLastMrcpRequestTime = System.currentTimeMillis();

	}
	
	@Override
	public void setMrcpClientEventsListner(MrcpClientEventsListner listener){
		mListener = listener;
	}
	
	@Override
	public RecognizeOptionResponse recognizeRequest(RecognizeOption[] optionsData) throws IOException{
		synchronized (mAccessMonitor) {
			RecognizeOptionResponse returnVal = null;
			if (mClientAlive){
				this.mLastMrcpRequestTime = System.currentTimeMillis();
				SpLog.d(TAG, "Requesting MRCP RECOGNIZE for:");
				for (RecognizeOption option : optionsData){
					SpLog.d(TAG, String.format("'%s': '%s'",option.getSentenceId(), option.getSentenceForRecognize()));					
				}
				
				// nextInt(32767)+1 yields 1..32767, always positive, which keeps it distinct from
				// the -1 "no request" marker.
				mCurrentMrcpSessionId = TrainerApplication.getApplicationRandomizer().nextInt(32767)+1;
				try{
					boolean printedInProgrss = false; 
					boolean printedStartOfInput = false;
					// notify we're sending the request
					boolean gotFirstResponseFromServer = false;
					// The getNaa() notifier hears of the start before the write, of the end at the
					// first response received, and of timing done after every read attempt,
					// including failed ones.
					TrainerApplication.getNaa().notifyRecognizeRequestStart();
					mMrcpSocket.getOutputStream().write(mMessagesBuilder.createMsg_03_MRCP_RECOGNIZE(optionsData, mCurrentMrcpSessionId));
					// Let's listen for responses..
					Response rsp = null;
					responsesLoop: while (mClientAlive){
						try{
							rsp = receiveValidResponseFromMrcpChannel(
									new HeaderResponseFactory() {
										@Override
										public HeaderResponse createHeader(String headerSource) throws IOException {
											return new HeaderResponse(headerSource);
										}
									}, 
									new ContentResponseFactory() {
										@Override
										public ContentResponse createContent(String contentSource) throws IOException {
											return new ContentRecognizeResponse(contentSource);
										}
									});
							if (!gotFirstResponseFromServer){
								TrainerApplication.getNaa().notifyRecognizeRequestEnd();
							}
							gotFirstResponseFromServer = true;
						}
						catch(SocketTimeoutException e){
							if (printedInProgrss || printedStartOfInput){
								SpLog.i(TAG, "No response from the server about recognizing, although we know it is working.. Lets assume the server did not understand the user.");
								stopRecognize();
								returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
								break responsesLoop;
							}
							throw e;
						}
						finally{
							TrainerApplication.getNaa().notifyRecognizeRequestTimingDone();
						}
						if (rsp == null){
							SpLog.d(TAG, "Got no response from MRCP server.");
							returnVal =  new FailedRecognizeOptionResponse(CompletionCause.MrcpClientError);
							break responsesLoop;
						}
						// Responses tagged with another request id, such as leftovers from an
						// earlier request on the same socket, are skipped, and the loop reads the
						// next one.
						if (rsp.Header.RequestId != mCurrentMrcpSessionId){
							SpLog.w(TAG, "Got MRCP response for request "+Integer.toString(rsp.Header.RequestId)+" while my request id is "+mCurrentMrcpSessionId +". disregarding (previous session?)");
							continue;
						}
						SpLog.d(TAG, "Got MRCP " + rsp.Header.RequestState + " state");
						// Within IN-PROGRESS, START-OF-INPUT fires onMrcpRecognizeStartOfInput and
						// any other event fires onMrcpAudioStreamingRequired. Each fires at most
						// once per request thanks to the printed flags.
						if (rsp.Header.RequestState.equalsIgnoreCase("IN-PROGRESS")){
							SpLog.d(TAG, "Got MRCP IN-PROGRESS state. Will continue to wait");
							if (rsp.Header.EventType.equals("START-OF-INPUT")){
								if (!printedStartOfInput){mListener.onMrcpRecognizeStartOfInput();}
								printedStartOfInput = true;

							}
							else{
								SpLog.d(TAG, "Got "+ rsp.Header.RequestState +" response from MRCP server."); 
								if (!printedInProgrss){mListener.onMrcpAudioStreamingRequired(mRtpSocket);}
								printedInProgrss = true;
							}
						}
						else if (rsp.Header.RequestState.equalsIgnoreCase("COMPLETE")){
							if (TrainerApplication.getConfig().DEBUG()){SpLog.d(TAG, "Got MRCP COMPLETE state with completion code " + rsp.Header.CompletionCauseCode + " " +rsp.Header.CompletionCauseText);}
							// Completion codes map as follows: 0 is success when content is
							// present, 1 and 3 give MrcpCantRecognize, 2 gives MrcpNoInputTimeout,
							// 6 gives MrcpServerError, and -1 or any other code gives
							// MrcpUnknownError.
							switch(rsp.Header.CompletionCauseCode){
								case 0:
									if (rsp.Content != null){
										ContentRecognizeResponse recognizeRsp = (ContentRecognizeResponse)rsp.Content;
										SpLog.i(TAG, "Got COMPLETE response from server, with sentence: '" + recognizeRsp.RecognizedSentence + "' and score:" + Integer.toString(recognizeRsp.SpGrade));
										// The recognized sentence is matched back to an option
										// case-insensitively, and that option's index and original
										// sentence build the success result.
										RecognizeOption option = getOptionBySentence(optionsData, recognizeRsp.RecognizedSentence);
										int optionId = -1;
										if (option != null){
											optionId = option.getSentenceIndex();
										}
										if (optionId >=0){
											returnVal = new SuccessRecognizeOptionResponse(recognizeRsp.RecognizedSentence, optionId, recognizeRsp.SpGrade, generateWordsGrades(option, recognizeRsp.WordGrades));
											break responsesLoop;
										}
										SpLog.w(TAG, "(SHOULD NOT GET HERE!) Got response with sentences data! Header: "+rsp.Header+" Content: "+rsp.Content);
										returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
										break responsesLoop;
									}
									SpLog.w(TAG, "(SHOULD NOT GET HERE!) Got response with no content! Header:" + rsp.Header);
									returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
									break responsesLoop;
								
								case 1:
								case 3:
									SpLog.i(TAG, "Got NO-RECOGNITION from MRCP.");
									returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
									break responsesLoop;
								case 2:
									SpLog.i(TAG, "Got NO-INPUT-TIMEOUT from MRCP.");
									returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpNoInputTimeout);
									break responsesLoop;
								case 6:
						
									SpLog.w(TAG, "(SHOULD NOT GET HERE!) Got MRCP COMPLETE state with completion code " + rsp.Header.CompletionCauseCode + " " +rsp.Header.CompletionCauseText);
									returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpServerError);
									break responsesLoop;
								case -1:
									SpLog.w(TAG, "Got no completion cause code from the server. Is it stopped?");
									returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpUnknownError);
									break responsesLoop;
								default:
									SpLog.w(TAG, "(SHOULD NOT GET HERE!) Got MRCP COMPLETE state with completion code " + rsp.Header.CompletionCauseCode + " " +rsp.Header.CompletionCauseText);
									returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpUnknownError);
									break responsesLoop;
							}					
						}
					}
					
					// The loop ends without a result only when mClientAlive was false at its
					// check, which gives MrcpClientDead.
					if (returnVal == null){
						SpLog.d(TAG, "Got out of response waiting loop.");
						if (!mClientAlive){
							returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
						}
						if (returnVal == null){
							returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpUnknownError);
						}
					}
				}
				finally{
					// Resetting the id here, even when an exception propagates, keeps
					// stopRecognize from sending STOP for a request that is already over.
					mCurrentMrcpSessionId = -1;
				}
			}			
			else{
				SpLog.w(TAG, "Got request for recognize but the socket is dead! I'll return null.");
				returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
			}
			return returnVal;
		}
	}
	
	/**
	 * Maps the server's per-word grades onto the words of the option's original sentence. The
	 * server words are first flattened into one letter list, where each letter carries its word's
	 * score and confidence. Each original word is then walked letter by letter, lowercased, and a
	 * server letter is consumed only on an exact match. A word's grade and confidence are integer
	 * averages over its matched letters. Example: server "hello" (4, 80) and "world" (2, 60)
	 * against "Hello, world" gives ("Hello,", 4, 80) and ("world", 2, 60); the comma meets 'w',
	 * does not match, and nothing is consumed.
	 */
	private WordGrade[] generateWordsGrades(
			RecognizeOption option, WordGrade[] wordsGrades) {
		if (option == null || wordsGrades == null){
			return null;
		}
		ArrayList<WordGrade> rightLookingWordsList = new ArrayList<WordGrade>();
		ArrayList<Character> rightLookingLetters = new ArrayList<Character>();
		ArrayList<Integer> rightLookingLettersGrades = new ArrayList<Integer>();
		ArrayList<Integer> rightLookingLettersConfidence = new ArrayList<Integer>();
		
		for (WordGrade wg : wordsGrades){
			String word = wg.Word;
			for (int i=0; i<word.length(); i++){
				rightLookingLetters.add(word.charAt(i));
				rightLookingLettersGrades.add(wg.Score);
				rightLookingLettersConfidence.add(wg.Confidence);
			}
		}
		
		String[] words = option.getOriginalSentence().split(" "); 
		
		int currentRightLookingLetterIndex = 0;
		for(int currentWordIndex = 0; currentWordIndex < words.length; currentWordIndex++){
			int numOfRightLetters = 0;
			int sumGrades = 0;
			int sumConfidence = 0;
			String currentWord = words[currentWordIndex];
			for (int currentLetterInWordIndex=0; currentLetterInWordIndex < currentWord.length(); currentLetterInWordIndex++){
				if (currentRightLookingLetterIndex >= rightLookingLetters.size()){
					break;
				}
				// Only the sentence letter is lowercased; server letters are compared as received.
				char ourLetter = Character.toLowerCase(currentWord.charAt(currentLetterInWordIndex));
				char mrcpLetter = rightLookingLetters.get(currentRightLookingLetterIndex);
				if (mrcpLetter == ourLetter){
					numOfRightLetters++;
					sumGrades += rightLookingLettersGrades.get(currentRightLookingLetterIndex);
					sumConfidence += rightLookingLettersConfidence.get(currentRightLookingLetterIndex);
					currentRightLookingLetterIndex++;
				}
			}
			// Words with no matched letter, including every word after the server letters run out,
			// are left out, so the result can be shorter than the sentence.
			if (numOfRightLetters > 0){
				// Integer division truncates; for example, matched scores 3 and 4 average to 3.
				int avgGrade = sumGrades / numOfRightLetters;
				int avgConfidence = sumConfidence / numOfRightLetters;
				rightLookingWordsList.add(new WordGrade(currentWord, avgGrade, avgConfidence));
			}
		}
		return rightLookingWordsList.toArray(new WordGrade[0]);
	}

	/**
	 * Returns the first option whose recognize sentence equals the recognized text ignoring case,
	 * or null when none does.
	 */
	private RecognizeOption getOptionBySentence(
			RecognizeOption[] optionsData,
			String recognizedSentence) {
		RecognizeOption returnVal=null;
		for (RecognizeOption option : optionsData){
			if (option.getSentenceForRecognize().equalsIgnoreCase(recognizedSentence)){
				returnVal = option;
				break;
			}
		}
		return returnVal;
	}
	
	private static class Response{
		public final HeaderResponse Header;
		public final ContentResponse Content;
		public Response(HeaderResponse header, ContentResponse content){
			this.Header = header;
			this.Content= content;
		}
	}
	
	/**
	 * The two factories let the caller choose which concrete header and content parsers the shared
	 * receive routine uses.
	 */
	private interface HeaderResponseFactory{
		HeaderResponse createHeader(String headerSource) throws IOException;
	}
	
	private interface ContentResponseFactory{
		ContentResponse createContent(String contentSource) throws IOException;
	}
	
	/**
	 * Reads the header text, parses it, and then reads exactly ContentLength of content only when
	 * that length is positive; otherwise the content stays null. IOExceptions from reading or
	 * parsing propagate.
	 */
	private Response receiveValidResponseFromMrcpChannel(HeaderResponseFactory headerFactory, ContentResponseFactory contentFactory) throws IOException {
		String headerString = StreamReceiver.getResponseHeaderFromSocket(mMrcpSocket);
		SpLog.d(TAG, "MRCP Header:\n" + headerString);
		
		String contentString = null;
		HeaderResponse headerResponseObj = headerFactory.createHeader(headerString);
		if (headerResponseObj.ContentLength > 0){
			contentString = StreamReceiver.getResponseContentFromSocket(mMrcpSocket,headerResponseObj.ContentLength);
			SpLog.d(TAG, "MRCP Content:\n" +contentString);
		}
		ContentResponse contentResponseObj = null;
		if (headerResponseObj.ContentLength > 0){
			contentResponseObj = contentFactory.createContent(contentString);
		}
		SpLog.d(TAG, "Got valid MRCP response. RequestState: " + headerResponseObj.RequestState + " response: " + Integer.toString(headerResponseObj.Response));
		return new Response(headerResponseObj, contentResponseObj);

	}

	@Override
	public void stopRecognize() {
		final int sessionId = mCurrentMrcpSessionId;
		if (sessionId > 0){
			SpLog.i(TAG, "Requesting STOP from MRCP server, on session id: "+sessionId);
			try {
				mMrcpSocket.getOutputStream().write(mMessagesBuilder.createMsg_04_MRCP_STOP(sessionId));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			SpLog.d(TAG, "Will not request STOP from MRCP server, since there is not live MRCP session at the moment.");
		}
	}

	@Override
	public void close() {
		synchronized (mAccessMonitor) {
			mClientAlive = false;
			mMrcpSocket.release();
			try {
				mMrcpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public interface MrcpClientEventsListner{
		void onMrcpRecognizeStartOfInput();
		void onMrcpAudioStreamingRequired(RtpSocket rtpSocket);
	}

	@Override
	public void performKeepAlive() throws IOException {
		if (!mMrcpSocket.isConnected()){
			throw new IOException("Mrcp client is disconnected!");
		}
	}

	@Override
	public boolean isIdleEnough() {
		// True once more than 180,000 ms (three minutes) have passed since construction or the
		// last recognize request.
		return System.currentTimeMillis() - mLastMrcpRequestTime > 180 * 1000;
	}

}
