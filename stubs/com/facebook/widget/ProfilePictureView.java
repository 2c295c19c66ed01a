/*
 * Stand-in for the Facebook SDK 3.x ProfilePictureView, inflatable from layouts. No picture can
 * be fetched: once a profile id is set it shows a plain placeholder square.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ProfilePictureView extends FrameLayout {

	private final ImageView mImage;

	public ProfilePictureView(Context context) {
		this(context, null);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mImage = new ImageView(context);
		addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public final void setProfileId(String profileId) {
		mImage.setBackgroundColor(profileId != null ? Color.rgb(0x3b, 0x59, 0x98) : Color.TRANSPARENT);
	}
}
