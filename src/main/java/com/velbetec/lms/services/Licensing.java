/*
 * Fetches and updates the user's license through the LMS UserLicense REST endpoint and turns the
 * XML reply into typed fields. requestLicense sends a GET with the session id, adding a catalog_v3
 * flag from API level 15, and passes the body to LicenseDataResponse. That class's base
 * constructor first runs the SAX parse through LicensingResponseParser and checks the result code.
 * The subclass then converts the collected strings into arrays, a map, a timestamp and a flag. The
 * parser keeps one in-element flag per field and appends text while that flag is set.
 * updateLicense sends a PUT and returns only the generic result.
 */
package com.velbetec.lms.services;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.velbetec.common.http.HttpRequest;
import com.velbetec.common.http.HttpResponse;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Licensing {
	private static final String TAG = "SP WS_LCNS";

	/**
	 * Formats the millisecond value with the device's medium date style for the context's locale,
	 * so the result has a date and no time of day.
	 */
	public static String getVelbeTecDateString(Context cnxt,long ms){
		//We use the system date format
		return DateFormat.getMediumDateFormat(cnxt).format(new Date(ms));
	}
	
	
	/**
	 * Matches digits for year-month-day, then any one separator character, then
	 * hour:minute:second. Because find() is used, text before or after the match, such as
	 * fractions of a second, is ignored.
	 */
	private static final Pattern msExpirationTime = Pattern.compile("(\\d+)-(\\d+)-(\\d+).(\\d+):(\\d+):(\\d+)");
	/**
	 * Returns -1 when the pattern does not match or a field fails to parse. Otherwise the fields
	 * are read as the device's local time through the Date constructor.
	 */
	public static long getDateFromLmsString(String dateAsString){
		long time = -1;

		Matcher matcher = msExpirationTime.matcher(dateAsString);
		if (matcher.find()){
			try{
				int year = Integer.parseInt(matcher.group(1)); 
				int month = Integer.parseInt(matcher.group(2));
				int day = Integer.parseInt(matcher.group(3));

				int hour = Integer.parseInt(matcher.group(4));
				int minute = Integer.parseInt(matcher.group(5));
				int second = Integer.parseInt(matcher.group(6));

				// The Date constructor takes years since 1900 and zero-based months, hence the two
				// offsets: year y becomes y - 1900, and month 1 becomes 0.
				Date javaDate = new Date(year - 1900, month - 1, day, hour, minute, second);
				time = javaDate.getTime();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}

		return time;
	}	


	/**
	 * Fields are set only after the base constructor has parsed the XML and checked the result
	 * code, so a failing code throws before any of them is assigned.
	 */
	static public class LicenseDataResponse extends LmsResponseBase{
		public final String Username;
		public final long[] Units;
		public final long[] Categories;
		public final Map<Long, Long> SubscriptionCategoryLevel;
		public final long   ExpirationUtcTime;
		public final boolean TrialLicense;
		public final String Signature;

		public LicenseDataResponse(String response) throws FailedLmsServiceCallException, SAXException {
			super(response);

			// The cast holds because createParser below returns a LicensingResponseParser, and the
			// base constructor has already fed the whole reply through it.
			LicensingResponseParser parser = (LicensingResponseParser) getParser();

			Username = parser.Username;
			// A non-numeric id in Units or Categories throws NumberFormatException out of this
			// constructor.
			Units = parseIntArray(parser.Units);
			Categories = parseIntArray(parser.Categories);
			SubscriptionCategoryLevel = parseLongKeyValueMap(parser.Subscription); 
			ExpirationUtcTime = getDateFromLmsString(parser.ExpirationUtcTime);
			// Any text other than true in any letter case gives false, and so does an empty or
			// missing Trial element.
			TrialLicense = "true".equalsIgnoreCase(parser.TrialLicense);
			Signature = parser.Signature;
		}

		/**
		 * Codes 3 and 20 still let the response be built, so the caller can read the expired
		 * license data. Every other code keeps the base rule that any non-zero code fails.
		 */
		@Override
		public boolean isResultCodeMeansFail(int resultCode) {
			//resultCode 3 means expired license which is not really a failure
			//resultCode 20 means expired subscription which is not really a failure
			return resultCode != 3 && resultCode != 20 && super.isResultCodeMeansFail(resultCode);
		}

		/**
		 * Splits on commas into longs, e.g. "4,17" gives {4, 17}, and null or empty gives an empty
		 * array. Spaces are not trimmed, so "4, 17" throws; a trailing comma is dropped by split.
		 */
		private long[] parseIntArray(String delimitedIds){
			long[] longIDs = null;

			if (TextUtils.isEmpty(delimitedIds))
				longIDs = new long[0];
			else{
				String[] ids = delimitedIds.split(",");				
				longIDs = new long[ids.length];
				for (int i=0;i<longIDs.length;i++)
					longIDs[i] = Long.parseLong(ids[i]);
			}

			return longIDs;
		}
		
		/**
		 * Reads semicolon-separated key,value pairs, e.g. "1,2;5,3" gives {1=2, 5=3}. Empty
		 * segments are skipped, and a later duplicate key overwrites the earlier value. A segment
		 * without a comma throws ArrayIndexOutOfBoundsException.
		 */
		private Map<Long, Long> parseLongKeyValueMap(String delimitedMap){
			Map<Long, Long> map = new HashMap<Long, Long>();
			if (!TextUtils.isEmpty(delimitedMap))
			{
				String[] ids = delimitedMap.split(";");
				for (int i = 0; i < ids.length; i++){
					String kv = ids[i];
					if (!TextUtils.isEmpty(kv)){
						String[] split = kv.split(",");
						map.put(Long.parseLong(split[0]), Long.parseLong(split[1]));
					}
				}
			}
			return map;
		}

		/**
		 * Called from the base constructor before parsing, so it must not depend on this object's
		 * own fields.
		 */
		@Override
		protected LmsResponseXmlParser createParser() {
			return new LicensingResponseParser();
		}

		/**
		 * Tags it does not recognise are passed to the base LmsResponseXmlParser.
		 */
		private static class LicensingResponseParser extends LmsResponseXmlParser{
			private boolean inTrialLicense = false;
			public String TrialLicense = "";

			private boolean inUsername = false;
			public String Username = "";

			private boolean inUnits = false;
			public String Units = "";

			private boolean inCategories = false;
			public String Categories = "";

			private boolean inSignature = false;
			public String Signature = "";

			private boolean inExpirationUtcTime = false;
			public String ExpirationUtcTime = "";
			
			private boolean inSubscription = false;
			public String Subscription = "";

			
			/**
			 * Each recognised tag only sets its flag, and the flag stays set until endElement sees
			 * the same name.
			 */
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {

				if (localName.equals("Username")){
					inUsername = true;
				}
				else if (localName.equals("Units")){
					inUnits = true;
				}
				else if (localName.equals("Categories")){
					inCategories = true;
				}
				else if (localName.equals("ExpirationUtcTime")){
					inExpirationUtcTime = true;
				}
				else if (localName.equals("Signature")){
					inSignature = true;
				}
				else if (localName.equals("Trial")){
					inTrialLicense = true;
				}
				else if (localName.equals("Subscription")){
					inSubscription = true;
				}
				else
					super.startElement(uri, localName, qName, attributes);

			}
			
			/**
			 * Text is appended rather than assigned because SAX may deliver one element's text in
			 * several chunks. The first flag that is set in this chain receives the text.
			 */
			@Override
			public void characters(char[] ch, int start, int length)
			throws SAXException {
				if (inUsername)
					Username += new String(ch, start, length);
				else if (inUnits)
					Units += new String(ch, start, length);
				else if (inCategories)
					Categories += new String(ch, start, length);
				else if (inExpirationUtcTime)
					ExpirationUtcTime += new String(ch, start, length);
				else if (inSignature)
					Signature += new String(ch, start, length);
				else if (inTrialLicense)
					TrialLicense += new String(ch, start, length);
				else if(inSubscription)
					Subscription += new String(ch, start, length);
				

				else	
					super.characters(ch, start, length);
			}			
			/**
			 * Clearing the flag stops later text, such as whitespace between elements, from being
			 * added to the field.
			 */
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (localName.equals("Username"))
					inUsername = false;
				else if (localName.equals("Units"))
					inUnits = false;
				else if (localName.equals("Categories"))
					inCategories = false;
				else if (localName.equals("ExpirationUtcTime"))
					inExpirationUtcTime = false;
				else if (localName.equals("Signature"))
					inSignature = false;
				else if (localName.equals("Trial"))
					inTrialLicense = false;

				else if (localName.equals("Subscription"))
					inSubscription = false;

				else
					super.endElement(uri, localName, qName);					
			}

		}

	};

	/**
	 * LicenseDataResponse parses the reply and throws FailedLmsServiceCallException for any
	 * failing code other than 3 and 20.
	 */
	public static LicenseDataResponse requestLicense(String sessionId) throws IOException, FailedLmsServiceCallException, SAXException{		
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/UserLicense";				

		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET);
		request.setTag(TAG);		
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("session_id", sessionId);
		//From LMS API level 15 we request the V3 catalog
		if (EntryPoint.getAppDetails().getLmsApiVersion() >= 15)
			request.addParam("catalog_v3", "true");
		
		HttpResponse response = request.execute();

		return new LicenseDataResponse(response.getResponseContent());		
	}

	/**
	 * Uses the same endpoint as requestLicense but with PUT; BasicResponse throws on any non-zero
	 * result code.
	 */
	public static LmsResponseBase.BasicResponse updateLicense(String sessionId, String license_id,  String licenseType) throws IOException, FailedLmsServiceCallException, SAXException{
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/UserLicense";				

		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.PUT);
		request.setTag(TAG);		
		request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
		request.addParam("session_id", sessionId).addParam("license_id", license_id).addParam("license_type", licenseType);

		HttpResponse response = request.execute();

		return new LmsResponseBase.BasicResponse(response.getResponseContent());
	}

}
