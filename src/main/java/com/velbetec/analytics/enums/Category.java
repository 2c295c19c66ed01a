/*
 * Lists analytics category names whose toString returns the given text instead of the constant
 * name, e.g. Level gives "Level" and NavigationClickCategory gives "ClickCategory".
 */
package com.velbetec.analytics.enums;

public enum Category {
	AppCategory("Application"),
	BannerCategory("Banner"),
	DownloadCategory("Download"),
	FeedbackCategory("Feedback"),
	LearnCategory("Learn"),
	Level("Level"),
	ListeningCategory("Listening"),
	MiscCategory("Misc"),
	MiscOperationsCategory("MiscOperations"),
	NavigationClickCategory("ClickCategory"),
	PurchaseCategory("Purchase"),
	QuizCategory("Quiz"),
	SettingsCategory("Settings"),
	ShareCategory("Share"),
	SpeakingCategory("Speaking"),
	UserProfileCategory("UserProfile"),
	/**
	 * Java allows the trailing comma before the semicolon, and it adds no constant.
	 */
	UserScreenOperationCategory("UserScreenOperation"), ;

	private final String mName;

	private Category(String name) {
		mName = name;
	}

	public String toString() {
		return mName;
	}
}
