/*
 * Checks two billing rules: that BillingServiceProvider.get maps each provider id to its own
 * provider class, and that a purchase report the server could not take is kept and later resent.
 * The second test first points EntryPoint at a port nobody listens on, so the verification fails
 * and the report stays in default shared preferences. It then starts a loopback HttpServer through
 * startLms and retries the kept report. mLms is the state these helpers share, and stopLms shuts
 * it down after each test.
 */
package com.velbetec.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.velbetec.common.Configuration;
import com.velbetec.lms.services.EntryPoint;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.amazon.AmazonBillingServiceProvider;
import com.velbetec.payments.bluevia.BlueViaUtils;
import com.velbetec.payments.deutschetelekom.GreeceDTBillingServiceProvider;
import com.velbetec.payments.deutschetelekom.RomaniaDTBillingServiceProvider;
import com.velbetec.payments.inplat.InPlatBillingServiceProvider;
import com.velbetec.payments.market.MarketUtils;
import com.velbetec.payments.paypal.PayPalUtils;
import com.velbetec.payments.playstore.utils.BillingService;
import com.velbetec.payments.playstore.utils.PlaystoreUtils;
import com.velbetec.payments.playstore.utils.PurchaseVerificationResult;
import com.velbetec.payments.samsung.PlasmaBillingServiceProvider;
import com.velbetec.payments.telkomsel.TelKomSelBillingServiceProvider;
import com.velbetec.payments.turkcell.TurkcellBillingServiceProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The billing rules the purchases rest on: the providers the app registers from the mapping, and
 * the purchase report kept for a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

	/**
	 * The loopback server that startLms creates; it stays null in tests that never start one.
	 */
	private HttpServer mLms;

	@After
	public void stopLms() {
		// Only the retry test starts a server, so this check keeps the other test from failing in
		// teardown.
		if (mLms != null) {
			// A delay of 0 closes the server at once, so the next test can create its own.
			mLms.stop(0);
		}
	}

	@Test
	public void theAppRegistersEachProviderOfTheMappingAndNoOther() {
		Application app = RuntimeEnvironment.getApplication();
		// Pairs of provider id and the exact class expected; assertSame on the class means a
		// subclass would fail too.
		Object[][] expected = { { "paypal", PayPalUtils.class }, { "market", MarketUtils.class },
				{ "playstore", PlaystoreUtils.class }, { "bluevia", BlueViaUtils.class },
				{ "samsung", PlasmaBillingServiceProvider.class }, { "amazon", AmazonBillingServiceProvider.class },
				{ "turkcell", TurkcellBillingServiceProvider.class }, { "inplat", InPlatBillingServiceProvider.class },
				{ "telkomsel", TelKomSelBillingServiceProvider.class }, { "romania_dt", RomaniaDTBillingServiceProvider.class },
				{ "greece_dt", GreeceDTBillingServiceProvider.class } };
		for (Object[] entry : expected) {
			// The id is the assertion message, so a failure names the provider whose class is
			// wrong.
			assertSame((String) entry[0], entry[1], BillingServiceProvider.get((String) entry[0]).getClass());
		}
		// An id outside the mapping yields null, not a default provider.
		assertNull(BillingServiceProvider.get("alipay"));
		// The configured billing_service_id must resolve to the very instance getInstance returns,
		// so the lookup hands back the singleton rather than a new object.
		assertSame(PlaystoreUtils.getInstance(), BillingServiceProvider.get(app.getString(R.string.billing_service_id)));
	}

	/** An LMS on loopback that answers every call with the given result code and records the calls' bodies. */
	private List<String> startLms(final int resultCode) throws Exception {
		// Filled on the server's handler thread, one entry per call, in arrival order.
		final List<String> bodies = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which useLms reads back from getAddress.
		mLms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context at "/" catches every path the client posts to.
		mLms.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			// The form body is URL-decoded so the test can match pairs such as signed_data=
			// holding raw JSON quotes and braces.
			bodies.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
			// Every call gets the same XML; startLms(0) answers
			// <Result><ResultCode>0</ResultCode></Result>.
			byte[] answer = ("<Result><ResultCode>" + resultCode + "</ResultCode></Result>").getBytes("UTF-8");
			// The length sent is the byte count of the encoded answer, which differs from the
			// character count for non-ASCII text.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		mLms.start();
		useLms("http://127.0.0.1:" + mLms.getAddress().getPort());
		return bodies;
	}

	/**
	 * Reinitializes EntryPoint with a configuration whose only server address is the given one,
	 * keeping the current app details, so later LMS calls go there.
	 */
	private static void useLms(final String address) {
		EntryPoint.initialize(new Configuration() {
			@Override
			public String getLmsServerAddress() {
				return address;
			}

			@Override
			public boolean DEBUG() {
				return false;
			}
		}, EntryPoint.getAppDetails());
	}

	@Test
	public void aReportTheServerCouldNotTakeIsKeptAndItsRetryResendsIt() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Plan id 1 is what the kept report ends with and what the retry must send as plan_id.
		PurchasePlan plan = new PurchasePlan(1, "full_access_year", "All lessons", new BigDecimal("29.99"), "USD", "");
		String data = "{\"productId\":\"full_access_year\",\"purchaseTime\":1,\"purchaseState\":0}";

		// Binding port 0 and then closing the socket leaves a port with no listener, so the
		// verification call cannot connect.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		useLms("http://127.0.0.1:" + closedPort);
		PurchaseVerificationResult unsent = new BillingService(RuntimeEnvironment.getApplication(), "s1", plan).verifyPurchase(data, "sig");
		assertFalse(unsent.isVerified());
		String kept = prefs.getString("com.velbetec.lms.services.PURCHASE_DATA", null);
		// The kept report joins data, signature and plan id with "@@", which here gives the JSON
		// followed by @@sig@@1.
		assertEquals(data + "@@sig@@1", kept);
		// The default of 0 tells an unset code apart from the -1 recorded when no server answered.
		assertEquals(-1, prefs.getInt("com.velbetec.lms.services.LMS_ERROR_CODE", 0));

		// The server starts only now, so the first verification above had nothing to reach.
		List<String> calls = startLms(0);
		// The retry takes a new session id and the kept string, and returns true when the server
		// answers result code 0.
		assertTrue(PlaystoreUtils.getInstance().retryPurchase("s2", kept));
		// session_id=s2 shows that the retry uses the session passed to it, not s1 from the first
		// attempt; the body is the failure message.
		assertTrue(calls.get(0), calls.get(0).contains("signed_data=" + data) && calls.get(0).contains("signature=sig")
				&& calls.get(0).contains("plan_id=1") && calls.get(0).contains("session_id=s2"));
	}
}
