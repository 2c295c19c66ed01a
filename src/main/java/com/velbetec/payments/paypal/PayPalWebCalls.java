/*
 * Asks the remote LMS service, with the session, pay key and plan id as parameters, whether a
 * PayPal payment is verified, and returns true only when the parsed result code is zero.
 */
package com.velbetec.payments.paypal;

import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsResponseBase;
import com.velbetec.lms.services.ServiceBase;

import java.io.IOException;

import org.xml.sax.SAXException;

public class PayPalWebCalls {

	private static final String TAG = "SP PPWC";
	
	public static boolean verifyPayPalPayment(String sessionId, String payKey, long planId) throws IOException, FailedLmsServiceCallException, SAXException
	{
		ServiceBase ws = ServiceBase.createService(TAG, "VerifyPayPalPayment");
		ws.addParameter("session_id", sessionId);
		ws.addParameter("payKey", payKey);
		ws.addParameter("planId", Long.toString(planId));
		String result = ws.callRemoteService();
		LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);
		// Any nonzero code gives false, while IO, service and SAX exceptions reach the caller
		// instead.
		return (response.ResultCode == 0);
	}		 
}
