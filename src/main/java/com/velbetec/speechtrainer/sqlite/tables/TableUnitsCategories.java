/*
 * Names the link table pairing category ids with unit ids.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableUnitsCategories 
{
	public static final String NAME				= "UnitsCategories";
	public static final String COLUMN_CATEGORY_ID	= "CategoryId";
	public static final String COLUMN_UNIT_ID		= "UnitMetadataId";
}
