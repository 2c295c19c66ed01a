/*
 * Stand-in for Android's SAX parser factory. Under Robolectric javax.xml SAX comes from the JDK,
 * which is not namespace-aware by default, while Android's parser is: without this, every
 * localName a handler receives would be empty. Named by the system property
 * javax.xml.parsers.SAXParserFactory (surefire's argLine and the start command).
 */
package com.velbetec.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSaxParserFactory extends SAXParserFactory {

	private final SAXParserFactory mJdkFactory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSaxParserFactory() {
		mJdkFactory.setNamespaceAware(true);
		super.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		mJdkFactory.setValidating(isValidating());
		return mJdkFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mJdkFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mJdkFactory.getFeature(name);
	}
}
