package com.velbetec.analytics;

import com.velbetec.analytics.enums.Action;

/**
 * Common reporting contract. SpAnalyticsReport implements it to forward each call to every
 * registered provider, so a method added here must be forwarded there too.
 */
public interface IAnalyticsProvider
{

	/**
	 * Sets the user ID attached to later reports. GoogleAnalyticsProviderImpl keeps its trackers'
	 * existing id when given null.
	 */
	public void setUserId(String userId);
	
	/**
	 * Send Analytics report of specific action Level
	 * 
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendLevelCategoryAction(Action action, String label, Long value);

	/**
	 * Send Analytics report of specific action Learn
	 * 
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendLearnCategoryAction(Action action, String label, Long value);

	/**
	 * Send Analytics report of specific action Purchase
	 * 
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendPurchaseCategoryAction(Action action, String label, Long value);

	/**
	 * Send Analytics report of specific action Quiz
	 * 
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendQuizCategoryAction(Action action, String label, Long value);

	/**
	 * Send Analytics report of specific action User Profile
	 * 
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendUserProfileCategoryAction(Action action, String label, Long value);

	/**
	 * Send Analytics report of specific action Misc Operations
	 * 
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendMiscOperationsCategoryAction(Action action, String label, Long value);

	/**
	 * Send Analytics report of specific action Misc
	 * 
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendMiscCategoryAction(Action action, String label, Long value);

	/**
	 * Send Analytics report of specific action Settings
	 * 
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendSettingsCategoryAction(Action action, String label, Long value);

	/**
	 * Send Analytics report when user enters into a screen
	 * 
	 * @param screenName - String Screen to be set.
	 */
	public void sendEnterScreen(String screenName);

	
}
