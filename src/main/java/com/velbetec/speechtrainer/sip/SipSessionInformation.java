package com.velbetec.speechtrainer.sip;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

/**
 * Internal class for objects holding information regarding SIP stage of the session-channel
 * establishment. This information object should be passed throughout all MRCP requests as to preserve
 * information of the current channel session the application is communicating with.
 * 
 *
 */
public class SipSessionInformation {
	/**
	 * The call ID is fixed for the object's lifetime and survives redirection. The SIP server
	 * address, the MRCP details and the server tag change as the call proceeds.
	 */
	private static final String TAG = "SP_ST SipSessionInformation";
	/**
	 * The local device IP address in SIP communication
	 */
	private final String mLocalIp;
	/**
	 * The local device SIP port
	 */
	private final int mLocalSipPort;
	/**
	 * The SIP server IP address
	 */
	private String mSipServerIp;
	/**
	 * The SIP server port
	 */
	private int mSipServerPort;
	/**
	 * The current SIP sequence number. This is a CSEQ header parameter
	 */
	private int mCurrentSequence;
	/**
	 * The SIP call ID. This is a CALL-ID header parameter
	 */
	private final String mSipCallId;
	/**
	 * The IP address of the MRCP server to communicate with
	 */
	private String mMrcpServerIp;
	/**
	 * The port of the MRCP server to communicate with
	 */
	private int mMrcpServerPort;
	/**
	 * The MRCP channel ID.
	 */
	private String mMrcpChannelId;
	/**
	 * This variable holds the information as to the tag the server uses to send
	 * requests to this client.
	 */
	private String mServerCallerTag;
	/**
	 * Constructor
	 * @param localIp The local device IP address
	 * @param localSipPort The local device SIP port
	 * @param serverIp The SIP server IP
	 * @param serverSipPort The SIP server port
	 */
	public SipSessionInformation(String localIp, int localSipPort, String serverIp, int serverSipPort) {
		// The sequence starts at 0, so the first getNextSequence call returns 1.
		this.mCurrentSequence = 0;
		this.mLocalIp = localIp;
		this.mLocalSipPort = localSipPort;
		this.mSipServerIp = serverIp;
		this.mSipServerPort = serverSipPort;
		this.mSipCallId = generateCallId();
		SpLog.d(TAG, String.format("Creating MrcpSession info: local address '%s:%d', server address: '%s:%d', call ID: %s", this.mLocalIp, this.mLocalSipPort, this.mSipServerIp, this.mSipServerPort, this.mSipCallId));
	}
	
	/**
	 * Only the SIP server address changes. The call ID, the sequence and the local endpoint are
	 * kept.
	 */
	void onSipRedirection(String newSipServer, int newSipPort) {
    	this.mSipServerIp = newSipServer;
    	this.mSipServerPort = newSipPort;
	}
	
	/**
	 * Use this to advance the session sequence ID by one step returning the new value
	 * @return The new sequence ID
	 */
	public synchronized int getNextSequence() {
		// The method is synchronized so that concurrent requests never receive the same sequence
		// number.
		return ++this.mCurrentSequence;
	}
	
	/**
	 * Use this when a session sequence ID is needed and advancing it is not desired.<br/>
	 * Note! Make sure a valid sequence ID exists in case this call is made, i.e. at least one call to "advance" was made.
	 * @return The current sequence ID
	 */
	public synchronized int getCurrentSequence() {
		// Returns 0 if getNextSequence has not yet been called.
		return this.mCurrentSequence;
	}

	/**
	 * Generates a call ID for a single session call.<br/>
	 * Note! This function should be called once and its returned result should be used throughout the session call
	 * @return A new call ID for a new call
	 */
	private static String generateCallId() {
	    // nextInt(Integer.MAX_VALUE) is never negative, so no minus sign appears in the ID.
	    int id1 = TrainerApplication.getApplicationRandomizer().nextInt(Integer.MAX_VALUE);
	    int id2 = TrainerApplication.getApplicationRandomizer().nextInt(Integer.MAX_VALUE);
		// The "A" keeps the two numbers apart. For example, 12345 and 678 give "12345A678", which
		// cannot be confused with 1234 and 5678.
		return Integer.toString(id1) + "A" + Integer.toString(id2);
	}
	
	/**
	 * A getter for the SIP server IP string representation
	 * @return The SIP server IP address
	 */
	public String getSipServerIp() {
		return this.mSipServerIp;
	}
	
	/**
	 * A getter for the SIP server port
	 * @return The SIP server port
	 */
	public int getSipServerPort() {
		return this.mSipServerPort;
	}
	
	/**
	 * A getter for the client device IP address
	 * @return The client device IP address
	 */
	public String getLocalIp() {
		return this.mLocalIp;
	}
	
	/**
	 * A getter for the client device SIP port
	 * @return The client device SIP port
	 */
	public int getLocalSipPort() {
		return this.mLocalSipPort;
	}

	/**
	 * A getter for the SIP call ID used in the call established
	 * @return The SIP call ID
	 */
	public String getCallId() {
		return this.mSipCallId;
	}
	/**
	 * Extracted from SIP Invite Response
	 * @param mrcpServerIp - IP address of the MRCP server to be used in the current session
	 * @param mrcpServerPort - Port of the MRCP server to be used in the current session
	 */
	
	public void setMrcpServer (String mrcpServerIp, int mrcpServerPort){
		SpLog.d(TAG, "MrcpServerIp is " + mrcpServerIp + "MrcpServerPort is " + mrcpServerPort);
		this.mMrcpServerIp = mrcpServerIp;
		this.mMrcpServerPort = mrcpServerPort;

	}
	
	/**
	 * A getter for the MRCP server IP address
	 * @return MRCP server IP address
	 */
	public String getMrcpServerIp () {
		// Null until setMrcpServer is called, which happens after a 2xx INVITE response.
		return this.mMrcpServerIp;
	}
	
	/**
	 * A getter for the MRCP server port
	 * @return MRCP server port
	 */
	public int getMrcpServerPort () {
		// Zero until setMrcpServer is called.
		return this.mMrcpServerPort;
	}
	
	/**
	 * A setter for the MRCP channel ID allocated by the MRCP server to the current session
	 * @param mrcpChannelId The MRCP channel ID
	 */
	public void setMrcpChannelId (String mrcpChannelId){
		SpLog.d(TAG, "Mrcp channel ID is " + mrcpChannelId);


		this.mMrcpChannelId = mrcpChannelId;
	}
	
	/**
	 * A getter for the MRCP channel ID allocated by the MRCP server to the current session
	 * @return MRCP channel ID
	 */
	public String getMrcpChannelId () {
		// Null until a successful INVITE sets it.
		return this.mMrcpChannelId;
	}

	/**
	 * Sets the receiver ID for this session
	 * @param serverCallerTag The ID of it
	 */
	public void setServerCallerTag(String serverCallerTag) {
		SpLog.d(TAG, "Server caller TAG is " + serverCallerTag);
		this.mServerCallerTag = serverCallerTag;
	}
	
	/**
	 * Returns the ID of the server caller
	 * @return Returns the ID of the server caller
	 */
	public String getServerCallerTag() {
		// Null until the first final INVITE response. Each later final response overwrites it.
		return this.mServerCallerTag;
	}
}
