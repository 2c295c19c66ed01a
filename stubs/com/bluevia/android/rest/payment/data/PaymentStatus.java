/*
 * Stand-in for the BlueVia SDK's payment status.
 */
package com.bluevia.android.rest.payment.data;

public class PaymentStatus {

	public enum TransactionStatusType {
		SUCCESS, FAILURE, PENDING
	}

	private TransactionStatusType mStatus;
	private String mDescription;

	public PaymentStatus(TransactionStatusType status, String description) {
		mStatus = status;
		mDescription = description;
	}

	public TransactionStatusType getTransactionStatus() {
		return mStatus;
	}

	public void setTransactionStatus(TransactionStatusType status) {
		mStatus = status;
	}

	public String getTransactionStatusDescription() {
		return mDescription;
	}

	public void setTransactionStatusDescription(String description) {
		mDescription = description;
	}
}
