/*
 * Static logging front end that filters each call by a level threshold and formats it into a
 * LogLine. It keeps the line in a bounded queue of recent lines and hands it to the SpLogger given
 * to setImplementation. Until an implementation is set, lines are dropped and not stored. Public
 * entry points share the class lock, so storing and the callback run one call at a time.
 */
package com.velbetec.common;

import java.util.LinkedList;
import java.util.Queue;

public class SpLog {
	public enum LogLevel{
		Verbose,
		Debug,
		Info,
		Warning,
		Error,
	}
	
	public static class LogLine{
		/** milliseconds after epoch
		 *
		 */
		public final long Time;
		public final LogLevel Level;
		public final String Message;
		public final String TAG;
		
		LogLine(LogLevel level, String tag, String message, Object... objects){
			Level = level;
			Time = System.currentTimeMillis();
			TAG = (tag == null? "(NULL)" : tag);
			// Formats only when arguments are given, so a message containing % with no arguments
			// is kept as written; a null message with no arguments becomes "(NULL)".
			message = objects!=null && objects.length > 0 ? String.format(message, objects) : message;
			Message = (message == null ? "(NULL)" : message);
		}
	}
	
	public interface SpLogger{
		void doLog(LogLine logLine);
	}
	
	private static SpLogger msLogger = null;
	/**
	 * Threshold kept as an ordinal, and lines whose level ordinal is below it are dropped; the
	 * default Verbose passes every level.
	 */
	private static int msLogLevelOrdinal = LogLevel.Verbose.ordinal();
	private static int msMaxLogLines = 1000;
	public static synchronized void setImplementation(SpLogger spLogger){
		msLogger = spLogger;
	}
	public static synchronized void setLogLevel(LogLevel logLevel){
		msLogLevelOrdinal = logLevel.ordinal();
	}
	public static synchronized void setMaxStoredLogLines(int maxLogLines){
		msMaxLogLines  = maxLogLines;
	}
	private static final Queue<LogLine> msLastLines = new LinkedList<SpLog.LogLine>();
	
	public static synchronized LogLine[] getLatestLogLines(){
		return msLastLines.toArray(new LogLine[] {});
	}
	
	/**
	 * Is the given level at log level and above.
	 * @param level level to check
	 * @return  is the given level at log level and above.
	 */
	public static boolean isAtLogLevel(LogLevel level){
		// Reads the threshold without the class lock; e.g. after setLogLevel(Warning), Info
		// returns false and Error returns true.
		return level.ordinal() >= msLogLevelOrdinal;
	}
	
	private static void doLog(LogLevel level, String TAG, String message, Throwable ex, Object... objects){
		if (msLogger == null || level.ordinal() < msLogLevelOrdinal){
			return;
		}
		
		// The exception goes out first as its own Error line with the stack trace, so one call
		// with a Throwable produces two lines.
		if (ex!=null){
			exception(TAG, ex);
		}
		
		LogLine line = new LogLine(level, TAG, message, objects);
		
		//Log locally.
		msLastLines.add(line);
		// Trims from the head after each add: with the default 1000, the 1001st line evicts the
		// first, and a limit of 0 or less leaves the queue empty.
		while (msLastLines.size() > msMaxLogLines){
			msLastLines.poll();
		}
		
		// Runs while the SpLog class lock is held, so a slow SpLogger delays every other logging
		// thread.
		msLogger.doLog(line);
	}
	
	/**
	 * Each variant only picks the level and passes through, and the overloads without a Throwable
	 * pass null, so no exception line is written.
	 */
	public static synchronized void v(String TAG, String message, Throwable ex, Object... objects){
		doLog(LogLevel.Verbose, TAG, message, ex, objects);
	}


	public static synchronized void v(String TAG, String message, Object... objects){
		doLog(LogLevel.Verbose, TAG, message, null, objects);
	}
	
	public static synchronized void d(String TAG, String message, Throwable ex, Object... objects){
		doLog(LogLevel.Debug, TAG, message, ex, objects);
	}

	
	public static synchronized void d(String TAG, String message, Object... objects){
		doLog(LogLevel.Debug, TAG, message, null, objects);
	}
	

	public static synchronized void i(String TAG, String message, Throwable ex, Object... objects){
		doLog(LogLevel.Info, TAG, message, ex, objects);
	}

	
	public static synchronized void i(String TAG, String message, Object... objects){
		doLog(LogLevel.Info, TAG, message, null, objects);
	}
	
	public static synchronized void w(String TAG, String message, Throwable ex, Object... objects){
		doLog(LogLevel.Warning, TAG, message, ex, objects);
	}

	
	public static synchronized void w(String TAG, String message, Object... objects){
		doLog(LogLevel.Warning, TAG, message, null, objects);
	}
	
	public static synchronized void e(String TAG, String message, Throwable ex, Object... objects){
		doLog(LogLevel.Error, TAG, message, ex, objects);
	}

	
	public static synchronized void e(String TAG, String message, Object... objects){
		doLog(LogLevel.Error, TAG, message, null, objects);
	}
	
	public static synchronized void exception(String TAG, Throwable ex){
        // Passes null as the Throwable, so the nested doLog does not call exception again; the
        // lock is reentrant, so calling it from doLog does not deadlock.
        doLog(LogLevel.Error, TAG, "Exception '%s' with message '%s'. Stack trace:\n%s\n*****************", null, ex.getClass().getName(), ex.getMessage(), getStackTrace(ex.getStackTrace()));
	}
	

	private static String getStackTrace(StackTraceElement[] stackTrace) {
		StringBuilder sb = new StringBuilder();
		if (stackTrace!=null){
			for (StackTraceElement e : stackTrace) {
				sb.append('\t');
				sb.append(e.toString());
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	
	/**
	 * @return whether the logger implementation is NULL.
	 * If this is true and this logger is used, a line will be misssed!!!
	 */
	public static boolean isNull(){
		return msLogger == null;
	}
}
