/*
 * Stand-in for Google Play services' LocationRequest: keeps the interval that
 * FusedLocationProviderClient asks the platform's LocationManager for.
 */
package com.google.android.gms.location;

public class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    // The platform's LocationManager takes neither a priority nor a fastest interval.
    public LocationRequest setPriority(int priority)
    {
        return this;
    }

    public LocationRequest setInterval(long millis)
    {
        // Keeps a negative interval, where Play services throws.
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        return this;
    }

    long getInterval()
    {
        return interval;
    }
}
