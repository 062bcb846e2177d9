/*
 * Drives CameraActivity through Robolectric as a user would: it builds and resumes the screen,
 * clicks its buttons, picks dialog items and sends touches and key events. Frames and focus
 * results are pushed by hand through the shadow camera, because nothing in the test runs them on
 * its own. Each test then checks the camera parameters, the saved JPEGs in app.path, the
 * preference store and the app fields. Shooting always needs the same order: press the shutter,
 * finish the focus when one was started, then feed a preview frame. Screen size follows the config
 * qualifier: 360x640 dp at xhdpi's density of 2 gives 720x1280 pixels.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.Qcamera.everythings.camera.R;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The camera screen as a user drives it, on a device with a back and a front camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraActivityTest {

    App app;

    @Before
    public void setUp() {
        TestDevice.setUp(true);
        // The same App instance is shared with every activity the controllers build, so its prefs
        // and fields are both the test's input and its output.
        app = (App) RuntimeEnvironment.getApplication();
    }

    ActivityController<CameraActivity> controller(Intent intent) {
        // setup() runs create, start and resume. The window focus and the idle main looper then
        // let posted layout and startup work finish before any assertion.
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        c.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        return c;
    }

    CameraActivity start() {
        return controller(null).get();
    }

    static CameraPreview preview(CameraActivity a) {
        // The preview is the first child of the content frame, so this cast holds only while
        // CameraActivity adds it first.
        return (CameraPreview) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The system creates the preview surface; here the test does. */
    static void createSurface(CameraActivity a) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(preview(a).surfaceView)).getFakeSurfaceHolder();
        // Calling surfaceCreated on every registered callback starts the preview the way a real
        // surface would. Tests that check isPreviewing need this step first.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** A 640x480 NV21 frame, dark on the top half (or the left half) and bright on the other. */
    static byte[] frame(boolean topDark) {
        // 640 * 480 = 307200 luma bytes, plus half as many again for the chroma plane, gives
        // 460800 bytes in all.
        byte[] f = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Luma 30 falls below the dark() threshold of 100 and 220 above it. topDark splits
                // at row 240, otherwise the split is at column 320.
                f[y * 640 + x] = (byte) ((topDark ? y < 240 : x < 320) ? 30 : 220);
            }
        }
        // Setting every chroma byte to 128 makes the frame neutral grey, so the blue channel that
        // dark() reads follows the luma.
        Arrays.fill(f, 640 * 480, f.length, (byte) 128);
        return f;
    }

    File[] shots() {
        File[] files = new File(app.path).listFiles();
        // A save folder that was never created lists as null, and this returns an empty array so
        // assertions can count zero shots.
        return files == null ? new File[0] : files;
    }

    static void feed(CameraActivity a) {
        shadowOf(a.camera).invokePreviewCallback(frame(false));
    }

    /** Presses the shutter, lets the focus end when the mode asks for it, and feeds a frame. */
    static void shoot(CameraActivity a, byte[] frame) {
        a.findViewById(R.id.imageButtonShutter).performClick();
        // The focus callback is sent only when the preview started a focus. The same helper
        // therefore works whether or not the mode focuses first.
        if (preview(a).focusStarted) {
            shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
        }
        shadowOf(a.camera).invokePreviewCallback(frame);
    }

    static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    static boolean dark(int pixel) {
        // Reads only the low byte, which is blue in an ARGB int. This is enough because the test
        // frames carry no colour.
        return (pixel & 0xff) < 100;
    }

    /** Clicks a button that opens a list dialog, then picks the item with the given text. */
    static void pick(CameraActivity a, int button, String item) {
        a.findViewById(button).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The item is matched by its visible text, so a missing or renamed string fails here with
        // an AssertionError and not with a wrong selection.
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    static String toast() {
        // The toast uses a custom view, so its text is read from the toast_text view and not from
        // the toast itself.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    static Camera.Parameters params(CameraActivity a) {
        return a.camera.getParameters();
    }

    static void touch(View v, int action, float x, float y, long time) {
        // The down time is fixed at 0 and only the event time varies, so a caller's times set the
        // gesture length, such as 50 ms for the tap below.
        v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    @Test
    public void launcherOpensCameraScreenWithControls() throws Exception {
        Intent launch = TestDevice.launchIntent();
        assertEquals(CameraActivity.class.getName(), launch.getComponent().getClassName());
        CameraActivity a = controller(launch).get();
        for (int id : new int[]{R.id.imageButtonShutter, R.id.imageButtonFlash, R.id.imageButtonMode,
                R.id.imageButtonSwitch, R.id.imageButtonFocus, R.id.imageButtonScene, R.id.imageButtonGuide,
                R.id.imageButtonSettings, R.id.imageButtonViewer, R.id.seekBarZoom, R.id.seekBarExposure}) {
            View v = a.findViewById(id);
            assertTrue(v.isShown() && v.getWidth() > 0);
        }
        // A fresh install shows the whole 16:9 preview: no aspect mask covers it.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.aspect_mask_top).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.aspect_mask_bottom).getVisibility());
    }

    @Test
    public void normalShotSavesJpegInSaveFolder() throws Exception {
        CameraActivity a = start();
        a.findViewById(R.id.imageButtonShutter).performClick();
        feed(a);
        // With autofocus on, a frame that arrives before the focus callback must be dropped, which
        // is why no file exists yet.
        assertEquals("autofocus on: no shot before the focus ends", 0, shots().length);
        shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
        feed(a);

        File[] shots = shots();
        assertEquals(1, shots.length);
        // The pattern fixes the name shape: 8 digits, an underscore, 9 digits, and a .jpg
        // extension.
        assertTrue(shots[0].getName().matches("\\d{8}_\\d{9}\\.jpg"));
        Bitmap shot = decode(shots[0]);
        // The 640x480 frame is expected to come out as a 360x640 portrait image.
        assertEquals(360, shot.getWidth());
        assertEquals(640, shot.getHeight());
        assertNotNull(new ExifInterface(shots[0].getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getPath()));
        assertEquals(1, app.prefs.get("shutterCount", 0));
        // captureState back at 0 shows the shot cycle has finished and another press would be
        // accepted.
        assertEquals(0, preview(a).captureState);
    }

    @Test
    public void burstSavesTheSetCount() {
        app.prefs.put("burstCount", 3);
        app.prefs.put("autoFocus", false);
        CameraActivity a = start();
        pick(a, R.id.imageButtonMode, a.getString(R.string.burst_mode));
        a.findViewById(R.id.imageButtonShutter).performClick();
        // Six frames spaced 100 ms apart are more than the burst count, so the expected 3 files
        // prove the extra frames are ignored.
        for (int i = 0; i < 6; i++) {
            feed(a);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(3, shots().length);
        assertEquals(0, preview(a).captureState);
    }

    @Test
    public void timerSavesAfterTheCountdown() {
        app.prefs.put("timerCount", 3);
        app.prefs.put("autoFocus", false);
        CameraActivity a = start();
        pick(a, R.id.imageButtonMode, a.getString(R.string.timer_mode));
        a.findViewById(R.id.imageButtonShutter).performClick();
        // With timerCount 3, the counter reads "2" after 1.1 s. A frame fed then must not save.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("2", a.counterView.getText().toString());
        feed(a);
        assertEquals(0, shots().length);
        // After 3.1 s in total the countdown has ended, so the next frame saves, and the counter
        // hides again.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        feed(a);
        assertEquals(1, shots().length);
        assertEquals(View.INVISIBLE, a.counterView.getVisibility());
    }

    @Test
    public void captureRequestWritesToTheUriAndReturnsOk() {
        File out = new File(app.getCacheDir(), "out.jpg");
        // A capture request with EXTRA_OUTPUT writes to that file, returns RESULT_OK and finishes.
        // It leaves the save folder empty.
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        CameraActivity a = controller(request).get();
        shoot(a, frame(false));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals(640, decode(out).getHeight());
        assertEquals(0, shots().length);
    }

    @Test
    public void frontCameraWithMirrorGivesMirroredImage() {
        app.prefs.put("cameraID", 1);
        CameraActivity a = start();
        shoot(a, frame(true));
        Bitmap plain = decode(shots()[0]);
        // A top-dark frame saves with its dark side on the left: x=5 is dark and x=355 is bright
        // at row 320.
        assertTrue(dark(plain.getPixel(5, 320)) && !dark(plain.getPixel(355, 320)));

        shots()[0].delete();
        // Setting the app field directly, with no restart, is enough for the next shot to flip
        // left and right.
        app.mirror = true;
        shoot(a, frame(true));
        Bitmap mirrored = decode(shots()[0]);
        assertTrue(!dark(mirrored.getPixel(5, 320)) && dark(mirrored.getPixel(355, 320)));
    }

    @Test
    public void geotagWritesGpsTags() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.prefs.put("geoTag", true);
        CameraActivity a = start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is set so the fix counts as current when the activity reads
        // it.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        shoot(a, frame(false));
        double[] latLong = new ExifInterface(shots()[0].getPath()).getLatLong();
        assertEquals(35.5, latLong[0], 1e-4);
        // Latitude 35.5 and longitude 139.25 are checked within 1e-4, which leaves room for the
        // rounding of EXIF's rational GPS values.
        assertEquals(139.25, latLong[1], 1e-4);
    }

    @Test
    public void switchCameraOpensTheOtherOneAndKeepsThePreview() {
        CameraActivity a = start();
        createSurface(a);
        Camera back = a.camera;
        a.findViewById(R.id.imageButtonSwitch).performClick();
        // The old back camera must be released before the front one opens. The preview keeps
        // running only because createSurface gave it a surface.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, app.cameraId);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraPreview.cameraInfo.facing);
        assertTrue(shadowOf(a.camera).isPreviewing());
    }

    @Test
    public void flashDialogSetsOffOnAndTorch() {
        app.prefs.put("autoFocus", false);
        CameraActivity a = start();
        // The supported modes are set after start, so the dialog reads the camera's list at click
        // time.
        shadowOf(params(a)).setSupportedFlashModes("off", "on", "torch");
        assertEquals(0, preview(a).captureMode);

        pick(a, R.id.imageButtonFlash, a.getString(R.string.on));
        assertEquals("on", params(a).getFlashMode());
        // captureMode 2 stands for focusing before the shot. Flash on switches to it even though
        // autofocus was turned off.
        assertEquals("flash on focuses first", 2, preview(a).captureMode);
        a.findViewById(R.id.imageButtonShutter).performClick();
        // While the focus runs, the flash mode is torch, and it goes back to on once the frame is
        // saved.
        assertEquals("the torch lights the focus", "torch", params(a).getFlashMode());
        shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
        feed(a);
        assertEquals(1, shots().length);
        assertEquals("on", params(a).getFlashMode());

        pick(a, R.id.imageButtonFlash, a.getString(R.string.flashlight));
        assertEquals("torch", params(a).getFlashMode());
        pick(a, R.id.imageButtonFlash, a.getString(R.string.off));
        assertEquals("off", params(a).getFlashMode());
        // Turning the flash off returns captureMode to 0, the mode that shoots without a focus
        // step.
        assertEquals(0, preview(a).captureMode);
    }

    @Test
    public void frontFlashOnLightsTheScreenAfterARestart() {
        app.prefs.put("cameraID", 1);
        ActivityController<CameraActivity> first = controller(null);
        pick(first.get(), R.id.imageButtonFlash, first.get().getString(R.string.on));
        // The flash choice made on the front camera is stored, so the fresh activity built by
        // start() reads it back.
        first.pause().stop().destroy();

        CameraActivity a = start();
        a.findViewById(R.id.imageButtonShutter).performClick();
        // Front flash lights the screen: full window brightness and a fading overlay stand in for
        // a flash unit.
        assertEquals(1.0f, a.getWindow().getAttributes().screenBrightness, 0f);
        assertNotNull("the flash overlay fades", a.findViewById(R.id.imageViewDisplayFlash).getAnimation());
        feed(a);
        assertEquals("the frame comes after the flash", 0, shots().length);
        // A frame that arrives during the 300 ms of screen flash is dropped. Only the one after it
        // saves.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        feed(a);
        assertEquals(1, shots().length);
    }

    @Test
    public void focusDialogAndTapToFocusWithTouchShutter() {
        app.prefs.put("touchShutter", true);
        CameraActivity a = start();
        pick(a, R.id.imageButtonFocus, a.getString(R.string.macro_focus));
        // Macro is refused with the not-applicable toast while the camera lists no focus modes.
        assertEquals(a.getString(R.string.not_applicable), toast());
        pick(a, R.id.imageButtonFocus, a.getString(R.string.manual_focus));
        assertEquals(0, preview(a).captureMode);
        shadowOf(params(a)).setSupportedFocusModes("auto", "macro");
        pick(a, R.id.imageButtonFocus, a.getString(R.string.macro_focus));
        assertEquals("macro", params(a).getFocusMode());
        // Once macro is supported it is applied, and it sets captureMode 2 like flash on.
        assertEquals(2, preview(a).captureMode);

        View surface = preview(a).surfaceView;
        // A 50 ms tap at (200, 300) with touchShutter on sets one focus area and starts a focus.
        // The shot waits for the focus callback.
        touch(surface, MotionEvent.ACTION_DOWN, 200, 300, 0);
        touch(surface, MotionEvent.ACTION_UP, 200, 300, 50);
        assertTrue(preview(a).focusStarted);
        assertEquals(1, params(a).getFocusAreas().size());
        assertEquals(0, shots().length);
        shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
        feed(a);
        assertEquals(1, shots().length);
    }

    @Test
    public void sceneWhiteBalanceAndEffectDialogsApplyToTheCamera() {
        CameraActivity a = start();
        for (int button : new int[]{R.id.imageButtonScene, R.id.imageButtonWhiteBalance, R.id.imageButtonEffect}) {
            ShadowToast.reset();
            a.findViewById(button).performClick();
            // Each list dialog shows the not-applicable toast instead of opening while the camera
            // reports no values for it.
            assertEquals("a camera without the list", a.getString(R.string.not_applicable), toast());
        }
        Camera.Parameters p = params(a);
        // Raw parameter keys are set, so the supported lists read back as these comma-separated
        // values.
        p.set("scene-mode-values", "auto,night");
        p.set("whitebalance-values", "auto,daylight");
        p.set("effect-values", "none,sepia");
        a.camera.setParameters(p);

        pick(a, R.id.imageButtonScene, a.getString(R.string.night));
        assertEquals("night", params(a).getSceneMode());
        ShadowToast.reset();
        pick(a, R.id.imageButtonScene, a.getString(R.string.portrait));
        assertEquals(a.getString(R.string.not_applicable), toast());
        // Portrait is not in the camera's list, so it is not applied, yet app.sceneMode still
        // changes to 3.
        assertEquals(3, app.sceneMode);
        pick(a, R.id.imageButtonWhiteBalance, a.getString(R.string.daylight));
        assertEquals("daylight", params(a).getWhiteBalance());
        pick(a, R.id.imageButtonEffect, a.getString(R.string.sepia));
        assertEquals("sepia", params(a).getColorEffect());
    }

    @Test
    public void zoomAndExposureBySeekBarAndVolumeKeys() {
        CameraActivity a = start();
        Camera.Parameters p = params(a);
        p.set("zoom-supported", "true");
        // With max zoom 30, seek bar progress 50 gives zoom 15. Volume up with volumeKey 1 moves
        // it to 18.
        p.set("max-zoom", "30");
        a.camera.setParameters(p);

        ((SeekBar) a.findViewById(R.id.seekBarZoom)).setProgress(50);
        assertEquals(15, params(a).getZoom());
        ((SeekBar) a.findViewById(R.id.seekBarExposure)).setProgress(100);
        // Exposure progress 100 gives compensation 6. Volume down with volumeKey 2 moves it to 5
        // and consumes the key, so dispatchKeyEvent returns true.
        assertEquals(6, params(a).getExposureCompensation());

        app.volumeKey = 1;
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(18, params(a).getZoom());
        app.volumeKey = 2;
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, params(a).getExposureCompensation());
    }

    @Test
    public void guideDialogAndLevelSwitch() {
        CameraActivity a = start();
        a.findViewById(R.id.imageButtonGuide).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewTrifurcation).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewGuide).getVisibility());
        // Choosing a grid closes the guide dialog. The level switch is checked both on screen and
        // in the stored "level" pref.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.imageButtonGuide).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutLevel).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewLevelRoll).getVisibility());
        assertTrue(app.prefs.get("level", false));
    }

    void swipe(CameraActivity a) {
        View surface = preview(a).surfaceView;
        touch(surface, MotionEvent.ACTION_DOWN, 100, 600, 0);
        touch(surface, MotionEvent.ACTION_MOVE, 400, 600, 50);
        // A horizontal drag from x=100 to x=650 along y=600 in 100 ms, which the preview treats as
        // the display-mode swipe.
        touch(surface, MotionEvent.ACTION_UP, 650, 600, 100);
    }

    @Test
    public void displayModeSwipeAsksAgreementOnce() {
        CameraActivity a = start();
        swipe(a);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View positive = dialog.findViewById(R.id.buttonPositive);
        // The positive button stays disabled until the agreement box is checked.
        assertFalse(positive.isEnabled());
        dialog.findViewById(R.id.checkBoxAgree).performClick();
        positive.performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.linearLayoutHeader).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutSeekBar).getVisibility());

        swipe(a);
        // The second swipe opens no new dialog, because the agreement is asked only once. It hides
        // the seek bar row again.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.linearLayoutSeekBar).getVisibility());
    }

    @Test
    public void squareAspectMasksThePreviewAndCutsTheShot() {
        app.prefs.put("aspect", 3);
        app.prefs.put("autoFocus", false);
        CameraActivity a = start();
        View top = a.findViewById(R.id.aspect_mask_top);
        View bottom = a.findViewById(R.id.aspect_mask_bottom);
        assertEquals(View.VISIBLE, top.getVisibility());
        // On a 720x1280 screen a square leaves (1280 - 720) / 2 = 280 px above and below, so each
        // mask is 280 px high.
        assertEquals((1280 - 720) / 2, top.getLayoutParams().height);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        shoot(a, frame(false));
        Bitmap shot = decode(shots()[0]);
        assertEquals(shot.getWidth(), shot.getHeight());
    }

    @Test
    public void settingsAreKeptAcrossARestart() {
        ActivityController<CameraActivity> first = controller(null);
        CameraActivity a = first.get();
        pick(a, R.id.imageButtonMode, a.getString(R.string.burst_mode));
        pick(a, R.id.imageButtonFocus, a.getString(R.string.manual_focus));
        a.findViewById(R.id.imageButtonSwitch).performClick();
        first.pause().stop().destroy();
        // The app fields are reset after destroy, so the checks below can only pass if the new
        // activity loads the values from prefs.
        app.shootingMode = 0;
        app.autoFocus = true;
        app.cameraId = 0;

        CameraActivity b = start();
        assertEquals(1, app.shootingMode);
        assertFalse(app.autoFocus);
        // Manual focus stores autoFocus false, and burst then shoots with captureMode 0.
        assertEquals(0, preview(b).captureMode);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraPreview.cameraInfo.facing);
    }

    @Test
    public void launchActionsOpenTheirScreens() {
        CameraActivity a = controller(new Intent("SettingsActivity")).get();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // An action string picks the screen to open. The "from" extra is passed the way a widget
        // or notification would pass it.
        a = controller(new Intent("ViewerActivity").putExtra("from", "Widget")).get();
        assertEquals(ViewerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a = controller(new Intent("PurchaseActivity").putExtra("from", "notification")).get();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The purchase action from a notification goes through SettingsActivity and keeps
        // "PurchaseActivity" as its action.
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PurchaseActivity", next.getAction());
        a = controller(new Intent("update").putExtra("from", "notification")).get();
        assertEquals("com.android.vending", shadowOf(a).getNextStartedActivity().getPackage());
    }

    @Test
    public void screenOffPausesThePreview() {
        CameraActivity a = start();
        createSurface(a);
        assertTrue(shadowOf(a.camera).isPreviewing());
        // The screen-off broadcast stops the preview and screen-on restarts it. The looper is
        // idled so each receiver runs before the check.
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(a.camera).isPreviewing());
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(a.camera).isPreviewing());
    }

    @Test
    public void cameraThatFailsToOpenShowsTheErrorDialog() {
        // With no camera info registered the camera cannot open, so the activity shows its error
        // dialog. The positive button finishes it.
        ShadowCamera.clearCameraInfo();
        CameraActivity a = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.camera_open_error),
                ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        dialog.findViewById(R.id.buttonPositive).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingPermissionsOpenPermissionScreenAndGrantingReturns() {
        shadowOf(app).denyPermissions(TestDevice.PERMISSIONS);
        // Without permissions the camera screen finishes and opens PermissionActivity, and shows
        // no camera error dialog.
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertNull("no error dialog without camera permission", ShadowDialog.getLatestDialog());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());

        PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        assertNotNull(shadowOf(p).getLastRequestedPermission());
        // Results of -1 are PERMISSION_DENIED and keep the screen open. Results of 0 are
        // PERMISSION_GRANTED and start the camera screen.
        p.onRequestPermissionsResult(0, PermissionActivity.PERMISSIONS, new int[]{-1, -1});
        assertFalse("refused: it stays", p.isFinishing());
        p.findViewById(R.id.buttonRequest).performClick();
        shadowOf(app).grantPermissions(TestDevice.PERMISSIONS);
        p.onRequestPermissionsResult(0, PermissionActivity.PERMISSIONS, new int[]{0, 0});
        assertTrue(p.isFinishing());
        assertEquals(CameraActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).clearNextStartedActivities();
        // Opened from the editor, the permission screen finishes at once and starts nothing.
        p = Robolectric.buildActivity(PermissionActivity.class, new Intent().putExtra("intentFrom", "EditorActivity")).setup().get();
        assertTrue(p.isFinishing());
        assertNull("from the editor it only closes", shadowOf(p).getNextStartedActivity());
    }
}
