/*
 * Shows the camera preview and takes photos silently by keeping the preview running and turning a
 * chosen preview frame into a saved image. CameraActivity opens the camera and hands it in through
 * setCamera or bindCamera. The preview starts once both the camera and the surface exist,
 * whichever arrives last. takePicture sets captureState, startShots prepares focus, torch or
 * screen light and then raises shotPending, and onPreviewFrame takes the next frame, converts it
 * with frameToBitmap and saves it with saveShot or writes it to the caller's Uri. A burst repeats
 * through requestShot until burstCount frames are taken, and every capture ends by restoring the
 * chosen flash mode.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.exifinterface.media.ExifInterface;

import com.Qcamera.everythings.camera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The camera screen's content view: a 16:9 SurfaceView for the preview, and the silent capture
 * engine. A shot is the next preview frame, turned into a JPEG here, so the camera never plays
 * its shutter sound. captureState is 0 when idle, 1 while the self-timer counts down, 2 during a
 * burst and 3 during a single capture.
 */
public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.ErrorCallback {

    /**
     * Static, so it outlives this view. It is set on each bind and read by frameToBitmap to turn
     * and mirror the frame.
     */
    static Camera.CameraInfo cameraInfo;

    SurfaceView surfaceView;
    CameraActivity activity;
    App app;
    Camera camera;
    int previewWidth;
    int previewHeight;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. bind starts the preview only while
     * this is true; otherwise surfaceCreated starts it later.
     */
    boolean surfaceReady = false;

    /**
     * The height left below the 16:9 preview, which the banner ad fills.
     */
    int screenAreaHeight = 0;
    /**
     * 0 takes the frame at once, 2 focuses first (with the torch lit for flash "on"), 7 lights
     * the screen first for a front camera without flash.
     */
    int captureMode = 0;
    int captureState = 0;
    CountDownTimer countDownTimer;
    long timerStart = 0;
    long timerEnd = 0;
    long timerElapsed = 0;
    boolean focusStarted = false;
    AlertDialog permissionDialog;

    /**
     * Raised when the next preview frame should become a shot. onPreviewFrame clears it before
     * converting, so each raise yields at most one frame.
     */
    boolean shotPending = false;
    // True when the running focus belongs to a capture, which then takes its frame; false for a
    // tap's focus.
    boolean focusForShot = false;
    // Set while a tap's focus hands on to takePicture, so the capture does not focus again.
    boolean focused = false;

    /**
     * Posted with a delay between burst shots and after the screen light. It raises shotPending
     * only while a capture is still running, so a post that fires after the capture has ended
     * takes no frame.
     */
    final Runnable requestShot = new Runnable() {
        @Override
        public void run() {
            if (captureState != 0) {
                shotPending = true;
            }
        }
    };

    final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera focusCamera) {
            focusStarted = false;
            if (focusForShot) {
                focusForShot = false;
                if (captureState != 0) {
                    shotPending = true;
                }
            } else if (app.touchShutter) {
                focused = true;
                takePicture();
                focused = false;
            }
            // The torch that tapFocus lit stays on only while a capture uses it.
            if (captureState != 2 && captureState != 3) {
                refreshFlash();
            }
        }
    };

    public CameraPreview(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    /**
     * Sizes the preview to 16:9 of the screen width, shifted up by half the overflow on a screen
     * shorter than that, as layoutAspectMask places the masks.
     */
    void attachActivity(CameraActivity activity) {
        this.activity = activity;
        app = (App) activity.getApplication();

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Example: a 1080-pixel-wide screen gets a 1920-pixel-high preview. On an 1800-pixel-high
        // screen the top margin is -60 and the ad area 0; on a 2340-pixel-high screen there is no
        // margin and the ad area is 420.
        int height = size.x * 16 / 9;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.x, height);
        if (height > size.y) {
            params.topMargin = (size.y - height) / 2;
        }
        surfaceView.setLayoutParams(params);
        screenAreaHeight = Math.max(0, size.y - height);
    }

    public void setCamera(Camera camera) {
        bind(camera, surfaceReady);
    }

    /**
     * For a camera opened after a switch, while the surface already exists.
     */
    public void bindCamera(Camera camera) {
        bind(camera, true);
    }

    /**
     * start says whether the surface is ready. Without it the camera is only configured, and
     * surfaceCreated attaches the display and starts the preview later. A null camera only clears
     * the field.
     */
    void bind(Camera camera, boolean start) {
        this.camera = camera;
        if (camera == null) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(app.cameraId, info);
            cameraInfo = info;

            // Upright preview as Camera.setDisplayOrientation describes; the front camera's
            // preview is mirrored.
            int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: a front camera mounted at 270 with the device upright gives (360 - 270) %
            // 360 = 90, and a back camera mounted at 90 gives (90 - 0 + 360) % 360 = 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
            } else {
                camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            }

            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setErrorCallback(this);
            // From here on frames flow to onPreviewFrame, but only a raised shotPending turns one
            // into a shot.
            camera.setPreviewCallback(this);
            if (start) {
                camera.setPreviewDisplay(surfaceView.getHolder());
                camera.startPreview();
            }
        } catch (Exception e) {
            // A camera that cannot be set up counts as one that failed to open.
            activity.showCameraError(0);
        }
    }

    public void startPreview() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(this);
                camera.startPreview();
            }
        } catch (Exception e) {
            activity.showCameraError(Camera.CAMERA_ERROR_UNKNOWN);
        }
    }

    public void pausePreview() {
        try {
            if (camera != null) {
                camera.stopPreview();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies the flash value: 0 off, 1 on, 2 auto, 3 torch. A mode the camera lacks is skipped.
     */
    public void refreshFlash() {
        try {
            String[] modes = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
                    Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH};
            Camera.Parameters parameters = camera.getParameters();
            List<String> supported = parameters.getSupportedFlashModes();
            // A device without flash returns null here, and then the parameters are left
            // unchanged.
            if (supported != null && supported.indexOf(modes[app.flashMode]) != -1) {
                parameters.setFlashMode(modes[app.flashMode]);
                camera.setParameters(parameters);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Marks the focus that tapFocus starts next as a tap's: it ends in a shot only with touch
     * shutter on.
     */
    void prepareFocus() {
        focusForShot = false;
    }

    /**
     * Starts a capture in the shooting mode app.shootingMode: 0 one shot, 1 a burst, 2 the
     * self-timer. Ignored while another one runs.
     */
    public void takePicture() {
        if (camera == null || captureState != 0) {
            return;
        }
        // Output mode writes to a Uri that the caller supplies, so it needs no storage permission.
        if (!activity.hasStoragePermission && !activity.outputMode) {
            showPermissionDialog();
            return;
        }
        // Clears any leftover shot request and delayed post and resets the burst counter, so a new
        // capture starts clean.
        shotPending = false;
        removeCallbacks(requestShot);
        activity.shotCounter = 0;

        if (app.shootingMode == 2) {
            // State 1 makes takePicture ignore further presses during the countdown. Example:
            // timerCount 5 gives a 5000 ms countdown that ticks each second; a tick 2.1 s in shows
            // 5 - 2 = 3.
            captureState = 1;
            timerStart = SystemClock.elapsedRealtime();
            timerEnd = timerStart + app.timerCount * 1000L;
            timerElapsed = 0;
            activity.counterView.setVisibility(View.VISIBLE);
            countDownTimer = new CountDownTimer(timerEnd - timerStart, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timerElapsed = SystemClock.elapsedRealtime() - timerStart;
                    activity.counterView.setText(String.valueOf(app.timerCount - (int) (timerElapsed / 1000)));
                }

                @Override
                public void onFinish() {
                    countDownTimer = null;
                    activity.counterView.setVisibility(View.INVISIBLE);
                    startShots();
                }
            };
            countDownTimer.start();
        } else {
            startShots();
        }
    }

    /**
     * Readies the scene by captureMode, then asks for the next frame. A burst focuses and lights
     * the screen only once, before its first shot.
     */
    void startShots() {
        // Mode 1 is a burst (state 2). Every other mode, including the self-timer after its
        // countdown, takes one shot (state 3).
        captureState = app.shootingMode == 1 ? 2 : 3;
        if (captureMode == 2 && !focused) {
            try {
                // The shot comes from the preview, where only the torch gives steady light, so
                // flash "on" becomes the torch for the focus and the frame. The refreshFlash at
                // the end of onPreviewFrame restores the chosen mode.
                if (app.flashMode == 1 && !activity.torchOn) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                }
            } catch (Throwable e) {
            }
            try {
                focusStarted = true;
                focusForShot = true;
                camera.autoFocus(autoFocusCallback);
            } catch (Throwable e) {
                focusStarted = false;
                focusForShot = false;
                shotPending = true;
            }
        } else if (captureMode == 7) {
            activity.flashScreen();
            // The 300 ms delay gives the lit screen time to show before the frame is taken.
            postDelayed(requestShot, 300);
        } else {
            shotPending = true;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (!shotPending || captureState == 0) {
            return;
        }
        // Cleared before the slow conversion, so one request yields one frame.
        shotPending = false;
        try {
            // When a calling app supplied an output Uri, only this one frame is written there at
            // full JPEG quality, and the screen closes with RESULT_OK; the burst setting plays no
            // part.
            if (activity.outputMode) {
                OutputStream stream = activity.getContentResolver().openOutputStream(activity.outputUri);
                frameToBitmap(data).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
                captureState = 0;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
            }
            saveShot(frameToBitmap(data));
            activity.flashShutterEffect();
            if (app.vibration) {
                activity.vibrator.vibrate(50);
            }
            activity.countShutter();
            activity.loadThumbnail();
        } catch (Throwable e) {
        }

        // A frame that failed to save still counts toward the burst, so the burst still ends after
        // burstCount frames.
        if (captureState == 2) {
            activity.shotCounter++;
            activity.counterView.setText(String.valueOf(activity.shotCounter));
            activity.counterView.setVisibility(View.VISIBLE);
            // Example: burstCount 5 and burstTime 100 take frames about 100 ms apart until the
            // counter reaches 5. burstTime 0 takes the very next frame.
            if (activity.shotCounter < app.burstCount) {
                if (app.burstTime > 0) {
                    postDelayed(requestShot, app.burstTime);
                } else {
                    shotPending = true;
                }
                return;
            }
            activity.shotCounter = 0;
            activity.counterView.setVisibility(View.INVISIBLE);
        }
        // Every capture ends here: back to idle, and the user's flash mode replaces any torch that
        // was lit for focus.
        captureState = 0;
        refreshFlash();
    }

    /**
     * NV21 to ARGB, turned upright for the camera's mounting and the device's turn (for the front
     * camera the turn counts the other way, as Camera.Parameters.setRotation describes),
     * mirrored for the front camera when mirror is on, and cut to the chosen aspect around the
     * centre.
     */
    Bitmap frameToBitmap(byte[] data) {
        int width = previewWidth;
        int height = previewHeight;
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // NV21 holds width*height luma bytes, then one interleaved V,U pair for each 2x2
            // block. uvp points at the chroma row for this pair of luma rows.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (0xff & data[j * width + i]) - 16);
                // Even columns read a new V,U pair, and the odd column after it reuses that pair.
                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                // Each channel is clamped to 0..262143 (18 bits). The shifts then keep its top 8
                // bits and place them as red, green and blue.
                int r = Math.min(262143, Math.max(0, y1192 + 1634 * v));
                int g = Math.min(262143, Math.max(0, y1192 - 833 * v - 400 * u));
                int b = Math.min(262143, Math.max(0, y1192 + 2066 * u));
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);

        boolean front = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Adding 360 before % keeps turn in 0..359 for any value down to -360.
        int turn = (activity.rotationDegrees + 360) % 360;
        Matrix matrix = new Matrix();
        if (front) {
            // Example: a front camera mounted at 270 with a turn of 90 rotates by 180; a back
            // camera mounted at 90 with no turn rotates by 90.
            matrix.postRotate((cameraInfo.orientation - turn + 360) % 360);
            if (app.mirror) {
                matrix.postScale(-1, 1);
            }
        } else {
            matrix.postRotate((cameraInfo.orientation + turn) % 360);
        }

        // Long side to short side: 0 16:9, 1 3:2, 2 4:3, 3 1:1. Turning keeps which side is long,
        // so the cut is made on the frame itself.
        float[] ratios = {16f / 9f, 3f / 2f, 4f / 3f, 1f};
        float ratio = ratios[app.aspect];
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        // Example: a 1280x720 frame at 4:3 is cut to 960x720 starting at x 160; at 1:1 it is cut
        // to 720x720 starting at x 280.
        if (longSide > shortSide * ratio) {
            longSide = Math.round(shortSide * ratio);
        } else {
            shortSide = Math.round(longSide / ratio);
        }
        int cutWidth = width >= height ? longSide : shortSide;
        int cutHeight = width >= height ? shortSide : longSide;
        // The cut is taken from the unturned frame, and the matrix turns it (and mirrors it) in
        // the same step, with filtering on.
        return Bitmap.createBitmap(frame, (width - cutWidth) / 2, (height - cutHeight) / 2, cutWidth, cutHeight, matrix, true);
    }

    /**
     * Saves into the save folder as EditorActivity names its files, falling back to the default
     * folder when the stored one is gone, then writes the dates (and the position when geotag is
     * on) to Exif and hands the file to the media scanner.
     */
    void saveShot(Bitmap bitmap) throws Exception {
        String folder = app.path;
        // A stored folder that no longer exists is reported with a toast; with no folder ever set,
        // the default is used without a toast. In both cases the default is stored, so later shots
        // go straight there.
        if (folder == null || !new File(folder).exists()) {
            if (folder != null) {
                activity.messages.showToast(R.string.path_change);
            }
            folder = Environment.getExternalStorageDirectory().getPath() + "/Q Camera";
            new File(folder).mkdirs();
            app.path = folder;
            app.prefs.putString("path", folder);
        }
        Date date = new Date();
        // Names carry the time to the millisecond, so burst shots 100 ms apart get separate files.
        String path = folder + "/" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(date) + ".jpg";

        FileOutputStream stream = new FileOutputStream(new File(path));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        stream.close();

        // Exif is written after the JPEG is complete, because ExifInterface edits an existing
        // file. The dates use Exif's colon-separated form.
        ExifInterface exif = new ExifInterface(path);
        String dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(date);
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
        // Geotagging needs both the setting and a known location; without either, the photo has no
        // position.
        if (app.geoTag && activity.lastLocation != null) {
            exif.setLatLong(activity.lastLocation.getLatitude(), activity.lastLocation.getLongitude());
        }
        exif.saveAttributes();

        // MediaStore refuses a file path (_data) on Android 10 and later: the scanner adds it.
        MediaScannerConnection.scanFile(activity, new String[]{path}, new String[]{"image/jpeg"}, null);
    }

    /**
     * Without storage permission nothing can be saved: offers the permission screen.
     */
    void showPermissionDialog() {
        permissionDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_storage_message)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The camera screen closes. PermissionActivity reopens it once both
                        // permissions are held, because intentFrom names CameraActivity.
                        Intent intent = new Intent(activity, PermissionActivity.class);
                        intent.putExtra("intentFrom", "CameraActivity");
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        permissionDialog.show();
    }

    @Override
    public void onError(int error, Camera errorCamera) {
        activity.showCameraError(error);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Marked ready first, so a camera bound later starts its preview at once through bind.
        surfaceReady = true;
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            activity.showCameraError(Camera.CAMERA_ERROR_UNKNOWN);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The camera is released with its surface; CameraActivity opens it again in onResume, as its
     * field is cleared here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // The frame callback is removed before release, so no frame arrives for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            // The activity's field is cleared too, so neither one holds a released camera.
            activity.camera = null;
        }
    }
}
