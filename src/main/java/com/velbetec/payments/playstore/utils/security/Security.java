package com.velbetec.payments.playstore.utils.security;

import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.playstore.utils.PurchaseState;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class Security {
	private static final String TAG = "SP MB_Security";
	
	public static class VerifiedPurchase {
        public final PurchaseState purchaseState;
        public final String notificationId;
        public final String productId;
        public final String orderId;
        public final long purchaseTime;
        public final String developerPayload;
        public final Exception ex;
        public VerifiedPurchase(PurchaseState purchaseState, String notificationId, String productId,
                String orderId, long purchaseTime, String developerPayload, Exception ex) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
            this.ex = ex;
        }
    }
	/**
     * Sends the signed data and its signature to the LMS server for verification and
     * returns the purchases found in the data. The data is in JSON format and
     * contains the {@link PurchaseState} and product ID of each purchase.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data
     * @param sessionId the LMS session ID
     * @param plan the purchased plan
     * @return an ArrayList of the VerifiedPurchases in the signedData
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature, String sessionId, PurchasePlan plan) {
        if (signedData == null) {
            SpLog.e(TAG, "data is null");
            return null;
        }
        SpLog.d(TAG, "signedData: " + signedData);
        JSONObject jObject;
        JSONArray jTransactionsArray = null;
        int numTransactions = 1;
        try {
            jObject = new JSONObject(signedData);
            //Get orders values
            if(jObject.has("orders")) {
                jTransactionsArray = jObject.optJSONArray("orders");
                if(null != jTransactionsArray) {
                    numTransactions = jTransactionsArray.length();
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }

        Exception spServerException = null;
        // Check for correct signature
        boolean signatureCorrect = false;
        if (!TextUtils.isEmpty(signature)) {
        	SpLog.d(TAG, "signature: "+signature);
        	try {
        		signatureCorrect = Purchase.AndroidMarketInAppPurchaseDone(sessionId, signedData, signature, plan);
        	} catch(IOException e) {
        		spServerException = e;
			} catch (FailedLmsServiceCallException e) {
				signatureCorrect = false;
				SpLog.e( TAG, "signature does not match data.", e);
				spServerException = e;
			} catch (SAXException e) {
				spServerException = e;
			}
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        JSONObject jElement;
        for(int i = 0; i < numTransactions; i++) {	
        	try {
            	if(null != jTransactionsArray){
        			jElement = jTransactionsArray.getJSONObject(i);
                } else {
                	jElement = jObject;
                }
            	
                int response = jElement.getInt("purchaseState");
                PurchaseState purchaseState = PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);

                // If the purchase state is PURCHASED, then we require a
                // verified signature; test products are treated as verified
                boolean purchaseVerified = signatureCorrect;
                if (productId.startsWith("android.test.")) {
					purchaseVerified = true;
				}
                if (purchaseState == PurchaseState.PURCHASED && !purchaseVerified) {
                    purchaseState = PurchaseState.NOT_VERIFIED;
                }
                purchases.add(new VerifiedPurchase(purchaseState, notifyId, productId, orderId,
                        purchaseTime, developerPayload, spServerException));
            } catch (JSONException e) {
            	SpLog.e(TAG, "JSON exception: ", e);
                return null;
            }
        }
        return purchases;
    }
}
