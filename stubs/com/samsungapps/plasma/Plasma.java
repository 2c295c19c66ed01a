/*
 * Stand-in for the Samsung Apps Plasma in-app purchase library. Answers go to the listener on the
 * main thread: a purchase ends cancelled (result 1, unpaid) unless a test's own call to
 * setPaid(true) makes the buyer pay (initialized with a ticket, then finished with result 0).
 */
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Plasma {

	private static volatile boolean sPaid;
	private final String mItemGroupId;
	private PlasmaListener mListener;
	private int mDeveloperFlag;

	public Plasma(String itemGroupId, Activity activity) {
		mItemGroupId = itemGroupId;
	}

	/** Only a test may call this. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public void setPlasmaListener(PlasmaListener listener) {
		mListener = listener;
	}

	public void setDeveloperFlag(int developerFlag) {
		mDeveloperFlag = developerFlag;
	}

	public boolean requestPurchaseItem(final int transactionId, final String itemId) {
		final PlasmaListener listener = mListener;
		final boolean paid = sPaid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (paid) {
					String purchaseId = UUID.randomUUID().toString();
					listener.onPurchaseItemInitialized(transactionId, 0, new PurchaseTicket(purchaseId));
					listener.onPurchaseItemFinished(transactionId, 0, new PurchasedItemInformation(itemId, "P" + purchaseId));
				} else {
					listener.onPurchaseItemFinished(transactionId, 1, null);
				}
			}
		});
		return true;
	}
}
