package com.velbetec.speechtrainer.sp.ui.utilities;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DimensionsUtilities
{
	private Context context;
	public DimensionsUtilities(Context context)
	{
		this.context = context;
	}
	
	/**
	 * This method converts dp unit to equivalent pixels, depending on device density. 
	 * 
	 * @param dp chosen dp value to convert
	 * @return An int value to represent px equivalent to dp depending on device density
	 */
	public int getPixelsByDp(float dp)
	{
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // The cast truncates: 10dp at density 1.5 gives 15px, but 1dp at density 0.75 gives 0.
	    int returnPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	    return returnPixels; 
	}

	/**
	 * This method converts pixels to equivalent dp, depending on device density. 
	 * 
	 * @param px chosen pixel value to convert
	 * @return An int value to represent dp equivalent to px value
	 */
	public int getDpByPixels(float px)
	{
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Also truncated: 25px at density 2.0 gives 12dp, not 12.5.
	    int returnDpi = (int) (px / metrics.density);
	    return returnDpi; 
	}
}
