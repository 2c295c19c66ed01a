/*
 * Forwards each SpLog line to the matching Android Log call with its tag and formatted message.
 */
package com.velbetec.common;

import android.util.Log;

public class AndroidSpLogger implements SpLog.SpLogger {

	@Override
	public void doLog(SpLog.LogLine logLine) {
		switch (logLine.Level) {
		case Verbose:
			Log.v(logLine.TAG, logLine.Message);
			break;
		case Debug:
			Log.d(logLine.TAG, logLine.Message);
			break;
		case Info:
			Log.i(logLine.TAG, logLine.Message);
			break;
		case Warning:
			Log.w(logLine.TAG, logLine.Message);
			break;
		case Error:
			Log.e(logLine.TAG, logLine.Message);
			break;
		// Reached only by a LogLevel constant without a case above, and it throws rather than
		// dropping the line.
		default:
			throw new RuntimeException("Unknown log level!!!! Level:" + logLine.Level);
		}
	}
}
