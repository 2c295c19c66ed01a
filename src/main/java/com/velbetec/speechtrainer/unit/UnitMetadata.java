/*
 * Describes one training unit, made from explicit values, copied from another instance, or read
 * from a DOM element whose optional attributes fall back to defaults. Every constructor derives
 * Level from LevelText. The value and element constructors turn a remote poster URL into a local
 * file path under the shared metadata folder. Storage paths are built from the application's
 * configured storage root, and getStoragePath picks the unit's own folder only when it exists on
 * disk. Equality and hashing depend only on Id.
 */
package com.velbetec.speechtrainer.unit;

import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class UnitMetadata {
	
	private static final String TAG = "SP_ST UMD";
	
	// Level names and their numeric values
	public static final String LEVEL_NONE = "None";
	public static final int LEVEL_NONE_NUMBER = 0;
	public static final String LEVEL_BEGINNER = "Beginner";
	public static final int LEVEL_BEGINNER_NUMBER = 1;
	public static final String LEVEL_BASIC = "Basic";
	public static final int LEVEL_BASIC_NUMBER = 2;
	public static final String LEVEL_INTERMEDIATE = "Intermediate";
	public static final int LEVEL_INTERMEDIATE_NUMBER = 3;
	public static final String LEVEL_ADVANCE = "Advanced";
	public static final int LEVEL_ADVANCE_NUMBER = 4;
			
	
	public final String Name;
	public final long Id;
	public final String Type;
	public final String LevelText;
	public final int Level;
	public final String PosterImageUrl;
	public final String PosterImage;
	public final int UnitSize;
	public final boolean Free;
	public final int SortOrder;
	public final long[] SubUnitIds;
	public final List<Category> Categories;
	
	/**
	 * posterUrl and levelText must be non-null. Sub-units start empty and categories start as a
	 * new empty list.
	 */
	public UnitMetadata(long id, String name, String posterUrl, String type, String levelText, 
			int unitSize, boolean free, int sortOrder) {
		Id = id;
		Name = name;
		Type = type;
		LevelText = levelText;
		Level = calculateLevelNumber(LevelText);
		PosterImageUrl = posterUrl;
		PosterImage = getFullPathForImage(posterUrl);
		UnitSize = unitSize;
		Free = free;
		SortOrder = sortOrder;
		SubUnitIds = new long[0];
		Categories = new LinkedList<Category>();
	}
	
	/**
	 * SubUnitIds and Categories end up as the same array and list as in md, so changes made
	 * through one object show in the other.
	 */
	public UnitMetadata (UnitMetadata md) {
		Id = md.Id;
		Name = md.Name;
		Type = md.Type;
		LevelText = md.LevelText;
		Level = calculateLevelNumber(LevelText);
		PosterImageUrl = md.PosterImageUrl;
		PosterImage = md.PosterImage;
		UnitSize = md.UnitSize;
		Free = md.Free;
		SortOrder = md.SortOrder;
		SubUnitIds = md.SubUnitIds;
		Categories = md.Categories;
	}
	
	public UnitMetadata(long id, String name, String posterUrl, String type, String levelText, 
			int unitSize, boolean free, int sortOrder, List<Category> categories) {
		Id = id;
		Name = name;
		Type = type;
		LevelText = levelText;
		Level = calculateLevelNumber(LevelText);
		PosterImageUrl = posterUrl;
		PosterImage = getFullPathForImage(posterUrl);
		UnitSize = unitSize;
		Free = free;
		SortOrder = sortOrder;
		SubUnitIds = new long[0];
		Categories = categories;
	}
	
	/**
	 * DOM returns an empty string for an absent attribute. A missing or non-numeric unitId
	 * therefore throws NumberFormatException, and a missing level gives LEVEL_NONE_NUMBER.
	 */
	public UnitMetadata(Element node) {
		Id = Long.parseLong(node.getAttribute("unitId"));
		Name = node.getAttribute("name");
		Type = node.getAttribute("unitType");
		LevelText = node.getAttribute("level");
		UnitSize = parseInt(node,"unitSize");
		Free = parseBoolean(node,"isFree");
		SortOrder = parseInt(node,"sortValue");
		
		Level = calculateLevelNumber(LevelText);
		
		PosterImageUrl = node.getAttribute("thumbnailImageUrl");
		PosterImage = getFullPathForImage(PosterImageUrl);
				
		// Parse the sub-unit ids
		String subUnitIdsAttr = node.getAttribute("unitActivities");
		if (!TextUtils.isEmpty(subUnitIdsAttr)) {
			// A malformed entry is logged and its slot keeps 0, so "5,x,7" yields [5, 0, 7].
			String[] unitIdStrs = subUnitIdsAttr.split(",");
			long[] unitIds = new long[unitIdStrs.length];
			for (int i = 0; i < unitIdStrs.length; ++i) {
				String unitIdStr = unitIdStrs[i];
				try {
					unitIds[i] = Long.parseLong(unitIdStr);
				} catch (NumberFormatException nfe) {
					SpLog.e(TAG, "In unit %d: Malformed subunit ID reference: '%s'", nfe, Id, unitIdStr);
				}
			}
			SubUnitIds = unitIds;
		} else {
			SubUnitIds = new long[0];
		}
		
		Categories = new LinkedList<Category>();
	}

	/**
	 * Only a case-insensitive "true" gives true. Any other text gives false silently, and an
	 * absent attribute gives false with a warning.
	 */
	private static boolean parseBoolean(Element node, String attributeName) {
		boolean result = false;
		
		String attribute = node.getAttribute(attributeName);
		if (!TextUtils.isEmpty(attribute)) {
			result = attribute.equalsIgnoreCase("true");
		} else {
			SpLog.w(TAG, "Could not locate attribute '" + attributeName + "'! Returning false value!" );
		}
		
		return result;
	}
	
	/**
	 * An absent attribute gives 0 with a warning, while present but non-numeric text throws
	 * NumberFormatException.
	 */
	private static int parseInt(Element node, String attributeName) {
		int result = 0;
		
		String attribute = node.getAttribute(attributeName);
		if (!TextUtils.isEmpty(attribute)) {
			result = Integer.parseInt(attribute);
		} else {
			SpLog.w(TAG, "Could not locate attribute '" + attributeName + "'! Returning 0 value!" );
		}
		
		return result;
	}

	public static String getUnitsMetadataFolderPath() {
		return new StringBuilder(String.valueOf(TrainerApplication.getConfig().getStoragePath()))
			.append("units/Metadata/")
			.toString();
	}

	/**
	 * Values starting with http in any case, https included, become the metadata folder plus the
	 * last path segment. For example, a URL ending in /img/poster.png maps to that folder plus
	 * poster.png. Other values come back unchanged.
	 */
	private String getFullPathForImage(String url) {
		if (url.toLowerCase().startsWith("http")) {
			// Remote URL: map to the file name inside the metadata folder
			int indexOfLastSlash = url.lastIndexOf('/');
			String filename;
			if (indexOfLastSlash > 0) {
				filename = url.substring(indexOfLastSlash + 1);
			} else {
				filename = url;
			}
			url = getUnitsMetadataFolderPath() + filename;
		}
		
		return url;
	}

	/**
	 * Case-insensitive match on the level names. Unknown text gives LEVEL_NONE_NUMBER. The
	 * level must be non-null.
	 */
	public static int calculateLevelNumber(String level) {
		
		if (level.equalsIgnoreCase(LEVEL_BEGINNER)) {
			return LEVEL_BEGINNER_NUMBER;
		} else if (level.equalsIgnoreCase(LEVEL_BASIC)) {
			return LEVEL_BASIC_NUMBER;
		} else if (level.equalsIgnoreCase(LEVEL_INTERMEDIATE)) {
			return LEVEL_INTERMEDIATE_NUMBER;
		} else if (level.equalsIgnoreCase(LEVEL_ADVANCE)) {
			return LEVEL_ADVANCE_NUMBER;
		}
		
		return LEVEL_NONE_NUMBER;
	}

	/**
	 * For example, id 42 gives the storage root followed by units/42/.
	 */
	public static String calcualteUnitStoragePath(long unitId) {
		return new StringBuilder(String.valueOf(TrainerApplication.getConfig().getStoragePath()))
			.append("units/")
			.append(unitId)
			.append("/")
			.toString();
	}

	/**
	 * Checks the disk on every call, and a plain file at that path does not count.
	 */
	public boolean isLocallyStoredUnit() {
		File localStorage = new File(calcualteUnitStoragePath(Id));
		return (localStorage.exists() && localStorage.isDirectory());
	}

	/**
	 * Builder reads relative item files from here, so a unit with no local directory is read from
	 * the metadata folder instead.
	 */
	public String getStoragePath() {
		String result ;

		if (isLocallyStoredUnit()) {
			result = calcualteUnitStoragePath(Id);
		} else {
			result = getUnitsMetadataFolderPath();
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o instanceof UnitMetadata) {
			UnitMetadata other = (UnitMetadata) o;
			if (other.Id == Id) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Depends only on Id, matching equals. Ids above Integer.MAX_VALUE fold down, so 2147483648
	 * gives 1, and a negative Id gives a negative hash.
	 */
	@Override
	public int hashCode() {
		return (int) (Id % Integer.MAX_VALUE);
	}
}
