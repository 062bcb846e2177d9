package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the Mobile Ads SDK's PublisherAdView (a banner): no network, a load gives a blank
 * ad, so the view stays empty, and reports it to the listener later on the main thread.
 */
public class PublisherAdView extends FrameLayout {
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * This loads even when no ad unit id or sizes were set, while the real view throws an
     * IllegalStateException.
     */
    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A view destroyed before the report comes tells nobody.
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        adListener = null;
    }

    public void pause() {
    }

    public void resume() {
    }
}
