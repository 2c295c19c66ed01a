package com.velbetec.speechtrainer.sip.response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds information extracted from the content part of a SIP INVITE response
 *
 */
public class ContentInviteResponse extends ContentResponse
{
    public final int MrcpServerPort;
    public final int RtpPort;
    public final String MrcpChannelId;
    
    /**
     * find() takes the first match anywhere in the content. A missing value makes the constructor
     * throw IOException.
     */
    private static final Pattern msApplicationValueRegex = Pattern.compile("m=application\\s+(\\d+)\\s+TCP/MRCPv2");
    /**
     * The first group is greedy, so the split falls at the last '@'. Because '.' stops at a line
     * break, the id runs to the end of that line: "a=channel: 32AB@speechrecog" gives
     * "32AB@speechrecog".
     */
    private static final Pattern msChannelValueRegex = Pattern.compile("a=channel:\\s*(.+)@(.+)");
    private static final Pattern msRtpPortValueRegex = Pattern.compile("m=audio\\s*(\\d+)\\s*RTP");
	
    /**
     * A digit run too long for an int makes parseInt throw NumberFormatException rather than
     * IOException.
     */
    public ContentInviteResponse(final String in_Content) throws IOException
    {
    	super(in_Content);
    	    	
    	Matcher matcher = msApplicationValueRegex.matcher(Content);
    	
    	if(matcher.find())
        	MrcpServerPort = Integer.parseInt(matcher.group(1)); // First (and only) capture group contains the application port
    	else
    		throw new IOException("Got an invalid header message while looking for application value!");
    	
    	matcher = msChannelValueRegex.matcher(Content);
    	
    	if(matcher.find())
    		MrcpChannelId = matcher.group(1) + "@" + matcher.group(2); // Concatenate the two capture groups
    	else
    		throw new IOException("Got an invalid content message while looking for MRCP channel ID value!");
    	
    	matcher = msRtpPortValueRegex.matcher(Content);
    	
    	if(matcher.find())
        	RtpPort = Integer.parseInt(matcher.group(1)); // First (and only) capture group contains the RTP port
    	else
    		throw new IOException("Got an invalid content message while looking for RTP port value!");
    }
}
