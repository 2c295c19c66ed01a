/*
 * Stand-in for the Turkcell SDK's purchase listener.
 */
package com.ttech.turkcellsdk.listener;

public interface PurchaseListener {

	void success();

	void error(String description);

	void cancel();
}
