// Stand-in for Google Play services (com.google.android.gms.common): this machine has no Play
// services device app, so availability is reported locally.
package com.google.android.gms.common;

/** Result codes of a Play services availability check. */
public final class ConnectionResult {

    /** Play services are available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
