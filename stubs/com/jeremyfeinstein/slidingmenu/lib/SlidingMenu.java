/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), the side-menu library, with
 * the members the dashboards call. attachToActivity moves the activity's content into this
 * view; showMenu() lays the menu over the content, leaving a strip of behindOffset pixels of
 * the content uncovered; toggle() closes an open menu or opens the menu. Touch dragging, shadow
 * and fade are not drawn (the app turns them off).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout mAbove;
	private View mMenu;
	private View mSecondaryMenu;
	private View mShowing;
	private int mMode;
	private int mTouchModeAbove;
	private int mShadowWidth;
	private int mBehindOffset;
	private boolean mFadeEnabled;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			mAbove.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mMenu = replacePanel(mMenu, menu);
	}

	public void setSecondaryMenu(View menu) {
		mSecondaryMenu = replacePanel(mSecondaryMenu, menu);
	}

	public void showMenu() {
		showPanel(mMenu);
	}

	public boolean isMenuShowing() {
		return mShowing != null;
	}

	public void toggle() {
		if (isMenuShowing()) {
			mShowing.setVisibility(View.GONE);
			mShowing = null;
		} else {
			showMenu();
		}
	}

	private View replacePanel(View old, View panel) {
		if (old != null) {
			removeView(old);
			if (mShowing == old) {
				mShowing = null;
			}
		}
		panel.setVisibility(View.GONE);
		addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return panel;
	}

	private void showPanel(View panel) {
		if (panel == null) {
			return;
		}
		if (mShowing != null) {
			mShowing.setVisibility(View.GONE);
		}
		LayoutParams params = (LayoutParams) panel.getLayoutParams();
		params.gravity = Gravity.START;
		params.setMarginStart(0);
		params.setMarginEnd(mBehindOffset);
		panel.setLayoutParams(params);
		panel.setVisibility(View.VISIBLE);
		panel.bringToFront();
		mShowing = panel;
	}
}
