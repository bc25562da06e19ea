/*
 * Stand-in for Google Play services' ConnectionResult, which no reachable registry serves: the
 * result code that says Play services are usable.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
