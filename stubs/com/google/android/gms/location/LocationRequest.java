package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest: keeps the interval; the stand-in always asks the
 * GPS provider, so the priority changes nothing.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * The interval stays zero until setInterval is called, while the real request starts at one
     * hour.
     */
    long interval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
