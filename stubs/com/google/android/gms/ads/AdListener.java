package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's AdListener: told when an ad view's load ends with a (blank) ad. */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
