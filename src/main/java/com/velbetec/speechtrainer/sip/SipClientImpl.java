package com.velbetec.speechtrainer.sip;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.http.StreamReceiver;
import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;
import com.velbetec.speechtrainer.pools.SocketsPool;
import com.velbetec.speechtrainer.rtp.RtpSocket;
import com.velbetec.speechtrainer.rtp.RtpSocketImpl;
import com.velbetec.speechtrainer.sip.response.ContentInviteResponse;
import com.velbetec.speechtrainer.sip.response.ContentResponse;
import com.velbetec.speechtrainer.sip.response.HeaderResponse;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The SIP phaze is really the channel creation in the application. It uses the SIP socket to for SIP signaling
 * and initiates an MrcpClient with an RTP socket to perform MRCP and ASR requests
 *
 */
class SipClientImpl implements SipClient {
	private static final String TAG = "SP_ST SipClient";
    private int mRedirections = 0;
    private boolean mByeRequired = false;
    private SocketsPool.PoolableSocket mSipSocket;
    private RtpSocket mRtpSocket;
    private final SipSessionInformation mSessionInfo;
    private final TCPMessages mMessagesBuilder;
    /**
     * Creates a new sip client and initiated the SIP socket
     * @throws IOException
     */
    public SipClientImpl() throws IOException {
    	// The session info is built from the pooled socket's own endpoints, so the SIP server
    	// address starts out as whatever the pool connected to.
    	this.mSipSocket = SocketsPool.createSipSocket();
    	this.mSessionInfo = new SipSessionInformation(this.mSipSocket.getLocalAddress().getHostAddress(), this.mSipSocket.getLocalPort(), this.mSipSocket.getInetAddress().getHostAddress(), this.mSipSocket.getPort());
    	this.mMessagesBuilder = new TCPMessages(this.mSessionInfo);
    }
    
    /**
     * Send and INVITE to the SIP server and create an MRCP client for ASR
     * @return A network recognizer implementation using MRCP and RTP
     * @throws IOException
     * @throws SecurityException
     */
    @Override
    public NetworkedRecognizer createMrcpChannel() throws IOException, SecurityException {
    	// The INVITE must finish first. It fills in mRtpSocket and the MRCP server and channel
    	// that MrcpClient is built from.
    	StepSipInvite();
    	return new MrcpClient(this.mSessionInfo, this.mRtpSocket);
    }
    
    /**
     * Invite into a channel of a new MRCP client
     * @throws IOException
     * @throws SecurityException
     */
    private void StepSipInvite() throws IOException, SecurityException {
    	// The local RTP port is chosen before the INVITE because it goes into that message. The
    	// same port is later bound by createRtpPort.
    	int localRtpPort = this.randomizeLocalPort();
    	Response response = null;
    	
        // The end notification is sent only when a response was received. The timing-done
        // notification is always sent, through the finally block.
        TrainerApplication.getNaa().notifySipOptionsStart();
        try {
            // Send INVITE request 
        	this.mSipSocket.getOutputStream().write(this.mMessagesBuilder.createMsg_01_SIP_INVITE(localRtpPort));
        	response = this.receiveValidResponseFromSipChannel(new HeaderResponseFactory() {
				
				@Override
				public HeaderResponse createHeader(String header)
						throws IOException {
					return new HeaderResponse(header);
				}
			}, new ContentResponseFactory() {
				
				@Override
				public ContentResponse createContent(String content)
						throws IOException {
					return new ContentInviteResponse(content);
				}
			});
        	TrainerApplication.getNaa().notifySipOptionsEnd();
        } finally {
        	TrainerApplication.getNaa().notifySipOptionsTimingDone();
        }
        
        // Send the ACK for any final response
        if (response.Header.Response >= 200) {
        	this.mSessionInfo.setServerCallerTag(response.Header.ToTag);
        	this.StepSipAck();
        }
        
        // Determine what the response status for the invite it
        if (response.Header.Response >= 200 && response.Header.Response <= 299) {
        	SpLog.d(TAG, "Got OK response from SIP");
        	// A successful INVITE clears the redirect count. It also marks that close() must send
        	// a BYE.
        	this.mRedirections = 0;
        	this.mByeRequired = true;
        	// This cast holds because the content factory above only ever builds a
        	// ContentInviteResponse.
        	ContentInviteResponse inviteDetails = (ContentInviteResponse)response.Content;
        	// The MRCP host is always the SIP server's IP. Only the port comes from the response.
        	this.mSessionInfo.setMrcpServer(this.mSessionInfo.getSipServerIp(),inviteDetails.MrcpServerPort);
        	this.mSessionInfo.setMrcpChannelId(inviteDetails.MrcpChannelId);

            // The RTP socket is created once the server RTP port is known from the INVITE response
			createRtpPort(inviteDetails.RtpPort, localRtpPort);
        } else if (response.Header.Response >= 300 && response.Header.Response <= 399) {
        	// The count is a field, so it carries across the recursive calls. The tenth
        	// consecutive redirect aborts. A 1xx response or a success resets the count.
        	if ((++this.mRedirections) == 10) {
        		throw new SocketException("Got too many redirections requests!");
        	}
        	SpLog.d(TAG, "Got REDIRECT response to " + response.Header.ContactIp + ":" + response.Header.ContactPort);
        	// Close the previous connection
        	this.close();
        	this.mSessionInfo.onSipRedirection(response.Header.ContactIp, response.Header.ContactPort);
        	//Create a new socket using the received IP address and ports
        	this.mSipSocket = SocketsPool.createSipSocket(this.mSessionInfo.getSipServerIp(), this.mSessionInfo.getSipServerPort());
        	// Try again to invite
        	this.StepSipInvite();
        } else if (response.Header.Response >= 400 && response.Header.Response <= 499) {
        	// Every 4xx status is reported as a SecurityException, not only 401 or 403.
        	SpLog.w(TAG, "Got unauthorized response from server!");
        	this.close();
        	throw new SecurityException("You are not authorized to use this ASR server!");
        } else if (response.Header.Response >= 500 && response.Header.Response <= 599) {
        	SpLog.w(TAG, "Got server-unavailable response from server!");
        	this.close();
        	throw new IOException("Server is unavailable!");
        } else {
        	// This branch covers codes below 100 and codes of 600 and above.
        	SpLog.w(TAG, "Got unknown HTTP response from server! Response " + response.Header.Response + "\n" + response.Header.Header);
        	this.close();
        	throw new SocketException("Got unknown HTTP response from server! Response " + response.Header.Response);
        }
        
    }

	/**
     * Create the RTP socket to use for ASR data streaming
     * @param serverRtpPort The RTP port on the server
     * @param localRtpPort The local RTP port as was used by the client to create the SDP message for SIP INVITE
     * @throws SocketException
     * @throws UnknownHostException
     */
    private synchronized void createRtpPort(int serverRtpPort, int localRtpPort) throws SocketException, UnknownHostException {
    	// Any earlier RTP socket is closed before it is replaced, so at most one is held at a
    	// time.
    	if (this.mRtpSocket != null) {
    		this.mRtpSocket.close();
    		this.mRtpSocket = null;
    	}
    	SpLog.d(TAG, "Creating RTP socket to " + this.mSessionInfo.getSipServerIp() + ":" + serverRtpPort + " from local port:" + localRtpPort);
    	this.mRtpSocket = new RtpSocketImpl(this.mSessionInfo.getSipServerIp(), serverRtpPort, localRtpPort);
    }
    
    /**
     * Generate a random local RTP port to use for ASR data sending
     * @return An even local port starting at 4000
     */
    private int randomizeLocalPort() {
    	// Local ports are 4000 plus twice a random number within the range 0 to 4000
    	int offset = TrainerApplication.getApplicationRandomizer().nextInt(4000);
    	// nextInt(4000) yields 0 to 3999, so the port is always even and lies between 4000 and
    	// 11998. For example, an offset of 123 gives 4246.
    	return 4000 + offset*2;
	}

	/**
	 * Nothing is read back after the ACK, so the next read on this socket belongs to whatever
	 * request follows.
	 */
	private void StepSipAck() throws IOException {
    	// Send the ACK - no response is expected for it
    	this.mSipSocket.getOutputStream().write(this.mMessagesBuilder.createMsg_02_SIP_ACK());
    }
    
    /**
     * Takes care of the last steps of a SIP invite. I.e. waiting for valid response from the connected server/
     * If the server responds with a 100 (waiting) we should keep waiting.
     * @return The last received response
     * @throws IOException
     */
	private Response receiveValidResponseFromSipChannel(HeaderResponseFactory headerFactory, ContentResponseFactory contentFactory) throws IOException {
		String headerString = null;
		String contentString = null;
		HeaderResponse header = null;
		// Provisional 1xx responses are consumed until a non-1xx response arrives. Only that last
		// response is returned.
		do {
			headerString = StreamReceiver.getResponseHeaderFromSocket(this.mSipSocket);
			contentString = null; // Reset the content string, our while loop might need it
			header = headerFactory.createHeader(headerString);
        	// A body that has a length is read even for a 1xx response. This keeps the next header
        	// read aligned with the stream.
        	if (header.ContentLength > 0) {
        		contentString = StreamReceiver.getResponseContentFromSocket(this.mSipSocket, header.ContentLength);
        	}
			// A 1xx (waiting) response is followed by another response, so keep receiving
        	if (header.Response >= 100 && header.Response <= 199) {
        		// A 1xx response also resets the redirect limit used by StepSipInvite.
        		this.mRedirections = 0;
        		SpLog.d(TAG, "Got waiting response. Will continue to wait");
        	}
		} while (header.Response >= 100 && header.Response <= 199);
	    ContentResponse content = null;
    	// Content is null whenever ContentLength is zero or less, and callers must allow for that.
    	if (header.ContentLength > 0) {
    		content = contentFactory.createContent(contentString);
    	}
		return new Response(header, content);
	}
    
    /**
     * Perform an OPTIONS request to keep the ASR session alive
     * @throws IOException 
     */
    @Override
    public void performKeepAlive() throws IOException {
    	TrainerApplication.getNaa().notifySipOptionsStart();
        try {
        	this.mSipSocket.getOutputStream().write(this.mMessagesBuilder.createMsg_0x_SIP_OPTIONS());
        	// The OPTIONS response is only awaited. Its content factory returns null, so any body
        	// is read but discarded.
        	this.receiveValidResponseFromSipChannel(new HeaderResponseFactory() {
				
				@Override
				public HeaderResponse createHeader(String header)
						throws IOException {
					return new HeaderResponse(header);
				}
        	}, new ContentResponseFactory() {
				@Override
				public ContentResponse createContent(String content)
						throws IOException {
					return null;
				}
			});
        	TrainerApplication.getNaa().notifySipOptionsEnd();
        } finally {
        	TrainerApplication.getNaa().notifySipOptionsTimingDone();
        }
    }
    
	@Override
	public void close() {
        try {
            // The RTP socket is closed and a BYE is exchanged only after a successful INVITE.
            // Otherwise only the SIP socket is closed.
            if (this.mByeRequired) {
            	this.mByeRequired = false;
				SpLog.d(TAG, "Closing RTP socket");
            	if (this.mRtpSocket != null) {
            		this.mRtpSocket.close();
            	}

            	SpLog.d(TAG, "Closing SIP session");
            	this.mSipSocket.getOutputStream().write(this.mMessagesBuilder.createMsg_03_SIP_BYE());
            	this.receiveValidResponseFromSipChannel(new HeaderResponseFactory() {
					
					@Override
					public HeaderResponse createHeader(String header)
							throws IOException {
						return new HeaderResponse(header);
					}
				}, new ContentResponseFactory() {
					
					@Override
					public ContentResponse createContent(String content)
							throws IOException {
						return new ContentResponse(content);
					}
				});
            }
        	this.mSipSocket.close();
		} catch (IOException e) {
			// Errors while closing are only printed
			e.printStackTrace();
		}
        // Return the socket to the pool
        this.mSipSocket.release();
	}
	
	
	
	/**
	 * Internal class for a container of a single response
	 *
	 */
	private static class Response {
		/**
		 * Content is null when the response had no body.
		 */
		public final HeaderResponse Header;
		public final ContentResponse Content;
		public Response(HeaderResponse header, ContentResponse content) {
			this.Header = header;
			this.Content = content;
		}
	}
	
	
	/**
	 * Internal factory for SIP response headers
	 *
	 */
	private interface HeaderResponseFactory {
		/**
		 * Creates a valid HeaderResponse out of the given string or throws IOException
		 * @param header The string to parse
		 * @return The header response, the object representing the header
		 * @throws IOException
		 */
		public HeaderResponse createHeader(String header) throws IOException;
	}
	
	
	/**
	 * An implementation may return null, as performKeepAlive's does, so the content is ignored.
	 */
	private interface ContentResponseFactory {
		/**
		 * Creates a valid ContentResponse out of the given string or throws IOException
		 * @param content The string to parse
		 * @return The content response, the object representing the content
		 * @throws IOException
		 */
		public ContentResponse createContent(String content) throws IOException;
	}
}
