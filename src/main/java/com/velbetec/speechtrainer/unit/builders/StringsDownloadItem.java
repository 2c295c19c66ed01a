/*
 * Downloads a per-locale strings XML file and turns it into a list of Resource entries indexed by
 * string id. setDownloadResult passes the raw text to a SAX parse driven by StringsSaxHandler,
 * which fills its public Strings list as elements stream past. Only after the whole parse succeeds
 * are those entries appended to mStrings, which getResourcesValues returns. The nested handler is
 * public and static, so RankingBuilder also uses it on its own to read strings from a bundled
 * asset. A String element whose id is not a number is skipped and reported to a feedback service
 * on a background task.
 */
package com.velbetec.speechtrainer.unit.builders;

import android.os.AsyncTask;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.Feedback;
import com.velbetec.speechtrainer.TrainerApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StringsDownloadItem extends ResourceItemToDownload {

    public final String localeId;
    private final List<Resource> mStrings = new ArrayList<Resource>();

    public StringsDownloadItem() {
        this("");
    }

    public StringsDownloadItem(final String localeId) {

        // The locale-derived file name becomes the download URL handed to the superclass.
        this(localeId, getFileName(localeId));

    }

    public StringsDownloadItem(String localeId, String downloadUrl) {

        super(downloadUrl);

        this.localeId = localeId;

    }

    /**
     * A null or empty locale gives "Strings.xml"; locale "fr" gives "Strings-fr.xml".
     */
    protected static String getFileName(final String localeId) {

        return (localeId == null || localeId.length() == 0) ? "Strings.xml" :
                "Strings-" + localeId + ".xml";

    }

    @Override
    public List<Resource> getResourcesValues() {

        // Returns the list itself, so entries appended by a later setDownloadResult call are
        // visible to anyone already holding it.
        return mStrings;
    }

    @Override
    public void setDownloadResult(String data) {

        super.setDownloadResult(data);

        StringsSaxHandler handler = new StringsSaxHandler(mUrl);

        // A null download leaves mStrings as it was, after the superclass has already received the
        // result.
        if (data == null) {
            return;
        }

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(new ByteArrayInputStream(data.getBytes()), handler);
            // Runs only when parse returns normally, so a document that fails midway adds none of
            // the entries it had partly collected.
            mStrings.addAll(handler.Strings);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static class StringsSaxHandler extends DefaultHandler {

        final String mFileURI;

        /**
         * True only between the start of a String element with a numeric id and the next end tag;
         * characters() ignores text at all other times.
         */
        private boolean mInString = false;
        private int mCurrentId = 0;
        public final ArrayList<Resource> Strings = new ArrayList<Resource>();

        public StringsSaxHandler(String fileURI) {
            super();
            mFileURI = fileURI;
        }

        @Override
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, elementName, attributes);
            if (localName.equals("String")) {
                try {
                    // A missing id attribute also lands in the catch, because parseInt throws
                    // NumberFormatException on null.
                    mCurrentId = Integer.parseInt(attributes.getValue("id"));
                    mInString = true;
                } catch (NumberFormatException e) {
                    mInString = false; // Safety
                    // report format exception to server
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            String sessionId = TrainerApplication.getLmsConnector().getUserData().getCurrentLmsSessionId();
                            String message = String.format("Error parsing strings.xml of %s", mFileURI);
                            try {
                                Feedback.feedback(sessionId, "support@feedback.example", "Number format exception while parsing Strings xml", message);
                            } catch (Exception ex) {
                                // A failure of the report itself is only logged.
                                SpLog.e("StringsDownloadItem", ex.getMessage(), ex);
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String elementName) throws SAXException {
            super.endElement(uri, localName, elementName);
            // Any end tag clears the state, so text that follows a closing or nested element is
            // not attached to the last id.
            mCurrentId = 0;
            mInString = false;
        }

        @Override
        public void characters(char[] chars, int start, int length) throws SAXException {
            super.characters(chars, start, length);

            if (mInString) {
                String value = new String(chars, start, length);
                // Ids are 1-based: id 3 maps to index 2. On an empty list the loop pads indices 0
                // to 2 with Resource(0, ""), then slot 2 becomes Resource(3, value); gaps that are
                // never filled keep id 0 and empty text.
                int loc = mCurrentId - 1;
                while (Strings.size() <= loc) {
                    Strings.add(new Resource(0, ""));
                }

                // SAX may deliver one element's text across several characters() calls, so each
                // chunk is appended to what the slot already holds.
                String previous = Strings.get(loc).Value;

                Strings.set(loc, new Resource(mCurrentId, previous + value));
            }
        }
    }
}
