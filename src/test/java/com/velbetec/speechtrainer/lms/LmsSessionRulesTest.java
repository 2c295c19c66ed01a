/*
 * Checks how LmsConnector keeps a session usable against a local LmsServer. A stored expiry time
 * in the past makes shouldRenewSession true and makes the next authenticateForLmsSessionId fetch a
 * new id. A session id that the server rejects is replaced during an ordinary call. A service call
 * made while the server is down succeeds if the server comes back within about 300 ms. If the
 * server stays down, the call throws IOException no sooner than a second after it started. Each
 * test first signs in as a guest through signInAsGuest.
 */
package com.velbetec.speechtrainer.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velbetec.lms.services.Purchase;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules sign-in rests on: session renewal, and ServiceBase's one retry.
 */
@RunWith(RobolectricTestRunner.class)
public class LmsSessionRulesTest {
	@Rule
	public final LmsStandInRule mLms = new LmsStandInRule();

	/**
	 * Registers the device id as both name and password with the guest flag true, then
	 * authenticates; the shared connector is returned so callers can read the session it stored.
	 */
	private static LmsConnector signInAsGuest() throws Exception {
		LmsConnector lms = TrainerApplication.getLmsConnector();
		String device = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		lms.registerNewUser(device, device, "", true);
		assertTrue(lms.authenticateForLmsSessionId());
		return lms;
	}

	@Test
	public void expiredOrRefusedSessionsAreRenewed() throws Exception {
		LmsConnector lms = signInAsGuest();
		UserDataManager user = lms.getUserData();
		String first = user.getCurrentLmsSessionId();

		// Past its stored expiry, sign-in takes a new session.
		user.setLmsSessionExpirationTime(System.currentTimeMillis() - 1000);
		assertTrue(lms.shouldRenewSession(RuntimeEnvironment.getApplication()));
		assertTrue(lms.authenticateForLmsSessionId());
		assertNotEquals(first, user.getCurrentLmsSessionId());
		// After renewal the stored expiry lies in the future again, so no further renewal is asked
		// for.
		assertFalse(lms.shouldRenewSession(RuntimeEnvironment.getApplication()));

		// A session the LMS does not know (12) is dropped, renewed, and the call made again.
		user.setNewLmsSessionData("unknown-session", "key", "signature");
		// The returned text begins with the listing's root element only if the retried call
		// succeeded.
		assertTrue(lms.getMetadataListXml().startsWith("<UnitsMetadata"));
		assertNotEquals("unknown-session", user.getCurrentLmsSessionId());
	}

	@Test
	public void serviceBaseRetriesAQuickFailureOnce() throws Exception {
		String session = signInAsGuest().getUserData().getCurrentLmsSessionId();
		// Stopping leaves the state folder in place, so the guest's session is still known to the
		// restarted server.
		mLms.stop();
		Thread restart = new Thread(() -> {
			try {
				Thread.sleep(300);
				// The same port is needed because the address preference was written with the
				// first port when the rule started.
				mLms.start(mLms.getPort());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		restart.start();
		// The first attempt meets a closed port; the one retry, a second later, reaches the server
		// restarted after 300 ms.
		assertEquals(1, Purchase.getPurchasePlans(session, "playstore", 0).length);
		// The restart thread must finish before the server is stopped again, or it could restart
		// it during the next check.
		restart.join();

		// Down for good: the retry fails too, a second after the first failure.
		mLms.stop();
		long start = System.currentTimeMillis();
		assertThrows(IOException.class, () -> Purchase.getPurchasePlans(session, "playstore", 0));
		// At least 1000 ms elapsed shows the wait before the single retry.
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}
}
