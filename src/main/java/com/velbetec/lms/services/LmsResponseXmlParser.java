package com.velbetec.lms.services;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ResultCode and SystemError of an LMS response. Text is collected only inside these
 * two elements; subclasses read their own elements and forward the rest here.
 */
public class LmsResponseXmlParser extends DefaultHandler {
	private boolean inResultCode = false;
	private boolean inSystemError = false;
	private final StringBuilder mResultCode = new StringBuilder();
	private StringBuilder mSystemError = null;

	public LmsResponseXmlParser() {
	}

	/**
	 * 255 (general error) when the response carries no readable result code.
	 */
	public int getResultCode() {
		try {
			return Integer.parseInt(mResultCode.toString().trim());
		} catch (NumberFormatException e) {
			return LmsErrorCodes.ERROR_General;
		}
	}

	public String getSystemError() {
		return mSystemError == null ? null : mSystemError.toString();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("ResultCode")) {
			inResultCode = true;
		} else if (localName.equals("SystemError")) {
			inSystemError = true;
			mSystemError = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inResultCode) {
			mResultCode.append(ch, start, length);
		} else if (inSystemError) {
			mSystemError.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("ResultCode")) {
			inResultCode = false;
		} else if (localName.equals("SystemError")) {
			inSystemError = false;
		}
	}
}
