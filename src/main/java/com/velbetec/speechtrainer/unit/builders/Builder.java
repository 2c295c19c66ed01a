/*
 * Drives a builder algorithm chosen for a unit's metadata. It repeatedly takes the next pending
 * item, fetches its text, stores the text on the item and hands the item back, then asks the
 * algorithm for the finished unit. Items whose URL has a scheme are fetched over HTTP, and those
 * without one are read as paths relative to getStoragePath. A non-2xx response or a missing file
 * stores null on the item instead of throwing, so algorithms must cope with absent results.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Builder {
		
	private static final String TAG = "SP_ST UnitBuilder";

	public static Unit builderObject(UnitMetadata unitMetadata) throws Exception {
		
		// Choose and instantiate the correct algorithm
		BuilderAlgorithm algorithm = AlgorithmsFactory.getAlgorithm(unitMetadata);
		
		// Download items
		while (algorithm.hasMoreToDownload()) {
			// Get next element to download
			ItemToDownload item = algorithm.getNextItem();

			// URI.create throws IllegalArgumentException on malformed text, and that exception
			// propagates out of builderObject.
			final URI urlToDownload = URI.create(item.getUrl());
			if (urlToDownload != null) {
				final String output;
				
				SpLog.d(TAG, "About to read item data from: " + urlToDownload);
				
				// Download item
				if (urlToDownload.getScheme() != null) {
					// Get from remote location
					output = readTextFromRemoteLocation(urlToDownload);
				} else {
					// Read from storage
					output = readTextFromStorage(unitMetadata.getStoragePath(), item.getUrl());
				}
				
				// Set download output
				item.setDownloadResult(output);
			}
			
			// Hand the item back to the algorithm
			algorithm.setItemDownloaded(item);
			
			// Report downloaded string resources
			if (item instanceof StringsDownloadItem) {
				reportResourceDownloaded(unitMetadata, (ResourceItemToDownload) item);
			}
		}
		
		// Build unit and return
		return (Unit) algorithm.buildObject();
	}

	/**
	 * Any status outside 200 to 299 returns null. The body is decoded with the platform default
	 * charset, and the client's connection manager is shut down whether the call succeeds or
	 * throws.
	 */
	public static String readTextFromRemoteLocation(URI urlToDownload) throws IOException,
			ClientProtocolException {
		final DefaultHttpClient client = new DefaultHttpClient();
		try {
			final HttpGet httpGet = new HttpGet(urlToDownload);
			final HttpResponse response = client.execute(httpGet);
			
			SpLog.v(TAG, "Got HTTP response: " + response.getStatusLine().toString());
			
			final int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				return null;
			}
			
			InputStream in = response.getEntity().getContent();
			byte[] buffer = new byte[8192];
			int bytesRead;
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				in.close();
			}
			return new String(out.toByteArray());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Resolves urlToDownload against folder. A missing file returns null; otherwise the whole file
	 * is read through UnicodeReader with UTF-8 as the given encoding.
	 */
	public static String readTextFromStorage(String folder, String urlToDownload) throws IOException {
		File sourceFile = new File(folder, urlToDownload);
		if (sourceFile.exists()) {
			FileInputStream fis = new FileInputStream(sourceFile);
			UnicodeReader fr = new UnicodeReader(fis, "UTF-8");
			StringBuilder builder = new StringBuilder();
			char[] buff = new char[1024];
			int read;
			while ((read = fr.read(buff)) > 0) {
				builder.append(buff, 0, read);
			}
			fr.close();
			return builder.toString();
		}
		return null;
	}

	private static void reportResourceDownloaded(UnitMetadata md, ResourceItemToDownload item) {
		if (item instanceof StringsDownloadItem) {
			
		} else {
			
		}
	}
}
