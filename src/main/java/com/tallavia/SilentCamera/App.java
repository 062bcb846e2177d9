package com.tallavia.SilentCamera;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Holds the prefs and the camera settings that the screens share. The settings fields are filled
 * by CameraActivity.loadSettings and written back by saveSettings; each starts at the default
 * loadSettings uses.
 */
public class App extends Application {
    static final String TAG = "App";

    public PrefStore prefs;

    int sessionCount = 0;// cameraID
    int interstitialCount = 0;// mode
    int rateCount = 0;// flash
    boolean rateEnabled = true;// autoFocus
    boolean interstitialShown = false;// macroFocus
    int adInterval = 5;// burstCount
    int adLimit = 100;// burstTime
    int rateThreshold = 5;// timerCount
    int rateDialogCount = 0;// sceneMode
    int purchaseCount = 0;// whiteBalance
    int tryCount = 0;// colorEffect
    int cameraCount = 0;// guideMode
    boolean firstRun = false;// touchShutter
    boolean adShown = false;// vibration
    boolean ratePrompted = false;// geoTag
    boolean purchaseShown = false;// mirror
    int permissionCount = 0;// volumeKey
    int lastPermissionState = 0;// aspect
    int displayMode = 1;// notification
    String lastAction;// path

    boolean launchingCamera = false;
    boolean updated = false;
    int lastAdState = 0;
    PublisherAdRequest adSettings = new PublisherAdRequest.Builder().build();
    AdRequest adConfig = new AdRequest.Builder().build();

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PrefStore(this);
        // The theme chosen on the settings screen, from the start of every run.
        AppCompatDelegate.setDefaultNightMode(prefs.get("nightMode", AppCompatDelegate.MODE_NIGHT_NO));
    }

    /**
     * A product flag is set only by CameraActivity's purchase check.
     */
    boolean isPurchased() {
        return anyFlagSet(PurchaseActivity.PREMIUM_FLAGS);
    }

    boolean anyFlagSet(String[] keys) {
        for (String key : keys) {
            if (prefs.get(key, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings the camera screen back as a new instance on top, closing the screens above it, so
     * it is built again with the current theme and purchase state. Clears launchingCamera, which
     * asks for exactly this.
     */
    void startCameraActivity() {
        launchingCamera = false;
        Intent intent = new Intent(this, CameraActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void logEvent(String name) {
        Log.i(TAG, "event " + name);
    }

    void logEventWithParam(String name, String key, String value) {
        Log.i(TAG, "event " + name + " " + key + "=" + value);
    }
}
