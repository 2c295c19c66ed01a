package org.welmemex.flowengine.enums;

/**
 * The type an extra value is put on an intent with.
 */
public enum ExtraType {
	INT, LONG, DOUBLE, STRING, BOOLEAN
}
