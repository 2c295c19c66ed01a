/*
 * Stand-in for the circular Facebook profile picture widget (com.facebook.widget), inflatable
 * from layouts: the stand-in ProfilePictureView clipped to a circle.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

public class CircularProfilePictureView extends ProfilePictureView {

	public CircularProfilePictureView(Context context) {
		this(context, null);
	}

	public CircularProfilePictureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});
		setClipToOutline(true);
	}
}
