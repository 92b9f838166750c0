// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi:
// it hands on to the device's own android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixes come from the device's GPS or network provider, whichever suits the request's
 * priority and is enabled; they reach the listener on the main looper.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> forwarders =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (forwarders) {
            android.location.LocationListener previous = forwarders.remove(listener);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
            // The request's fastestInterval is ignored here, though Play services can deliver
            // updates that often. Fixes also arrive on the main looper whatever thread calls,
            // where Play services uses the calling thread's looper.
            locationManager.requestLocationUpdates(provider(locationManager, request.priority), request.interval,
                    request.smallestDisplacement, forwarder, Looper.getMainLooper());
            forwarders.put(listener, forwarder);
        }
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        synchronized (forwarders) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                locationManager(client).removeUpdates(forwarder);
            }
        }
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** The newer of the GPS and network providers' last known fixes, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * High accuracy prefers GPS, the other priorities the network provider; an enabled provider
     * wins over a disabled one. With neither enabled the preferred one is asked, so fixes
     * arrive once it is switched on.
     */
    private static String provider(LocationManager locationManager, int priority) {
        String preferred = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String other = LocationManager.GPS_PROVIDER.equals(preferred)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        boolean hasPreferred = locationManager.getAllProviders().contains(preferred);
        boolean hasOther = locationManager.getAllProviders().contains(other);
        if (hasPreferred && locationManager.isProviderEnabled(preferred)) {
            return preferred;
        }
        if (hasOther && locationManager.isProviderEnabled(other)) {
            return other;
        }
        return hasPreferred || !hasOther ? preferred : other;
    }
}
