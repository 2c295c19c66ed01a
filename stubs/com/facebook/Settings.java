/*
 * Stand-in for the Facebook SDK 3.x Settings: keeps the logging behaviours turned on.
 */
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class Settings {

	private static final Set<LoggingBehavior> sLoggingBehaviors = new HashSet<LoggingBehavior>();

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		synchronized (sLoggingBehaviors) {
			sLoggingBehaviors.add(behavior);
		}
	}
}
