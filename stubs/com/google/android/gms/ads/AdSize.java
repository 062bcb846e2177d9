package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's AdSize: a banner size in dp, kept as given. */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
