package com.google.android.gms.common.api;

/** Stand-in for Play services' Api: names a service a client is built for (only LocationServices.API here). */
public final class Api {
}
