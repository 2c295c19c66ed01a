/*
 * Stand-in for the BlueVia SDK's description of what is paid for.
 */
package com.bluevia.android.rest.payment.data;

public class ServiceInfo {
	private final String mServiceId;
	private final String mServiceName;

	public ServiceInfo(String serviceId, String serviceName) {
		mServiceId = serviceId;
		mServiceName = serviceName;
	}

	public String getServiceId() {
		return mServiceId;
	}
}
