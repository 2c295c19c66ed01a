/*
 * Stand-in for Google Play services' ads AdView (a banner). No ad server can be had: a load
 * finds no ad, so the banner stays empty and takes no room, as a real one with nothing to fill
 * it does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private String mAdUnitId;
	private AdSize mAdSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void loadAd(AdRequest request) {
		if (mAdUnitId == null || mAdSize == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
	}

	/** A banner that has no ad takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
