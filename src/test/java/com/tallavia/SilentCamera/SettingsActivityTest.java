/*
 * Checks the settings screen: stored values shown as row labels, list and burst dialogs writing
 * App.prefs, switches, night mode, reset, save-path picking, and the intents its rows start. open
 * builds the screen into the controller and settings fields that every helper reads, so each call
 * replaces the previous screen. comeBack pauses and resumes it the way returning from a started
 * screen would, which makes the screen reread its state. setUp clears AppCompat's static list of
 * live delegates and tearDown restores night mode, because both outlive a single test. install
 * registers a package with a launcher activity so that installed-app checks and launch lookups
 * find it.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.Qcamera.everythings.camera.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, as the camera screen opens it, and the screens and helpers it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {
    App app;
    ActivityController<SettingsActivity> controller;
    SettingsActivity settings;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // A theme change reaches every live AppCompat screen: forget those earlier tests left.
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActiveDelegates")).clear();
    }

    @After
    public void tearDown() {
        // A test that turns night mode on would otherwise leave it set for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private SettingsActivity open(Intent intent) {
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        // The started screen is kept in settings; label, checked, started and click all act on it.
        return settings = controller.get();
    }

    private SettingsActivity open() {
        return open(new Intent(app, SettingsActivity.class));
    }

    private void click(int id) {
        settings.findViewById(id).performClick();
        // The looper is drained so that dialogs and intents posted by the click exist before the
        // caller looks for them.
        ShadowLooper.idleMainLooper();
    }

    private String label(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((Switch) settings.findViewById(id)).isChecked();
    }

    private Intent started() {
        // Consumes the next started intent; it returns null when nothing was started since the
        // last call.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Back to the settings screen from a screen it started. */
    private void comeBack() {
        // The pause and resume make the screen refresh labels and "new" markers the way it does on
        // coming back.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a list row's dialog and picks the item at position. */
    private void pick(int row, int position) {
        click(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking an item both stores the choice and closes the dialog.
        shadowOf((ListView) dialog.findViewById(R.id.listView)).performItemClick(position);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // A MAIN/LAUNCHER filter on a ".Main" activity makes the package launchable, not just
        // present.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void opensFromCameraShowsStoredValuesAndClearsNewLabel() {
        TestDevice.setUp(true);
        // Non-default values are seeded so that each label proves it was read from prefs.
        // burstTime 0 reads as "[max]", aspect 2 as aspect_43, volumeKey 1 as zoom and
        // notification 2 as priority_only.
        app.prefs.put("burstCount", 10);
        app.prefs.put("burstTime", 0);
        app.prefs.put("timerCount", 3);
        app.prefs.put("aspect", 2);
        app.prefs.put("volumeKey", 1);
        app.prefs.put("notification", 2);
        app.prefs.put("mirror", true);
        app.prefs.putString("path", "/sdcard/Shots");
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        camera.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        View newLabel = camera.get().findViewById(R.id.textViewNewLabelSettings);
        // The camera's settings button carries a "new" label until every settings row this install
        // shows has been opened.
        assertEquals(View.VISIBLE, newLabel.getVisibility());
        camera.get().findViewById(R.id.imageButtonSettings).performClick();
        Intent intent = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The camera is paused as it would be behind the settings screen, then resumed with focus
        // to recheck the label.
        camera.pause();

        open(intent);
        assertEquals("10 shots [max]", label(R.id.textViewBurst));
        assertEquals("3 sec", label(R.id.textViewTimer));
        assertEquals(settings.getString(R.string.aspect_43), label(R.id.textViewAspect));
        assertEquals(settings.getString(R.string.zoom), label(R.id.textViewVolumeKey));
        assertEquals(settings.getString(R.string.priority_only), label(R.id.textViewNotification));
        assertEquals("/sdcard/Shots", label(R.id.textViewSavePath));
        assertTrue(checked(R.id.switchMirror));
        // touchShutter was never set, so it reads as off.
        assertFalse(checked(R.id.switchTouchShutter));

        // Every row this English, unlisted, unpurchased install shows, opened: back on the camera
        // screen its settings button has no "new" label.
        for (int row : new int[]{R.id.linearLayoutPremiumEdition, R.id.linearLayoutSilentVideo, R.id.linearLayoutTextScanner,
                R.id.linearLayoutQrCodeReader, R.id.linearLayoutArtFilter, R.id.linearLayoutLinkCamera}) {
            // Opening each row's target clears that row's marker; comeBack returns to the settings
            // screen between rows.
            click(row);
            comeBack();
        }
        controller.pause();
        camera.resume().windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, newLabel.getVisibility());
    }

    @Test
    public void burstDialogStoresCountAndSpeedAndRebuildsLabel() {
        open();
        click(R.id.linearLayoutBurst);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no stored burst values, the second count button is checked and the speed bar sits
        // at 9.
        assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.countRadioButton2)).isChecked());
        dialog.findViewById(R.id.countRadioButton1).performClick();
        assertFalse(((android.widget.RadioButton) dialog.findViewById(R.id.countRadioButton2)).isChecked());
        SeekBar speed = (SeekBar) dialog.findViewById(R.id.speedSeekBar);
        assertEquals(9, speed.getProgress());
        // Progress 3 reads "1 shot every 1/4 sec" and, after OK, stores 250 ms with the first
        // count button's 3 shots, giving the label "3 shots [1/4s]".
        speed.setProgress(3);
        assertEquals("1 shot every 1/4 sec", ((TextView) dialog.findViewById(R.id.speedTextView)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(3, app.prefs.get("burstCount", 0));
        assertEquals(250, app.prefs.get("burstTime", 0));
        assertEquals("3 shots [1/4s]", label(R.id.textViewBurst));

        click(R.id.linearLayoutBurst);
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.speedSeekBar)).setProgress(10);
        // Progress 10 stores a burstTime of 0, shown as "max", and the fourth count button stores
        // 20 shots.
        dialog.findViewById(R.id.countRadioButton4).performClick();
        dialog.findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, app.prefs.get("burstTime", -1));
        assertEquals("20 shots [max]", label(R.id.textViewBurst));
    }

    @Test
    public void listDialogsStoreTheirValuesAndLabels() {
        open();
        // Position 2 of the timer list is 10 sec, and position 3 of the aspect list stores 3,
        // shown as aspect_11.
        pick(R.id.linearLayoutTimer, 2);
        assertEquals(10, app.prefs.get("timerCount", 0));
        assertEquals("10 sec", label(R.id.textViewTimer));
        pick(R.id.linearLayoutAspect, 3);
        assertEquals(3, app.prefs.get("aspect", 0));
        assertEquals(settings.getString(R.string.aspect_11), label(R.id.textViewAspect));
        pick(R.id.linearLayoutVolumeKey, 2);
        assertEquals(2, app.prefs.get("volumeKey", 0));
        assertEquals(settings.getString(R.string.exposure), label(R.id.textViewVolumeKey));
        pick(R.id.linearLayoutNotification, 2);
        // Notification list positions are not the stored values: position 2 stores 0 (off) and
        // position 1 stores 2 (priority only).
        assertEquals(0, app.prefs.get("notification", 1));
        assertEquals(settings.getString(R.string.off), label(R.id.textViewNotification));
        pick(R.id.linearLayoutNotification, 1);
        assertEquals(2, app.prefs.get("notification", 1));
        comeBack();
        // After pause and resume the labels are rebuilt from prefs and still match the last picks.
        assertEquals("10 sec", label(R.id.textViewTimer));
        assertEquals(settings.getString(R.string.priority_only), label(R.id.textViewNotification));
    }

    @Test
    public void nightModeSwitchAppliesThemeAndBackRestartsCamera() {
        open();
        click(R.id.linearLayoutNightMode);
        // The row switches the app-wide night mode at once and stores the mode under "nightMode".
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, app.prefs.get("nightMode", 0));
        assertTrue(checked(R.id.switchNightMode));
        settings.onBackPressed();
        // Leaving after a theme change restarts the camera through the application with
        // FLAG_ACTIVITY_CLEAR_TOP, and launchingCamera reads false.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(app.launchingCamera);

        // Turned back off: again a change, so the return button restarts the camera too.
        click(R.id.linearLayoutNightMode);
        // Turning night mode off is again a change, so the return button also restarts the camera.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        click(R.id.imageButtonReturn);
        assertEquals(CameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // No change: the return button just closes the screen.
        comeBack();
        // With no change since coming back, the return button only finishes the screen and starts
        // nothing.
        click(R.id.imageButtonReturn);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void touchShutterVibrationAndMirrorRowsAndSwitches() {
        open();
        int[][] rows = {
                {R.id.linearLayoutTouchShutter, R.id.switchTouchShutter},
                {R.id.linearLayoutVibration, R.id.switchVibration},
                {R.id.linearLayoutMirror, R.id.switchMirror}};
        String[] keys = {"touchShutter", "vibration", "mirror"};
        // Each row turns its option on and each switch turns it off; both paths write the pref and
        // move the switch together.
        for (int i = 0; i < keys.length; i++) {
            click(rows[i][0]);
            assertTrue(keys[i], app.prefs.get(keys[i], false));
            assertTrue(keys[i], checked(rows[i][1]));
            click(rows[i][1]);
            assertFalse(keys[i], app.prefs.get(keys[i], true));
            assertFalse(keys[i], checked(rows[i][1]));
        }
    }

    @Test
    public void geoTagAsksForLocationFirstAndTurnsOnWhenGranted() {
        open();
        // Without the location permission, a click stores nothing, leaves the switch off and
        // requests ACCESS_FINE_LOCATION.
        click(R.id.linearLayoutGeoTag);
        assertFalse(app.prefs.get("geoTag", true));
        assertFalse(checked(R.id.switchGeoTag));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A granted result turns the option on; a later click turns it off with no new request.
        settings.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(app.prefs.get("geoTag", false));
        assertTrue(checked(R.id.switchGeoTag));
        click(R.id.linearLayoutGeoTag);
        assertFalse(app.prefs.get("geoTag", true));
        assertFalse(checked(R.id.switchGeoTag));
    }

    @Test
    public void savePathIsChosenInFilePathActivity() {
        File root = Environment.getExternalStorageDirectory();
        // Two folders are created so the picker has entries: DCIM first and Pictures second. DCIM
        // also gets a subfolder so that entering it is meaningful.
        assertTrue(new File(root, "DCIM/Camera").mkdirs());
        assertTrue(new File(root, "Pictures").mkdirs());
        open();
        // With no stored path, the label shows the default save folder under storage.
        assertEquals(root.getPath() + "/Q Camera", label(R.id.textViewSavePath));
        click(R.id.linearLayoutSavePath);
        Intent intent = started();
        assertEquals(FilePathActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause();

        FilePathActivity picker = Robolectric.buildActivity(FilePathActivity.class, intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listViewFolders);
        // The up button is disabled at the storage root, and re-enabled once the picker moves into
        // a subfolder.
        assertFalse(picker.findViewById(R.id.buttonUp).isEnabled());
        shadowOf(list).populateItems();
        assertEquals("DCIM", list.getAdapter().getItem(0));
        // Clicking a folder item moves into it, and up returns to the root.
        shadowOf(list).performItemClick(0);
        assertEquals(root.getPath() + "/DCIM", ((TextView) picker.findViewById(R.id.textViewPath)).getText().toString());
        picker.findViewById(R.id.buttonUp).performClick();
        assertEquals(root.getPath(), ((TextView) picker.findViewById(R.id.textViewPath)).getText().toString());
        shadowOf(list).performItemClick(1);
        // Choosing the current folder writes app.path directly and closes the picker.
        picker.findViewById(R.id.buttonChoose).performClick();
        assertTrue(picker.isFinishing());
        String chosen = root.getPath() + "/Pictures";
        assertEquals(chosen, app.path);

        // Resuming the settings screen picks up the new path for its label.
        controller.resume();
        assertEquals(chosen, label(R.id.textViewSavePath));
    }

    @Test
    public void resetAsksFirstAndRestoresEveryDefault() {
        String[] ints = {"cameraID", "mode", "flash", "sceneMode", "whiteBalance", "colorEffect", "guideMode",
                "aspect", "volumeKey", "notification", "displayMode"};
        // Every stored value is set away from its default so that each reset is observable.
        for (String key : ints) app.prefs.put(key, 3);
        String[] flags = {"macroFocus", "touchShutter", "vibration", "geoTag", "mirror", "enableDisplayMode", "level"};
        for (String key : flags) app.prefs.put(key, true);
        app.prefs.put("autoFocus", false);
        app.prefs.put("burstCount", 20);
        app.prefs.put("burstTime", 0);
        app.prefs.put("timerCount", 10);
        app.prefs.putString("path", "/elsewhere");
        app.prefs.put("nightMode", AppCompatDelegate.MODE_NIGHT_YES);
        // The live night mode is set to match the stored one, as it would be at app start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); // as App.onCreate at start
        open();
        assertTrue(checked(R.id.switchNightMode));

        click(R.id.linearLayoutReset);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Declining the reset prompt changes nothing.
        dialog.findViewById(R.id.buttonNegative).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(20, app.prefs.get("burstCount", 0));

        click(R.id.linearLayoutReset);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        ShadowLooper.idleMainLooper();
        // After confirming, every integer key goes back to 0 except notification, which returns to
        // 1. Every listed flag is off and autoFocus is on.
        for (String key : ints) assertEquals(key, key.equals("notification") ? 1 : 0, app.prefs.get(key, -1));
        for (String key : flags) assertFalse(key, app.prefs.get(key, true));
        assertTrue(app.prefs.get("autoFocus", false));
        // The default burst is 5 shots at 100 ms, labelled "5 shots [1/10s]", and the timer
        // returns to 5.
        assertEquals(5, app.prefs.get("burstCount", 0));
        assertEquals(100, app.prefs.get("burstTime", 0));
        assertEquals(5, app.prefs.get("timerCount", 0));
        String savePath = Environment.getExternalStorageDirectory().getPath() + "/Q Camera";
        assertEquals(savePath, app.prefs.get("path", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, app.prefs.get("nightMode", 0));
        // Reset marks the camera for relaunch, and the switches are rebuilt from the reset values.
        assertTrue(app.launchingCamera);
        assertEquals("5 shots [1/10s]", label(R.id.textViewBurst));
        assertEquals(savePath, label(R.id.textViewSavePath));
        assertFalse(checked(R.id.switchMirror));
        assertFalse(checked(R.id.switchNightMode));
    }

    @Test
    public void rateReportShareAndPrivacyRowsStartTheirIntents() {
        open();
        click(R.id.linearLayoutRate);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.vending", intent.getPackage());
        // The rate row opens this app's store page.
        assertTrue(intent.getDataString().endsWith("?id=" + app.getPackageName()));

        click(R.id.linearLayoutReport);
        intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("support@app.example", intent.getData().getSchemeSpecificPart());
        // The report mail body carries a "Version: 185" line.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("Version: 185"));

        click(R.id.linearLayoutShare);
        intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Sharing without a package lets any app that handles ACTION_SEND take the store link.
        assertNull(intent.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName() + "&hl=en",
                intent.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.linearLayoutPrivacyPolicy);
        assertEquals(settings.getString(R.string.privacy_policy_url), started().getDataString());

        click(R.id.imageButtonGmail);
        assertEquals("com.google.android.gm", started().getPackage());

        // Share-to-app rows start nothing while their app is missing.
        click(R.id.imageButtonTwitter);
        // These two share buttons start nothing while their target packages are not installed.
        click(R.id.imageButtonLine);
        assertNull(started());
        install("com.twitter.android");
        install("jp.naver.line.android");
        // Once installed, the first sends the store link to its package, and the second opens a
        // VIEW Uri with the text.
        click(R.id.imageButtonTwitter);
        intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.twitter.android", intent.getPackage());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("?id=" + app.getPackageName()));
        click(R.id.imageButtonLine);
        intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("line://msg/text/"));
    }

    @Test
    public void otherAppRowsOpenTheAppOrItsStorePageAndClearNewLabel() {
        open();
        // A row for an app that is not installed opens that app's store page and clears its "new"
        // marker once the screen is back.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.textViewNewLabelSilentVideo).getVisibility());
        click(R.id.linearLayoutSilentVideo);
        Intent intent = started();
        assertEquals("com.android.vending", intent.getPackage());
        assertTrue(intent.getDataString().endsWith("?id=com.tallavia.SilentVideo"));
        comeBack();
        assertEquals(View.GONE, settings.findViewById(R.id.textViewNewLabelSilentVideo).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.textViewNewLabelTextScanner).getVisibility());

        // An installed app is launched directly through its own component instead of the store.
        install("com.tallavia.TextScanner");
        click(R.id.linearLayoutTextScanner);
        intent = started();
        assertEquals("com.tallavia.TextScanner", intent.getComponent().getPackageName());
        comeBack();
        assertEquals(View.GONE, settings.findViewById(R.id.textViewNewLabelTextScanner).getVisibility());
    }

    @Test
    public void arMeasureRowOnlyOnListedDevices() {
        open();
        assertEquals(View.GONE, settings.findViewById(R.id.linearLayoutArMeasure).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.imageViewArMeasureDivider).getVisibility());

        String device = Build.DEVICE;
        // Build.DEVICE is changed only around open and restored in finally, so a failure cannot
        // leak the value into other tests.
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "sargo");
        try {
            open();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
        }
        // On the listed device the row shows and opens its store page.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linearLayoutArMeasure).getVisibility());
        click(R.id.linearLayoutArMeasure);
        assertTrue(started().getDataString().endsWith("?id=com.tallavia.ArMeasure"));
    }

    @Test
    public void cameraMuteRowHiddenOutsideJapanese() {
        open();
        // Outside the Japanese locale the row stays hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.linearLayoutCameraMute).getVisibility());
    }

    @Test
    @Config(qualifiers = "ja")
    public void cameraMuteRowInJapaneseOnlyWhenUnpurchased() {
        open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linearLayoutCameraMute).getVisibility());
        click(R.id.linearLayoutCameraMute);
        assertTrue(started().getDataString().endsWith("?id=com.tallavia.CameraMute"));
        // Opening the row records 185 under a key naming the opened package.
        assertEquals(185, app.prefs.get("versionCodeOpen_com.tallavia.CameraMute", 0));

        // A set premium flag hides the row even in Japanese.
        app.prefs.put(PurchaseActivity.PREMIUM_FLAGS[0], true);
        open();
        assertEquals(View.GONE, settings.findViewById(R.id.linearLayoutCameraMute).getVisibility());
    }

    @Test
    public void premiumRowAndLaunchActionOpenPurchaseActivity() {
        open();
        // Unpurchased, the premium row shows its "new" marker and an unchecked switch, and a click
        // opens PurchaseActivity.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.textViewNewLabelPremiumEdition).getVisibility());
        assertFalse(checked(R.id.switchPremiumEdition));
        click(R.id.linearLayoutPremiumEdition);
        Intent intent = started();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        comeBack();
        assertEquals(View.GONE, settings.findViewById(R.id.textViewNewLabelPremiumEdition).getVisibility());

        // The purchase screen's flow ends unpaid here: it stays open and no flag is set.
        controller.pause();
        // The settings screen was paused before the purchase screen is built from the started
        // intent.
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        // Buy ends without a purchase here: the screen stays open and no flag becomes true.
        purchase.get().findViewById(R.id.buttonBuy).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(purchase.get().isFinishing());
        assertFalse(app.isPurchased());

        // Opening with the "PurchaseActivity" action goes straight on to the purchase screen.
        open(new Intent(app, SettingsActivity.class).setAction("PurchaseActivity"));
        assertEquals(PurchaseActivity.class.getName(), started().getComponent().getClassName());

        // Purchased: the switch is on and the row opens nothing.
        app.prefs.put(PurchaseActivity.PREMIUM_FLAGS[0], true);
        // With the flag set, the switch reads on and the row starts nothing.
        open();
        assertTrue(checked(R.id.switchPremiumEdition));
        click(R.id.linearLayoutPremiumEdition);
        assertNull(started());
    }

    @Test
    public void nativeAdFillsFrameUnlessPurchased() {
        open();
        android.widget.FrameLayout frame = (android.widget.FrameLayout) settings.findViewById(R.id.frameLayoutNativeAd);
        // Unpurchased, the frame holds one inflated native ad layout that includes ad_headline.
        assertEquals(1, frame.getChildCount());
        assertNotNull(frame.findViewById(R.id.ad_headline));
        assertEquals(View.VISIBLE, frame.getVisibility());
        // The previous screen is destroyed before a new one is opened with the flag set.
        controller.destroy();

        app.prefs.put(PurchaseActivity.PREMIUM_FLAGS[0], true);
        open();
        frame = (android.widget.FrameLayout) settings.findViewById(R.id.frameLayoutNativeAd);
        // Purchased, the frame is GONE and left empty.
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(0, frame.getChildCount());
    }
}
