/*
 * Stand-in for the Turkcell SDK's purchase manager. The listener hears the outcome on the main
 * thread: cancelled (unpaid) unless a test's own call to setPaid(true) makes the buyer pay.
 */
package com.ttech.turkcellsdk.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ttech.turkcellsdk.exception.SdkException;
import com.ttech.turkcellsdk.listener.PurchaseListener;
import com.ttech.turkcellsdk.model.Asset;

public class PurchaseManager {

	private static volatile boolean sPaid;

	/** Only a test may call this. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static PurchaseManager newInstance() {
		return new PurchaseManager();
	}

	public Asset getAssetInfo(String applicationId, String assetId) throws SdkException {
		if (applicationId == null || assetId == null) {
			throw new SdkException("unknown asset");
		}
		return new Asset(applicationId, assetId);
	}

	public void buyAsset(Asset asset, Activity activity, final PurchaseListener listener) throws SdkException {
		final boolean paid = sPaid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (paid) {
					listener.success();
				} else {
					listener.cancel();
				}
			}
		});
	}
}
