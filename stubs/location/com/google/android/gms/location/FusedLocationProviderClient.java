/*
 * Stand-in for Google Play services' fused location client: the last location is the platform
 * LocationManager's newest last known one, and updates are the manager's own, delivered on the
 * given looper at the request's interval.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class FusedLocationProviderClient
{
    private final LocationManager manager;

    FusedLocationProviderClient(Context context)
    {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation()
    {
        Location newest = null;
        for (String provider : manager.getProviders(true))
        {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
            {
                newest = location;
            }
        }
        return new Task<>(newest);
    }

    /**
     * Returns nothing in this stub, unlike the Play services client, which returns a Task<Void>.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper)
    {
        // One listener per callback, so a repeated request replaces the earlier one.
        if (callback.listener == null) callback.listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location)
            {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        for (String provider : manager.getProviders(true))
        {
            manager.requestLocationUpdates(provider, request.getInterval(), 0, callback.listener, looper);
        }
    }

    public void removeLocationUpdates(LocationCallback callback)
    {
        if (callback.listener != null)
        {
            manager.removeUpdates(callback.listener);
        }
    }
}
