// Stand-in for Google Play Services common (com.google.android.gms.common.ConnectionResult):
// only the result code the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
