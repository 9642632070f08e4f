/*
 * Stand-in for Google Play services' LocationServices, which needs the Play services app on a
 * device: hands out a FusedLocationProviderClient that works on the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices
{
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
    {
        return new FusedLocationProviderClient(context);
    }
}
