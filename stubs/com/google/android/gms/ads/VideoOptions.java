package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's VideoOptions: a blank ad has no video, so the options change nothing. */
public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
