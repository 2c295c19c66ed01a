/*
 * Runs a service call as a REST request. It joins the base URL and the method name, copies the
 * inherited parameters into a new RestClient, and executes the request with the configured method.
 * It returns the body only for 2xx statuses.
 */
package com.velbetec.lms.services.rest;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.ServiceBase;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;

/**
 * Service that performs its remote call through a RestClient.
 */
public class RestServiceImpl extends ServiceBase {
	private final RestClient.RequestMethod mRequestMethod;

	public RestServiceImpl(final String tag,
			final String url, final String method,
			final RestClient.RequestMethod reqMethod) {
		super(tag, url, method);

		mRequestMethod = reqMethod;
	}

	@Override
	protected String performRemoteServiceCall() throws IOException {
		final RestClient rest = new RestClient(getServiceUrl() + getServiceMethod());

		for (final NameValuePair parameter : getParameters()) {
			rest.AddParam(parameter.getName(), parameter.getValue());
		}

		rest.Execute(mRequestMethod);

		final String result = rest.getResponse();

		// Codes outside 200–299 fail: a 404 is logged and thrown as HttpResponseException with the
		// reason phrase, while a 204 with no entity returns null.
		if (rest.getResponseCode() < HttpStatus.SC_OK
				|| rest.getResponseCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
			SpLog.w(TAG, "Got an error code from REST server: " + rest.getResponseCode()
					+ ". Error message: " + rest.getErrorMessage());

			throw new HttpResponseException(rest.getResponseCode(), rest.getErrorMessage());
		}

		SpLog.v(TAG, "REST service result:\n" + result);

		return result;
	}
}
