/*
 * Stand-in for the Facebook SDK 3.x GraphUser: the signed-in user as the stand-in Request
 * reports it.
 */
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();

	String getFirstName();
}
