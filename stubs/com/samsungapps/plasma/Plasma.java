/*
 * Stand-in for the Samsung Apps Plasma in-app purchase library. Answers go to the listener on the
 * main thread: a purchase ends cancelled (result 1, unpaid).
 */
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Plasma {

	private PlasmaListener mListener;

	public Plasma(String itemGroupId, Activity activity) {
	}

	public void setPlasmaListener(PlasmaListener listener) {
		mListener = listener;
	}

	public void setDeveloperFlag(int developerFlag) {
	}

	public boolean requestPurchaseItem(final int transactionId, final String itemId) {
		final PlasmaListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseItemFinished(transactionId, 1, null);
			}
		});
		return true;
	}
}
