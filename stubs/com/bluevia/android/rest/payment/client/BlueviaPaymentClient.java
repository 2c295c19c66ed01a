/*
 * Stand-in for the BlueVia SDK's payment client (OAuth request token, buyer approval page, access
 * token, payment, status). Unpaid: the buyer's account refuses the charge when the request token
 * is asked for, unless a test's own call to setPaid(true) makes the buyer pay; then the approval
 * page URL is already the success page (".../success/<verifier>") and the payment succeeds.
 */
package com.bluevia.android.rest.payment.client;

import android.content.Context;

import com.bluevia.android.rest.commons.client.AbstractRestClient;
import com.bluevia.android.rest.oauth.data.RequestToken;
import com.bluevia.android.rest.oauth.data.Token;
import com.bluevia.android.rest.payment.data.PaymentResult;
import com.bluevia.android.rest.payment.data.PaymentStatus;
import com.bluevia.android.rest.payment.data.ServiceInfo;

import java.io.IOException;
import java.util.UUID;

public class BlueviaPaymentClient extends AbstractRestClient {

	private static volatile boolean sPaid;
	private Token mAccessToken;

	public BlueviaPaymentClient(Context context, Mode mode, String consumerKey, String consumerSecret) {
		super(mode);
	}

	/** Only a test may call this. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public RequestToken getRequestToken(int amount, String currency, ServiceInfo serviceInfo) throws IOException {
		if (!sPaid) {
			throw new IOException("BlueVia: the charge of " + amount + " " + currency + " was refused");
		}
		String token = UUID.randomUUID().toString();
		return new RequestToken(token, UUID.randomUUID().toString(),
				"https://bluevia.invalid/oauth/authorise/" + token + "/success/" + UUID.randomUUID());
	}

	public Token getAccessToken(String token, String secret, String verifier) {
		mAccessToken = new Token(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		return mAccessToken;
	}

	public PaymentResult payment(int amount, String currency) throws IOException {
		if (mAccessToken == null) {
			throw new IOException("BlueVia: no access token");
		}
		return new PaymentResult(UUID.randomUUID().toString(), PaymentStatus.TransactionStatusType.PENDING, "pending");
	}

	public PaymentStatus getPaymentStatus(String transactionId) {
		return sPaid ? new PaymentStatus(PaymentStatus.TransactionStatusType.SUCCESS, "paid")
				: new PaymentStatus(PaymentStatus.TransactionStatusType.FAILURE, "refused");
	}
}
