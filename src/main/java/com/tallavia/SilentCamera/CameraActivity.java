/*
 * Runs the main camera screen. It opens a legacy android.hardware.Camera, hands it to a
 * CameraPreview that serves as the content view, lays the control overlay on top, and maps each
 * control to camera parameters. The chosen values are kept in the shared App object and persisted
 * through PrefStore. The lifecycle order matters: onCreate builds views and listeners, onStart
 * loads settings into app, onResume opens the camera and registers sensors and billing, the first
 * window focus after each resume redraws the whole UI, and onPause saves settings back.
 * Accelerometer and magnetometer readings drive both a spirit-level overlay and the rotation of
 * the control icons. Side paths handle banner ads, fused-location geotagging, purchase checks,
 * intents from notifications, shortcuts and capture requests, and the volume and camera keys.
 */
package com.tallavia.SilentCamera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.Qcamera.everythings.camera.R;
import com.crashlytics.android.beta.LanguageActivity;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements SensorEventListener itself, so onResume registers this activity for both sensors and
 * onPause unregisters it. Most state lives in package-private fields shared between the dialogs,
 * the gesture handlers and the lifecycle methods, and camera settings live on app rather than
 * here.
 */
public class CameraActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Full-screen preview used as the content view. Several methods read and write its public
     * fields directly (captureMode, captureState, countDownTimer, timer fields, focusStarted,
     * screenAreaHeight) rather than calling methods on it.
     */
    private CameraPreview cameraPreview;
    ImageButton shutterButton;
    ImageButton flashButton;
    ImageButton modeButton;
    ImageButton switchButton;
    ImageButton whiteBalanceButton;
    ImageButton focusButton;
    ImageButton effectButton;
    ImageButton sceneButton;
    ImageButton guideButton;
    ImageButton viewerButton;
    TextView newLabelView;
    ImageButton settingsButton;
    ImageView guideView;
    ImageView focusAreaView;
    SeekBar zoomSeekBar;
    SeekBar exposureSeekBar;
    TextView counterView;
    Vibrator vibrator;
    ImageView levelRollView;
    ImageView levelBaseView;
    ImageView levelPitchView;
    /**
     * Full length in pixels of the pitch line in the level overlay, set in onCreate to 34 dp; at
     * density 3.0 that is 102 px.
     */
    int levelSize;
    /**
     * Burst or timer shot counter; in this class only resetCapture touches it, setting it back to
     * 0.
     */
    int shotCounter = 0;
    FrameLayout settingsFrame;

    SensorManager sensorManager;
    /**
     * Orientation picked by rotateControls from roll: 0, 180, -90 or 90. rotateViewerButton reads
     * it to turn the viewer button on older platforms.
     */
    int rotationDegrees = 0;
    /**
     * Scratch buffers reused on every sensor event by getRotationMatrix, remapCoordinateSystem and
     * getOrientation. gravityValues and magneticValues are replaced by clones of each event's
     * values.
     */
    float[] rotationMatrix = new float[9];
    float[] remappedMatrix = new float[9];
    float[] gravityValues = new float[3];
    float[] magneticValues = new float[3];
    float[] orientationAngles = new float[3];
    /**
     * Whole degrees computed in onSensorChanged. Roll is corrected for display rotation and
     * wrapped into -180..180 before updateLevel and rotateControls read it.
     */
    int pitch = 0;
    int roll = 0;

    /**
     * Number of cameras reported by the platform, read once in onCreate and used by the switch
     * button to cycle ids.
     */
    int cameraCount;
    /**
     * The single open camera. It is null until onResume opens it and stays null after a failed
     * open in the switch handler; most uses sit inside try blocks that drop the resulting
     * exception.
     */
    Camera camera;
    /**
     * Zoom step in 0..getMaxZoom(), shared by the pinch gesture, the volume keys and the zoom bar.
     * exposureIndex likewise holds the compensation index in min..max, shared by the volume keys
     * and the exposure bar.
     */
    int zoomIndex = 0;
    int exposureIndex = 0;
    /**
     * Physical display size including system bars, or 0 below API 17. layoutAspectMask falls back
     * to the usable display size when either is 0.
     */
    int screenWidthReal = 0;
    int screenHeightReal = 0;
    int displayWidth = 0;
    int displayHeight = 0;
    /**
     * Preview geometry computed by layoutAspectMask and read by updateGuideView. fullHeight is the
     * height of a 16:9 frame at the preview width; updateLevel and showFocusIndicator also rely on
     * that frame.
     */
    int previewTopOffset = 0;
    int previewWidth = 0;
    int previewHeight = 0;
    int fullHeight = 0;
    /**
     * Surface.ROTATION_* value read once in readDisplayMetrics; onSensorChanged uses it to shift
     * roll.
     */
    int displayRotation = 0;
    /**
     * Refreshed from isTorchSupported on each flash button press. While false, the flash dialog
     * offers only off and on, with no flashlight item.
     */
    boolean flashAvailable = true;

    /**
     * Set when flash on is chosen for a front camera that has no torch mode. updateCaptureMode
     * then picks captureMode 7, and tapFocus does not light the torch.
     */
    boolean torchOn = false;
    /**
     * Cleared by the back key and by onUserLeaveHint, and set again in onResume. The screen on/off
     * receiver ignores broadcasts while it is false.
     */
    boolean activeInForeground = true;
    /**
     * firstWindowFocus gates one-time setup that needs a laid-out window. needsInit is set by
     * every onResume and makes the next window focus redo the full UI refresh.
     */
    boolean firstWindowFocus = true;
    boolean needsInit = true;
    /**
     * Placeholder, replaced by 28 percent of the display height in readDisplayMetrics.
     */
    int bottomBarHeight = 400;
    Handler handler = new Handler();

    /**
     * Target Uri from a capture request's EXTRA_OUTPUT. outputMode is true while such a request is
     * being served, and resetCapture clears it.
     */
    Uri outputUri;
    boolean outputMode = false;

    BroadcastReceiver screenReceiver;
    AlertDialog alertDialog;
    /**
     * Shared by every option and error dialog. Each show call replaces the field, so the listeners
     * always dismiss the newest dialog.
     */
    CustomDialog optionDialog;
    App app;
    PrefStore prefs;
    /**
     * These stay true below API 23, where checkPermissions does not query them. Later code gates
     * the storage folder, the viewer shortcut and the camera error dialog on them.
     */
    boolean hasCameraPermission = true;
    boolean hasStoragePermission = true;
    int displayMode = 0;// 0: normal, 1: wide, 2: full

    NewLabelTracker newLabelTracker;
    ToastHelper messages;
    /**
     * Placeholders until readDeviceInfo overwrites them in onCreate.
     */
    String deviceManufacturer = "null";
    String deviceModel = "null";
    int sdkVersion = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    Locale locale;
    /**
     * Recreated on each resume, with the previous one destroyed first, and destroyed in onDestroy.
     */
    BillingManager billingManager;

    LinearLayout adContainer;
    com.google.android.gms.ads.doubleclick.PublisherAdView adView;
    /**
     * True once an ad has loaded or the app counts as purchased. tapFocus draws the focus
     * indicator only while it is set.
     */
    boolean adLoaded = false;

    /**
     * Builds a banner sized to the space left under the preview unless the app is purchased. It
     * runs from the first window focus because adContainer.getWidth() is still 0 before layout.
     * Any failure is dropped and leaves adLoaded false, which also keeps tapFocus from drawing the
     * focus square.
     */
    void setupAd() {

        try {
            // Purchased: no ad view is made, and adLoaded is set so the focus indicator still
            // shows.
            if (app.isPurchased()) {
                adView = null;
                adLoaded = true;
                return;
            } else {
                adView = new com.google.android.gms.ads.doubleclick.PublisherAdView(this);
                adView.setAdUnitId(getString(R.string.ad_banner_id));
            }

            // Only an area taller than 400 px gives up the ad margin; a smaller one is used as it
            // is. The change is made on the preview's own field, so the preview sees the reduced
            // height.
            if (cameraPreview.screenAreaHeight > 400) {
                cameraPreview.screenAreaHeight -= getResources().getDimensionPixelSize(R.dimen.ad_margin);
            }

            // AdSize takes dp, so both pixel sizes are divided by density. A 1080 px wide
            // container at density 3.0 gives 360 dp.
            float scale = getResources().getDisplayMetrics().density;
            int widthPixels = adContainer.getWidth();
            int heightPixels = cameraPreview.screenAreaHeight;
            int widthDp = (int) (widthPixels / scale);
            int heightDp = (int) (heightPixels / scale);

            com.google.android.gms.ads.AdSize adSize = new com.google.android.gms.ads.AdSize(widthDp, heightDp);
            adView.setAdSizes(adSize);
            adContainer.addView(adView);
            adContainer.setGravity(Gravity.BOTTOM);

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoaded = true;
                }
            });

            // The request object comes from App, so every banner uses the same shared request.
            adView.loadAd(app.publisherAdRequest);

        } catch (Throwable e) {
        }
    }

    /**
     * Writes every app field that loadSettings reads except path, which onCreate stores with
     * putString, and level, which the guide dialog stores as it changes. Called from onPause, so a
     * choice made in a dialog reaches prefs only when the activity pauses.
     */
    void saveSettings() {
        prefs.put("cameraID", app.cameraId);
        prefs.put("mode", app.shootingMode);
        prefs.put("flash", app.flashMode);
        prefs.put("autoFocus", app.autoFocus);
        prefs.put("macroFocus", app.macroFocus);
        prefs.put("burstCount", app.burstCount);
        prefs.put("burstTime", app.burstTime);
        prefs.put("timerCount", app.timerCount);
        prefs.put("sceneMode", app.sceneMode);
        prefs.put("whiteBalance", app.whiteBalance);
        prefs.put("colorEffect", app.colorEffect);
        prefs.put("guideMode", app.guideMode);
        prefs.put("touchShutter", app.touchShutter);
        prefs.put("vibration", app.vibration);
        prefs.put("geoTag", app.geoTag);
        prefs.put("mirror", app.mirror);
        prefs.put("volumeKey", app.volumeKey);
        prefs.put("aspect", app.aspect);
        prefs.put("notification", app.notification);
    }

    /**
     * Computes the preview's width, height and top offset for the chosen aspect and sizes two mask
     * views over the rest of a 16:9 frame. The frame is width*16/9 tall and may be taller or
     * shorter than the screen. diff is the height of the system bars (real height minus usable
     * height), and diff169 is the screen height left beyond the 16:9 frame, which is negative when
     * the frame overflows.
     */
    void layoutAspectMask() {

        ImageView imageViewTop = (ImageView) findViewById(R.id.aspect_mask_top);
        ImageView imageViewBottom = (ImageView) findViewById(R.id.aspect_mask_bottom);

        int width = displayWidth;
        int height = displayHeight;
        int diff;
        // The physical size is used when known, so the system bars are included in the height.
        if (screenWidthReal > 0 && screenHeightReal > 0) {
            width = screenWidthReal;
            height = screenHeightReal;
        }
        diff = height - displayHeight;
        // Example: width 1080 gives fullHeight 1920. With a real height of 2340 and a usable
        // height of 2160, diff is 180 and diff169 is 420.
        fullHeight = (int) (width * 16.0f / 9.0f);
        int diff169 = height - fullHeight;
        previewWidth = width;

        if (app.aspect == 0) {//16:9
            imageViewTop.setVisibility(View.INVISIBLE);
            imageViewBottom.setVisibility(View.INVISIBLE);

            previewHeight = fullHeight;
            // When the 16:9 frame is taller than the screen, half the overflow moves its top above
            // the screen so the frame stays centered. For height 1800 and fullHeight 1920 the
            // offset is -60.
            if (diff169 >= 0) {
                previewTopOffset = 0;
            } else {
                previewTopOffset = (diff169) / 2;
            }

        } else {

            // Heights are width times the long side over the short side, a portrait frame. An
            // aspect value above 3 matches no branch and keeps previewHeight from the previous
            // call.
            if (app.aspect == 1) {//3:2
                previewHeight = (int) (previewWidth * 3.0f / 2.0f);
            } else if (app.aspect == 2) {//4:3
                previewHeight = (int) (previewWidth * 4.0f / 3.0f);
            } else if (app.aspect == 3) {//1:1
                previewHeight = previewWidth;
            }

            // The part of the 16:9 frame outside the preview is split evenly between the masks.
            // Continuing the example with 4:3: previewHeight is 1440, the top mask is 240, and the
            // bottom mask is 240 + 420 - 180 = 480, so it also covers the screen below the frame,
            // less the bar height.
            int topRectHeight = (fullHeight - previewHeight) / 2;
            int bottomRectHeight = topRectHeight + diff169 - diff;
            // If the frame overflows, half the overflow is taken off the top mask, and the bottom
            // mask becomes that value minus the bar height.
            if (diff169 < 0) {
                topRectHeight = topRectHeight + (diff169) / 2;
                bottomRectHeight = topRectHeight - diff;
            }

            // The preview starts just below the top mask; updateGuideView uses this offset as the
            // guide's top margin.
            previewTopOffset = topRectHeight;

            RelativeLayout.LayoutParams layoutParamsTop = new RelativeLayout.LayoutParams(previewWidth, topRectHeight);
            layoutParamsTop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageViewTop.setLayoutParams(layoutParamsTop);

            RelativeLayout.LayoutParams layoutParamsBottom = new RelativeLayout.LayoutParams(previewWidth, bottomRectHeight);
            layoutParamsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageViewBottom.setLayoutParams(layoutParamsBottom);

            imageViewTop.setVisibility(View.VISIBLE);
            imageViewBottom.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Re-applies app.colorEffect (0 none through 8 whiteboard, in the color effect dialog's order)
     * to the camera and sets the matching icon. If the camera does not list the stored effect, the
     * none icon is shown and app.colorEffect keeps its value, so it applies again on a camera that
     * lists it. A null list returns before setParameters, and any exception, such as from a null
     * camera, is dropped.
     */
    void updateColorEffect() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedColorEffects() == null) {
                effectButton.setImageResource(R.drawable.effect_none);
                return;
            }
            switch (app.colorEffect) {
                case 0:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_NONE) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
                        effectButton.setImageResource(R.drawable.effect_none);
                        app.colorEffect = 0;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 1:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_SEPIA) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
                        effectButton.setImageResource(R.drawable.effect_sepia);
                        app.colorEffect = 1;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 2:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_MONO) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
                        effectButton.setImageResource(R.drawable.effect_mono);
                        app.colorEffect = 2;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 3:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_NEGATIVE) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
                        effectButton.setImageResource(R.drawable.effect_negative);
                        app.colorEffect = 3;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 4:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_AQUA) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
                        effectButton.setImageResource(R.drawable.effect_aqua);
                        app.colorEffect = 4;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 5:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_POSTERIZE) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
                        effectButton.setImageResource(R.drawable.effect_posterize);
                        app.colorEffect = 5;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 6:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_SOLARIZE) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
                        effectButton.setImageResource(R.drawable.effect_solarize);
                        app.colorEffect = 6;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 7:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_BLACKBOARD) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
                        effectButton.setImageResource(R.drawable.effect_blackboard);
                        app.colorEffect = 7;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 8:
                    if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_WHITEBOARD) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
                        effectButton.setImageResource(R.drawable.effect_whiteboard);
                        app.colorEffect = 8;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                // An out-of-range index changes nothing here but still reaches setParameters with
                // the parameters as read.
                default:
                    break;

            }
            // A single commit after the switch; nothing reaches the camera before this line.
            camera.setParameters(parameters);
        } catch (Exception ex) {
        }
    }

    /**
     * Copies build and locale data into fields. If reading throws, each field not yet set keeps
     * its placeholder.
     */
    void readDeviceInfo() {
        try {
            deviceManufacturer = Build.MANUFACTURER;
            deviceModel = Build.DEVICE;
            sdkVersion = Build.VERSION.SDK_INT;

            locale = Locale.getDefault();

        } catch (Throwable e) {
        }
    }

    /**
     * Reads the physical and usable display sizes and the rotation once, from onCreate.
     * layoutAspectMask, updateLevel and onSensorChanged rely on the results, so a later rotation
     * or size change is not picked up here.
     */
    void readDisplayMetrics() {

        Display display = getWindowManager().getDefaultDisplay();

        // getRealSize exists from API 17. Below it the real size stays 0, which layoutAspectMask
        // treats as unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point mRealSizes = new Point(0, 0);
            display.getRealSize(mRealSizes);
            screenWidthReal = mRealSizes.x;
            screenHeightReal = mRealSizes.y;
        } else {
            screenWidthReal = 0;
            screenHeightReal = 0;
        }

        Point point = new Point();
        display.getSize(point);
        displayWidth = point.x;
        displayHeight = point.y;

        displayRotation = display.getRotation();

        // Example: a usable height of 2160 gives 604.
        bottomBarHeight = (int) (displayHeight * 0.28f);
    }

    /**
     * Flash modes: 0 off, 1 on, 2 auto (set by showSceneDialog when a scene forces auto flash), 3
     * flashlight. Any other value leaves the icon as it is.
     */
    void updateFlashIcon() {

        if (app.flashMode == 0) {
            flashButton.setImageResource(R.drawable.flash_off);
        } else if (app.flashMode == 1) {
            flashButton.setImageResource(R.drawable.flash_on);
        } else if (app.flashMode == 2) {
            flashButton.setImageResource(R.drawable.flash_auto);
        } else if (app.flashMode == 3) {
            flashButton.setImageResource(R.drawable.flash_torch);
        }
    }

    /**
     * Macro takes precedence. Auto and manual both use FOCUS_MODE_AUTO and differ only in
     * app.autoFocus, which updateCaptureMode reads.
     */
    void updateFocusIcon() {
        // If the wanted focus mode is not listed, the parameters are left alone, but the icon
        // still shows the stored choice.
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (app.macroFocus) {
                if (parameters.getSupportedFocusModes().indexOf(Camera.Parameters.FOCUS_MODE_MACRO) != -1) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    camera.setParameters(parameters);
                }
                focusButton.setImageResource(R.drawable.focus_macro);
            } else {
                if (parameters.getSupportedFocusModes().indexOf(Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(parameters);
                }
                if (app.autoFocus) {
                    focusButton.setImageResource(R.drawable.focus_auto);
                } else {
                    focusButton.setImageResource(R.drawable.focus_manual);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Built once by connectLocation, connected in onWindowFocusChanged after each resume when
     * geotagging is on, and disconnected in onStop.
     */
    com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    /**
     * Creates the location client only when Play services report status 0 (success). Any other
     * status, or an error, turns app.geoTag off, and saveSettings later persists that. The client
     * is built here but not connected.
     */
    void connectLocation() {
        try {
            if (googleApiClient == null) {

                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (resultCode == 0) {

                    com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(this);
                    builder.addApi(com.google.android.gms.location.LocationServices.API);
                    // The callbacks are fields near the end of the class. Once the client
                    // connects, they request location permission if needed and start updates.
                    builder.addConnectionCallbacks(connectionCallbacks);
                    builder.addOnConnectionFailedListener(connectionFailedListener);
                    googleApiClient = builder.build();

                } else {
                    app.geoTag = false;
                }
            }
        } catch (Throwable error) {
            app.geoTag = false;
        }

    }

    /**
     * Sets the guide button icon and lays the chosen guide drawable over the preview rectangle. It
     * reads previewWidth, previewHeight and previewTopOffset, so layoutAspectMask must run first,
     * as refreshUi does.
     */
    void updateGuideView() {

        if (app.guideMode == 0) {
            guideButton.setImageResource(R.drawable.guide_mode_none);
        } else if (app.guideMode == 1) {
            guideButton.setImageResource(R.drawable.guide_mode_trifurcation);
        } else if (app.guideMode == 2) {
            guideButton.setImageResource(R.drawable.guide_mode_symmetry);
        } else if (app.guideMode == 3) {
            guideButton.setImageResource(R.drawable.guide_mode_railman);
        } else if (app.guideMode == 4) {
            guideButton.setImageResource(R.drawable.guide_mode_fibonacci);
        }

        guideView = (ImageView) findViewById(R.id.imageViewGuide);
        // RelativeLayout.LayoutParams extends MarginLayoutParams, so the cast below succeeds. The
        // top margin then moves the guide to the preview's top, which can be negative when the
        // 16:9 frame overflows the screen.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                previewWidth, previewHeight);
        guideView.setLayoutParams(relativeParams);

        ViewGroup.MarginLayoutParams marginparams = (ViewGroup.MarginLayoutParams) guideView.getLayoutParams();
        marginparams.setMargins(0, previewTopOffset, 0, 0);
        guideView.setLayoutParams(marginparams);

        if (app.guideMode == 0) {
            guideView.setVisibility(View.INVISIBLE);
        } else if (app.guideMode == 1) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setImageResource(R.drawable.guide_trifurcation);
        } else if (app.guideMode == 2) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setImageResource(R.drawable.guide_symmetry);
        } else if (app.guideMode == 3) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setImageResource(R.drawable.guide_railman);
        } else if (app.guideMode == 4) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setImageResource(R.drawable.guide_fibonacci);
        }
    }

    /**
     * Shows or hides the three level views from levelEnabled. The roll view's animation is cleared
     * before hiding, because a view that still has an animation attached can keep being drawn
     * after it is made invisible.
     */
    void updateLevelVisibility() {
        if (levelEnabled) {
            levelRollView.setVisibility(View.VISIBLE);
            levelPitchView.setVisibility(View.VISIBLE);
            levelBaseView.setVisibility(View.VISIBLE);
        } else {
            levelRollView.clearAnimation();
            levelRollView.setVisibility(View.INVISIBLE);
            levelPitchView.setVisibility(View.INVISIBLE);
            levelBaseView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts activations in prefs. The first one also stamps firstActiveDate, every one updates
     * lastActiveDate, and the count stops at Integer.MAX_VALUE instead of wrapping. Called after
     * each UI refresh in onWindowFocusChanged, so it counts resumes that gain focus.
     */
    void countActivation() {
        try {
            int count = prefs.get("activeCount", 0);
            if (count == 0) {
                prefs.put("firstActiveDate", System.currentTimeMillis());
                prefs.put("lastActiveDate", System.currentTimeMillis());
                prefs.put("activeCount", ++count);
            } else {
                prefs.put("lastActiveDate", System.currentTimeMillis());
                if (count < Integer.MAX_VALUE) {
                    prefs.put("activeCount", ++count);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Modes are 0 normal, 1 burst and 2 timer. Burst icons exist only for 3, 5, 10 or 20 shots and
     * timer icons only for 3, 5 or 10, so any other count leaves the previous icon. The local
     * lookup shadows the modeButton field.
     */
    void updateModeIcon() {

        ImageButton modeButton = (ImageButton) findViewById(R.id.imageButtonMode);

        if (app.shootingMode == 0) {
            modeButton.setImageResource(R.drawable.normal_mode);
        } else if (app.shootingMode == 1) {

            if (app.burstCount == 3) {
                modeButton.setImageResource(R.drawable.burst_mode_3);
            } else if (app.burstCount == 5) {
                modeButton.setImageResource(R.drawable.burst_mode_5);
            } else if (app.burstCount == 10) {
                modeButton.setImageResource(R.drawable.burst_mode_10);
            } else if (app.burstCount == 20) {
                modeButton.setImageResource(R.drawable.burst_mode_20);
            }

        } else if (app.shootingMode == 2) {
            if (app.timerCount == 3) {
                modeButton.setImageResource(R.drawable.timer_mode_3);
            } else if (app.timerCount == 5) {
                modeButton.setImageResource(R.drawable.timer_mode_5);
            } else if (app.timerCount == 10) {
                modeButton.setImageResource(R.drawable.timer_mode_10);
            }
        }
    }

    /**
     * Derives cameraPreview.captureMode from the flash, focus and torchOn state. Flash off gives 2
     * with auto or macro focus and 0 with manual focus; flash on gives 7 when torchOn is set and 2
     * otherwise. Flash modes 2 and 3 keep the previous captureMode. Call it after any change to
     * app.flashMode, app.autoFocus, app.macroFocus or torchOn.
     */
    void updateCaptureMode() {
        if (app.flashMode == 0) {
            if (app.autoFocus || app.macroFocus) {
                cameraPreview.captureMode = 2;
            } else {
                cameraPreview.captureMode = 0;
            }
        } else if (app.flashMode == 1) {
            if (torchOn) {
                cameraPreview.captureMode = 7;
            } else {
                cameraPreview.captureMode = 2;
            }
        }
    }

    /**
     * Re-applies app.sceneMode (0 auto through 16 barcode, in the scene dialog's order) with the
     * same rules as updateColorEffect. An unsupported mode shows the auto icon and keeps the
     * stored index, a null list returns early, and errors are dropped.
     */
    void updateSceneMode() {
        try {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.getSupportedSceneModes() == null) {
                sceneButton.setImageResource(R.drawable.scene_mode_auto);
                return;
            }

            switch (app.sceneMode) {
                case 0:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_AUTO) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                        app.sceneMode = 0;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 1:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_PORTRAIT) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
                        sceneButton.setImageResource(R.drawable.scene_mode_portrait);
                        app.sceneMode = 1;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 2:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_LANDSCAPE) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                        sceneButton.setImageResource(R.drawable.scene_mode_landscape);
                        app.sceneMode = 2;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 3:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_NIGHT) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                        sceneButton.setImageResource(R.drawable.scene_mode_night);
                        app.sceneMode = 3;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 4:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
                        sceneButton.setImageResource(R.drawable.scene_mode_night_portrait);
                        app.sceneMode = 4;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 5:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_SPORTS) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
                        sceneButton.setImageResource(R.drawable.scene_mode_sports);
                        app.sceneMode = 5;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 6:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_SUNSET) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SUNSET);
                        sceneButton.setImageResource(R.drawable.scene_mode_sunset);
                        app.sceneMode = 6;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 7:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_BEACH) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BEACH);
                        sceneButton.setImageResource(R.drawable.scene_mode_beach);
                        app.sceneMode = 7;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 8:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_PARTY) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PARTY);
                        sceneButton.setImageResource(R.drawable.scene_mode_party);
                        app.sceneMode = 8;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 9:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_FIREWORKS) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_FIREWORKS);
                        sceneButton.setImageResource(R.drawable.scene_mode_fireworks);
                        app.sceneMode = 9;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 10:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_STEADYPHOTO) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
                        // Steady photo is shown with the selfie icon.
                        sceneButton.setImageResource(R.drawable.scene_mode_selfie);
                        app.sceneMode = 10;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 11:
                    // HDR is used only on API 17 and later, where the platform defines it; below
                    // that the auto icon is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                            && parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_HDR) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
                        sceneButton.setImageResource(R.drawable.scene_mode_hdr);
                        app.sceneMode = 11;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 12:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_SNOW) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SNOW);
                        sceneButton.setImageResource(R.drawable.scene_mode_snow);
                        app.sceneMode = 12;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 13:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_CANDLELIGHT) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_CANDLELIGHT);
                        sceneButton.setImageResource(R.drawable.scene_mode_candlelight);
                        app.sceneMode = 13;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 14:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_THEATRE) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_THEATRE);
                        sceneButton.setImageResource(R.drawable.scene_mode_theatre);
                        app.sceneMode = 14;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 15:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_ACTION) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
                        sceneButton.setImageResource(R.drawable.scene_mode_action);
                        app.sceneMode = 15;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 16:
                    if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_BARCODE) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
                        sceneButton.setImageResource(R.drawable.scene_mode_barcode);
                        app.sceneMode = 16;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                default:
                    break;

            }
            camera.setParameters(parameters);
        } catch (Exception ex) {
        }
    }

    /**
     * The tracker is refreshed before it is asked, so the settings badge reflects the state read
     * now. GONE rather than INVISIBLE lets the layout reclaim the label's space.
     */
    void updateNewLabel() {
        newLabelTracker.refresh();

        if (newLabelTracker.hasNewLabel()) {
            newLabelView.setVisibility(View.VISIBLE);
        } else {
            newLabelView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a small icon for each option that is on: touch shutter, vibration, geotag, and mirror
     * (front camera only). Animations are cleared before hiding because rotateControls leaves
     * fill-after rotations on these views.
     */
    void updateIndicators() {

        ImageView imageViewTouchShutter = (ImageView) findViewById(R.id.imageViewTouchShutter);

        if (app.touchShutter) {
            imageViewTouchShutter.setVisibility(View.VISIBLE);
        } else {
            imageViewTouchShutter.clearAnimation();
            imageViewTouchShutter.setVisibility(View.INVISIBLE);
        }

        ImageView imageViewVibration = (ImageView) findViewById(R.id.imageViewVibration);

        if (app.vibration) {
            imageViewVibration.setVisibility(View.VISIBLE);
        } else {
            imageViewVibration.clearAnimation();
            imageViewVibration.setVisibility(View.INVISIBLE);
        }

        ImageView imageViewGeoTag = (ImageView) findViewById(R.id.imageViewGeoTag);

        if (app.geoTag) {
            imageViewGeoTag.setVisibility(View.VISIBLE);
        } else {
            imageViewGeoTag.clearAnimation();
            imageViewGeoTag.setVisibility(View.INVISIBLE);
        }

        // CameraPreview.cameraInfo is static and may not be set yet; a failure here only skips the
        // mirror indicator.
        try {
            ImageView imageViewMirror = (ImageView) findViewById(R.id.imageViewMirror);

            if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && app.mirror) {
                imageViewMirror.setVisibility(View.VISIBLE);
            } else {
                imageViewMirror.clearAnimation();
                imageViewMirror.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Shows the newest MediaStore image as a centered square micro thumbnail on the viewer button.
     * It sorts all images by DATE_ADDED ascending and takes the last row, crops the longer side
     * evenly, scales the square to 86 percent of the button width, then rotates it by the image's
     * stored orientation. A failure at any step leaves the button's previous image.
     */
    public void loadThumbnail() {
        Cursor cursor = null;
        try {
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = getContentResolver();
            cursor = contentResolver.query(
                    baseUri,
                    null,
                    null, null,
                    MediaStore.Images.Media.DATE_ADDED + " ASC"
            );
            if (cursor != null && cursor.getCount() > 0) {

                // The last row in ascending date order is the most recently added image.
                cursor.moveToLast();
                long thumbnailID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                cursor.close();

                Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, thumbnailID, MediaStore.Images.Thumbnails.MICRO_KIND, null);

                int thumbnailWidth = thumbnail.getWidth();
                int thumbnailHeight = thumbnail.getHeight();

                int offsetX = 0;
                int offsetY = 0;
                int rectWidth = 0;
                // Example: a 96x128 thumbnail gives cropSize 16, offsetY 16 and a 96x96 square.
                if (thumbnailWidth < thumbnailHeight) {
                    int cropSize = (thumbnailHeight - thumbnailWidth) / 2;
                    offsetX = 0;
                    offsetY = cropSize;
                    rectWidth = thumbnailWidth;
                } else {
                    int cropSize = (thumbnailWidth - thumbnailHeight) / 2;
                    offsetX = cropSize;
                    offsetY = 0;
                    rectWidth = thumbnailHeight;
                }

                // With a 120 px button the square is drawn 103.2 px wide, a scale of 1.075 for a
                // 96 px crop. The button must already be laid out, which calling this from
                // onWindowFocusChanged ensures.
                float scale = (((viewerButton.getWidth()) * 0.86f) / rectWidth);

                Matrix scaleTransform = new Matrix();
                scaleTransform.postScale(scale, scale);

                thumbnail =
                        Bitmap.createBitmap(
                                thumbnail,
                                offsetX, offsetY, rectWidth, rectWidth,
                                scaleTransform, true
                        );

                try {
                    Uri imageURI = Uri.withAppendedPath(baseUri, String.valueOf(thumbnailID));
                    // The orientation comes back in degrees; a failure only skips the rotation.
                    int orientation = getExifOrientation(this, imageURI);

                    if (orientation != 0) {
                        thumbnail = rotateBitmap(thumbnail, orientation);
                    }

                } catch (Throwable e) {
                }

                viewerButton.setImageBitmap(thumbnail);

            }

            // Up to API 19 the viewer button is also turned to match the current control rotation.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                rotateViewerButton();
            }

        } catch (Throwable e) {
        } finally {
            // Closes the cursor on every path, including an exception thrown before the inline
            // close.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Re-enables the viewer button, which its click handler disables when it starts the viewer;
     * refreshUi calls this after each resume.
     */
    void enableViewerButton() {
        viewerButton.setEnabled(true);
    }

    /**
     * Same pattern as updateSceneMode for app.whiteBalance, 0 auto through 7 warm fluorescent in
     * the white balance dialog's order.
     */
    void updateWhiteBalance() {
        try {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.getSupportedWhiteBalance() == null) {
                whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                return;
            }

            switch (app.whiteBalance) {
                case 0:
                    if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_AUTO) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                        app.whiteBalance = 0;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 1:
                    if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_DAYLIGHT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_daylight);
                        app.whiteBalance = 1;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 2:
                    if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_SHADE) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
                        whiteBalanceButton.setImageResource(R.drawable.wb_shade);
                        app.whiteBalance = 2;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 3:
                    if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_cloudy);
                        app.whiteBalance = 3;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 4:
                    if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_FLUORESCENT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_fluorescent);
                        app.whiteBalance = 4;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 5:
                    if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_INCANDESCENT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_incandescent);
                        app.whiteBalance = 5;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 6:
                    if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_TWILIGHT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_twilight);
                        app.whiteBalance = 6;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 7:
                    if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_warm_fluorescent);
                        app.whiteBalance = 7;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                default:
                    break;

            }
            camera.setParameters(parameters);
        } catch (Exception ex) {
        }
    }

    /**
     * Warns that the chosen scene forces auto flash. Hide message stores isShowFlashAlert false,
     * which showSceneDialog checks before calling this. The method returns while the activity is
     * finishing, so no dialog is attached to a closing window.
     */
    public void showFlashAlert() {
        if (isFinishing()) {
            return;
        }

        final CustomDialog dialog = new CustomDialog(this, 0);
        dialog.setTitle(R.string.alert);
        dialog.setMessage(R.string.flash_alert_message);
        dialog.setNegativeButton(R.string.ok, null);
        dialog.setPositiveButton(R.string.hide_message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.put("isShowFlashAlert", false);
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Lists off, on and, only when flashAvailable, flashlight; positions 0, 1 and 2 map to flash
     * modes 0, 1 and 3. A selection first clears any scene-forced auto flash, then updates
     * torchOn, the icon and the capture mode.
     */
    void showFlashModeDialog() {
        optionDialog = new CustomDialog(this, 1);
        optionDialog.setTitle(getString(R.string.flash_mode));

        ArrayList<String> items = new ArrayList<String>(Arrays.asList(
                new String[]{
                        getString(R.string.off),
                        getString(R.string.on),
                }
        ));
        if (flashAvailable) {
            items.add(getString(R.string.flashlight));
        }

        String[] items2 = items.toArray(new String[items.size()]);

        optionDialog.setItems(items2, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // Mode 2 is set by showSceneDialog when a scene forces auto flash. Choosing any
                // flash mode therefore resets the scene to auto first.
                if (app.flashMode == 2) {
                    app.sceneMode = 0;
                    updateSceneMode();
                }

                if (pos == 0) {
                    app.flashMode = 0;
                    cameraPreview.refreshFlash();
                    torchOn = false;
                } else if (pos == 1) {
                    app.flashMode = 1;
                    cameraPreview.refreshFlash();
                    try {
                        // A front camera without a torch sets torchOn, which updateCaptureMode
                        // turns into captureMode 7.
                        if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !flashAvailable) {
                            torchOn = true;
                        } else {
                            torchOn = false;
                        }
                    } catch (Throwable e) {
                    }
                } else if (pos == 2) {
                    // enableTorch drops the mode back to 0 when the camera has no torch, so the
                    // icon update below shows off in that case.
                    app.flashMode = 3;
                    enableTorch();
                    torchOn = false;
                }
                updateFlashIcon();
                updateCaptureMode();

                optionDialog.dismiss();

            }
        });
        optionDialog.show();
    }

    /**
     * Builds the guide and level chooser each time it opens. The alertDialog field is shared with
     * showDisplayModeDialog, so only one of those dialogs can be open at a time. Each guide row
     * sets app.guideMode (0 none through 4 fibonacci), redraws the guide and closes the dialog.
     */
    public void showGuideDialog() {

        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_guide, (ViewGroup) findViewById(R.id.linearLayoutMain));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        alertDialog = builder.create();

        try {
            // Clears the default dialog background so only the inflated layout shows; the call is
            // guarded because getWindow can return null.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Throwable e) {
        }

        view.findViewById(R.id.textViewNone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 0;
                updateGuideView();
                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.textViewTrifurcation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 1;
                updateGuideView();
                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.textViewSymmetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 2;
                updateGuideView();
                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.textViewRailman).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 3;
                updateGuideView();
                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.textViewFibonacci).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 4;
                updateGuideView();
                alertDialog.dismiss();
            }
        });

        final Switch switchLevel = (Switch) view.findViewById(R.id.switchLevel);
        // The switch starts from the stored level flag. Its listener persists every change at once
        // and sets the same visibility as updateLevelVisibility.
        switchLevel.setChecked(prefs.get("level", false));
        switchLevel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                levelEnabled = isChecked;
                prefs.put("level", isChecked);
                if (isChecked) {
                    levelRollView.setVisibility(View.VISIBLE);
                    levelPitchView.setVisibility(View.VISIBLE);
                    levelBaseView.setVisibility(View.VISIBLE);
                } else {
                    levelRollView.clearAnimation();
                    levelRollView.setVisibility(View.INVISIBLE);
                    levelPitchView.setVisibility(View.INVISIBLE);
                    levelBaseView.setVisibility(View.INVISIBLE);
                }
            }
        });

        view.findViewById(R.id.linearLayoutLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the switch, which fires the listener above.
                switchLevel.setChecked(!switchLevel.isChecked());
            }
        });

        alertDialog.show();
    }

    /**
     * Scene list in the same index order as updateSceneMode. A choice first resets the camera to
     * auto scene with flash off, then applies the pick if the camera lists it, or shows a toast if
     * not. Afterwards the flash mode the camera reports decides app.flashMode: a scene that turns
     * flash to auto sets mode 2, and leaving such a scene returns to mode 0.
     */
    public void showSceneDialog() {
        optionDialog = new CustomDialog(this, 1);

        optionDialog.setTitle(R.string.scene_mode);
        final String[] items = {
                getString(R.string.auto),
                getString(R.string.portrait),
                getString(R.string.landscape),
                getString(R.string.night),
                getString(R.string.night_portrait),
                getString(R.string.sports),
                getString(R.string.sunset),
                getString(R.string.beach),
                getString(R.string.party),
                getString(R.string.fireworks),
                getString(R.string.steadyphoto),
                getString(R.string.hdr),
                getString(R.string.snow),
                getString(R.string.candle_light),
                getString(R.string.theatre),
                getString(R.string.action),
                getString(R.string.barcode),
        };
        optionDialog.setItems(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {

                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedSceneModes() == null) {
                        messages.showToast(R.string.not_applicable);
                        return;
                    }

                    // Resetting and committing first makes the chosen scene start from a known
                    // flash state. The parameters are read back so the switch works on what the
                    // camera accepted.
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    parameters = camera.getParameters();

                    // A flashlight (mode 3) does not survive the flash-off reset, so the stored
                    // mode and the icon follow it.
                    if (app.flashMode == 3) {
                        app.flashMode = 0;
                        updateFlashIcon();
                    }

                    switch (pos) {

                        case 0:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_AUTO) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                                sceneButton.setImageResource(R.drawable.scene_mode_auto);
                                app.sceneMode = 0;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 1:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_PORTRAIT) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
                                sceneButton.setImageResource(R.drawable.scene_mode_portrait);
                                app.sceneMode = 1;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 2:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_LANDSCAPE) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                                sceneButton.setImageResource(R.drawable.scene_mode_landscape);
                                app.sceneMode = 2;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 3:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_NIGHT) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                                sceneButton.setImageResource(R.drawable.scene_mode_night);
                                app.sceneMode = 3;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 4:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
                                sceneButton.setImageResource(R.drawable.scene_mode_night_portrait);
                                app.sceneMode = 4;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 5:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_SPORTS) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
                                sceneButton.setImageResource(R.drawable.scene_mode_sports);
                                app.sceneMode = 5;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 6:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_SUNSET) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SUNSET);
                                sceneButton.setImageResource(R.drawable.scene_mode_sunset);
                                app.sceneMode = 6;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 7:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_BEACH) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BEACH);
                                sceneButton.setImageResource(R.drawable.scene_mode_beach);
                                app.sceneMode = 7;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 8:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_PARTY) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PARTY);
                                sceneButton.setImageResource(R.drawable.scene_mode_party);
                                app.sceneMode = 8;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 9:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_FIREWORKS) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_FIREWORKS);
                                sceneButton.setImageResource(R.drawable.scene_mode_fireworks);
                                app.sceneMode = 9;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 10:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_STEADYPHOTO) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
                                sceneButton.setImageResource(R.drawable.scene_mode_selfie);
                                app.sceneMode = 10;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 11:

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                    && parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_HDR) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
                                sceneButton.setImageResource(R.drawable.scene_mode_hdr);
                                app.sceneMode = 11;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 12:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_SNOW) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SNOW);
                                sceneButton.setImageResource(R.drawable.scene_mode_snow);
                                app.sceneMode = 12;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 13:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_CANDLELIGHT) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_CANDLELIGHT);
                                sceneButton.setImageResource(R.drawable.scene_mode_candlelight);
                                app.sceneMode = 13;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 14:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_THEATRE) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_THEATRE);
                                sceneButton.setImageResource(R.drawable.scene_mode_theatre);
                                app.sceneMode = 14;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 15:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_ACTION) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
                                sceneButton.setImageResource(R.drawable.scene_mode_action);
                                app.sceneMode = 15;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 16:

                            if (parameters.getSupportedSceneModes().indexOf(Camera.Parameters.SCENE_MODE_BARCODE) != -1) {
                                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
                                sceneButton.setImageResource(R.drawable.scene_mode_barcode);
                                app.sceneMode = 16;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        default:
                            break;

                    }

                    camera.setParameters(parameters);

                    // Read back after the commit: if the camera now reports auto flash, the scene
                    // set it.
                    parameters = camera.getParameters();
                    if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                        if (prefs.get("isShowFlashAlert", true)) {
                            showFlashAlert();
                        }
                        app.flashMode = 2;
                        updateFlashIcon();
                    } else {
                        // Leaving a scene that forced auto flash restores flash off, both in app
                        // and on the camera through refreshFlash.
                        if (app.flashMode == 2) {
                            app.flashMode = 0;
                            updateFlashIcon();
                            cameraPreview.refreshFlash();
                        }
                    }
                } catch (Throwable e) {
                }
                optionDialog.dismiss();

            }
        });
        optionDialog.show();
    }

    /**
     * Sets app.shootingMode directly from the position (0 normal, 1 burst, 2 timer) and redraws
     * the icon with the same count rules as updateModeIcon. The choice is persisted later by
     * saveSettings.
     */
    public void showShootingModeDialog() {
        optionDialog = new CustomDialog(this, 1);
        optionDialog.setTitle(R.string.shooting_mode);

        final String[] items = {
                getString(R.string.normal_mode),
                getString(R.string.burst_mode),
                getString(R.string.timer_mode),
        };

        optionDialog.setItems(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                app.shootingMode = pos;

                if (pos == 0) {
                    modeButton.setImageResource(R.drawable.normal_mode);
                } else if (pos == 1) {

                    if (app.burstCount == 3) {
                        modeButton.setImageResource(R.drawable.burst_mode_3);
                    } else if (app.burstCount == 5) {
                        modeButton.setImageResource(R.drawable.burst_mode_5);
                    } else if (app.burstCount == 10) {
                        modeButton.setImageResource(R.drawable.burst_mode_10);
                    } else if (app.burstCount == 20) {
                        modeButton.setImageResource(R.drawable.burst_mode_20);
                    }

                } else if (pos == 2) {
                    if (app.timerCount == 3) {
                        modeButton.setImageResource(R.drawable.timer_mode_3);
                    } else if (app.timerCount == 5) {
                        modeButton.setImageResource(R.drawable.timer_mode_5);
                    } else if (app.timerCount == 10) {
                        modeButton.setImageResource(R.drawable.timer_mode_10);
                    }
                }

                optionDialog.dismiss();

            }
        });
        optionDialog.show();

    }

    /**
     * Applies a white balance pick at once, with the same indexes as updateWhiteBalance. An
     * unsupported pick shows a toast and keeps the previous setting.
     */
    public void showWhiteBalanceDialog() {
        optionDialog = new CustomDialog(this, 1);
        optionDialog.setTitle(R.string.white_balance);
        final String[] items = {
                getString(R.string.auto),
                getString(R.string.daylight),
                getString(R.string.shade),
                getString(R.string.cloudy_daylight),
                getString(R.string.fluorescent),
                getString(R.string.incandescent),
                getString(R.string.twilight),
                getString(R.string.warm_fluorescent),
        };
        optionDialog.setItems(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {

                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedWhiteBalance() == null) {
                        messages.showToast(R.string.not_applicable);
                        return;
                    }

                    switch (pos) {

                        case 0:

                            if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_AUTO) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                                whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                                app.whiteBalance = 0;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 1:

                            if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_DAYLIGHT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_daylight);
                                app.whiteBalance = 1;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 2:

                            if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_SHADE) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
                                whiteBalanceButton.setImageResource(R.drawable.wb_shade);
                                app.whiteBalance = 2;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 3:

                            if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_cloudy);
                                app.whiteBalance = 3;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 4:

                            if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_FLUORESCENT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_fluorescent);
                                app.whiteBalance = 4;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 5:

                            if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_INCANDESCENT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_incandescent);
                                app.whiteBalance = 5;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 6:

                            if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_TWILIGHT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_twilight);
                                app.whiteBalance = 6;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        case 7:

                            if (parameters.getSupportedWhiteBalance().indexOf(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_warm_fluorescent);
                                app.whiteBalance = 7;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;

                        default:
                            break;
                    }

                    camera.setParameters(parameters);

                } catch (Throwable e) {
                }
                optionDialog.dismiss();

            }
        });
        optionDialog.show();

    }

    /**
     * Starts a fade-in and then a fade-out on the shutter-effect view and sets it invisible again.
     * Each startAnimation call replaces the view's current animation.
     */
    public void flashShutterEffect() {

        ImageView imageViewShutterEffect = (ImageView) findViewById(R.id.imageViewShutterEffect);

        imageViewShutterEffect.setVisibility(View.VISIBLE);

        AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
        alphaIn.setDuration(500);
        imageViewShutterEffect.startAnimation(alphaIn);

        AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        alphaOut.setDuration(500);
        imageViewShutterEffect.startAnimation(alphaOut);

        imageViewShutterEffect.setVisibility(View.INVISIBLE);
    }

    /**
     * Asks for consent before display modes are enabled. swipe is the fling's horizontal distance,
     * passed on so the accepted swipe is applied at once. Once enableDisplayMode is stored,
     * onFling calls changeDisplayMode directly and skips this dialog.
     */
    void showDisplayModeDialog(final float swipe) {

        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_display_mode, (ViewGroup) findViewById(R.id.linearLayoutMain));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        alertDialog = builder.create();

        try {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Throwable e) {
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getText(R.string.display_mode_title));

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(getText(R.string.display_mode_message));

        final Button buttonPositive = (Button) view.findViewById(R.id.buttonPositive);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                prefs.put("enableDisplayMode", true);
                changeDisplayMode(swipe);

                alertDialog.dismiss();
            }
        });

        // The positive button follows the checkbox: enabled and white while ticked, disabled and
        // greyed otherwise.
        CheckBox checkBoxAgree = (CheckBox) view.findViewById(R.id.checkBoxAgree);
        checkBoxAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonPositive.setEnabled(isChecked);
                if (isChecked) {
                    buttonPositive.setTextColor(Color.WHITE);
                } else {
                    buttonPositive.setTextColor(
                            getResources().getColor(R.color.button_disabled_text));
                }
            }
        });

        Button buttonNegative = (Button) view.findViewById(R.id.buttonNegative);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * Switches the camera flash to torch when that mode is listed. Otherwise it shows a toast and
     * resets app.flashMode to 0; an exception, such as from a null flash list or camera, also
     * resets it to 0 without a toast. Callers update the icon afterwards.
     */
    void enableTorch() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFlashModes().indexOf(Camera.Parameters.FLASH_MODE_TORCH) != -1) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } else {
                messages.showToast(R.string.not_applicable);
                app.flashMode = 0;
            }
        } catch (Throwable e) {
            app.flashMode = 0;
        }
    }

    /**
     * Opens this package's store page, restricted to the store app's package. If that app is
     * missing, startActivity throws and the exception is dropped, so nothing happens.
     */
    void openStorePage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * The title defaults to the stop error. Code 0 means the camera could not be opened and swaps
     * in the open-error title and message; 102 picks the overheat message; any other code gets the
     * generic message. OK closes the activity, and show() is guarded because it can throw when the
     * activity window is no longer valid.
     */
    public void showCameraError(int error_code) {

        optionDialog = new CustomDialog(this, 0);
        optionDialog.setTitle(R.string.camera_stop_error);
        if (error_code == 0) {
            optionDialog.setTitle(getString(R.string.camera_open_error));
            optionDialog.setMessage(getString(R.string.camera_open_error_message));
        } else if (error_code == 102) {
            optionDialog.setMessage(R.string.camera_stop_error_message_overheat);
        } else {
            optionDialog.setMessage(R.string.camera_stop_error_message);
        }
        optionDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionDialog.dismiss();
                CameraActivity.this.finish();
            }
        });
        try {
            optionDialog.show();
        } catch (Throwable e) {
        }
    }

    /**
     * Mode 0 shows the header and the seek bars, mode 1 hides the header, and mode 2 hides both.
     * Until enableDisplayMode is stored, mode 0 is used and the stored displayMode is left
     * unchanged.
     */
    void applyDisplayMode() {

        if (!prefs.get("enableDisplayMode", false)) {
            displayMode = 0;
        } else {
            displayMode = prefs.get("displayMode", 0);
        }

        LinearLayout linearLayoutHeader = (LinearLayout) findViewById(R.id.linearLayoutHeader);
        LinearLayout linearLayoutSeekBar = (LinearLayout) findViewById(R.id.linearLayoutSeekBar);

        if (displayMode == 0) {
            linearLayoutHeader.setVisibility(View.VISIBLE);
            linearLayoutSeekBar.setVisibility(View.VISIBLE);
        } else if (displayMode == 1) {
            linearLayoutHeader.setVisibility(View.INVISIBLE);
            linearLayoutSeekBar.setVisibility(View.VISIBLE);
        } else if (displayMode == 2) {
            linearLayoutHeader.setVisibility(View.INVISIBLE);
            linearLayoutSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Volume keys act as shutter, zoom or exposure according to app.volumeKey (0 shutter, 1 zoom,
     * 2 exposure). Consuming them keeps the system volume from changing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events are handled here; key-up events and other keys go to the default
        // dispatch at the end.
        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            int keyCodeValue = event.getKeyCode();

            if (keyCodeValue == KeyEvent.KEYCODE_BACK) {
                // The back key marks the activity as leaving, so the screen receiver stops acting,
                // and the key still falls through to default handling.
                activeInForeground = false;

            } else if (keyCodeValue == KeyEvent.KEYCODE_CAMERA) {

                try {
                    cameraPreview.takePicture();
                } catch (Exception e) {
                }
                return true;

            } else if (keyCodeValue == KeyEvent.KEYCODE_VOLUME_UP) {

                try {
                    if (app.volumeKey == 0) {
                        cameraPreview.takePicture();
                    } else if (app.volumeKey == 1) {//zoom
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters.isZoomSupported()) {
                            int maxZoom = parameters.getMaxZoom();
                            // Each press moves a tenth of the range: maxZoom 60 steps by 6. With
                            // maxZoom under 10 the integer step is 0.
                            zoomIndex += maxZoom / 10;
                            if (zoomIndex > maxZoom) {
                                zoomIndex = maxZoom;
                            }
                            parameters.setZoom(zoomIndex);
                            camera.setParameters(parameters);
                            int maxP = zoomSeekBar.getMax();
                            // Mirrors the new zoom on the bar: with a bar max of 100, zoom 30 of
                            // 60 gives 50. Setting the progress fires the bar's listener, which
                            // recomputes zoomIndex from it, here 60*50/100 = 30 again.
                            int progressValue = (int) (maxP * ((float) zoomIndex / (float) maxZoom));
                            zoomSeekBar.setProgress(progressValue);
                        }
                    } else if (app.volumeKey == 2) {//exposure
                        Camera.Parameters parameters = camera.getParameters();

                        // The auto exposure lock is cleared here and is set again only when a drag
                        // on the exposure bar ends.
                        if (parameters.isAutoExposureLockSupported()) {
                            parameters.setAutoExposureLock(false);
                        }

                        int maxE = parameters.getMaxExposureCompensation();
                        int minE = parameters.getMinExposureCompensation();
                        // The step is a tenth of the maximum, rounded up: maxE 12 gives 2.
                        // Math.ceil returns a double, and the compound assignment casts the sum
                        // back to int.
                        exposureIndex += Math.ceil(maxE / 10f);
                        if (exposureIndex > maxE) {
                            exposureIndex = maxE;
                        }
                        parameters.setExposureCompensation(exposureIndex);
                        camera.setParameters(parameters);

                        int maxP = exposureSeekBar.getMax();
                        // Progress is the index's position in min..max: a range of -12..12 with
                        // index 2 on a 100 bar gives 58. The bar's listener then recomputes
                        // ceil(24*58/100 - 12) = ceil(1.92) = 2, the same index.
                        int progressValue = (int) (maxP * ((float) (exposureIndex - minE) / (float) (maxE - minE)));
                        exposureSeekBar.setProgress(progressValue);
                    }
                } catch (Exception ex) {
                }
                return true;

            } else if (keyCodeValue == KeyEvent.KEYCODE_VOLUME_DOWN) {

                try {
                    if (app.volumeKey == 0) {
                        cameraPreview.takePicture();
                    } else if (app.volumeKey == 1) {//zoom
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters.isZoomSupported()) {
                            int maxZoom = parameters.getMaxZoom();
                            // Same step as volume up, clamped at 0.
                            zoomIndex -= maxZoom / 10;
                            if (zoomIndex < 0) {
                                zoomIndex = 0;
                            }
                            parameters.setZoom(zoomIndex);
                            camera.setParameters(parameters);
                            int maxP = zoomSeekBar.getMax();
                            int progressValue = (int) (maxP * ((float) zoomIndex / (float) maxZoom));
                            zoomSeekBar.setProgress(progressValue);
                        }
                    } else if (app.volumeKey == 2) {//exposure
                        Camera.Parameters parameters = camera.getParameters();

                        if (parameters.isAutoExposureLockSupported()) {
                            parameters.setAutoExposureLock(false);
                        }

                        int maxE = parameters.getMaxExposureCompensation();
                        int minE = parameters.getMinExposureCompensation();
                        // Same step as volume up, clamped at the minimum compensation.
                        exposureIndex -= Math.ceil(maxE / 10f);
                        if (exposureIndex < minE) {
                            exposureIndex = minE;
                        }
                        parameters.setExposureCompensation(exposureIndex);
                        camera.setParameters(parameters);

                        int maxP = exposureSeekBar.getMax();
                        int progressValue = (int) (maxP * ((float) (exposureIndex - minE) / (float) (maxE - minE)));
                        exposureSeekBar.setProgress(progressValue);
                    }
                } catch (Exception ex) {
                }
                return true;
            }
        }
        // The default dispatch is guarded, so an exception there reports the key as unhandled.
        try {
            return super.dispatchKeyEvent(event);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Redraws every control from app state after a resume. layoutAspectMask runs first because
     * updateGuideView uses the geometry it computes. The focus, scene, white balance and color
     * effect updates also push the stored values to the camera.
     */
    void refreshUi() {
        layoutAspectMask();
        updateModeIcon();
        updateFlashIcon();
        updateFocusIcon();
        updateSceneMode();
        updateWhiteBalance();
        updateColorEffect();
        updateGuideView();
        updateIndicators();
        enableViewerButton();
        updateNewLabel();
        applyDisplayMode();
        updateLevelVisibility();
    }

    /**
     * Works out why the activity was started. Intents from a notification log an event and may
     * open the store page or the purchase screen. A null or system action may carry EXTRA_OUTPUT
     * for a capture request. Any other action names a screen to open and is logged by its sender.
     * It runs in onCreate before the views exist, so it only changes state and starts activities.
     */
    void handleIntent() {
        Intent intent = getIntent();

        String intentAction = getIntent().getAction();
        String intentFrom = intent.getStringExtra("from");
        // The marker is removed from this Intent object once it has been read.
        intent.removeExtra("from");

        // Notification actions: update opens the store page, and PurchaseActivity opens settings
        // with that action so settings can route further.
        if (intentFrom != null && intentFrom.equals("notification")) {

            app.logEventWithParam("notification", "action", "open");

            if (intentAction != null) {
                if (intentAction.equals("update")) {
                    openStorePage();
                } else if (intentAction.equals("PurchaseActivity")) {
                    Intent intentNotification = new Intent(this, SettingsActivity.class);
                    intentNotification.setAction("PurchaseActivity");
                    startActivity(intentNotification);
                }
            }

        } else if (intentAction == null || intentAction.contains("android")) {

            // System actions start with android, as the capture action does. An output Uri
            // switches to output mode and forces normal shooting, stored at once so that
            // loadSettings in onStart reads normal mode.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                outputUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                if (outputUri != null) {
                    outputMode = true;
                    app.shootingMode = 0;
                    prefs.put("mode", app.shootingMode);
                }
            }

        } else {

            // Shortcut, tile and widget actions are class simple names. The viewer opens only with
            // storage permission.
            if (intentAction.equals(ViewerActivity.class.getSimpleName())) {

                if (hasStoragePermission) {
                    Intent intentGallery = new Intent(CameraActivity.this, ViewerActivity.class);
                    intentGallery.setAction(intentAction);
                    startActivity(intentGallery);
                }

            } else if (intentAction.equals(SettingsActivity.class.getSimpleName())) {
                Intent intentSettings = new Intent(CameraActivity.this, SettingsActivity.class);
                startActivity(intentSettings);
            }

            // A missing sender marks an app shortcut; tile and widget senders put their name in
            // the extra.
            if (intentFrom == null) {
                app.logEventWithParam("AppShortcuts", "action", intentAction);

            } else if (intentFrom.contains("TileService")) {
                app.logEventWithParam("tile_service", "action", intentAction);

            } else if (intentFrom.contains("Widget")) {
                app.logEventWithParam("widget", "action", intentAction);
            }
        }
    }

    /**
     * From API 23, a missing camera or storage permission sends the user to PermissionActivity and
     * finishes this one. finish() does not end onCreate, so the rest of setup still runs with the
     * flags false, and onResume shows no camera error in that case.
     */
    void checkPermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;
                hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                if (!hasCameraPermission || !hasStoragePermission) {
                    Intent intent = new Intent(this, PermissionActivity.class);
                    intent.putExtra("intentFrom", "CameraActivity");
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Builds the screen in a fixed order: app and prefs, permissions and intent handling, the
     * preview as content view with the control layout added on top, touch handling, the camera
     * choice, the storage folder, button listeners, sensors and display metrics, and the screen
     * on/off receiver. The camera itself is opened later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageActivity.b(this);

        app = (App) getApplication();
        prefs = app.prefs;
        newLabelTracker = new NewLabelTracker(this);
        messages = new ToastHelper(this);

        checkPermissions();

        handleIntent();

        cameraPreview = new CameraPreview(this);
        cameraPreview.setBackgroundColor(Color.BLACK);
        // The preview is the content view and the inflated controls are added over it, so the
        // findViewById calls below search both.
        setContentView(cameraPreview);

        RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_camera, null);
        addContentView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        cameraPreview.attachActivity(CameraActivity.this);

        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

            // Returning true from onDown keeps the detector receiving the rest of the gesture.
            public boolean onDown(MotionEvent event) {
                return true;
            }

            public void onShowPress(MotionEvent event) {
            }

            public void onLongPress(MotionEvent event) {
            }

            // A single tap focuses at the lifted point.
            public boolean onSingleTapUp(MotionEvent event) {
                tapFocus(event);
                return false;
            }

            // A horizontal swipe moves more than 400 px sideways with under 500 px of vertical
            // drift, at over 100 px/s sideways. Example: a 450 px move with 120 px of drift at 800
            // px/s counts.
            boolean isSwipe(float diffX, float diffY, float vX) {
                if (Math.abs(diffX) > 400 && Math.abs(diffY) < 500 && Math.abs(vX) > 100) {
                    return true;
                }
                return false;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {

                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                if (isSwipe(diffX, diffY, vX)) {
                    if (prefs.get("enableDisplayMode", false)) {
                        changeDisplayMode(diffX);
                    } else {
                        showDisplayModeDialog(diffX);
                    }
                } else {
                    // A fling too short or too slow to be a swipe is treated as a tap at its
                    // start, the down event.
                    tapFocus(e1);
                }
                return false;
            }

            public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

        });

        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                try {
                    // The scale factor is relative to the last event: 1.05 adds 5 percent of
                    // maxZoom, so with maxZoom 60 the index moves by 3. The compound assignment
                    // truncates toward zero, so steps under one are lost: 10 + 0.6 stays 10.
                    float scaleFactor = detector.getScaleFactor() - 1;
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.isZoomSupported()) {
                        int maxZoom = parameters.getMaxZoom();
                        zoomIndex += scaleFactor * maxZoom;

                        if (zoomIndex < 0) {
                            zoomIndex = 0;
                        } else if (zoomIndex > maxZoom) {
                            zoomIndex = maxZoom;
                        }

                        parameters.setZoom(zoomIndex);
                        camera.setParameters(parameters);

                        int maxP = zoomSeekBar.getMax();
                        int progressValue = (int) ((float) (maxP) * ((float) zoomIndex / (float) (maxZoom)));

                        zoomSeekBar.setProgress(progressValue);
                    }
                } catch (Throwable e) {
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        cameraPreview.surfaceView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Two or more pointers go to the pinch detector; a single pointer goes to the tap
                // and swipe detector.
                if (event.getPointerCount() >= 2) {
                    return scaleGestureDetector.onTouchEvent(event);
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            }
        });

        // -1 marks no stored camera. The loop does not stop at the first match, so the last
        // back-facing id wins.
        app.cameraId = prefs.get("cameraID", -1);
        cameraCount = Camera.getNumberOfCameras();

        try {

            if (app.cameraId == -1) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < cameraCount; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        app.cameraId = i;
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while reading camera info falls back to id 0.
            app.cameraId = 0;
        }

        prefs.put("cameraID", app.cameraId);

        app.path = prefs.get("path", null);

        // The default storage folder under external storage is chosen and created only when no
        // path is stored and storage permission is held; mkdir creates just the last level.
        if (hasStoragePermission) {
            if (app.path == null) {
                app.path = Environment.getExternalStorageDirectory().getPath() + "/Q Camera";
                prefs.putString("path", app.path);
                File mediaStorageDir = new File(app.path);
                try {
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdir();
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        focusAreaView = (ImageView) findViewById(R.id.imageViewFocusArea);

        shutterButton = (ImageButton) findViewById(R.id.imageButtonShutter);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On failure the capture state returns to 0, the state in which the mode, switch
                // and tap-focus controls accept input again.
                try {
                    cameraPreview.takePicture();
                } catch (Exception ex) {
                    Log.i("DEBUG", "shutter == false");
                    cameraPreview.captureState = 0;
                }
            }
        });

        flashButton = (ImageButton) findViewById(R.id.imageButtonFlash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Torch support is checked on each press because the active camera may have
                    // changed since the last one.
                    flashAvailable = isTorchSupported();

                    if (!flashAvailable) {

                        // A back camera without a torch cannot flash, so the mode is forced off. A
                        // front camera still gets the dialog, without the flashlight item, where
                        // on sets torchOn.
                        if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            app.flashMode = 0;
                            flashButton.setImageResource(R.drawable.flash_off);
                            messages.showToast(R.string.not_applicable);
                        } else {
                            showFlashModeDialog();
                        }

                    } else {
                        showFlashModeDialog();
                        // torchOn is cleared as the dialog opens; the dialog's own choice sets it
                        // again when needed.
                        torchOn = false;
                    }

                    updateCaptureMode();
                } catch (Exception ex) {
                }
            }
        });

        modeButton = (ImageButton) findViewById(R.id.imageButtonMode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture states 1 to 3 block changing the shooting mode.
                if (cameraPreview.captureState != 1 && cameraPreview.captureState != 2 && cameraPreview.captureState != 3) {
                    showShootingModeDialog();
                }
            }
        });

        switchButton = (ImageButton) findViewById(R.id.imageButtonSwitch);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same capture states block switching cameras.
                if (cameraPreview.captureState == 1 || cameraPreview.captureState == 2 || cameraPreview.captureState == 3) {
                    return;
                }

                try {

                    // One camera means there is nothing to switch to, so only a toast is shown.
                    if (cameraCount < 2) {
                        messages.showToast(R.string.not_applicable);
                        return;
                    }

                    // Ends any burst or timer before the camera goes away.
                    resetCapture();

                    // The preview callback is cleared and the preview detached before release, so
                    // nothing touches the released camera. The field is nulled so a failed open
                    // below is visible to the catch.
                    if (camera != null) {
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        cameraPreview.setCamera(null);
                        camera.release();
                        camera = null;
                    }

                    // The scene is reset to auto for the new camera.
                    app.sceneMode = 0;

                    // Cycles the ids: with 3 cameras, id 2 goes to 0.
                    app.cameraId = (app.cameraId + 1) % cameraCount;
                    camera = Camera.open(app.cameraId);

                    cameraPreview.bindCamera(camera);

                    // Flash for the new camera: on stays only if a torch exists or the camera
                    // faces front (then torchOn is set); auto and flashlight always fall back to
                    // off.
                    if (app.flashMode == 1) {
                        if (!isTorchSupported()) {
                            if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                app.flashMode = 0;
                                flashButton.setImageResource(R.drawable.flash_off);
                                torchOn = false;
                            } else {
                                torchOn = true;
                            }
                        } else {
                            torchOn = false;
                        }
                    } else if (app.flashMode == 2 || app.flashMode == 3) {
                        app.flashMode = 0;
                        flashButton.setImageResource(R.drawable.flash_off);
                        torchOn = false;
                    }

                    updateCaptureMode();
                    // The zoom and exposure bars return to their defaults; setting their progress
                    // also pushes the values through the bars' listeners.
                    resetZoomExposure();

                } catch (Throwable e) {
                    // The old camera is already released, so a failed open leaves none.
                    if (camera == null) {
                        showCameraError(0);
                    }
                }

            }
        });

        // The chooser opens only if the camera lists color effects; a null camera throws inside
        // the try and nothing happens.
        effectButton = (ImageButton) findViewById(R.id.imageButtonEffect);
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedColorEffects() == null) {
                        messages.showToast(R.string.not_applicable);
                        return;
                    }

                    showColorEffectDialog(CameraActivity.this);

                } catch (Throwable e) {
                }
            }
        });

        sceneButton = (ImageButton) findViewById(R.id.imageButtonScene);
        sceneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedSceneModes() == null) {
                        messages.showToast(R.string.not_applicable);
                        return;
                    }

                    showSceneDialog();

                } catch (Throwable e) {
                }

            }
        });

        whiteBalanceButton = (ImageButton) findViewById(R.id.imageButtonWhiteBalance);
        whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedWhiteBalance() == null) {
                        messages.showToast(R.string.not_applicable);
                        return;
                    }

                    showWhiteBalanceDialog();

                } catch (Throwable e) {
                }
            }
        });

        focusButton = (ImageButton) findViewById(R.id.imageButtonFocus);
        focusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFocusDialog(CameraActivity.this);
            }
        });

        guideButton = (ImageButton) findViewById(R.id.imageButtonGuide);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showGuideDialog();

            }
        });

        settingsFrame = (FrameLayout) findViewById(R.id.frameLayoutSettings);

        newLabelView = (TextView) findViewById(R.id.textViewNewLabelSettings);

        settingsButton = (ImageButton) findViewById(R.id.imageButtonSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        viewerButton = (ImageButton) findViewById(R.id.imageButtonViewer);
        viewerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until enableViewerButton runs on the next refresh, so
                // repeated taps do not start the viewer twice.
                viewerButton.setEnabled(false);
                Intent intent = new Intent(CameraActivity.this, ViewerActivity.class);
                startActivity(intent);
            }
        });

        zoomSeekBar = (SeekBar) findViewById(R.id.seekBarZoom);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    int maxP = seekBar.getMax();
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.isZoomSupported()) {
                        int maxZoom = parameters.getMaxZoom();
                        // Progress maps linearly to zoom: progress 50 of 100 with maxZoom 60 gives
                        // 30.
                        zoomIndex = (maxZoom * progress) / maxP;
                        parameters.setZoom(zoomIndex);
                        camera.setParameters(parameters);
                    }

                } catch (Exception ex) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        exposureSeekBar = (SeekBar) findViewById(R.id.seekBarExposure);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    int maxP = seekBar.getMax();
                    int maxE = parameters.getMaxExposureCompensation();
                    int minE = parameters.getMinExposureCompensation();
                    // Maps progress onto min..max and rounds up: for a range of -12..12, progress
                    // 50 of 100 gives 0 and progress 58 gives ceil(1.92) = 2.
                    exposureIndex = (int) Math.ceil((float) (maxE - minE) * progress / maxP + minE);
                    parameters.setExposureCompensation(exposureIndex);
                    camera.setParameters(parameters);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Auto exposure is unlocked while the bar is dragged and locked again on release,
                // holding the exposure reached with the chosen compensation.
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(false);
                        camera.setParameters(parameters);
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(true);
                        camera.setParameters(parameters);
                    }
                } catch (Throwable e) {
                }
            }
        });

        counterView = (TextView) findViewById(R.id.textViewCounter);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        levelRollView = (ImageView) findViewById(R.id.imageViewLevelRoll);
        levelBaseView = (ImageView) findViewById(R.id.imageViewLevelBase);
        levelPitchView = (ImageView) findViewById(R.id.imageViewLevelPitch);
        // 34 dp in pixels, the length of the level's pitch line.
        levelSize = (int) (getResources().getDisplayMetrics().density * 34);

        initSensors();

        readDisplayMetrics();
        readDeviceInfo();

        // Pauses the preview and covers it with the shutter-effect view when the screen turns off,
        // and undoes both when it turns on, but only while the activity is in the foreground.
        screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (activeInForeground) {
                    ImageView imageViewShutterEffect = (ImageView) findViewById(R.id.imageViewShutterEffect);
                    String action = intent.getAction();
                    if (action != null) {

                        if (action.equals(Intent.ACTION_SCREEN_ON)) {
                            imageViewShutterEffect.setVisibility(View.INVISIBLE);
                            imageViewShutterEffect.invalidate();
                            cameraPreview.startPreview();

                        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                            cameraPreview.pausePreview();
                            imageViewShutterEffect.setVisibility(View.VISIBLE);
                            imageViewShutterEffect.invalidate();
                        }
                    }
                }
            }
        };

        adContainer = (LinearLayout) findViewById(R.id.linearLayoutAdView);

        // Registered once per action; the single unregisterReceiver in onDestroy removes every
        // filter registered for this receiver.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

    }

    /**
     * Releases what onCreate and onResume set up: the preview's permission dialog, the ad, the
     * screen receiver and the billing connection. One guard covers all four, so an exception skips
     * the remaining steps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (cameraPreview.permissionDialog != null && cameraPreview.permissionDialog.isShowing()) {
                cameraPreview.permissionDialog.dismiss();
            }

            if (adView != null) {
                adView.destroy();
            }

            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }

            if (billingManager != null) {
                billingManager.destroy();
            }

        } catch (Throwable error) {
        }

    }

    /**
     * Stops any timer or burst, turns a flashlight off, stops sensor updates, pauses the ad and
     * saves settings. Because mode 3 is cleared before saveSettings, a flashlight is stored as
     * off.
     */
    @Override
    protected void onPause() {
        super.onPause();

        resetCapture();

        if (app.flashMode == 3) {
            app.flashMode = 0;
            cameraPreview.refreshFlash();
        }

        sensorManager.unregisterListener(this);

        if (adView != null) {
            adView.pause();
        }

        saveSettings();
    }

    /**
     * Ignores requestCode and the results. It re-reads the fine location permission, the only one
     * this class requests, and turns geotagging off and hides its icon if it is still denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasLocationPermission = checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasLocationPermission) {
                app.geoTag = false;
                prefs.put("geoTag", false);
                findViewById(R.id.imageViewGeoTag).setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * The camera is reopened only when the field is null. Switching cameras replaces the field,
     * and app.cameraId picks the id.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The error dialog is shown only when camera permission is held; without it,
        // checkPermissions has already sent the user to the permission screen.
        if (camera == null) {
            try {
                camera = Camera.open(app.cameraId);
                cameraPreview.setCamera(camera);
            } catch (Exception e) {
                if (hasCameraPermission) {
                    showCameraError(0);
                }
            }
        }

        // Both sensors are registered because onSensorChanged combines gravity and magnetic
        // readings into one rotation matrix.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);

        // Each resume connects again, so the previous connection is closed first.
        if (billingManager != null) {
            billingManager.destroy();
        }
        // The listener reconciles the stored purchase flags with what billing reports.
        billingManager = new BillingManager(this, new PurchaseListener());

        // needsInit makes the next window focus redo the full UI refresh, activation count and
        // thumbnail load.
        activeInForeground = true;
        needsInit = true;

    }

    /**
     * Keeps the latest accelerometer and magnetometer values, turns them into pitch and roll in
     * whole degrees, corrects roll for the display rotation, then updates the level and the
     * control rotation on every event.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Values are cloned because the platform may reuse the event object and its array.
                gravityValues = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values.clone();
                break;
            default:
                break;
        }

        if (magneticValues != null && gravityValues != null) {
            SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues);
            // Maps device Y to world Z, the usual remap for a device held upright, before the
            // angles are read.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
            SensorManager.getOrientation(remappedMatrix, orientationAngles);


            // floor rather than truncation: -0.5 degrees becomes -1.
            pitch = (int) Math.floor(Math.toDegrees(orientationAngles[1]));
            roll = (int) Math.floor(Math.toDegrees(orientationAngles[2]));

            // Roll is shifted by the display rotation and wrapped back into -180..180. Example for
            // ROTATION_90: roll 170 becomes 260, then -100.
            if (displayRotation == Surface.ROTATION_270) {
                roll -= 90;
                if (roll < -180) {
                    roll += 360;
                }
            } else if (displayRotation == Surface.ROTATION_90) {
                roll += 90;
                if (roll > 180) {
                    roll -= 360;
                }
            } else if (displayRotation == Surface.ROTATION_180) {//Upside down
                roll += 180;
                if (roll > 180) {
                    roll -= 360;
                }
            }

            // The level is updated only while it is on; the control rotation runs on every event.
            if (levelEnabled) {
                updateLevel();
            }

            rotateControls();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * loadSettings runs before onResume, so the camera id it loads is the one onResume opens.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadSettings();
    }

    /**
     * Disconnecting stops location updates while the activity is not visible; the next focus after
     * a resume connects again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        } catch (Throwable error) {
        }

    }

    /**
     * Leaving with home or another app marks the activity as leaving, as the back key does.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        activeInForeground = false;
    }

    /**
     * Runs on both focus gain and focus loss. The first call per instance sets up location, the ad
     * and torch state, which need a laid-out window. The first call after each onResume connects
     * location if geotagging is on, refreshes the UI, counts the activation, resumes the ad and
     * loads the thumbnail.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This block runs before the init block, so the location client exists when the init block
        // connects it.
        if (firstWindowFocus) {
            connectLocation();
            setupAd();
            updateTorchState();
            firstWindowFocus = false;
        }

        if (needsInit) {

            if (googleApiClient != null && app.geoTag) {
                googleApiClient.connect();
            }

            refreshUi();
            countActivation();

            if (adView != null) {
                adView.resume();
            }

            loadThumbnail();
            needsInit = false;
        }

    }

    /**
     * Counts shots in two counters capped at Integer.MAX_VALUE: shutterCount always, and count
     * only until isEvaluate is set.
     */
    public void countShutter() {
        try {
            int count = prefs.get("shutterCount", 0);
            if (count < Integer.MAX_VALUE) {
                prefs.put("shutterCount", ++count);
            }

            boolean isEvaluate = prefs.get("isEvaluate", false);
            if (!isEvaluate) {
                int countE = prefs.get("count", 0);
                if (countE < Integer.MAX_VALUE) {
                    prefs.put("count", ++countE);
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Lights the screen as a flash: the window brightness goes to maximum and the display-flash
     * view fades in and out over 2000 ms each. Any error just hides that view.
     */
    public void flashScreen() {
        try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = 1.0f;
            getWindow().setAttributes(layoutParams);

            ImageView imageView = (ImageView) findViewById(R.id.imageViewDisplayFlash);
            imageView.setVisibility(View.VISIBLE);

            AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
            alphaIn.setDuration(2000);
            imageView.startAnimation(alphaIn);

            AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
            alphaOut.setDuration(2000);
            imageView.startAnimation(alphaOut);

            imageView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {

            ImageView imageView = (ImageView) findViewById(R.id.imageViewDisplayFlash);
            imageView.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Fills the app fields from prefs. Each key must match saveSettings. Defaults: flash 0, auto
     * focus on, burst 5 shots at 100, timer 5, aspect 0.
     */
    void loadSettings() {
        app.cameraId = prefs.get("cameraID", 0);
        app.shootingMode = prefs.get("mode", 0);
        app.flashMode = prefs.get("flash", 0);
        app.autoFocus = prefs.get("autoFocus", true);
        app.macroFocus = prefs.get("macroFocus", false);
        app.burstCount = prefs.get("burstCount", 5);
        app.burstTime = prefs.get("burstTime", 100);
        app.timerCount = prefs.get("timerCount", 5);
        app.sceneMode = prefs.get("sceneMode", 0);
        app.whiteBalance = prefs.get("whiteBalance", 0);
        app.colorEffect = prefs.get("colorEffect", 0);
        app.guideMode = prefs.get("guideMode", 0);
        app.touchShutter = prefs.get("touchShutter", false);
        app.vibration = prefs.get("vibration", false);
        app.geoTag = prefs.get("geoTag", false);
        app.mirror = prefs.get("mirror", false);
        app.path = prefs.get("path", null);

        app.volumeKey = prefs.get("volumeKey", 0);
        app.aspect = prefs.get("aspect", 0);
        app.notification = prefs.get("notification", 1);

        levelEnabled = prefs.get("level", false);

        // Capture mode depends on the loaded flash and focus values, so it is recomputed last;
        // torchOn is not loaded and keeps its current value.
        updateCaptureMode();
    }

    /**
     * True only if both the torch and off flash modes are listed. If the parameters cannot be
     * read, such as with no open camera, the static camera info decides: a back or unknown camera
     * gives true and a front camera gives false.
     */
    boolean isTorchSupported() {
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            return flashModes != null
                    && flashModes.indexOf(Camera.Parameters.FLASH_MODE_TORCH) != -1
                    && flashModes.indexOf(Camera.Parameters.FLASH_MODE_OFF) != -1;
        } catch (Throwable e) {
            // If the static camera info itself cannot be read, the answer is true.
            try {
                if (CameraPreview.cameraInfo == null || CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable error) {
                return true;
            }
        }
    }

    /**
     * Only fetches the sensor manager; the sensors are registered in onResume and unregistered in
     * onPause.
     */
    protected void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Reconciles flash on with the current camera at the first window focus: a back camera without
     * a torch falls back to off, and a front camera sets torchOn. The capture mode is then
     * recomputed.
     */
    void updateTorchState() {
        if (app.flashMode == 1) {
            if (!isTorchSupported()) {
                try {
                    if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        app.flashMode = 0;
                        torchOn = false;
                    } else {
                        torchOn = true;
                    }
                } catch (Throwable e) {
                }
            }
        }
        updateCaptureMode();
    }

    /**
     * Zoom goes to 0 and exposure to progress 50; on a 0..100 bar with a symmetric range that is
     * compensation 0. Setting the progress drives both bars' listeners, which push the values to
     * the camera.
     */
    void resetZoomExposure() {
        try {
            zoomSeekBar.setProgress(0);
            exposureSeekBar.setProgress(50);
        } catch (Throwable error) {
        }
    }

    /**
     * Returns capture to idle: the shot counter, the capture state, the countdown timer and its
     * timing fields, the counter text and output mode. Called on pause and before a camera switch.
     */
    void resetCapture() {
        shotCounter = 0;
        cameraPreview.captureState = 0;

        if (cameraPreview.countDownTimer != null) {
            cameraPreview.countDownTimer.cancel();
            cameraPreview.countDownTimer = null;
        }

        counterView.setVisibility(View.INVISIBLE);

        cameraPreview.timerStart = 0;
        cameraPreview.timerEnd = 0;
        cameraPreview.timerElapsed = 0;

        outputMode = false;
    }

    /**
     * Turns the control icons to match how the device is held, with a 1 s animation whenever the
     * chosen orientation changes. Roll within 30 degrees of 0, 180, -90 or 90 picks an
     * orientation; between those bands, and while pitch is 60 to 119, the current one is kept. The
     * views turn through fill-after animations, not setRotation, so their layout stays as it is.
     */
    void rotateControls() {
        try {
            // Skipped until layout, since the pivots come from view sizes.
            if (shutterButton.getWidth() == 0) {
                return;
            }

            if (60 <= pitch && pitch < 120) {
                return;
            }

            // rotationDegrees follows the roll side, and targetRotation is the angle the icons
            // turn to: roll near -90 gives 90 and roll near 90 gives 270.
            if (-30 <= roll && roll <= 30) {
                rotationDegrees = 0;
                targetRotation = 0;
            } else if (150 <= roll || roll <= -150) {//upside down
                rotationDegrees = 180;
                targetRotation = 180;
            } else if (-120 <= roll && roll <= -60) {
                rotationDegrees = -90;
                targetRotation = 90;
            } else if (60 <= roll && roll <= 120) {
                rotationDegrees = 90;
                targetRotation = 270;
            } else {
                return;
            }

            // Nothing to animate when the icons already sit at the target.
            if (currentRotation == targetRotation) {
                return;
            }

            // Takes the short way between 270 and 0: from 270 it animates -90 to 0, and toward 270
            // it animates 360 to 270, each a 90 degree turn.
            if (currentRotation == 270 && targetRotation == 0) {
                currentRotation = -90;
            } else if (currentRotation == 0 && targetRotation == 270) {
                currentRotation = 360;
            }

            // One animation is shared by all the buttons. Its pivot is given in each view's own
            // coordinates, so buttons the size of the mode button turn about their centers.
            RotateAnimation rotate = new RotateAnimation(
                    currentRotation, targetRotation,
                    0.5f * modeButton.getWidth(), 0.5f * modeButton.getHeight()
            );
            rotate.setDuration(1000);
            rotate.setFillAfter(true);

            ImageButton[] imageButtons = {shutterButton, viewerButton, effectButton, sceneButton, whiteBalanceButton, focusButton, guideButton, switchButton, modeButton, flashButton};

            for (ImageButton imageButton : imageButtons) {
                imageButton.startAnimation(rotate);
            }

            settingsFrame.startAnimation(rotate);

            ImageView iv_touch = (ImageView) findViewById(R.id.imageViewTouchShutter);
            ImageView iv_vibration = (ImageView) findViewById(R.id.imageViewVibration);
            ImageView iv_gps = (ImageView) findViewById(R.id.imageViewGeoTag);
            ImageView iv_mirror = (ImageView) findViewById(R.id.imageViewMirror);

            ImageView[] imageViews = {
                    iv_touch,
                    iv_vibration,
                    iv_gps,
                    iv_mirror
            };

            RotateAnimation rotate2 = new RotateAnimation(
                    currentRotation, targetRotation,
                    0.5f * iv_touch.getWidth(), 0.5f * iv_touch.getHeight()
            );
            rotate2.setDuration(1000);
            rotate2.setFillAfter(true);
            int counter = 0;
            for (ImageView imageView : imageViews) {
                // An indicator rotates only while its option is on, and the mirror one also needs
                // a front camera. The others are cleared and hidden, matching updateIndicators.
                if ((counter == 0 && app.touchShutter) || (counter == 1 && app.vibration) || (counter == 2 && app.geoTag) || (counter == 3 && app.mirror && (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))) {
                    imageView.startAnimation(rotate2);
                } else {
                    imageView.clearAnimation();
                    imageView.setVisibility(View.INVISIBLE);
                }
                counter++;
            }

            // Clears any rotation rotateViewerButton set, since the animation now turns the
            // button.
            viewerButton.setRotation(0);
            currentRotation = targetRotation;
        } catch (Throwable e) {
        }
    }

    /**
     * Angle the controls were last animated to; rotateControls compares it with targetRotation to
     * skip repeat animations.
     */
    int currentRotation = 0;
    int targetRotation = 0;

    /**
     * Sets the viewer button's rotation from rotationDegrees, turning -90 into 90 and 90 into 270,
     * while 0 and 180 are used as they are. loadThumbnail calls it only up to API 19.
     */
    void rotateViewerButton() {//KITKAT

        int degrees = rotationDegrees;

        if (degrees == -90 || degrees == 90) {
            degrees += 180;
        }

        viewerButton.setRotation(degrees);
    }

    /**
     * Roll at the previous and at the current level update; the roll indicator animates from one
     * to the other.
     */
    int previousRoll = 0;
    int lastRoll = 0;

    /**
     * Centers the level on the 16:9 frame and updates it from roll and pitch. The roll view turns
     * over 2 s from the previous roll to the current one, and the pitch line moves 1 px per degree
     * and shortens with the cosine of pitch.
     */
    void updateLevel() {

        // Example: width 1080 puts the center at (540, 960), the middle of a 1920 px frame.
        int realCenterX = (displayWidth) / 2;
        int realCenterY = (displayWidth * 16 / 9) / 2;

        {
            previousRoll = lastRoll;
            lastRoll = roll;

            int viewPadding = 0;

            int left = realCenterX - levelRollView.getWidth() / 2 - viewPadding;
            int top = realCenterY - levelRollView.getHeight() / 2 + viewPadding;
            int right = left + levelRollView.getWidth() + viewPadding;
            int bottom = top + levelRollView.getHeight() + viewPadding;

            // The views are placed with layout() on every sensor event rather than through layout
            // params.
            levelRollView.layout(left, top, right, bottom);
            levelBaseView.layout(left, top, right, bottom);

            // Roll within 1 degree of a multiple of 90 counts as level and turns the indicator
            // yellow. For example, roll 89, 90 or -91 gives 89, 0 or -1 and turns yellow.
            if (Math.abs(roll % 90) <= 1 || Math.abs(roll % 90) >= 89) {
                levelRollView.setImageResource(R.drawable.level_yellow);
            } else {
                levelRollView.setImageResource(R.drawable.level_white);
            }

            {
                RotateAnimation rotateAnimation = new RotateAnimation(
                        previousRoll, lastRoll,
                        0.5f * levelRollView.getWidth(), 0.5f * levelRollView.getHeight()
                );
                rotateAnimation.setDuration(2000);
                rotateAnimation.setFillAfter(true);

                levelRollView.startAnimation(rotateAnimation);
            }

        }

        // Pitch within 1 degree of 0 tints the line orange.
        if (-1 <= pitch && pitch <= 1) {
            levelPitchView.setColorFilter(0xffffcc00);//orange
        } else {
            levelPitchView.setColorFilter(Color.WHITE);
        }

        // Example: levelSize 102 and pitch 60 give 51 px. At pitch 88 the width is 3, below 5, so
        // the line disappears.
        int lineWidth = (int) (levelSize * Math.cos(pitch * Math.PI / 180));

        if (lineWidth < 5) {
            lineWidth = 0;
        }

        // A 2 px tall line centered horizontally, moved up one pixel per degree of pitch.
        levelPitchView.layout(
                realCenterX - lineWidth / 2,//left
                realCenterY - pitch - 1,//top
                realCenterX + lineWidth / 2,//right
                realCenterY - pitch + 1//bottom
        );

    }

    /**
     * Focuses on the tapped point when the camera supports focus areas, or else takes a picture if
     * touch shutter is on. It is ignored while a capture is running. Only down and up events pass,
     * which covers both callers: onSingleTapUp and the start of a short fling.
     */
    void tapFocus(MotionEvent event) {
        try {
            if (cameraPreview.captureState > 0) {
                return;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getMaxNumFocusAreas() > 0) {
                    int scrX = (int) event.getX();
                    int scrY = (int) event.getY();

                    int SVw = cameraPreview.surfaceView.getWidth();
                    int SVh = cameraPreview.surfaceView.getHeight();

                    // Map the touch point to the camera's -1000..1000 focus area coordinates
                    int focusX = 1000 * (scrY - SVh / 2) / (SVh / 2);
                    // Example on a 1080x1920 view: a tap at (540, 1440) gives focusX 500 and
                    // focusY 0. Screen y feeds the area's x, and reversed screen x feeds its y.
                    int focusY = 1000 * (SVw / 2 - scrX) / (SVw / 2);

                    // Clamping to ±950 keeps the 100-unit square built below inside -1000..1000.
                    if (focusX >= 950) {
                        focusX = 950;
                    } else if (focusX <= -950) {
                        focusX = -950;
                    }

                    if (focusY >= 950) {
                        focusY = 950;
                    } else if (focusY <= -950) {
                        focusY = -950;
                    }
                    // A single area of weight 1 centered on the point.
                    Rect focusRect = new Rect(focusX - 50, focusY - 50, focusX + 50, focusY + 50);
                    List<Camera.Area> cameraAreaList = new ArrayList<Camera.Area>();
                    Camera.Area cameraArea = new Camera.Area(focusRect, 1);
                    cameraAreaList.add(cameraArea);
                    parameters.setFocusAreas(cameraAreaList);
                    camera.setParameters(parameters);

                    // focusStarted stops a second autofocus from starting while one is running.
                    if (!cameraPreview.focusStarted) {
                        cameraPreview.focusStarted = true;

                        // With touch shutter and flash on, the torch lights during focus; this is
                        // skipped when torchOn marks a front camera without a torch.
                        if (app.touchShutter && app.flashMode == 1 && !torchOn) {
                            try {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(parameters);
                            } catch (Throwable e) {
                            }
                        }

                        // Any earlier focus is cancelled before prepareFocus and the new autoFocus
                        // call.
                        camera.cancelAutoFocus();
                        cameraPreview.prepareFocus();
                        camera.autoFocus(cameraPreview.autoFocusCallback);
                    }

                    // The indicator is drawn only once adLoaded is set by an ad load or a
                    // purchase.
                    if (adLoaded) {
                        showFocusIndicator(scrX, scrY);
                    }
                } else {

                    // Without focus areas, a tap with touch shutter on goes straight to a picture.
                    if (app.touchShutter) {
                        cameraPreview.takePicture();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Focus choices map to flags, not only to camera modes. Auto and manual set their flags and
     * icon before checking support, so the icon changes even when FOCUS_MODE_AUTO is missing;
     * macro changes nothing unless FOCUS_MODE_MACRO is listed, and then it sets both flags.
     */
    public void showFocusDialog(Context context) {

        optionDialog = new CustomDialog(this, 1);
        optionDialog.setTitle(R.string.focus_mode);

        final String[] items = {
                getString(R.string.auto_focus),
                getString(R.string.manual_focus),
                getString(R.string.macro_focus),
        };

        optionDialog.setItems(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                try {

                    Camera.Parameters parameters = camera.getParameters();
                    switch (pos) {
                        case 0:
                            app.autoFocus = true;
                            app.macroFocus = false;
                            focusButton.setImageResource(R.drawable.focus_auto);
                            if (parameters.getSupportedFocusModes().indexOf(Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                camera.setParameters(parameters);
                            }
                            break;
                        // Manual keeps FOCUS_MODE_AUTO and only clears app.autoFocus.
                        case 1:
                            app.autoFocus = false;
                            app.macroFocus = false;
                            focusButton.setImageResource(R.drawable.focus_manual);
                            if (parameters.getSupportedFocusModes().indexOf(Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                camera.setParameters(parameters);
                            }
                            break;
                        case 2:
                            if (parameters.getSupportedFocusModes().indexOf(Camera.Parameters.FOCUS_MODE_MACRO) != -1) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                                camera.setParameters(parameters);
                                app.autoFocus = true;
                                app.macroFocus = true;
                                focusButton.setImageResource(R.drawable.focus_macro);
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        default:
                            break;
                    }

                    // updateCaptureMode reads the focus flags, so it runs after every choice.
                    updateCaptureMode();

                } catch (Throwable e) {
                }

                optionDialog.dismiss();

            }
        });
        optionDialog.show();

    }

    /**
     * Shows a custom centered toast naming the new display mode, with a back arrow for direction 0
     * and a forward arrow otherwise. length is a Toast duration constant.
     */
    void showDisplayToast(int direction, int length) {

        try {
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.toast_gesture, cameraPreview, false);

            TextView textView = (TextView) view.findViewById(R.id.textView);
            if (displayMode == 0) {
                textView.setText(R.string.display_normal);
            } else if (displayMode == 1) {
                textView.setText(R.string.display_wide);
            } else if (displayMode == 2) {
                textView.setText(R.string.display_full);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            if (direction == 0) {
                imageView.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            } else {
                imageView.setImageResource(R.drawable.ic_arrow_forward_white_24dp);
            }

            Toast toast = new Toast(this);
            toast.setView(view);
            toast.setDuration(length);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } catch (Throwable e) {
        }
    }

    /**
     * Draws the focus square centered on the tap and pulses it to 120 percent over 500 ms, then
     * hides it after 1 s through the handler.
     */
    void showFocusIndicator(final int scrX, final int scrY) {
        try {
            // When the 16:9 frame is taller than the screen, the tap's y is moved up by half the
            // overflow: fullHeight 1920 on an 1800 px screen moves it 60 px. A shorter frame gives
            // a negative value and no shift.
            int adjustY = (fullHeight - screenHeightReal) / 2;
            int y = scrY;
            if (adjustY > 0) {
                y -= adjustY;
            }
            focusAreaView.setVisibility(View.VISIBLE);
            focusAreaView.layout(
                    scrX - focusAreaView.getWidth() / 2,
                    y - focusAreaView.getHeight() / 2,
                    scrX + focusAreaView.getWidth() / 2,
                    y + focusAreaView.getHeight() / 2
            );

            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1.0f, 1.2f, 1.0f, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            );
            scaleAnimation.setFillBefore(true);
            scaleAnimation.setDuration(500);
            focusAreaView.startAnimation(scaleAnimation);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        focusAreaView.setVisibility(View.INVISIBLE);
                    } catch (Throwable e) {
                    }
                }
            }, 1000);
        } catch (Throwable e) {
        }
    }

    /**
     * Cycles the display modes by swipe direction: rightward (diffX > 0) goes 0, 1, 2, 0, and
     * leftward goes back, wrapping from 0 to 2. The new mode is stored, applied and announced.
     */
    void changeDisplayMode(float diffX) {

        int direction = 0;

        if (diffX > 0) {
            displayMode++;
            direction = 1;
            if (displayMode > 2) {
                displayMode = 0;
            }
        } else {
            displayMode--;
            direction = 0;
            if (displayMode < 0) {
                displayMode = 2;
            }
        }

        prefs.put("displayMode", displayMode);
        applyDisplayMode();

        showDisplayToast(direction, Toast.LENGTH_SHORT);
    }

    /**
     * Applies a color effect pick at once, with the same indexes as updateColorEffect. An
     * unsupported pick shows a toast and keeps the previous effect.
     */
    public void showColorEffectDialog(Context context) {

        optionDialog = new CustomDialog(this, 1);
        optionDialog.setTitle(R.string.color_effect);

        final String[] items = {
                getString(R.string.none),
                getString(R.string.sepia),
                getString(R.string.mono),
                getString(R.string.negative),
                getString(R.string.aqua),
                getString(R.string.posterize),
                getString(R.string.solarize),
                getString(R.string.blackboard),
                getString(R.string.whiteboard),
        };

        optionDialog.setItems(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                try {

                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedColorEffects() == null) {
                        messages.showToast(R.string.not_applicable);
                        return;
                    }

                    switch (pos) {
                        case 0:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_NONE) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
                                effectButton.setImageResource(R.drawable.effect_none);
                                app.colorEffect = 0;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        case 1:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_SEPIA) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
                                effectButton.setImageResource(R.drawable.effect_sepia);
                                app.colorEffect = 1;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        case 2:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_MONO) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
                                effectButton.setImageResource(R.drawable.effect_mono);
                                app.colorEffect = 2;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        case 3:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_NEGATIVE) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
                                effectButton.setImageResource(R.drawable.effect_negative);
                                app.colorEffect = 3;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        case 4:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_AQUA) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
                                effectButton.setImageResource(R.drawable.effect_aqua);
                                app.colorEffect = 4;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        case 5:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_POSTERIZE) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
                                effectButton.setImageResource(R.drawable.effect_posterize);
                                app.colorEffect = 5;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        case 6:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_SOLARIZE) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
                                effectButton.setImageResource(R.drawable.effect_solarize);
                                app.colorEffect = 6;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        case 7:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_BLACKBOARD) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
                                effectButton.setImageResource(R.drawable.effect_blackboard);
                                app.colorEffect = 7;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        case 8:
                            if (parameters.getSupportedColorEffects().indexOf(Camera.Parameters.EFFECT_WHITEBOARD) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
                                effectButton.setImageResource(R.drawable.effect_whiteboard);
                                app.colorEffect = 8;
                            } else {
                                messages.showToast(R.string.not_applicable);
                            }
                            break;
                        default:
                            break;
                    }

                    camera.setParameters(parameters);

                } catch (Throwable e) {
                }
                optionDialog.dismiss();

            }
        });
        optionDialog.show();

    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering. createBitmap moves the result
     * to start at 0,0, and 90 or 270 swaps width and height.
     */
    Bitmap rotateBitmap(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    /**
     * Returns rotation in degrees. For a content Uri it reads MediaStore's orientation column,
     * already in degrees; for a file Uri it reads the EXIF tag and converts it with exifToDegrees.
     * Other schemes, a query with no row, or an unreadable file give 0.
     */
    int getExifOrientation(Context context, Uri uri) {

        String scheme = uri.getScheme();
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            String[] filePathColumn = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);

            if (cursor.moveToFirst()) {
                int orientation = cursor.getInt(0);
                cursor.close();
                return orientation;
            }
            cursor.close();

        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            try {
                // A missing tag reads as ORIENTATION_NORMAL, which exifToDegrees turns into 0.
                ExifInterface exif = new ExifInterface(uri.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                return exifToDegrees(orientation);
            } catch (IOException ex) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Posts the purchase's package, product id, token, receipt and signature as a form to a
     * verification service. From the JSON reply it stores the expiry time and whether the product
     * is still active. The call is asynchronous, so prefs change later on OkHttp's callback
     * thread; a failed request or an unreadable reply leaves the stored values untouched.
     */
    void verifyPurchase(final com.android.billingclient.api.Purchase p) {

        String url = "https://purchase-check.example";
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("package_name", p.getPackageName());
        bodyBuilder.add("purchase_id", p.getSku());
        bodyBuilder.add("purchase_token", p.getPurchaseToken());
        bodyBuilder.add("purchase_receipt", p.getOriginalJson());
        bodyBuilder.add("purchase_signature", p.getSignature());
        FormBody body = bodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        // Timeouts: 15 s to connect and 20 s each for reading and writing.
        clientBuilder.connectTimeout(15000L, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(20000L, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(20000L, TimeUnit.MILLISECONDS);
        OkHttpClient client = clientBuilder.build();
        // Enqueued through the performance wrapper, so the request is also traced.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                try {
                    String responseString = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseString);
                    long startTimeMillis = jsonObject.getLong("startTimeMillis");
                    Date startDate = new Date(startTimeMillis);

                    long expiryTimeMillis = jsonObject.getLong("expiryTimeMillis");
                    Date expiryDate = new Date(expiryTimeMillis);

                    String productId = p.getSku();

                    // The cached expiry lets PurchaseListener skip this request until that time
                    // passes.
                    prefs.put(productId + "-ExpiryTimeMillis", expiryTimeMillis);

                    // Active until the reply's expiry: a reply that expired one second ago stores
                    // false.
                    boolean isExpire = System.currentTimeMillis() > expiryTimeMillis;
                    if (isExpire) {
                        prefs.put(productId, false);
                    } else {
                        prefs.put(productId, true);
                    }

                } catch (Throwable e) {
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException message) {
            }
        });
    }

    /**
     * The three plain EXIF rotations give their degrees. Mirrored and unknown values give 0.
     */
    int exifToDegrees(int exifOrientation) {
        // Used by getExifOrientation for file Uris; content Uris already report degrees.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    /**
     * Reconciles purchase flags with billing. No purchases clears every product flag and, if the
     * app counted as purchased before, calls app.startCameraActivity. Otherwise each purchase in
     * state 1 that is not yet acknowledged is passed to the billing manager with acknowledge
     * parameters, and each product is marked active from its cached expiry, or rechecked with
     * verifyPurchase once that expiry has passed.
     */
    private class PurchaseListener implements BillingManager.BillingListener {

        @Override
        public void onPurchasesQueried(List<com.android.billingclient.api.Purchase> purchases) {

            if (purchases.size() == 0) {

                // Read before the flags are cleared, so it tells whether the purchased state just
                // changed.
                boolean isPurchased = app.isPurchased();

                for (String productId : PurchaseActivity.purchaseKeys) {
                    prefs.put(productId, false);
                }

                if (isPurchased) {
                    app.startCameraActivity();
                }

            } else {

                for (com.android.billingclient.api.Purchase purchase : purchases) {

                    // The acknowledge parameters are built from the purchase's own token.
                    if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                        com.android.billingclient.api.AcknowledgePurchaseParams.Builder paramsBuilder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
                        paramsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        com.android.billingclient.api.AcknowledgePurchaseParams params = paramsBuilder.build();
                        billingManager.launchPurchaseFlow(params);
                    }

                    String productId = purchase.getSku();
                    // A default of 0 means no expiry is cached yet, which always leads to
                    // verification.
                    long expiryTimeMillis = prefs.get(productId + "-ExpiryTimeMillis", 0L);
                    Date expiryDate = new Date(expiryTimeMillis);
                    if (System.currentTimeMillis() > expiryTimeMillis) {
                        verifyPurchase(purchase);
                    } else {
                        prefs.put(productId, true);
                    }
                }
            }
        }

        @Override
        public void onQueryFailed() {
        }
    }

    /**
     * Once connected, it asks for fine location first if needed (API 23 and later) and stops
     * there; onRequestPermissionsResult handles the answer. With permission, it starts
     * high-accuracy updates every 5 s into locationListener.
     */
    private com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks = new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasLocationPermission = checkSelfPermission(
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (!hasLocationPermission) {
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                0);
                        return;
                    }
                }

                // The interval is 5000 ms at the highest accuracy.
                locationRequest = LocationRequest.create();
                locationRequest.setInterval(5000L);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // Updates are requested only while the client is still connected.
                if (googleApiClient.isConnected()) {
                    com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                }
            } catch (Throwable error) {
            }

        }

        @Override
        public void onConnectionSuspended(int cause) {
        }
    };

    LocationRequest locationRequest;
    /**
     * Latest fix from the location listener; null until the first update arrives.
     */
    Location lastLocation;

    com.google.android.gms.location.LocationListener locationListener = new com.google.android.gms.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }
    };

    /**
     * A failed connection is ignored, so geotagging just gets no fix.
     */
    private com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        }
    };

    /**
     * Whether the level overlay is on. loadSettings loads it from level, and the guide dialog's
     * switch changes it; onSensorChanged updates the level only while it is set.
     */
    boolean levelEnabled = false;

}
