/*
 * Stand-in for the BlueVia SDK's answer to a payment: its transaction and status.
 */
package com.bluevia.android.rest.payment.data;

public class PaymentResult extends PaymentStatus {
	private final String mTransactionId;

	public PaymentResult(String transactionId, TransactionStatusType status, String description) {
		super(status, description);
		mTransactionId = transactionId;
	}

	public String getTransactionId() {
		return mTransactionId;
	}
}
