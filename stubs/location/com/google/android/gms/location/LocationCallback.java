/*
 * Stand-in for Google Play services' LocationCallback: receives the updates that
 * FusedLocationProviderClient hands on from the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.location.LocationListener;

public abstract class LocationCallback
{
    /** The platform listener that hands this callback its updates, once they are requested. */
    LocationListener listener;

    public void onLocationResult(LocationResult locationResult) {}
}
