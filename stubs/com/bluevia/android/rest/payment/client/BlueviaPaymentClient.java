/*
 * Stand-in for the BlueVia SDK's payment client (OAuth request token, buyer approval page, access
 * token, payment, status). Unpaid: the buyer's account refuses the charge when the request token
 * is asked for.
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

	private Token mAccessToken;

	public BlueviaPaymentClient(Context context, Mode mode, String consumerKey, String consumerSecret) {
		super(mode);
	}

	public RequestToken getRequestToken(int amount, String currency, ServiceInfo serviceInfo) throws IOException {
		throw new IOException("BlueVia: the charge of " + amount + " " + currency + " was refused");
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
		return new PaymentStatus(PaymentStatus.TransactionStatusType.FAILURE, "refused");
	}
}
