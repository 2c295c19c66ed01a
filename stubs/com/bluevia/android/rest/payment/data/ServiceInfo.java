/*
 * Stand-in for the BlueVia SDK's description of what is paid for. The payment stand-in refuses
 * every charge, so nothing reads it.
 */
package com.bluevia.android.rest.payment.data;

public class ServiceInfo {

	public ServiceInfo(String serviceId, String serviceName) {
	}
}
