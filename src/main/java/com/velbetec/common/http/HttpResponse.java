package com.velbetec.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Status, headers and body (UTF-8, never null) of an answered HttpRequest.
 */
public class HttpResponse {
	private final int mResponseCode;
	private final Map<String, List<String>> mHeaders;
	private final String mContent;

	HttpResponse(HttpURLConnection connection) throws IOException {
		mResponseCode = connection.getResponseCode();
		mHeaders = connection.getHeaderFields();
		InputStream in = mResponseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				data.write(buffer, 0, read);
			}
			in.close();
		}
		mContent = data.toString("UTF-8");
	}

	public String getResponseContent() {
		return mContent;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * The values of a header, its name matched in any letter case; empty when it is absent.
	 */
	public List<String> getHeader(String name) {
		for (Map.Entry<String, List<String>> header : mHeaders.entrySet()) {
			if (name.equalsIgnoreCase(header.getKey())) {
				return header.getValue();
			}
		}
		return new ArrayList<String>();
	}
}
