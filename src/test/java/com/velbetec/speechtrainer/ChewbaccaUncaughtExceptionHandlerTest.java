/*
 * Checks the crash handler that the app installs as the default uncaught-exception handler. A
 * report exception goes through it and its cause must reach the chained handler, while the cause
 * message and report note must appear in the log file. A SQLiteException nested in the cause chain
 * must remove the app's databases. Both tests call uncaughtException directly on a new handler
 * instead of letting a thread die.
 */
package com.velbetec.speechtrainer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChewbaccaUncaughtExceptionHandlerTest {

	/**
	 * Records what the handler hands to the chained handler in the first test.
	 */
	private Throwable mChained;

	/** The app installs the handler; a crash is logged, kept for the log file, and handed on unwrapped. */
	@Test
	public void crashIsLoggedAndChained() throws Exception {
		// The application's start-up installed the handler before the test body ran.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ChewbaccaUncaughtExceptionHandler);
		Application app = RuntimeEnvironment.getApplication();
		IllegalStateException cause = new IllegalStateException("boom-cause");
		// The second argument is the next handler; this lambda records the throwable passed to it.
		new ChewbaccaUncaughtExceptionHandler(app, (t, e) -> mChained = e)
				.uncaughtException(Thread.currentThread(), new VelbeTecReportException("report-note", cause));

		// assertSame shows the handler unwraps the report exception and hands on its exact cause
		// object.
		assertSame(cause, mChained);
		// The log file path comes from the handler's static getLogcatFile.
		File log = new File(ChewbaccaUncaughtExceptionHandler.getLogcatFile().getPath());
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("boom-cause"));
		// The report's message is written with the prefix "SP Report message: ".
		assertTrue(text.contains("SP Report message: report-note"));
	}

	/** A SQLite failure anywhere in the cause chain deletes the app's databases. */
	@Test
	public void corruptDatabaseCrashDeletesDatabases() {
		Application app = RuntimeEnvironment.getApplication();
		// Mode 0 creates a private database, so databaseList reports it.
		SQLiteDatabase db = app.openOrCreateDatabase("crashtest", 0, null);
		db.close();
		assertTrue(Arrays.asList(app.databaseList()).contains("crashtest"));
		// With a null next handler the call must still return normally for the check after it to
		// run.
		new ChewbaccaUncaughtExceptionHandler(app, null)
				.uncaughtException(Thread.currentThread(), new RuntimeException(new SQLiteException("disk image is malformed")));
		assertFalse(Arrays.asList(app.databaseList()).contains("crashtest"));
	}
}
