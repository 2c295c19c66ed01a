/*
 * Builds one request from a URL, a method and name-value pairs; execute then encodes the pairs
 * once and sends them in the query string, the body or both, depending on the method. The
 * connection is opened, written, read in full into an HttpResponse and disconnected within the
 * single execute call, so the returned response stays usable after the socket is gone.
 */
package com.velbetec.common.http;

import com.velbetec.common.SpLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One HTTP call over HttpURLConnection. GET sends the parameters in the query string, POST as a
 * UTF-8 form body, PUT in both. Redirects are not followed, so a 302 and its Location reach the
 * caller.
 */
public class HttpRequest {
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

	public static enum RequestMethod {
		GET, POST, PUT
	}

	private final String mUrl;
	private final RequestMethod mMethod;
	/**
	 * Pairs keep the order they were added in, and a name added twice is sent twice.
	 */
	private final ArrayList<String[]> mParams = new ArrayList<String[]>();
	private String mTag = "SP_HTTP";
	private String mUserAgent = null;
	private String mContentType = FORM_CONTENT_TYPE;

	public HttpRequest(String url, RequestMethod method) {
		mUrl = url;
		mMethod = method;
	}

	/**
	 * A null value is left out; an empty value is sent.
	 */
	public HttpRequest addParam(String name, String value) {
		if (value != null) {
			mParams.add(new String[] { name, value });
		}
		return this;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/**
	 * Read only for POST and PUT, where it becomes the Content-Type header; GET requests send no
	 * body.
	 */
	public void setRequestMethodPropertyValue(String contentType) {
		mContentType = contentType;
	}

	private String encodeParams() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : mParams) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}

	public HttpResponse execute() throws IOException {
		final String params = encodeParams();
		String url = mUrl;
		if (mMethod != RequestMethod.POST && params.length() > 0) {
			url += (url.indexOf('?') >= 0 ? "&" : "?") + params;
		}
		SpLog.d(mTag, "%s %s", mMethod.name(), url);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setInstanceFollowRedirects(false);
			// Ten seconds to connect and fifteen per read; going past either surfaces as an
			// IOException from execute.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod(mMethod.name());
			if (mUserAgent != null) {
				connection.setRequestProperty("User-Agent", mUserAgent);
			}
			if (mMethod != RequestMethod.GET) {
				final byte[] body = params.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", mContentType);
				// The exact byte length is known in advance, so the body is streamed without
				// buffering; a POST with no parameters sends a zero-length body.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// HttpResponse reads the whole body here, which has to happen before the disconnect in
			// the finally block.
			HttpResponse response = new HttpResponse(connection);
			SpLog.v(mTag, "HTTP %d: %s", response.getResponseCode(), response.getResponseContent());
			return response;
		} finally {
			connection.disconnect();
		}
	}
}
