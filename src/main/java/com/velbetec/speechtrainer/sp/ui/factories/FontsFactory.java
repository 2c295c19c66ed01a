package com.velbetec.speechtrainer.sp.ui.factories;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of typefaces keyed by asset file name, so each font file is loaded from
 * assets only once.
 */
public class FontsFactory
{
	private Map<String, Typeface> fonts;

	private static FontsFactory instance;

	private FontsFactory()
	{
		fonts = new HashMap<String, Typeface>();
	}

	public static synchronized FontsFactory getInstance()
	{
		if (instance == null)
		{
			instance = new FontsFactory();
		}
		return instance;
	}

	public Typeface getFont(Context context, String fileName)
	{
		Typeface tf = null;

		if (fonts.containsKey(fileName))
		{
			tf = fonts.get(fileName);				
		}
		else
		{
			try
			{
				tf = Typeface.createFromAsset(context.getAssets(), fileName);	
				fonts.put(fileName, tf);
			}
			catch (Exception e)
			{	// Do nothing - this is a generic exception from the createFromAsset
				// and the operation is an optimization, making sure that multiple views don't require the
				// font to be created from scratch for each and every view.
			}
		}

		// Null when the asset could not be loaded; a failed name is not cached, so the next call
		// tries again.
		return tf;			
	}
}
