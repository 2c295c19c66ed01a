/*
 * Stand-in for Google Play services' ads InterstitialAd. No ad server can be had: a load ends
 * in onAdFailedToLoad(ERROR_CODE_NO_FILL), and show() opens and at once closes (onAdOpened,
 * onAdClosed), so a flow waiting on the ad moves on. Events are posted to the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;
	private String mAdUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		if (mAdUnitId == null) {
			throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onAdOpened();
					mListener.onAdClosed();
				}
			}
		});
	}
}
