/*
 * Stand-in for the Facebook SDK 3.x SessionState (sign-in): the states the stand-in Session
 * passes through.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
