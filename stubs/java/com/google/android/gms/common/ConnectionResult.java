/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (a device
 * service that can't be had here). Only the result code the app compares against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
