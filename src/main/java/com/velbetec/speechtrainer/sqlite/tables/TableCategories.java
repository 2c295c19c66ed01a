/*
 * String constants naming the categories table and its columns for building queries; the value
 * "CategoryId" of COLUMN_ID equals TableUnitsCategories.COLUMN_CATEGORY_ID.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableCategories 
{
	public static final String NAME					= "Categories";
	public static final String COLUMN_ID			= "CategoryId";
	public static final String COLUMN_START_LEVEL	= "StartLevel";
	public static final String COLUMN_END_LEVEL		= "EndLevel"; 
	public static final String COLUMN_TAB_NAME		= "TabName"; 
	public static final String COLUMN_DISPLAY_NAME	= "DisplayName";
	public static final String COLUMN_DESCRIPTION	= "Description"; 
	public static final String COLUMN_IMAGE_URL		= "ImageURL";
	public static final String COLUMN_UNLOCKED_UNITS= "UnlockedUnits";
	public static final String COLUMN_FREE_UNITS	= "FreeUnits";
	public static final String COLUMN_ORDER_INDEX	= "OrderIndex";
	public static final String COLUMN_COLOR			= "Color";
	
}
