/*
 * Checks the states that RecognizerChannelProvider's shared channel reaches when it reconnects,
 * with a guest signed in to a local LmsServer before each test. connect recreates the connections
 * and waits up to 15 s for a state. While no recognizer runs, the result is NetworkError, and once
 * a RecognizerServer starts, the same channel reaches Connected. An empty SIP key in the stored
 * LMS session gets the INVITE refused, which is reported as NoLicenseError. tearDown releases the
 * channel before stopping the recognizer, so a later test starts from a new channel.
 */
package com.velbetec.speechtrainer.recognizer;

import static org.junit.Assert.assertEquals;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.lms.LmsStandInRule;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider.RecognizerChannelState;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.velbetec.stubs.recognizer.RecognizerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The recognizer channel's states for a signed-in guest: an unreachable recognizer is a network
 * error until it is reached again; a SIP refusal (4xx) is no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizerChannelTest {
	@Rule
	public final LmsStandInRule mLms = new LmsStandInRule();
	private RecognizerServer mRecognizer;

	@Before
	public void signIn() throws Exception {
		LmsConnector lms = TrainerApplication.getLmsConnector();
		String device = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		// A guest signs in with the device id as both name and password, which gives the session
		// whose key and signature the SIP INVITE carries.
		lms.registerNewUser(device, device, "", true);
		lms.authenticateForLmsSessionId();
	}

	@After
	public void tearDown() {
		RecognizerChannelProvider.releaseChannel();
		if (mRecognizer != null) {
			mRecognizer.stop();
		}
	}

	@Test
	public void unreachableRecognizerIsANetworkErrorUntilReconnected() throws Exception {
		// No RecognizerServer is running yet.
		assertEquals(RecognizerChannelState.NetworkError, connect());
		mRecognizer = new RecognizerServer();
		mRecognizer.start();
		assertEquals(RecognizerChannelState.Connected, connect());
	}

	/** The recognizer refuses (403) an INVITE whose key the LMS session lacks. */
	@Test
	public void sipRefusalIsNoLicence() throws Exception {
		mRecognizer = new RecognizerServer();
		mRecognizer.start();
		UserDataManager user = TrainerApplication.getLmsConnector().getUserData();
		// Only the key is replaced, with an empty string; the session id and signature stay as the
		// LMS gave them.
		user.setNewLmsSessionData(user.getCurrentLmsSessionId(), "", user.getSipAuthenticationSig());
		assertEquals(RecognizerChannelState.NoLicenseError, connect());
	}

	/** As the dialog screens connect. */
	private static RecognizerChannelState connect() {
		// Recreating first makes each call start a new connection attempt instead of returning the
		// previous state.
		RecognizerChannelProvider.getChannel().recreateConnections();
		return RecognizerChannelProvider.getChannel().waitForConnection(15 * 1000);
	}
}
