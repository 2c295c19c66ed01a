/*
 * A mutable bean for a category's names, image, colour, level range and unit counts. It does not
 * store its units: every unit lookup asks the UnitsProvider singleton again with this category, so
 * results follow the provider's current contents. Because equality is by id alone, separately
 * built instances with the same id match as map or set keys.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalogue category. Equality and hash use only the id.
 */
public class Category {

	/**
	 * Null after the no-argument constructor; equals and hashCode accept a null id.
	 */
	private Long mId;
	private String mTabName;
	private String mDisplayName;
	private String mDescription;
	private String mImageURL;
	private int mStartLevel;
	private int mEndLevel;
	private int mUnlockedUnits;
	private int mFreeUnits;
	private int mOrderIndex;
	private String mHexCategoryColor;
	private boolean mDummy;

	/**
	 * Leaves every field at its default, so two categories built this way are equal until an id is
	 * set.
	 */
	public Category() {
	}

	public Category(Long id) {
		mId = id;
	}

	/**
	 * Where category images are kept, e.g. <storage>units/Metadata/Categories/.
	 */
	public static String getCategoryMetadataFolderPath() {
		return UnitMetadata.getUnitsMetadataFolderPath() + "Categories/";
	}

	/**
	 * The category's units in their sort order, as the units provider holds them.
	 */
	public List<UnitMetadata> getUnitsMetadata() {
		// The provider may return null; an empty list stands in so callers can iterate and index
		// without a check.
		List<UnitMetadata> units = UnitsProvider.getInstance().getAllUnitMetadata(this);
		return units != null ? units : new ArrayList<UnitMetadata>();
	}

	/**
	 * Zero-based position of the unit in the category, -1 when it is not there.
	 */
	public int getIndexOfUnit(UnitMetadata md) {
		// indexOf matches through UnitMetadata.equals; the overload below matches on Id instead.
		return getUnitsMetadata().indexOf(md);
	}

	public int getIndexOfUnit(long unitId) {
		// One fetch, then a linear scan; a unit listed twice gives its first position.
		List<UnitMetadata> units = getUnitsMetadata();
		for (int i = 0; i < units.size(); i++) {
			if (units.get(i).Id == unitId) {
				return i;
			}
		}
		return -1;
	}

	public Long getId() {
		return mId;
	}

	/**
	 * The hash follows the id, so change it only while the category is not held in a hash set or
	 * map.
	 */
	public void setId(Long id) {
		mId = id;
	}

	public String getTabName() {
		return mTabName;
	}

	public void setTabName(String tabName) {
		mTabName = tabName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public void setImageURL(String imageURL) {
		mImageURL = imageURL;
	}

	public int getStartLevel() {
		return mStartLevel;
	}

	public void setStartLevel(int startLevel) {
		mStartLevel = startLevel;
	}

	public int getEndLevel() {
		return mEndLevel;
	}

	public void setEndLevel(int endLevel) {
		mEndLevel = endLevel;
	}

	public int getUnlockedUnits() {
		return mUnlockedUnits;
	}

	public void setUnlockedUnits(int unlockedUnits) {
		mUnlockedUnits = unlockedUnits;
	}

	public int getFreeUnits() {
		return mFreeUnits;
	}

	public void setFreeUnits(int freeUnits) {
		mFreeUnits = freeUnits;
	}

	public int getOrderIndex() {
		return mOrderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		mOrderIndex = orderIndex;
	}

	public String getHexCategoryColor() {
		return mHexCategoryColor;
	}

	public void setHexCategoryColor(String hexCategoryColor) {
		mHexCategoryColor = hexCategoryColor;
	}

	public boolean isDummy() {
		return mDummy;
	}

	public void setDummy(boolean dummy) {
		mDummy = dummy;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Category)) {
			return false;
		}
		Long otherId = ((Category) o).mId;
		// Two null ids are equal; a null and a set id are not.
		return mId == null ? otherId == null : mId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
}
