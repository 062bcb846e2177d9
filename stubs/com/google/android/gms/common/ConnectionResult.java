package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult: the outcome of a connection; the stand-in always connects. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
