/*
 * Keeps the state that the whole process shares: one PrefStore built when the process starts, the
 * camera settings that the screens read and write, and a few flags used when moving between
 * screens. onCreate runs before any screen, so prefs and the night mode are ready by the time an
 * activity reads them. Purchase state comes only from flags in prefs, which anyFlagSet reads, and
 * startCameraActivity is how the camera screen is brought back.
 */
package com.tallavia.SilentCamera;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Holds the prefs and the camera settings that the screens share. The settings fields, named
 * after their prefs keys, are filled by CameraActivity.loadSettings and written back by
 * saveSettings; each starts at the default loadSettings uses.
 */
public class App extends Application {
    static final String TAG = "App";

    public PrefStore prefs;

    int cameraId = 0;
    int shootingMode = 0;
    int flashMode = 0;
    boolean autoFocus = true;
    boolean macroFocus = false;
    int burstCount = 5;
    int burstTime = 100;
    int timerCount = 5;
    int sceneMode = 0;
    int whiteBalance = 0;
    int colorEffect = 0;
    int guideMode = 0;
    boolean touchShutter = false;
    boolean vibration = false;
    boolean geoTag = false;
    boolean mirror = false;
    int volumeKey = 0;
    int aspect = 0;
    int notification = 1;
    /**
     * Null until a folder is loaded or chosen. CameraPreview.saveShot treats null, or a folder
     * that no longer exists, as a reason to switch to its default folder and store that one.
     */
    String path;

    boolean launchingCamera = false;
    boolean returnToViewer = false;
    int lastAdState = 0;
    /**
     * Both ad requests are built once per process, when App is created.
     */
    PublisherAdRequest publisherAdRequest = new PublisherAdRequest.Builder().build();
    AdRequest adRequest = new AdRequest.Builder().build();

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

    /**
     * Returns true at the first key that holds true. An empty array, or keys never written (read
     * with the default false), give false.
     */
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
