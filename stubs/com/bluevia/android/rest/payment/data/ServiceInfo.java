/*
 * Stand-in for the BlueVia SDK's description of the service a charge pays for (its id and name),
 * handed to the payment client when the request token is asked for.
 */
package com.bluevia.android.rest.payment.data;

public class ServiceInfo {

	public ServiceInfo(String serviceId, String serviceName) {
	}
}
