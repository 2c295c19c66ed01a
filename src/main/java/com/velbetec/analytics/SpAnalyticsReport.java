/*
 * Keeps analytics providers in static state and forwards each report call to every provider in the
 * map. The map, the send flag and the user id are static, so every instance from getInstance
 * shares them and behaves the same. initialize must run first: until then the map is empty and the
 * send flag is false, so every send call does nothing. The only provider ever registered is the
 * Google Analytics one.
 */
package com.velbetec.analytics;

import android.content.Context;

import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.AnalyticsProvider;

import java.util.HashMap;

/**
 * Singelton Analytics report class
 * 
 * 
 */
public class SpAnalyticsReport implements IAnalyticsProvider
{


	private static IAnalyticsProvider mGoogleAnalytics;
	private static SpAnalyticsReport mInstance;
	private static HashMap<AnalyticsProvider, IAnalyticsProvider>	mAnalyticsProviders	= new HashMap<AnalyticsProvider, IAnalyticsProvider>();
	private static boolean mSendStatistics;
	private static String mUserId;
	private SpAnalyticsReport()
	{

	}
	/**
	 * Repeat calls get the same provider object, because GoogleAnalyticsProviderImpl.getInstance
	 * creates it only once.
	 */
	public static void initialize(Context ctx, String userId, boolean sendStatistics)
	{
		mGoogleAnalytics = GoogleAnalyticsProviderImpl.getInstance(ctx);

		// A null userId leaves any user id already set on the provider unchanged.
		if (userId != null)
		{
			mGoogleAnalytics.setUserId(userId);
			mUserId = userId;
		}
		
		// The guard keeps a single entry per provider type, and since the provider is a singleton,
		// a later initialize never swaps in a different object.
		if (!mAnalyticsProviders.containsKey(AnalyticsProvider.GOOGLE_ANALYTICS))
		{
			mAnalyticsProviders.put(AnalyticsProvider.GOOGLE_ANALYTICS, mGoogleAnalytics);
		}
		// This is overwritten on every call, so the last initialize decides whether events are
		// sent.
		mSendStatistics = sendStatistics; 
		
	}
	public static void initialize(Context ctx, String userId, String trackingId, String commerceTrackingId, boolean sendStatistics)
	{
		// If the provider already exists, these tracking ids are ignored and the earlier ones stay
		// in use.
		mGoogleAnalytics = GoogleAnalyticsProviderImpl.getInstance(ctx, trackingId, commerceTrackingId);

		if (userId != null)
		{
			mGoogleAnalytics.setUserId(userId);
			mUserId = userId;
		}
		
		if (!mAnalyticsProviders.containsKey(AnalyticsProvider.GOOGLE_ANALYTICS))
		{
			mAnalyticsProviders.put(AnalyticsProvider.GOOGLE_ANALYTICS, mGoogleAnalytics);
		}
		mSendStatistics = sendStatistics; 
		
	}
	
	/**
	 * Unlike the providers, this lazy creation needs no Context, so it can be called before
	 * initialize; sends then do nothing until initialize has run.
	 */
	public static synchronized SpAnalyticsReport getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new SpAnalyticsReport();
		}
		return mInstance;
	}
	@Override
	public void setUserId(String userId)
	{
		// Not gated by mSendStatistics, so the user id reaches providers even while sending is
		// off.
		for (IAnalyticsProvider ap : mAnalyticsProviders.values())
		{
			if (ap != null)
			{
				ap.setUserId(userId);
			}
		}
	}
	
	@Override
	public void sendLevelCategoryAction(Action action, String label, Long value)
	{

		// When sending is off, the event is dropped here rather than passed on to any provider.
		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendLevelCategoryAction(action, label, value);			
				}			
			}
		}
	}

	
	@Override
	public void sendLearnCategoryAction(Action action, String label, Long value)
	{
		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendLearnCategoryAction(action, label, value);			
				}			
			}
		}
	}
	
	@Override
	public void sendPurchaseCategoryAction(Action action, String label, Long value)
	{

		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendPurchaseCategoryAction(action, label, value);			
				}			
			}
		}
		
	}
	
	@Override
	public void sendQuizCategoryAction(Action action, String label, Long value)
	{
		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendQuizCategoryAction(action, label, value);			
				}			
			}
		}
		
	}

	
	@Override
	public void sendUserProfileCategoryAction(Action action, String label, Long value)
	{
		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendUserProfileCategoryAction(action, label, value);			
				}			
			}
		}
		
	}

	
	@Override
	public void sendMiscOperationsCategoryAction(Action action, String label, Long value)
	{
		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendMiscOperationsCategoryAction(action, label, value);			
				}			
			}
		}
		
	}

	
	@Override
	public void sendMiscCategoryAction(Action action, String label, Long value)
	{
		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendMiscCategoryAction(action, label, value);			
				}			
			}
		}
	}

	
	@Override
	public void sendSettingsCategoryAction(Action action, String label, Long value)
	{
		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendSettingsCategoryAction(action, label, value);			
				}			
			}
		}
		
	}

	
	@Override
	public void sendEnterScreen(String screenName)
	{
		// Screen views follow the same rule: they go to every registered provider only while
		// mSendStatistics is true.
		if(mSendStatistics){
			for (IAnalyticsProvider ap : mAnalyticsProviders.values()){
				if(ap != null){
					ap.sendEnterScreen(screenName);			
				}			
			}
		}
		
	}

	
}
