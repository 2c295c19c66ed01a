/*
 * Gives an EditText the typeface named by the customFont XML attribute. Both constructors run the
 * superclass styling first, then read the attribute and pass the path to setCustomFont, which asks
 * the FontsFactory singleton for the Typeface.
 */
package com.velbetec.speechtrainer.sp.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.ui.factories.FontsFactory;

public class CustomEditText extends EditText {
	private static final int[] ATTRS = { R.attr.customFont };
	
	public CustomEditText(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        setCustomAttributes(context, attrs);
	    }

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        setCustomAttributes(context, attrs);

	    }

	    private void setCustomAttributes(Context ctx, AttributeSet attrs) {
	        // The TypedArray is recycled only after the font path has been read from it and
	        // applied.
	        TypedArray a = ctx.obtainStyledAttributes(attrs, ATTRS);
	        String customFontPath = a.getString(com.velbetec.speechtrainer.sp.R.styleable.CustomText_customFont);
	        setCustomFont(ctx, customFontPath);
	        a.recycle();
	    }

	    public void setCustomFont(Context ctx, String fontPath) {
	        // An absent or empty path returns early, and a null Typeface from the factory is
	        // skipped, so in both cases the current typeface stays.
	        if (TextUtils.isEmpty(fontPath)) {
	            return;
	        }
	        
	        Typeface tf = FontsFactory.getInstance().getFont(ctx, fontPath);
	        if (tf != null) {
	        	setTypeface(tf);
	        }
	        return;
	    }
}
