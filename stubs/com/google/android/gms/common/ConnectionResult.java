// Stand-in for Google Play services (a host program on the device, not served as a jar): the
// result codes that GooglePlayServicesUtil answers.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
