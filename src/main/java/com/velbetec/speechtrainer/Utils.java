package com.velbetec.speechtrainer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velbetec.common.SpLog;

public class Utils {

	/**
	 * True when the active network is a connected WiFi network.
	 */
	public static boolean isOnWifiNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static class GeneralUtils {

		/**
		 * True when value is one of the items of the integer-array resource arrayResId.
		 */
		public static boolean isInIntArray(Context context, int value, int arrayResId) {
			for (int item : context.getResources().getIntArray(arrayResId)) {
				if (item == value) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Counts out-of-memory retries: each one runs the GC and waits a little, up to MAX_TRIES
	 * after a reset.
	 */
	public static class GCUtils {

		private static final int MAX_TRIES = 3;
		private static final long WAIT_MS = 100;
		private static GCUtils msInstance;
		private int mTries;

		public static synchronized GCUtils getInstance() {
			if (msInstance == null) {
				msInstance = new GCUtils();
			}
			return msInstance;
		}

		public synchronized void reset() {
			mTries = 0;
		}

		/**
		 * Returns false once the tries are used up, so the caller stops retrying.
		 */
		public synchronized boolean tryGCOrWait(String tag, OutOfMemoryError e) {
			if (mTries >= MAX_TRIES) {
				SpLog.e(tag, "Out of memory, giving up after " + mTries + " tries", e);
				return false;
			}
			mTries++;
			SpLog.w(tag, "Out of memory, running the GC (try " + mTries + ")");
			System.gc();
			try {
				Thread.sleep(WAIT_MS);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
			return true;
		}
	}
}
