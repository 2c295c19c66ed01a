/*
 * Fetches unit data from the LMS with GET requests that carry the session id, and wraps each reply
 * in an LmsResponseBase subclass whose SAX parser pulls out the needed part. getUnitDownloadUrl
 * collects the text of the URL element. getUnitsMetadataList re-serializes the whole UnitsMetadata
 * element back into an XML string with its text and attributes escaped. Elements a parser does not
 * handle itself are handed to the base parser's callbacks.
 */
package com.velbetec.lms.services;

import com.velbetec.common.http.HttpRequest;
import com.velbetec.common.http.HttpResponse;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UnitsData {

    private static final String TAG = "SP WS_UNITS";

    /**
     * Attribute values are written back inside double quotes, so quotes, ampersands and angle
     * brackets in a value are turned into entities to keep the rebuilt XML well formed.
     */
    private static String correctSpecialXMLCharecters(String str) {
        // The ampersand is replaced first; otherwise later replacements would have their entities
        // escaped again, turning < into &amp;lt; instead of &lt;.
        return str.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }

    public static MetadataListResponse getUnitsMetadataList(String sessionId) throws IOException, FailedLmsServiceCallException, SAXException {

        final String url = new StringBuilder()
                .append(EntryPoint.getConfig().getLmsServerAddress())
                .append("/services/velbetec_rest/ListUnitsMetadata")
                .toString();

        final HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET);
        request.setTag(TAG);
        request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
        request.addParam("session_id", sessionId);

        // The catalog_v3 flag is sent only when the app's LMS API version is 15 or higher.
        if (EntryPoint.getAppDetails().getLmsApiVersion() >= 15) {
            request.addParam("catalog_v3", "true");
        }

        HttpResponse response = request.execute();

        return new MetadataListResponse(response.getResponseContent());
    }

    public static UrlResponse getUnitDownloadUrl(String sessionId, long unitId, long categoryId) throws IOException, FailedLmsServiceCallException, SAXException {

        final String url = new StringBuilder()
                .append(EntryPoint.getConfig().getLmsServerAddress())
                .append("/services/velbetec_rest/GetUnit")
                .toString();

        HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET);
        request.setTag(TAG);
        request.setUserAgent(EntryPoint.getAppDetails().getClientUserAgent());
        // The unit and category ids are sent as decimal strings alongside the session id.
        request.addParam("session_id", sessionId)
                .addParam("unit_id", Long.toString(unitId))
                .addParam("category_id", Long.toString(categoryId));
        HttpResponse response = request.execute();
        return new UrlResponse(response.getResponseContent());
    }

    public static class UrlResponse extends LmsResponseBase {

        public final String Url;

        public UrlResponse(String data) throws FailedLmsServiceCallException, SAXException {
            super(data);
            // The cast assumes the base class holds the parser that createParser returns.
            GetUnitsMetadataResponseParser parser = (GetUnitsMetadataResponseParser) getParser();

            Url = parser.Url;
        }

        @Override
        protected LmsResponseXmlParser createParser() {
            return new GetUnitsMetadataResponseParser();
        }

        private static class GetUnitsMetadataResponseParser extends LmsResponseXmlParser {

            private boolean inUrl = false;

            /**
             * Starts empty, so a reply without a URL element yields an empty Url.
             */
            public String Url = "";

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException {
                // The start and end of the URL element are kept from the base parser.
                if (localName.equals("URL")) {
                    inUrl = true;
                } else {
                    super.startElement(uri, localName, qName, attributes);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                if (inUrl) {
                    // SAX may deliver one text node in several chunks, so each chunk is appended
                    // rather than assigned.
                    this.Url = this.Url + new String(ch, start, length);
                } else {
                    super.characters(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {
                if (localName.equals("URL")) {
                    inUrl = false;
                } else {
                    super.endElement(uri, localName, qName);
                }
            }
        }
    }

    public static class MetadataListResponse extends LmsResponseBase {

        public final String MetadataListXml;

        public MetadataListResponse(String data) throws FailedLmsServiceCallException, SAXException {
            super(data);
            GetUnitsMetadataListResponseParser parser = (GetUnitsMetadataListResponseParser)getParser();
            // For a reply holding <UnitsMetadata v="1"><Unit>A&amp;B</Unit></UnitsMetadata>, this
            // holds the same markup, with the parsed A&B escaped back to A&amp;B.
            MetadataListXml = parser.MetadataListXml.toString();
        }

        @Override
        protected LmsResponseXmlParser createParser() {
            return new GetUnitsMetadataListResponseParser();
        }

        private static class GetUnitsMetadataListResponseParser extends LmsResponseXmlParser {

            private boolean inXml = false;

            public StringBuilder MetadataListXml = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // The flag is set before the tag is written, so the UnitsMetadata opening tag
                // itself is included; that tag is not passed to the base parser, while nested tags
                // go to both.
                if (localName.equals("UnitsMetadata")) {
                    this.inXml = true;
                } else {
                    super.startElement(uri, localName, qName, attributes);
                }
                if (this.inXml) {
                    // Only local names are written, so namespace prefixes are dropped; attribute
                    // values are escaped and wrapped in double quotes.
                    this.MetadataListXml.append("<").append(localName);
                    for (int i=0; i < attributes.getLength(); ++i) {
                        this.MetadataListXml.append(" ").append(attributes.getLocalName(i)).append("=").append("\"").append(correctSpecialXMLCharecters(attributes.getValue(i))).append("\"");
                    }
                    this.MetadataListXml.append(">");
                }
            }
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                if (this.inXml) {
                    // The text is escaped again because SAX has already decoded entities such as
                    // &amp;.
                    this.MetadataListXml.append(correctSpecialXMLCharecters(new String(ch, start, length)));
                } else {
                    super.characters(ch, start, length);
                }
            }
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                if (this.inXml) {
                    // The closing tag is written before the flag is cleared, so the UnitsMetadata
                    // closing tag is captured too.
                    this.MetadataListXml.append("</").append(localName).append(">");
                }
                // Nested closing tags also reach the base parser, matching their opening tags.
                if (localName.equals("UnitsMetadata")) {
                    this.inXml = false;
                } else {
                    super.endElement(uri, localName, qName);
                }
            }
        }
    }
}
