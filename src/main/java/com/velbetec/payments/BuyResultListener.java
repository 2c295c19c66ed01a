package com.velbetec.payments;

/**
 * Callbacks for the progress and outcome of a single purchase started through doPurchase.
 */
public interface BuyResultListener {

	/**
	 * Called when the buy request has been sent to the store (after the buy
	 * screen disappears).
	 */
	void onBuyRequestSent();

	/**
	 * Called when the buy request process ends, such as after the receipt
	 * process ends.
	 */
	void onBuyRequestEnd();
	/**
	 * Called when the buy request has received a purchased response.
	 */
	void onBuySuccessful();

	void onBuyFailed();
	/**
	 * The buy request has failed due a failure to send information to the
	 * VelbeTec server.
	 */
	void onBuyVelbeTecServerFailed(Exception exp, String message);

	void onBuySilentFinish();

	/**
	 * Same server failure as the two-argument form, but with no message.
	 */
	void onBuyVelbeTecServerFailed(Exception exp);
}
