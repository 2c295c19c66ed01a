/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. Play services are not served; the
 * stand-ins of this folder (GCM, ads) take their place, so they answer available and the push
 * and ads paths run.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
