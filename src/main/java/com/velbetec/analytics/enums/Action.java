/*
 * Enumerates analytics action and category names, each constant carrying the text that toString
 * returns in place of the constant name. The texts are not unique: ClickFacebook and
 * NavigationClickFacebook both give "ClickFacebook", and "Canceled", "Started", "Ended",
 * "GoToNext", "Login" and "Feedback" each appear on more than one constant. The string alone
 * therefore cannot identify a constant, and valueOf needs the constant name.
 */
package com.velbetec.analytics.enums;

public enum Action {
	/**
	 * Category constants such as BannerCategory, DownloadCategory and PurchaseCategory sit among
	 * the actions here and carry the same texts as their counterparts in Category, so either enum
	 * yields the same string for them.
	 */
	BannerCategory("Banner"),
	BannerClicked("clicked"),
	ClickFacebook("ClickFacebook"),
	ClickEmail("ClickEmail"),
	ClickGuest("ClickGuest"),
	DownloadCategory("Download"),
	DownloadStateCancelled("CancelDownload"),
	DownloadStateFailed("FailedDownload"),
	DownloadStateFinished("FinishedDownload"),
	DownloadStateStarted("StartedDownload"),
	FeedbackActionCrash("Crash"),
	FeedbackActionFeedback("Feedback"),
	FeedbackActionLogin("Login"),
	FeedbackActionProblem("Problem"),
	FeedbackCategory("Feedback"),
	LearnCategory("Learn"),
	LevelCategory("Level"),
	LevelGoToNext("GoToNext"),
	LevelShareSuccess("ShareLevelSuccess"),
	LicenseStateExpired("Expired"),
	LicenseStateLicensed("Licensed"),
	LicenseStateTrial("Trial"),
	ListeningActionAnswered("Answered"),
	ListeningActionCanceled("Canceled"),
	ListeningActionEnded("Ended"),
	ListeningActionListen("Listen"),
	ListeningActionSkipped("Skipped"),
	ListeningActionStarted("Started"),
	ListeningCategory("Listening"),
	MiscCategory("Misc"),
	MiscOperationsCategory("MiscOperations"),
	MiscOperationsOpenedAbout("OpenedAbout"),
	MiscOperationsOpenSideMenu("OpenSideMenu"),
	MiscSelectedLanguage("SelectedLanguage"),
	MiscClickToSelectTranslation("ClickToSelectTranslation"),
	MiscSplashScreenLoaded("SplashScreenLoaded"),
	NavigationClickBack("ClickBack"),
	NavigationClickBackLesson("ClickBackLesson"),
	NavigationClickCategory("ClickCategory"),
	NavigationClickDefinitionInReview("ClickDefinitionInReview"),
	NavigationClickEmail("ClickEmail"),
	NavigationClickFacebook("ClickFacebook"),
	NavigationClickGoToQuiz("ClickGoToQuiz"),
	NavigationClickGuest("ClickGuest"),
	NavigationClickLesson("ClickLesson"),
	NavigationClickLockedItem("ClickLockedItem"),
	NavigationClickLockedSpeakItem("ClickLockedSpeakItem"),
	NavigationClickMyProfile("ClickMyProfile"),
	NavigationClickNext("ClickNext"),
	NavigationClickNextFromListen("ClickNextListen"),
	NavigationClickNextFromReview("ClickNextFromReview"),
	NavigationClickSmallShop("ClickShop"),
	NavigationClickSwitchLanguage("ClickToSwitchLanguage"),
	NavigationSideMenuClick("SideMenuClick"),
	/**
	 * ProgressState texts are plain words shared with the Listening and Purchase groups, e.g.
	 * ProgressStateCanceled and PurchaseActionCanceled both return "Canceled".
	 */
	ProgressStateCanceled("Canceled"),
	ProgressStateEnded("Ended"),
	ProgressStateFailed("Failed"),
	ProgressStateStarted("Started"),
	/**
	 * PurchaseAction texts mostly drop the PurchaseAction prefix, e.g. PurchaseActionFailed gives
	 * "FailedAtStore" and PurchaseActionClickSmallShop gives "ClickSmallShop", while
	 * NavigationClickSmallShop gives "ClickShop".
	 */
	PurchaseActionAkgnowledgeSelection("AkgnowledgeSelection"),
	PurchaseActionCanceled("Canceled"),
	PurchaseActionClickSmallShop("ClickSmallShop"),
	PurchaseActionClickMainShop("ClickMainShop"),
	PurchaseActionClickBackFromShop("ClickBackFromShop"),
	PurchaseActionCommitToBuy("CommitToBuy"),
	PurchaseActionFailed("FailedAtStore"),
	PurchaseActionFailedLMSConnection("FailedLMSConnection"),
	PurchaseActionFailedLMSRejected("FailedLMSRejected"),
	PurchaseActionFailedLMSResponseMalformed("FailedLMSResponseMalformed"),
	PurchaseActionFailedLMSUnknown("FailedLMSUnknown"),
	PurchaseActionRequested("Requested"),
	PurchaseActionRestore("Restore"),
	PurchaseActionSelectContent("SelectContent"),
	PurchaseActionSelected("Selected"),
	PurchaseActionSuccess("Success"),
	PurchaseCategory("Purchase"),
	QuizCategory("Quiz"),
	QuizContinueAfterQuiz("ContinueAfterQuiz"),
	QuizExit("ExitQuiz"),
	QuizGoToNext("GoToNext"),
	QuizPause("PauseQuiz"),
	QuizRestart("Restart"),
	QuizResume("ResumeQuiz"),
	QuizRightAnswer("RightAnswer"),
	QuizShareLevelSuccess("ShareLevelSuccess"),
	QuizStart("StartQuiz"),
	QuizWrongAnswer("WrongAnswer"),
	SettingsCategory("Settings"),
	SettingsSoundEffects("SoundEffects"),
	SettingsUsageData("UsageData"),
	ShareActionApp("App"),
	ShareActionRecording("Recording"),
	ShareActionScores("Scores"),
	ShareCategory("Share"),
	SpeakingActionCanceled("DialogCanceled"),
	SpeakingActionFailedToRecognize("DialogFailedToRecognize"),
	SpeakingActionFinishedRecording("DialogFinishedRecording"),
	SpeakingActionPlayVideo("DialogPlayVideo"),
	SpeakingActionRecognized("DialogRecognizedRecording"),
	SpeakingActionRetried("DialogRetried"),
	SpeakingActionReviewClickToHearYourself("DialogReviewClickToHearYourself"),
	SpeakingActionReviewClickToListen("DialogReviewClickToListen"),
	SpeakingActionReviewClickToRecord("DialogReviewClickToRecord"),
	SpeakingActionSayAgain("DialogSayAgain"),
	SpeakingActionSayAgainAfterTips("DialogSayAgainAfterTips"),
	SpeakingActionScored("DialogScored"),
	/**
	 * Text differs from the constant name here: SpeakingActionSkipped returns "DialogClickNext",
	 * and every Speaking action except SpeakingActionSpeak carries a "Dialog" prefix that its name
	 * lacks.
	 */
	SpeakingActionSkipped("DialogClickNext"),
	SpeakingActionSpeak("Speak"),
	SpeakingActionStarted("DialogStarted"),
	SpeakingActionStartRecording("DialogStartRecording"),
	SpeakingActionTips("DialogClickTips"),
	SpeakingCategory("Speaking"),
	UserProfileCategory("UserProfile"),
	UserProfileEdit("Edit"),
	UserProfileLogin("Login"),
	UserProfileLogout("Logout"),
	UserProfileRegister("Register"),
	UserProfileResetPassword("ResetPassword"),
	UserProfileRegisterLoginException("RegisterLoginException"),
	UserEnteredScreen("UserEnteredScreen"),
	UserLeftScreen("UserLeftScreen"),
	ClickMyProfileSmallIcon("ClickMyProfileSmallIcon"),
	DashboardLoaded("DashboardLoaded"), 
	/**
	 * The last constant ends with a semicolon, and its text matches its name exactly, spelling
	 * included.
	 */
	ClickBackOrHomeToExitSpalshScreen("ClickBackOrHomeToExitSpalshScreen");

	/**
	 * Set once by the constructor and returned unchanged by toString, so changing a text here
	 * changes the string for that constant only.
	 */
	private final String mName;

	private Action(String name) {
		mName = name;
	}

	/**
	 * Overrides the default enum toString, so string concatenation and String.valueOf give mName
	 * rather than the constant name, while name() still gives the constant name.
	 */
	public String toString() {
		return mName;
	}
}
