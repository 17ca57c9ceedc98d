// Stand-in for Google Play services' ConnectionResult: the result code constant the app checks.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
