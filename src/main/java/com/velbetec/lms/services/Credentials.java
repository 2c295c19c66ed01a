/*
 * Wraps the Register, ChangeCredentials and ForgotCredentials LMS calls. Each call builds a GET
 * request tagged with TAG and parses the reply into a CredentialsResponse. That response reads the
 * Username and Password elements through a small SAX parser that passes all other elements to
 * LmsResponseXmlParser. Both SUCCESS and ERROR_Credentials_already_exist are treated as
 * non-failing result codes.
 */
package com.velbetec.lms.services;

import com.velbetec.common.http.HttpRequest;
import com.velbetec.common.http.HttpResponse;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Credentials {
	public static class CredentialsResponse extends LmsResponseBase {
		public final String Username;
		public final String Password;
		
		/**
		 * The cast depends on getParser returning the RegistrationResponseParser made by
		 * createParser. If the reply has no Username or Password element, that field stays an
		 * empty string.
		 */
		public CredentialsResponse(String responseString) throws FailedLmsServiceCallException, SAXException {
			super(responseString);
			RegistrationResponseParser parser = (RegistrationResponseParser)getParser();
			Username = parser.Username;
			Password = parser.Password;
		}

		/**
		 * Only SUCCESS and ERROR_Credentials_already_exist count as non-failures, so a reply
		 * saying the credentials already exist is still accepted.
		 */
		@Override
		public boolean isResultCodeMeansFail(int resultCode) {
			switch (resultCode) {
				case LmsErrorCodes.SUCCESS:
				case LmsErrorCodes.ERROR_Credentials_already_exist:
					return false;
			}
			return true;
		}
		
		@Override
		protected LmsResponseXmlParser createParser() {
			return new RegistrationResponseParser();
		}
		
		/**
		 * Shared by all three calls. Text is appended because SAX can split one element's text
		 * across several characters calls.
		 */
		private static class RegistrationResponseParser extends LmsResponseXmlParser {
			private boolean inUsername = false;
			private boolean inPassword = false;
			
			public String Username = "";
			public String Password = "";
			
			@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (localName.equals("Username")) {
					inUsername = true;
				} else if (localName.equals("Password")) {
					inPassword = true;
				} else {
					super.startElement(uri, localName, qName, attributes);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (inUsername) {
					Username += new String(ch, start, length);
				} else if (inPassword) {
					Password += new String(ch, start, length);
				} else {
					super.characters(ch, start, length);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (localName.equals("Username")) {
					inUsername = false;
				} else if (localName.equals("Password")) {
					inPassword = false;
				} else {
					super.endElement(uri, localName, qName);
				}
			}
		}
	}
	
	private static final String TAG = "SP WS_REG";
	
	/**
	 * Sends the desired user name, password and email. marketing_id is added only when
	 * getAndroidId returns a value, so a null id leaves the parameter out.
	 */
	public static CredentialsResponse register(String desiredUserName, String desiredPassword, String email) throws IOException, FailedLmsServiceCallException, SAXException {
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/Register";
		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET);
		request.setTag(TAG);
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("user_name", desiredUserName)
			.addParam("password", desiredPassword).addParam("email", email);
		
		String appId = EntryPoint.getAppDetails().getAndroidId();
		if(appId!=null){
			request.addParam("marketing_id", appId);
		}
		HttpResponse response = request.execute();
		return new CredentialsResponse(response.getResponseContent());
	}

	/**
	 * Needs the session id from an earlier authentication. The new user name and password are sent
	 * as query parameters.
	 */
	public static CredentialsResponse changeCredentials(String sessionId, String newUserName, String newPassword) throws IOException, FailedLmsServiceCallException, SAXException {
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/ChangeCredentials";
		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET);
		request.setTag(TAG);
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("session_id", sessionId)
			.addParam("new_user_name", newUserName)
			.addParam("new_password", newPassword);
		
		HttpResponse response = request.execute();
		return new CredentialsResponse(response.getResponseContent());
	}
	
	/**
	 * Only the email is sent. The reply is parsed with the same Username/Password parser as the
	 * other two calls.
	 */
	public static CredentialsResponse forgotCredentials(String email) throws IOException, FailedLmsServiceCallException, SAXException {
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/ForgotCredentials";
		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET);
		request.setTag(TAG);
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("email", email);
		
		HttpResponse response = request.execute();
		return new CredentialsResponse(response.getResponseContent());
	}
}
