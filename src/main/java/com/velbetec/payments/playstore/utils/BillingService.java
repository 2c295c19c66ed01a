/*
 * Verifies a store purchase for one LMS session and plan. When verification fails with an
 * exception that should be retried, it caches the raw purchase data in the default shared
 * preferences. The cached value has the form signedData@@signature@@planId, which is the format
 * PlaystoreUtils.retryPurchase splits to send the purchase again.
 */
package com.velbetec.payments.playstore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.playstore.utils.security.Security;

import java.util.Iterator;
import java.util.List;

public class BillingService extends InAppBillingHelper {

	private final String mLmsSessionId;
	private final PurchasePlan mPlan;

	public BillingService(Context ctx, String lmsSessionId, PurchasePlan plan) {
		super(ctx, null);
		this.mLmsSessionId = lmsSessionId;
		this.mPlan = plan;
	}

	@Override
	public PurchaseVerificationResult verifyPurchase(
			String signedData, String signature) {
		// Security.verifyPurchase returns one entry per purchase; a null list leaves the result as
		// freshly constructed.
		List<Security.VerifiedPurchase> purchases = Security.verifyPurchase(
				signedData, signature, mLmsSessionId, mPlan);
		PurchaseVerificationResult result = new PurchaseVerificationResult();

		if (purchases != null) {
			// allVerified turns false at the first NOT_VERIFIED entry, and the loop breaks right
			// after handling that entry, so at most one exception is cached and added.
			boolean allVerified = true;
			Iterator<Security.VerifiedPurchase> it = purchases.iterator();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			while (it.hasNext()) {
				Security.VerifiedPurchase vp = it.next();
				if (vp.purchaseState == PurchaseState.NOT_VERIFIED) {
					allVerified = false;
				}
				// Set on every pass, so with an empty list setVerified is never called.
				result.setVerified(allVerified);
				if (vp.purchaseState == PurchaseState.NOT_VERIFIED && vp.ex != null) {
					// persist purchase data in a format that allows sending
					// it again later
					String csvData = signedData + "@@" + signature + "@@" + mPlan.PlanId;
					// the cache enables retries based on different logic per exception type, so check what type of exception we got here
					// (a general exception also gets its purchase data cached)
					if (vp.ex instanceof FailedLmsServiceCallException) {
						FailedLmsServiceCallException lmsEx = (FailedLmsServiceCallException) vp.ex;
						int errorCode = lmsEx.getLmsErrorCode();
						// LMS error codes 104 and 103 are reported but not cached. Any other code
						// is stored with the data so a later retry can act on it.
						if (errorCode == 104 || errorCode == 103) {
							//don't cache, only report the exception
						} else {
							// Each failure overwrites the single cached entry. For example, data
							// "abc", signature "xyz" and plan 42 are stored as "abc@@xyz@@42".
							editor.putString("com.velbetec.lms.services.PURCHASE_DATA", csvData);
							editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", errorCode);
							editor.commit();
						}
					} else {
						editor.putString("com.velbetec.lms.services.PURCHASE_DATA", csvData);
						// -1 marks an exception that did not come from an LMS call.
						editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", -1/*general*/);
						editor.commit();
					}
					result.addException(vp.ex);
				}

				if (!allVerified) {
					break;
				}

			}
		}

		return result;
	}
}
