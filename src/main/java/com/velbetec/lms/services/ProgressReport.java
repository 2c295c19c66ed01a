/*
 * Sends and fetches progress data through the ClientProgressReport endpoint, which gets a V3
 * suffix from LMS API level 15. report posts a JSON report with the session id. sync fetches
 * progress with a GET, optionally narrowed by a server time and a unit id. Both parse the reply
 * with BasicResponse, so a non-zero result code throws FailedLmsServiceCallException.
 */
package com.velbetec.lms.services;

import com.velbetec.common.http.HttpRequest;
import com.velbetec.common.http.HttpResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ProgressReport { 
	private static final String TAG = "SP WS_PRGRS"; 
	
	public static LmsResponseBase.BasicResponse report(String sessionId, String reportAsJson) 
	throws IOException, FailedLmsServiceCallException, SAXException{
		String reportUrl =  EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/ClientProgressReport"; 
		//V3 suffix when LMS API level 15 is used 
		if (EntryPoint.getAppDetails().getLmsApiVersion() >= 15) { 
			reportUrl += "V3"; 
		} 
		HttpRequest request = new HttpRequest(reportUrl, HttpRequest.RequestMethod.POST); 
		request.setTag(TAG); 
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent()); 
		request.addParam("session_id", sessionId).addParam("report", reportAsJson); 
		HttpResponse response = request.execute(); 
		return new LmsResponseBase.BasicResponse(response.getResponseContent()); 
	} 

	/**
	 * A null timestamp or unit id leaves that parameter out of the request. Returns the raw reply
	 * body instead of parsed fields, so callers parse the progress content themselves.
	 */
	public static String sync(String sessionId, Long utcTimestampMillis, Long unitId)  
	throws IOException, FailedLmsServiceCallException, SAXException{
		String reportUrl =  EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/ClientProgressReport";
		//V3 suffix when LMS API level 15 is used
		if (EntryPoint.getAppDetails().getLmsApiVersion() >= 15) {
			reportUrl += "V3";
		}
		HttpRequest request = new HttpRequest(reportUrl, HttpRequest.RequestMethod.GET);
		request.setTag(TAG);
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("session_id", sessionId);
		// String.valueOf on the boxed Long sends the plain millisecond number.
		if (utcTimestampMillis != null)
			request.addParam("server_utc_time", String.valueOf(utcTimestampMillis));
		if (unitId != null)
			request.addParam("unit_id", String.valueOf(unitId));
		HttpResponse response = request.execute(); 
		LmsResponseBase.BasicResponse result = new LmsResponseBase.BasicResponse(response.getResponseContent()); 
		return result.ResultCode == LmsErrorCodes.SUCCESS?response.getResponseContent():null;
	} 
}
