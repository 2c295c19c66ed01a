package com.velbetec.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Category;

import java.util.HashMap;

/**
 * Singleton Google Analytics provider. Trackers are created lazily on first use and cached per
 * TrackerName. All category events and screen views go to the global tracker.
 */
public class GoogleAnalyticsProviderImpl implements IAnalyticsProvider
{
	/**
	 * Measurement Protocol field for the user ID. Once set on a tracker, it is sent with each
	 * later hit from that tracker.
	 */
	private static final String USER_ID = "&uid";
	private String				mUserId;
	public enum TrackerName
	{
		GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}

	private GoogleAnalytics								mGoogleAnalytics;
	/**
	 * Holds at most one tracker per TrackerName and is filled only by getTracker.
	 */
	private HashMap<TrackerName, Tracker>	mTrackers			= new HashMap<TrackerName, Tracker>();
	private static IAnalyticsProvider			mInstance;
	private String mGoogleAnalyticsGlobalKey;
	private String mGoogleAnalyticsCommerceKey;

	/**
	 * Only stores the tracking IDs. No tracker exists until getTracker is first called.
	 */
	private GoogleAnalyticsProviderImpl(Context ctx, String analyticsTrackingId, String analyticsCommerceTrackingId)
	{

		mGoogleAnalyticsGlobalKey = analyticsTrackingId;
		mGoogleAnalyticsCommerceKey = analyticsCommerceTrackingId;
		mGoogleAnalytics = GoogleAnalytics.getInstance(ctx);
	}
	private GoogleAnalyticsProviderImpl(Context ctx)
	{
		this(ctx, ctx.getResources().getString(R.string.analytics_tracking_id), ctx.getResources().getString(R.string.analytics_commerce_tracking_id));
	}

	/**
	 * The first call of either overload creates the shared instance. Later calls return it and
	 * ignore their Context and tracking IDs.
	 */
	public synchronized static IAnalyticsProvider getInstance(Context ctx)
	{
		if (mInstance == null)
		{
			mInstance = new GoogleAnalyticsProviderImpl(ctx);
		}
		return mInstance;
	}
	public synchronized static IAnalyticsProvider getInstance(Context ctx, String analyticsTrackingId, String analyticsCommerceTrackingId)
	{
		if (mInstance == null)
		{
			mInstance = new GoogleAnalyticsProviderImpl(ctx, analyticsTrackingId, analyticsCommerceTrackingId);
		}
		return mInstance;
	}
	
	/**
	 * A null id clears mUserId but leaves any id already set on trackers in place, because
	 * trySetUserId returns early.
	 */
	@Override
	public void setUserId(String userId)
	{
		mUserId = userId;
		trySetUserId();
	}

	/**
	 * Send Google Analytics report of specific action Level
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendLevelCategoryAction(Action action, String label, Long value)
	{
		sendCategoryEvent(Category.Level, action, label, value);
	}

	/**
	 * Send Google Analytics report of specific action Learn
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendLearnCategoryAction(Action action, String label, Long value)
	{
		sendCategoryEvent(Category.LearnCategory, action, label, value);
	}

	/**
	 * Send Google Analytics report of specific action Purchase
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendPurchaseCategoryAction(Action action, String label, Long value)
	{
		sendCategoryEvent(Category.PurchaseCategory, action, label, value);
	}

	/**
	 * Send Google Analytics report of specific action Quiz
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendQuizCategoryAction(Action action, String label, Long value)
	{
		sendCategoryEvent(Category.QuizCategory, action, label, value);
	}

	/**
	 * Send Google Analytics report of specific action User Profile
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendUserProfileCategoryAction(Action action, String label, Long value)
	{
		sendCategoryEvent(Category.UserProfileCategory, action, label, value);
	}

	/**
	 * Send Google Analytics report of specific action Misc Operations
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendMiscOperationsCategoryAction(Action action, String label, Long value)
	{
		sendCategoryEvent(Category.MiscOperationsCategory, action, label, value);
	}

	/**
	 * Send Google Analytics report of specific action Misc
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendMiscCategoryAction(Action action, String label, Long value)
	{
		sendCategoryEvent(Category.MiscCategory, action, label, value);

	}

	/**
	 * Send Google Analytics report of specific action Settings
	 * @param action - Action
	 * @param label - String
	 * @param value - Long
	 */
	public void sendSettingsCategoryAction(Action action, String label, Long value)
	{
		sendCategoryEvent(Category.SettingsCategory, action, label, value);
	}

	/**
	 * Send Google Analytics report when user enters into a screen
	 * @param screenName - String Screen to be set.
	 */
	public void sendEnterScreen(String screenName)
	{
		Tracker googleAnalyticsTracker = getTracker(TrackerName.GLOBAL_TRACKER);
		trySetUserId();

		// "&cd" is the screen name field of an app view hit.
		googleAnalyticsTracker.send(MapBuilder.createAppView().set("&cd", screenName).build());
	}

	/**
	 * Synchronized so two threads cannot both create and store a tracker for the same name.
	 */
	private synchronized Tracker getTracker(TrackerName trackerId)
	{
		if (!mTrackers.containsKey(trackerId))
		{
			Tracker t = null;
			if (trackerId.equals(TrackerName.GLOBAL_TRACKER))
			{
				t = mGoogleAnalytics.getTracker(mGoogleAnalyticsGlobalKey);
			}
			else if(trackerId.equals(TrackerName.ECOMMERCE_TRACKER)) 
			{
				t = mGoogleAnalytics.getTracker(mGoogleAnalyticsCommerceKey);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	
	/**
	 * Only trackers already in mTrackers receive the id. A tracker created afterwards gets it only
	 * on a later call.
	 */
	private void trySetUserId()
	{
		if (mUserId == null)
		{
			return;
		}
		for (Tracker t : mTrackers.values())
		{
			if (t != null)
			{
				t.set(USER_ID, mUserId);
			}
		}
	}

	private void sendCategoryEvent(Category categoryName, Action action, String optLabel, Long optValue)
	{
		sendCategoryEvent(categoryName.toString(), action.toString(), optLabel, optValue, null);
	}

	/**
	 * Label and value may be null. A supplied tracker gets the user ID set just before sending.
	 * With null, which the Category overload always passes, the global tracker is used.
	 */
	private void sendCategoryEvent(String categoryName, String action, String optLabel, Long optValue, Tracker tracker)
	{
		MapBuilder keyValPairs = MapBuilder.createEvent(categoryName, action, optLabel, optValue);
		if (tracker != null)
		{
			if (mUserId != null)
			{
				tracker.set(USER_ID, mUserId);
			}
			tracker.send(keyValPairs.build());
		}
		else
		{
			Tracker googleAnalyticsTracker = getTracker(TrackerName.GLOBAL_TRACKER);
			trySetUserId();
			googleAnalyticsTracker.send(keyValPairs.build());
		}
	}

}
