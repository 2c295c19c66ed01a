/*
 * Loads the rank ladder from two bundled assets when constructed. The strings asset is parsed
 * first with the strings SAX handler and turned into a map from id text to string. That map then
 * feeds a second SAX pass over the ranks asset, in which each Grade element becomes the current
 * grade and each following Rank element becomes a rank object tied to that grade and to its tip
 * string. A parser setup, XML or I/O failure leaves the rank collection empty rather than partly
 * filled, and the result is exposed read-only.
 */
package com.velbetec.speechtrainer.userdata.ranking;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.resources.ResourcesManager;
import com.velbetec.speechtrainer.unit.builders.ResourceItemToDownload;
import com.velbetec.speechtrainer.unit.builders.StringsDownloadItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class RankingBuilder {

    private static final String TAG = "SP_ST RankXml";
    /**
     * Unmodifiable view; empty if loading failed.
     */
    public final Collection<Rank> Ranks;
    private final Context mContext;

    /**
     * Loads ranks & strings into memory.
     *
     * @param applicationContext application context to consult on asset directory content
     */
    public RankingBuilder(Context applicationContext) {
        // Must be set before parsing, because the inner ranks handler reads mContext to resolve
        // grade icons.
        mContext = applicationContext;

        Collection<Rank> ranks;

        try {
            String assetFileName = "rank/ranks_strings.xml";

            // The asset path also serves as the file name in the handler's error reports.
            StringsDownloadItem.StringsSaxHandler handler = new StringsDownloadItem.StringsSaxHandler(assetFileName);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;
            sp = spf.newSAXParser();
            InputStream fileInputStream = mContext.getAssets().open(assetFileName);
            try {
                sp.parse(fileInputStream, handler);
            } finally {
                // Closed in finally so the asset stream is released even when parsing throws.
                fileInputStream.close();
            }

            HashMap<String, String> stringsMap = new HashMap<String, String>();

            for (ResourceItemToDownload.Resource aString : handler.Strings) {
                // Keys are the decimal id text so they match tipStringId attributes directly;
                // padding entries left by id gaps all collapse onto key "0" with an empty value.
                stringsMap.put(Integer.toString(aString.Id), aString.Value);
            }

            RanksSaxHandler ranksHandler = new RanksSaxHandler(stringsMap);
            assetFileName = "rank/ranks.xml";

            // A fresh parser is made for the second document.
            sp = spf.newSAXParser();
            fileInputStream = mContext.getAssets().open(assetFileName);
            try {
                sp.parse(fileInputStream, ranksHandler);
            } finally {
                fileInputStream.close();
            }

            ranks = ranksHandler.Ranks;

        } catch (ParserConfigurationException e) {
            // Every failure path falls back to an empty list, so callers see no ranks instead of a
            // partial set.
            ranks = new ArrayList<Rank>();
            e.printStackTrace();
        } catch (SAXException e) {
            ranks = new ArrayList<Rank>();
            e.printStackTrace();
        } catch (IOException e) {
            ranks = new ArrayList<Rank>();
            e.printStackTrace();
        }

        Ranks = Collections.unmodifiableCollection(ranks);
    }

    private class RanksSaxHandler extends DefaultHandler {

        public final ArrayList<Rank> Ranks = new ArrayList<Rank>();
        private final HashMap<String, String> mStringsMap;
        /**
         * Null until the first Grade element. Each rank takes whichever Grade came last in
         * document order, so the asset must list each grade before its ranks.
         */
        private Grade mCurrentGrade = null;

        public RanksSaxHandler(HashMap<String, String> stringsMap) {
            super();
            mStringsMap = stringsMap;
        }

        @Override
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {

            super.startElement(uri, localName, elementName, attributes);

            if (localName.equals("Grade")) {
                // Init the current grade

                ResourcesManager resManager = new ResourcesManager(mContext);
                int level = Integer.parseInt(attributes.getValue("level"));
                String name = attributes.getValue("name");
                String iconResName = attributes.getValue("icon");

                // Turns the icon attribute into a drawable id through a ResourcesManager built
                // from the outer context for each Grade element.
                int drawableId = resManager.getIdentifier(iconResName, ResourcesManager.ResourceType.DRAWABLE);
                mCurrentGrade = new Grade(level, name, drawableId);

            } else if (localName.equals("Rank")) {

                int level = Integer.parseInt(attributes.getValue("level"));
                String conditionalType = attributes.getValue("condition");
                String nextLevelTipId = attributes.getValue("tipStringId");
                // A tipStringId that is absent from the strings map gives a null tip.
                String nextLevelTip = mStringsMap.get(nextLevelTipId);

                Rank aRank; // create rank according to rank type

                // Condition names are matched ignoring case.
                if (conditionalType.equalsIgnoreCase("dialog")) {

                    aRank = new RankDialogConditioned(level, nextLevelTip, mCurrentGrade);

                } else if (conditionalType.equalsIgnoreCase(RankSentencesConditioned.XML_CONDITION_TYPE)) {

                    int enteredCount = Integer.parseInt(attributes.getValue("count"));
                    int enteredMinScore;
                    int enteredMinDifficulty;

                    // count is required, but score and difficulty are optional; -1 disables that
                    // check in RankSentencesConditioned. For example, count="5" score="80" with no
                    // difficulty gives thresholds 80 and -1.
                    if (attributes.getValue("score") != null) {
                        enteredMinScore = Integer.parseInt(attributes.getValue("score"));
                    } else {
                        enteredMinScore = -1;
                    }

                    if (attributes.getValue("difficulty") != null) {
                        enteredMinDifficulty = Integer.parseInt(attributes.getValue("difficulty"));
                    } else {
                        enteredMinDifficulty = -1;
                    }

                    aRank = new RankSentencesConditioned(level, nextLevelTip, mCurrentGrade, enteredCount, enteredMinScore, enteredMinDifficulty);

                } else {
                    // An unknown condition type is logged and the element adds no rank.
                    aRank = null;
                    SpLog.e(TAG, "Unknown rank condition type: " + conditionalType);
                }

                if (aRank != null) {
                    Ranks.add(aRank);
                }
            }
        }
    }


}
