package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' FusedLocationProviderApi: updates are asked of the platform's
 * LocationManager (GPS provider) and each Location is forwarded to the listener while the client
 * stays connected; the first fix after a disconnect ends the platform request instead.
 */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        // The client is not checked for a connection here, while the real API throws an
        // IllegalStateException when the client is not connected.
        final LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // As in the real API, a listener already registered has its request replaced.
        android.location.LocationListener previous = forwarders.remove(listener);
        if (previous != null) manager.removeUpdates(previous);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                    forwarders.remove(listener, this);
                }
            }
        };
        forwarders.put(listener, forwarder);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, forwarder);
    }
}
