/*
 * Logs an uncaught throwable, assembles a crash report and then passes the throwable on to the
 * handler that was installed before this one. If the throwable is a VelbeTecReportException, its
 * message is kept and its cause is reported in its place. If any SQLiteException appears in the
 * cause chain, all of the app's private databases are deleted. The report includes the app label
 * and version, the user agent, and the stack trace of every nested cause, and it is written only
 * to SpLog. getLogcatFile is separate: it dumps SpLog's buffered lines to a file and returns that
 * file's Uri.
 */
package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velbetec.common.SpLog;
import com.velbetec.common.SpLog.LogLine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles those annoying unhandled exceptions... 
 */
public class ChewbaccaUncaughtExceptionHandler implements UncaughtExceptionHandler {

	private static final String TAG = "SP_ST CHEWBACCA";
	private static final String ASK_MEM_DUMP_FILENAME = "ask_mem_dump.hprof";

	// The OS default handler. Sometimes, we take care of the problem, but other times...
	// We want to let others take care of the problem :)
	private final UncaughtExceptionHandler mOsDefaultHandler;

	private final Context mApp;
	
	public ChewbaccaUncaughtExceptionHandler(Context app, UncaughtExceptionHandler prevHandler) {
		mApp = app;
		mOsDefaultHandler = prevHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String reportMessage = null;
		
		if (ex instanceof VelbeTecReportException) {
			reportMessage = ((VelbeTecReportException)ex).getMessage();
			SpLog.e(TAG, "Got VelbeTec Report exception. Message: " + reportMessage);;
			// From here on ex is the wrapped cause, so the report, the database check and the
			// forwarded handler all see the cause rather than the wrapper.
			ex = ((VelbeTecReportException)ex).getCause();
		}
		SpLog.e(TAG, "Caught an unhandled exception!!! ");
		SpLog.exception(TAG, ex);
		String appName = mApp.getText(R.string.app_name).toString();
		// If the package lookup fails, appName stays as the bare label with no version suffix.
		try {
			PackageInfo pinfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
			appName += " v" + pinfo.versionName + " release " + pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// For example, a RuntimeException whose cause is an SQLiteException also wipes every
		// database.
		if (isCorruptedSql(ex)) {
			Log.i(TAG, "A corrupted database was detected!! Deleting all private databases");
			for (String db: mApp.databaseList()) {
				Log.i(TAG, "Deleting DB: " + db);
				mApp.deleteDatabase(db);
			}
		}
		
		String logBodyText = "Hi. It seems that we have crashed.... Here are some details:\n" + "****** GMT Time: "
				+ new Date().toGMTString() + "\n" + "****** Application name: "
				+ appName + "\n" + 
				"****** User agent: " + TrainerApplication.getApplicationDetails().getClientUserAgent() + "\n" + 
				"******************************\n" +
				"****** Exception type: " + ex.getClass().getName() + "\n"
				+ "****** Exception message: " + ex.getMessage() + "\n"
				+ "****** Trace trace:\n" + getStackTrace(ex) + "\n"
				+ "******************************";
		// Added only when the crash came wrapped in a VelbeTecReportException with a non-empty
		// message.
		if(!TextUtils.isEmpty(reportMessage)) {
			logBodyText += "\n****** SP Report message: " + reportMessage;
		}

		SpLog.e(TAG, "About to send a bug report:\n" + logBodyText);
		// Forwarding comes last, so logging and any database deletion finish first. With no
		// previous handler, the method simply returns.
		if (mOsDefaultHandler != null) {
			SpLog.i(TAG, "Sending the exception to OS exception handler...");
			mOsDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Recurses through getCause() until a SQLiteException is found or the chain ends in null.
	 */
	private boolean isCorruptedSql(Throwable ex) {
		return (ex == null) ? false : (ex instanceof SQLiteException ? true : isCorruptedSql(ex.getCause()));
	}


	public static Uri getLogcatFile() {
		LogLine [] log = SpLog.getLatestLogLines();
		FileWriter writer = null;
		try {
			// FileWriter without append replaces the previous log file on each call.
			File file = new File(TrainerApplication.getConfig().getStoragePath(), "SP_LOG_FILE.log");
			writer = new FileWriter(file);

			writer.write("Log has "+log.length+" lines.\n");
			writer.write("Will use this date/time format: YEAR/MONTH/DAY 24HOUR:MINUTES:SECCONDS.MILLISECONDS:\n");

			// A single S prints milliseconds without padding, so 5 ms shows as ".5" rather than
			// ".005".
			SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.S");
			for(LogLine line : log) {
				writer.write(line.Level.toString());
				writer.write(" @ ");
				Date d = new Date(line.Time);
				writer.write(dateFormat.format(d));
				writer.write("#");
				writer.write(line.TAG);
				writer.write("#");
				writer.write(line.Message);
				writer.write("\n");
			}
			writer.close();
			// Clearing the reference stops the finally block from closing the writer a second
			// time. Any IOException falls through to return null instead of a Uri.
			writer = null;
			return Uri.fromFile(file);
		}
		catch(IOException e1) {
			e1.printStackTrace();
		}
		finally {
			try {
				if(writer != null) {
					writer.close();
				}
			}
			catch(IOException e2)
			{
				// Nothing much here...
			}
		}
		return null;
	}

	/**
	 * Each frame is tab-indented on its own line. The cause's trace is built recursively and
	 * appended after its class and message, so a chain nests one block per cause.
	 */
	private String getStackTrace(Throwable ex) {
		StackTraceElement[] trace = ex.getStackTrace();
		final StringBuilder builder = new StringBuilder();
		for (StackTraceElement ste : trace)
		{
			builder.append('\t');
			builder.append(ste.toString());
			builder.append('\n');
		}
		if (ex.getCause() == null) {
			return builder.toString();
		} else {
			Throwable cause = ex.getCause();
			String causeDetails = getStackTrace(cause);
			builder.append("*** Cause: " + cause.getClass().getName());
			builder.append('\n');
			builder.append("** Message: " + cause.getMessage());
			builder.append('\n');
			builder.append("** Stack track: " + causeDetails);
			builder.append('\n');
			return builder.toString();
		}
	}
	
	/**
	 * Reports the runtime's total, free and maximum heap sizes in bytes, one per line.
	 */
	private String getMemory() {
		String mem =	"Total: " + Runtime.getRuntime().totalMemory() + "\n" +
		"Free: " + Runtime.getRuntime().freeMemory() + "\n" +
		"Max: " + Runtime.getRuntime().maxMemory() + "\n";
		return mem;
	}

}
