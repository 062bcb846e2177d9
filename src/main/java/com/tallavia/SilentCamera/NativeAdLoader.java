/*
 * Loads one native ad and shows it inside a FrameLayout found by id in an Activity. The
 * constructor reads the container's height in dp, picks a small, medium or large ad layout and the
 * ad unit to match, and builds the requests. loadAd() then starts a load. When an ad arrives, the
 * previous ad is destroyed, a fresh view is inflated, populateAdView() binds each asset to it, and
 * that view replaces whatever the container held. releaseAd() destroys the current ad and is also
 * called before each replacement.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.Qcamera.everythings.camera.R;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

class NativeAdLoader {
    private Activity activity;
    private FrameLayout adContainer;
    private com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd;
    private String adUnitId;
    private int adLayoutId;
    /**
     * Built once in initRequests and reused for every loadAd call.
     */
    com.google.android.gms.ads.AdRequest adRequest;
    com.google.android.gms.ads.doubleclick.PublisherAdRequest publisherAdRequest;
    /**
     * Sets only the requests. The activity, container, ad unit and layout stay null or zero, so
     * loadAd needs an instance made by the two-argument constructor.
     */
    NativeAdLoader(){
        initRequests();
    }
    NativeAdLoader(Context context,int container) {
        activity=(Activity)context;
        adContainer=(FrameLayout)((Activity)context).findViewById(container);
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Converts the container's pixel height to dp, so 300 px at density 2.0 gives 150 dp. A
        // non-fixed height such as match_parent is a negative constant, gives a negative dp and
        // selects the small layout.
        int adHeightDp=(int)(adContainer.getLayoutParams().height/scale);
        // Below 131 dp selects the small layout, below 256 dp the medium one, and anything taller
        // the large one.
        if(adHeightDp<131){
            adLayoutId=R.layout.ad_native_small;
            adUnitId="ca-app-pub-0000000000000000/1111111111";
        }else if(adHeightDp<256){
            adLayoutId=R.layout.ad_native_medium;
            adUnitId="ca-app-pub-0000000000000000/2222222222";
        }else{
            adLayoutId=R.layout.ad_native_large;
            adUnitId="ca-app-pub-0000000000000000/2222222222";
        }
        initRequests();
    }
    /**
     * Both requests are built with no extra options or targeting.
     */
    private void initRequests(){
        adRequest=new com.google.android.gms.ads.AdRequest.Builder().build();
        publisherAdRequest=new com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder().build();
    }
    void loadAd(){
        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(activity, adUnitId);
        builder.forUnifiedNativeAd(new com.google.android.gms.ads.formats.UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                              @Override
                              public void onUnifiedNativeAdLoaded(com.google.android.gms.ads.formats.UnifiedNativeAd ad) {
                                  // Destroys the ad currently held before keeping the new one, so
                                  // at most one loaded ad is held at a time.
                                  releaseAd();
                                  nativeAd =ad;
                                  UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater()
                                          .inflate(adLayoutId, null);
                                  populateAdView(ad, adView);
                                  // Clearing the container first ensures each load leaves exactly
                                  // one ad view in it.
                                  adContainer.removeAllViews();
                                  adContainer.addView(adView);
                              }

                          });

                  // Video assets start muted, and the AdChoices marker is placed in the top-right
                  // corner.
                  com.google.android.gms.ads.formats.NativeAdOptions adOptions = new com.google.android.gms.ads.formats.NativeAdOptions.Builder()
                          .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                          .setAdChoicesPlacement(com.google.android.gms.ads.formats.NativeAdOptions.ADCHOICES_TOP_RIGHT)
                          .build();

                  builder.withNativeAdOptions(adOptions );

                  com.google.android.gms.ads.AdLoader adLoader = builder.build();
        // Any error thrown while starting the load is discarded, so a failed start leaves the
        // container as it was.
        try {
            adLoader.loadAd(adRequest);
        }catch (Throwable ignore){}
    }
    /**
     * Destroys the held ad but leaves the field set; the load callback overwrites it right after
     * calling this.
     */
    void releaseAd(){
        if(nativeAd !=null)nativeAd.destroy();
    }
    private void populateAdView(com.google.android.gms.ads.formats.UnifiedNativeAd ad,
                                UnifiedNativeAdView adView) {
        // Select the view that will hold the media asset
        MediaView mediaView = (MediaView) adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_media);
        // Each asset view must be registered with the ad view before setNativeAd, which comes at
        // the end of this method.
        adView.setMediaView(mediaView);
        // Register the view used for each individual asset.
        adView.setHeadlineView(adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_headline));
        adView.setBodyView(adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_stars));
        adView.setStoreView(adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(com.Qcamera.everythings.camera.R.id.ad_advertiser));
        // Populate the Native Ad View

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        // Body and call-to-action become INVISIBLE and keep their space when missing; the other
        // optional assets below become GONE and collapse.
        if(ad.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }
        if(ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        }
        // A missing icon hides the icon view. Only on the small layout's ad unit is the media view
        // then made visible.
        if(ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
            if(adUnitId.equals("ca-app-pub-0000000000000000/1111111111"))
                if(mediaView!=null)mediaView.setVisibility(View.VISIBLE);
        } else {
            // On the unit shared by the medium and large layouts the icon stays hidden even when
            // the ad has one; only the small unit shows it.
            if(adUnitId.equals("ca-app-pub-0000000000000000/2222222222")){
                adView.getIconView().setVisibility(View.GONE);
            }else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        ad.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        }
        if(ad.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.getPrice());
        }
        if(ad.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(ad.getStore());
        }
        // The rating arrives as a Double and is narrowed to float for the RatingBar.
        if(ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if(ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // Registers this native ad with the populated native ad view.
        adView.setNativeAd(ad);
    }
}
