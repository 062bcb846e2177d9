package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Play services' LocationListener: receives each fix the fused location API forwards. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
