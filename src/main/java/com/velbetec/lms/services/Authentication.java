/*
 * Calls the LMS Authenticate service and turns its XML reply into an immutable
 * AuthenticationResponse. Each authenticate or authenticateFacebook method builds a GET request
 * from the configured server address and device details, runs it, and passes the body to the
 * AuthenticationResponse constructor. That constructor hands the text to LmsResponseBase and then
 * copies the values gathered by its SAX parser into final fields. The parser tracks one boolean
 * per known element: startElement sets it, characters appends text to the matching field, and
 * endElement clears it. Elements it does not know about are passed on to LmsResponseXmlParser.
 */
package com.velbetec.lms.services;

import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.common.http.HttpRequest;
import com.velbetec.common.http.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Authentication {
	/**
	 * Log tag used when the constructor reports which credential fields came back non-empty.
	 */
	private static final String TAG = "SP WS_AUTH";

	/**
	 * Exposes the parsed fields as public finals; fields whose elements are absent from the reply
	 * stay as the parser's defaults, which are empty strings and empty lists.
	 */
	public static class AuthenticationResponse extends LmsResponseBase {
		public final String MetadataVersion;
		public final String SessionId;
		public final String RemoteResourceKey;
		public final String RemoteResourceSignature;
		public final ServerMessage[] ServerMessages;
		public final String LicenseSignature;
		public final ArrayList<String> SupportedLanguages;
		public final String Username;
		public final String AdProvider;
		public final String CurrentServerUtcTime;
		public final String LmsSessionExpirationDate;
		
		/**
		 * One entry from the ServerMessages block; only messages whose body text is non-empty are
		 * built.
		 */
		public static class ServerMessage {
			public final long MessageId;
			public final String Title;
			public final String Message;
			public final boolean ShowOnce;
			
			ServerMessage(long messageId, String title, String message, boolean showOnce) {
				MessageId = messageId;
				Title = title;
				Message = message;
				ShowOnce = showOnce;
			}

			@Override
			public String toString() {
				return String.format("Id:%s Show once: %s\nTitle: %s\nMessage: %s", 
						Long.toString(MessageId), 
						Boolean.toString(ShowOnce), 
						Title, 
						Message);					
			}
		}
		       
		/**
		 * The cast to AuthenticationResponseParser only holds if getParser returns the object made
		 * by createParser below, so the two must be changed together.
		 */
		public AuthenticationResponse(String responseString) throws FailedLmsServiceCallException, SAXException {
			super(responseString);
			AuthenticationResponseParser parser = (AuthenticationResponseParser)getParser();
			MetadataVersion = parser.MetadataVersion;
			SessionId = parser.SessionId;
			RemoteResourceKey = parser.RemoteResourceKey;
			RemoteResourceSignature = parser.RemoteResourceSignature;
			// The message list is copied into a new array, so later changes to the parser's list
			// do not reach ServerMessages.
			ServerMessages = parser.ServerMessages.toArray(new ServerMessage[0]);
			LicenseSignature = parser.LicenseSignature;
			SupportedLanguages = parser.SupportedLanguages;
			Username = parser.Username;
			AdProvider = parser.AdProvider;
			CurrentServerUtcTime = parser.CurrentServerTime;
			LmsSessionExpirationDate = parser.LmsSessionExpirationDate;
			// Only report presence of the credentials, never their values
			SpLog.d(TAG, "SessionId set:" + !TextUtils.isEmpty(SessionId) + ", RemoteResourceKey set:" + !TextUtils.isEmpty(RemoteResourceKey) + ", RemoteResourceSignature set:" + !TextUtils.isEmpty(RemoteResourceSignature));
		}

		@Override
		protected LmsResponseXmlParser createParser() {
			return new AuthenticationResponseParser();
		}

		/**
		 * Codes 0, 11, 20 and 3 count as success and every other code counts as failure. For
		 * example, 11 returns false and 5 returns true.
		 */
		@Override
		public boolean isResultCodeMeansFail(int resultCode) {
			switch (resultCode) {
				case 0:
				case 11:
				case 20:
				case 3:
					return false;
			}
			return true;
		}
		
				
		/**
		 * Each in* flag is true only between the start and end tags of its element. In characters,
		 * the first true flag in the else-if chain decides which field receives the text.
		 */
		private static class AuthenticationResponseParser extends LmsResponseXmlParser {
			private boolean inUnitsMetadataVersion = false;
			private boolean inSessionId = false;
			private boolean inKey = false;
			private boolean inSignature = false;
			private boolean inServerMessages = false;
			private boolean inServerMessage = false;
			private boolean inLicenseSignature = false;
			private boolean inSupportedLanguages = false;
			private boolean inUsername = false;
			private boolean inAdProvider = false;
			private boolean inServerTime = false;
			private boolean inLmsSessionExpirationDate = false;
			
			/**
			 * The string fields start empty rather than null, and text is appended to them,
			 * because SAX may deliver one element's text over several characters calls.
			 */
			public ArrayList<ServerMessage> ServerMessages = new ArrayList<ServerMessage>();
			public String MetadataVersion = "";
			public String SessionId = "";
			public String RemoteResourceKey = "";
			public String RemoteResourceSignature = "";
			public String LicenseSignature = "";
			public ArrayList<String> SupportedLanguages = new ArrayList<String>();
			public String Username = "";
			public String AdProvider = "";
			public String CurrentServerTime = "";
			public String LmsSessionExpirationDate = "";

			/**
			 * Holds the Message element currently being read. These values are reset on each
			 * Message start tag and used on its end tag.
			 */
			private long mMessageId = 0;
			private String mMessageTitle = "";
			private String mMessageText = "";
			private boolean mMessageShowOnce = false;
			
			/**
			 * Matches on localName, so the element names must arrive as local names for any flag
			 * to be set.
			 */
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (localName.equals("UnitsMetadataVersion")) {
					inUnitsMetadataVersion = true;
				} else if (localName.equals("SessionID")) {
					inSessionId = true;
				} else if (localName.equals("RemoteResourceKey")) {
					inKey = true;
				} else if (localName.equals("RemoteResourceSignature")) {
					inSignature = true;
				} else if (localName.equals("ServerMessages")) {
					inServerMessages = true;
				} else if (inServerMessages && localName.equals("Message")) {
					inServerMessage = true;
					// A missing or non-numeric id becomes 0. For example, id="42" gives 42 and
					// id="x" gives 0.
					mMessageId = getLong(attributes, "id", 0);
					
					// SAX getValue returns null for a missing attribute, so Title can be null.
					mMessageTitle = attributes.getValue("title");
					mMessageText = "";
					
					// The check is case-insensitive: "TRUE" gives true, while a missing attribute
					// or "yes" gives false.
					mMessageShowOnce = "true".equalsIgnoreCase(attributes.getValue("showOnce")); 
				} else if (localName.equals("LicenseSignature")) {
					inLicenseSignature = true;
				} else if (localName.equals("SupportedLanguages")) {
					inSupportedLanguages = true;
				} else if (localName.equals("Username")) {
					inUsername = true;
				} else if (localName.equals("AdProvider")) {
					inAdProvider = true;
				} else if (localName.equals("CurrentServerUtcTime")) {
					inServerTime = true;
				} else if (localName.equals("LmsSessionExpirationDate")) {
					inLmsSessionExpirationDate = true;
				} else {
					super.startElement(uri, localName, qName, attributes);
				}
			}
			
			/**
			 * Long.parseLong throws NumberFormatException for null as well as for bad text, so
			 * both cases return defaultValue.
			 */
			private long getLong(Attributes attributes, String attributeName, long defaultValue) {
				long id;
				try {
					id = Long.parseLong(attributes.getValue(attributeName));
				} catch (NumberFormatException e) {
					id = defaultValue;
				}
				return id;
			}

			/**
			 * Text outside every known element goes to the base parser, which may collect its own
			 * fields from it.
			 */
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (inUnitsMetadataVersion) {
					MetadataVersion += new String(ch, start, length);
				} else if (inSessionId) {
					SessionId += new String(ch, start, length);
				} else if (inKey) {
					RemoteResourceKey += new String(ch, start, length);
				} else if (inSignature) {
					RemoteResourceSignature += new String(ch, start, length);
				} else if (inServerMessage) {
					mMessageText += new String(ch, start, length);
				} else if (inLicenseSignature) {
					LicenseSignature += new String(ch, start, length);
				} else if (inSupportedLanguages) {
					// Each chunk is split on commas and empty pieces are dropped, so "en,,fr" adds
					// "en" and "fr".
					String[] languages = new String(ch, start, length).split(",");
					for(String language : languages) {
						if (!TextUtils.isEmpty(language)) {
							SupportedLanguages.add(language);
						}
					}
				} else if (inUsername) {
					Username += new String(ch, start, length);
				} else if (inAdProvider) {
					AdProvider += new String(ch, start, length);
				} else if (inServerTime) {
					CurrentServerTime += new String(ch, start, length); 
				} else if (inLmsSessionExpirationDate) {
					LmsSessionExpirationDate += new String(ch, start, length);
				}else {
					super.characters(ch, start, length);
				}
			}

			/**
			 * Clearing a flag here stops later text, such as whitespace between elements, from
			 * being appended to that field.
			 */
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (localName.equals("UnitsMetadataVersion")) {
					inUnitsMetadataVersion = false;
				} else if (localName.equals("SessionID")) {
					inSessionId = false;
				} else if (localName.equals("RemoteResourceKey")) {
					inKey = false;
				} else if (localName.equals("RemoteResourceSignature")) {
					inSignature = false;
				} else if (localName.equals("ServerMessages")) {
					inServerMessages = false;
				} else if (inServerMessages && localName.equals("Message")) {
					inServerMessage = false;
					// A message with empty body text is dropped, even if it has an id and a title.
					if (!TextUtils.isEmpty(mMessageText)) {
						ServerMessage msg = new ServerMessage(mMessageId, mMessageTitle, mMessageText, mMessageShowOnce);
						ServerMessages.add(msg);
					}
				} else if (inLicenseSignature && localName.equals("LicenseSignature")) {
					inLicenseSignature = false;
				} else if (localName.equals("SupportedLanguages")) {
					inSupportedLanguages = false;
				} else if (localName.equals("Username")) {
					inUsername = false;
				} else if (localName.equals("AdProvider")) {
					inAdProvider = false;
				} else if (localName.equals("CurrentServerUtcTime")) {
					inServerTime = false;
				} else if (localName.equals("LmsSessionExpirationDate")) {
					inLmsSessionExpirationDate = false;
				} else {
					super.endElement(uri, localName, qName);
				}
			}
		}
	}
	

	/**
	 * Same as the three-argument form but with no regid parameter.
	 */
	public static AuthenticationResponse authenticate(String userName, String password) throws IOException, FailedLmsServiceCallException, SAXException {
		return authenticate(userName, password, null);
	}
	
	/**
	 * Sends the user name and password as query parameters together with device and app
	 * identifiers. It throws IOException from the request and FailedLmsServiceCallException or
	 * SAXException from response parsing.
	 */
	public static AuthenticationResponse authenticate(String userName, String password ,String regId) throws IOException, FailedLmsServiceCallException, SAXException {
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/Authenticate";
		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET);
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("imei", EntryPoint.getAppDetails().getPhonePhysicalIdentification()).addParam("user_name", userName).addParam(
		    "password", password).addParam("platform", Integer.toString(EntryPoint.getAppDetails().getPlatform())).addParam(
		        "vendor_id", Integer.toString(EntryPoint.getAppDetails().getVendorId())).addParam("app_id", EntryPoint.getAppDetails().getApplicationId());
		
		// The catalog_v3 flag is added only when the LMS API version is 15 or above. For example,
		// version 14 omits it.
		if(EntryPoint.getAppDetails().getLmsApiVersion()>=15)
			request.addParam("catalog_v3","true");
		
		// regid is sent only when it is non-null and non-empty.
		if(!TextUtils.isEmpty(regId)){
			request.addParam("regid",regId);
		}
		
		HttpResponse response = request.execute();		 
		return new AuthenticationResponse(response.getResponseContent());
	}

    /**
     * Same as the three-argument form but with no regid parameter.
     */
    public static AuthenticationResponse authenticateFacebook(String facebookToken, String sessionId) throws IOException, FailedLmsServiceCallException, SAXException {
        return authenticateFacebook(facebookToken, sessionId, null);
    }
	
	/**
	 * Authenticates with an fb_token instead of a user name and password. The remaining parameters
	 * match authenticate.
	 */
	public static AuthenticationResponse authenticateFacebook(String facebookToken, String sessionId, String regId) throws IOException, FailedLmsServiceCallException, SAXException {
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/Authenticate";
		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET);
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("imei", EntryPoint.getAppDetails().getPhonePhysicalIdentification()).addParam("fb_token", facebookToken)
			.addParam("platform", Integer.toString(EntryPoint.getAppDetails().getPlatform())).addParam("vendor_id", Integer.toString(EntryPoint.getAppDetails().getVendorId()))
			.addParam("app_id", EntryPoint.getAppDetails().getApplicationId());
        // session_id is added only when one is supplied and non-empty.
        if (!TextUtils.isEmpty(sessionId)) {
            request.addParam("session_id",sessionId);
        }
		if(EntryPoint.getAppDetails().getLmsApiVersion()>=15)
			request.addParam("catalog_v3","true");
		
		if(!TextUtils.isEmpty(regId)){
			request.addParam("regid",regId);
		}
		
		HttpResponse response = request.execute();
		return new AuthenticationResponse(response.getResponseContent());
	}

}
