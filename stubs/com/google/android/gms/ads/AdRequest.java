package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's AdRequest: an empty request; there is no network to send it to. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
