/*
 * Lists analytics label values whose toString returns the given text, and most texts equal the
 * constant name.
 */
package com.velbetec.analytics.enums;

public enum Label {
	About("About"),
	All("All"),
	BeforeOtherFunctions("BeforeOtherFunctions"),
	CategoryID("CategoryID"),
	ClickGuest("ClickGuest"),
	ContactUs("ContactUs"),
	ContentID("ContentID"),
	DashboardScreen("DashboardScreen"),
	Fail("Fail"),
	JoinUs("JoinUs"),
	LessonID("LessonID"),
	LoadingLicense("LoadingLicense"),
	LoadingMetadata("LoadingMetadata"),
	LoginAttemptEmail("LoginAttemptEmail"),
	LoginAttemptFB("LoginAttemptFB"),
	Name("Name"),
	NoLoginGUest("NoLoginGUest"),
	/**
	 * Null returns a single space, not null and not the word "Null", so callers get a non-empty
	 * placeholder.
	 */
	Null(" "),
	On("On"),
	Off("Off"),
	QuizID("QuizID"),
	RateUs("RateUs"),
	SendToFriend("SendToFriend"),
	Settings("Settings"),
	Success("Success"),
	UserName("UserName"),
	ValidEmailFalse("ValidEmailFalse"),
	ValidEmailTrue("ValidEmailTrue"),
	WrongPassword("WrongPassword"),
	/**
	 * The exception labels return exception class names, e.g. ExceptionSAX gives "SAXException".
	 */
	ExceptionIO("IOException"),
	ExceptionSAX("SAXException");

	private final String mName;

	private Label(String name) {
		mName = name;
	}

	public String toString() {
		return mName;
	}
}
