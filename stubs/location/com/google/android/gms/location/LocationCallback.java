/*
 * Stand-in for Google Play services' LocationCallback: receives the updates that
 * FusedLocationProviderClient hands on from the platform's LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback
{
    public void onLocationResult(LocationResult locationResult) {}
}
