/*
 * Builds a minimal Result XML for a code and checks, code by code, whether each response
 * constructor keeps it as ResultCode or throws; a thrown exception must carry the code as its LMS
 * error code and the SystemError text as its message.
 */
package com.velbetec.lms.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Which LMS result codes each response accepts, and what a refusal carries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LmsResponseRulesTest {

	private static String result(int code) {
		// The SystemError text names the code, e.g. 104 gives "why 104", so each refusal's message
		// is distinct.
		return "<Result><ResultCode>" + code + "</ResultCode><SystemError>why " + code + "</SystemError></Result>";
	}

	private static void assertRefused(int code, ThrowingRunnable parse) {
		// assertThrows fails unless this exception type, or a subclass, is thrown.
		FailedLmsServiceCallException e = assertThrows(FailedLmsServiceCallException.class, parse);
		assertEquals(code, e.getLmsErrorCode());
		assertEquals("why " + code, e.getMessage());
	}

	@Test
	public void eachResponseAcceptsOnlyItsOwnCodes() throws Exception {
		assertEquals(0, new LmsResponseBase.BasicResponse(result(0)).ResultCode);
		// The lambda defers construction so assertThrows catches the exception.
		assertRefused(104, () -> new LmsResponseBase.BasicResponse(result(104)));

		assertEquals(3, new Authentication.AuthenticationResponse(result(3)).ResultCode);
		assertEquals(20, new Authentication.AuthenticationResponse(result(20)).ResultCode);
		assertRefused(2, () -> new Authentication.AuthenticationResponse(result(2)));

		assertEquals(1, new Credentials.CredentialsResponse(result(1)).ResultCode);
		assertRefused(4, () -> new Credentials.CredentialsResponse(result(4)));
		assertRefused(10001, () -> new Credentials.CredentialsResponse(result(10001)));

		assertEquals(3, new Licensing.LicenseDataResponse(result(3)).ResultCode);
		assertRefused(12, () -> new Licensing.LicenseDataResponse(result(12)));
	}

	@Test
	public void aResponseWithoutResultCodeIsAGeneralError() {
		// With no ResultCode element the code falls back to ERROR_General, while SystemError still
		// becomes the message.
		FailedLmsServiceCallException e = assertThrows(FailedLmsServiceCallException.class,
				() -> new LmsResponseBase.BasicResponse("<Result><SystemError>down</SystemError></Result>"));
		assertEquals(LmsErrorCodes.ERROR_General, e.getLmsErrorCode());
		assertEquals("down", e.getMessage());
	}
}
