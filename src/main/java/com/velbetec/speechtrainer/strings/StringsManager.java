/*
 * Keeps string resources for each locale, keyed by unit id and resource id, so text for a unit can
 * be looked up by number. registerStringsManagers creates one empty instance for each language id
 * the LMS connector reports as supported. getInstance then returns the instance for a given locale
 * or the default one, and returns null if that locale was never registered. Values are added with
 * onStringResourceAvailable, read with getString, and dropped per unit with
 * releaseResourcesOfUnit, all synchronized on the instance.
 */
package com.velbetec.speechtrainer.strings;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The StringsManager class holds string resources per locale and unit and retrieves them on request.
 */
public class StringsManager
{
	private static final String TAG = "SP_ST RES";

	/**
	 * Maps a unit and resource key to its text; only the synchronized methods touch it, so each
	 * access holds this instance's lock.
	 */
	private final HashMap<ResourceKey,String> mDefaultStrings = new HashMap<>();

	/**
	 * Only registerStringsManagers adds to this shared registry, and no shown code removes from
	 * it.
	 */
	private final static Map<String,StringsManager> msLocaleIdToInstanceMap = new HashMap<>();

	public static void registerStringsManagers()
	{
		for (String localeId : TrainerApplication.getLmsConnector().getSupportedLanguages())
		{
			// Existing instances are kept, so calling registration again preserves strings already
			// loaded and only adds new locales.
			if (!msLocaleIdToInstanceMap.containsKey(localeId))
				msLocaleIdToInstanceMap.put(localeId, new StringsManager());
		}
	}

	public static StringsManager getInstance(String localeId)
	{
		return msLocaleIdToInstanceMap.get(localeId);
	}

	public static StringsManager getInstance()
	{
		// Returns null when the default locale was not among the supported languages at
		// registration.
		return msLocaleIdToInstanceMap.get(TrainerApplication.getLmsConnector().getDefaultLocale());
	}

	private StringsManager()
	{}

	public synchronized void onStringResourceAvailable(long unitId, int id, String value)
	{
		// A later value for the same unit and id replaces the earlier one.
		mDefaultStrings.put(new ResourceKey(unitId, id), value);
	}

	public synchronized String getString(long unitId, int resId)
	{
		String value = mDefaultStrings.get(new ResourceKey(unitId, resId));
		// A missing entry is logged and still returned as null, so callers must handle null.
		if (value == null)
			SpLog.w(TAG, "String ID " + resId + " in unit " + unitId + " does not exist!");
		return value;
	}

	public synchronized void releaseResourcesOfUnit(UnitMetadata md)
	{
		// Keys are collected first and removed in a second pass, because removing from the map
		// while iterating its keySet would throw ConcurrentModificationException.
		ArrayList<ResourceKey> keysToDelete = new ArrayList<>();

		for (ResourceKey aKey : mDefaultStrings.keySet())
		{
			if (aKey.isOfUnit(md.Id))
			{
				keysToDelete.add(aKey);
			}
		}

		for (ResourceKey aKey : keysToDelete)
		{
			mDefaultStrings.remove(aKey);
		}
	}

	private static class ResourceKey
	{
		private final long mUnitId;
		private final int mResourceId;

		public ResourceKey(long unitId, int resourceId)
		{
			mUnitId = unitId;
			mResourceId = resourceId;
		}

		public boolean isOfUnit(long unitId)
		{
			return mUnitId == unitId;
		}

		@Override
		public int hashCode()
		{
			// Unit id shifted right by 8 plus resource id, e.g. unit 512 and resource 3 give 2 + 3
			// = 5; keys differing only in the unit's low 8 bits share a hash, and equals still
			// tells them apart.
			return (int)(mUnitId >> 8) + mResourceId;
		}

		@Override
		public boolean equals(Object o)
		{
			boolean result = false;

			if (o instanceof ResourceKey)
			{
				ResourceKey other = (ResourceKey)o;
				if (other.mResourceId == mResourceId && other.mUnitId == mUnitId)
					result = true;
			}

			return result;
		}
	}
}
