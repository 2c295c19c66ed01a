/*
 * Stand-in for the PayPal MEP library's payment request.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
	private String mCurrencyType;
	private String mRecipient;
	private BigDecimal mSubtotal;
	private int mPaymentType;
	private int mPaymentSubtype;
	private PayPalInvoiceData mInvoiceData;
	private String mMerchantName;
	private String mMemo;
	private String mCustomId;
	private String mIpnUrl;

	public void setCurrencyType(String currencyType) {
		mCurrencyType = currencyType;
	}

	public String getCurrencyType() {
		return mCurrencyType;
	}

	public void setRecipient(String recipient) {
		mRecipient = recipient;
	}

	public String getRecipient() {
		return mRecipient;
	}

	public void setSubtotal(BigDecimal subtotal) {
		mSubtotal = subtotal;
	}

	public BigDecimal getSubtotal() {
		return mSubtotal;
	}

	public void setPaymentType(int paymentType) {
		mPaymentType = paymentType;
	}

	public int getPaymentType() {
		return mPaymentType;
	}

	public void setPaymentSubtype(int paymentSubtype) {
		mPaymentSubtype = paymentSubtype;
	}

	public int getPaymentSubtype() {
		return mPaymentSubtype;
	}

	public void setInvoiceData(PayPalInvoiceData invoiceData) {
		mInvoiceData = invoiceData;
	}

	public void setMerchantName(String merchantName) {
		mMerchantName = merchantName;
	}

	public String getMerchantName() {
		return mMerchantName;
	}

	public void setMemo(String memo) {
		mMemo = memo;
	}

	public String getMemo() {
		return mMemo;
	}

	public void setCustomID(String customId) {
		mCustomId = customId;
	}

	public String getCustomID() {
		return mCustomId;
	}

	/** Null: no payment notification URL is set. */
	public String getIpnUrl() {
		return mIpnUrl;
	}
}
