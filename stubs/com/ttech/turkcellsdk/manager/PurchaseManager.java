/*
 * Stand-in for the Turkcell SDK's purchase manager. The listener hears the outcome on the main
 * thread: cancelled (unpaid).
 */
package com.ttech.turkcellsdk.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ttech.turkcellsdk.exception.SdkException;
import com.ttech.turkcellsdk.listener.PurchaseListener;
import com.ttech.turkcellsdk.model.Asset;

public class PurchaseManager {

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
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.cancel();
			}
		});
	}
}
