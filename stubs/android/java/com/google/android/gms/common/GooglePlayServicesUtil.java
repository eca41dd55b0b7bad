// Stand-in for Google Play services (com.google.android.gms.common): this machine has no Play
// services device app, so availability is reported locally.
package com.google.android.gms.common;

import android.content.Context;

/** Play services availability checks. */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Always ConnectionResult.SUCCESS: the stand-ins play the part of the device app. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // The library can also return failure codes such as SERVICE_MISSING.
        return ConnectionResult.SUCCESS;
    }
}
