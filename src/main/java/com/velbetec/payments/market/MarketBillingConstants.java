package com.velbetec.payments.market;

/**
 * Codes of the Android Market billing API (version 2).
 */
public class MarketBillingConstants {

	/** Response codes, in the order of their numeric values. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}

	/** Purchase states; NOT_VERIFIED is a purchase the VelbeTec server did not confirm. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED, NOT_VERIFIED
	}
}
