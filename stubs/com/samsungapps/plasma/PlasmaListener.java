/*
 * Stand-in for the Samsung Apps Plasma in-app purchase library: the listener of its answers.
 */
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener {

	void onItemInformationListReceived(int transactionId, int resultType, ArrayList<ItemInformation> itemInformationList);

	void onPurchaseItemInitialized(int transactionId, int resultType, PurchaseTicket purchaseTicket);

	void onPurchaseItemFinished(int transactionId, int resultType, PurchasedItemInformation purchasedItemInformation);

	void onPurchasedItemInformationListReceived(int transactionId, int resultType, ArrayList<PurchasedItemInformation> purchasedItemInformationList);
}
