/*
 * Exercises LmsConnector and the LMS service classes against a local LmsServer, which
 * LmsStandInRule starts with empty state for each test and points the app's LMS address preference
 * at. The first test registers an account with an email name and checks the username and session
 * id that UserDataManager then holds. The second test signs in a device as a guest, uses the
 * session id for a feedback call, and reads the purchase plans through the branding. Calls go in a
 * set order: registerNewUser stores the credentials, and ensureAuthenticatedForLmsSessionId then
 * obtains the session id that later service calls take.
 */
package com.velbetec.speechtrainer.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Feedback;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.speechtrainer.TrainerApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The LMS calls of the sign-in, shop and support screens, through the app's LmsConnector,
 * against the LMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LmsConnectorTest {
	/**
	 * Each test gets its own server state folder, so a name registered in one test is unknown in
	 * the next.
	 */
	@Rule
	public final LmsStandInRule mLms = new LmsStandInRule();

	@Test
	public void emailSignInRegistersThenSignsIn() throws Exception {
		LmsConnector lms = TrainerApplication.getLmsConnector();
		// Result code 0 comes back for a name this server has not seen; the last argument is false
		// here, where the guest sign-ins pass true.
		assertEquals(0, lms.registerNewUser("ann@example.com", "password1", "ann@example.com", false).ResultCode);
		assertEquals("ann@example.com", lms.getUserData().getUsername());
		// Authentication only works after registering; the boolean reports whether a session id
		// was obtained.
		assertTrue(lms.ensureAuthenticatedForLmsSessionId());
		assertFalse(TextUtils.isEmpty(lms.getUserData().getCurrentLmsSessionId()));

		// The same credentials again sign in (1); another password for the name is refused (4).
		assertEquals(1, lms.registerNewUser("ann@example.com", "password1", "ann@example.com", false).ResultCode);
		// A refused password comes back as a thrown FailedLmsServiceCallException rather than as a
		// ResultCode, and getLmsErrorCode carries the reason.
		FailedLmsServiceCallException e = assertThrows(FailedLmsServiceCallException.class,
				() -> lms.registerNewUser("ann@example.com", "password9", "ann@example.com", false));
		assertEquals(4, e.getLmsErrorCode());
	}

	@Test
	public void feedbackAndTheShopPlans() throws Exception {
		LmsConnector lms = TrainerApplication.getLmsConnector();
		// A guest registers with one device name as both name and password, an empty email and
		// true.
		lms.registerNewUser("device-2", "device-2", "", true);
		lms.ensureAuthenticatedForLmsSessionId();
		String session = lms.getUserData().getCurrentLmsSessionId();
		// feedback takes the session id as its first argument, so it depends on the sign-in above.
		assertEquals(0, Feedback.feedback(session, "support@example.com", "Hello", "It works.").ResultCode);

		// The plan list is read through the branding with the application context; from the
		// server's data folder it holds one plan, id 1, with category 2.
		PurchasePlan[] plans = TrainerApplication.getBranding().getPurchasePlans(RuntimeEnvironment.getApplication());
		assertEquals(1, plans.length);
		assertEquals(1, plans[0].PlanId);
		assertTrue(plans[0].hasCategory(2));
	}
}
