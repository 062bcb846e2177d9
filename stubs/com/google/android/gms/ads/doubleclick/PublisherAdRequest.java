package com.google.android.gms.ads.doubleclick;

/** Stand-in for the Mobile Ads SDK's PublisherAdRequest: an empty request; there is no network to send it to. */
public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
