/*
 * Holds a listening exercise: timed subtitles, media and a branch number. The XML constructor runs
 * one SAX pass in which the handler collects each Subtitle element in document order and takes the
 * media names and branch from the Listen element. The constructor then turns those file names into
 * Media under the unit path. The second constructor takes ready-made values.
 */
package com.velbetec.speechtrainer.unit;

import android.text.TextUtils;

import com.velbetec.speechtrainer.managers.Media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ListeningDialog {
	public final Media DialogMedia;
	public final Subtitle[] Subtitles;
	public final int Branch;

	public ListeningDialog(String unitPath, String dataXml) throws ParserConfigurationException, SAXException, IOException {
		ListenSaxHandler saxHandler = new ListenSaxHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		// getBytes encodes with the platform default charset before the parser reads the bytes.
		InputStream stringIs = new ByteArrayInputStream(dataXml.getBytes());
		parser.parse(stringIs, saxHandler);
		Subtitles = saxHandler.mSubTitles.toArray(new Subtitle[0]);
		String videoFilename = saxHandler.mVideo;
		String videoFilenameStartSnapshot = saxHandler.mVideoStartSnapshot;
		String videoFilenameEndSnapshot = saxHandler.mVideoEndSnapshot;
		String imageFilename = saxHandler.mImage;
		String audioFilename = saxHandler.mAudio;
		Branch = saxHandler.mBranch;
		DialogMedia = Media.createMedia(unitPath, videoFilename, videoFilenameStartSnapshot, videoFilenameEndSnapshot, imageFilename, audioFilename);
	}

	public ListeningDialog(Subtitle[] subs, Media dialogMedia, int branch) {
		Subtitles = subs;
		DialogMedia = dialogMedia;
		Branch = branch;
	}

	/**
	 * Collects values during the parse for the constructor to read afterwards; if several Listen
	 * elements occur, the last one's values remain.
	 */
	private static class ListenSaxHandler extends DefaultHandler {

		public final ArrayList<Subtitle> mSubTitles = new ArrayList<>();
		public String mVideo;
		public String mVideoStartSnapshot;
		public String mVideoEndSnapshot;
		public String mImage;
		public String mAudio;
		public int mBranch;

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);

			if (localName.equals("Subtitle")) {
				// All three attributes must be numbers; a missing or non-numeric one throws
				// NumberFormatException and aborts the parse.
				int speakerIndex = Integer.parseInt(attributes.getValue("speakerIndex"));
				int subtitleMilisecondsOffset = Integer.parseInt(attributes.getValue("subtitleMilisecondsOffset"));
				int subtitleStringId = Integer.parseInt(attributes.getValue("subtitleStringId"));

				Subtitle subtitle = new Subtitle(subtitleStringId, speakerIndex, subtitleMilisecondsOffset);
				mSubTitles.add(subtitle);
			}
			else if (localName.equals("Listen")) {

				mVideo = attributes.getValue("video");
				// dialogVideo is read only when video is absent.
				if (mVideo == null)
					mVideo =  attributes.getValue("dialogVideo");
				mVideoStartSnapshot = attributes.getValue("videoStartSnapshot");
				mVideoEndSnapshot = attributes.getValue("videoEndSnapshot");
				mImage = attributes.getValue("image");
				mAudio = attributes.getValue("audio");
				String branch = attributes.getValue("branch");
				// A missing or empty branch gives 0; e.g. branch="2" gives 2.
				if (!TextUtils.isEmpty(branch))
				{
					mBranch = Integer.parseInt(branch);
				}
				else
				{
					mBranch = 0;
				}
			}
		}
	}
}
