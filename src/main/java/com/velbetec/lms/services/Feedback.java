/*
 * Posts a feedback message to the LMS Feedback service with the session id, recipient, subject and
 * content. The reply is read by a plain LmsResponseXmlParser, so FeedbackResponse adds no fields
 * of its own beyond those of LmsResponseBase.
 */
package com.velbetec.lms.services;

import com.velbetec.common.http.HttpRequest;
import com.velbetec.common.http.HttpResponse;

import java.io.IOException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class Feedback {
	private static final String TAG = "REST-Feedback";

	public static class FeedbackResponse extends LmsResponseBase {

		/**
		 * The constructor is protected, so code outside this package and its subclasses gets a
		 * FeedbackResponse only through feedback().
		 */
		protected FeedbackResponse(String responseString) throws FailedLmsServiceCallException, SAXException {
			super(responseString);

		}

		@Override
		protected LmsResponseXmlParser createParser() {
			return new LmsResponseXmlParser();
		}

	}

	public static FeedbackResponse feedback(String sessionId, String to, String subject, String content) throws IOException, XmlPullParserException, FailedLmsServiceCallException, SAXException {
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/Feedback";
		// This request uses POST, unlike the GET calls in Authentication and Credentials.
		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.POST);
		request.setTag(TAG);
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("session_id", sessionId).addParam("to", to).addParam("subject", subject).addParam("content", content);
		HttpResponse response = request.execute();
		return new FeedbackResponse(response.getResponseContent());
	}

}
