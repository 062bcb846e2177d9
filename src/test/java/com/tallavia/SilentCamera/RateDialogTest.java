/*
 * Checks the rating prompt that SettingsActivity shows when opened, driven by the App.prefs keys
 * count, isEvaluate, lastEvaluateDate and uncaughtException. openSettings builds the screen,
 * drains the looper and returns the latest dialog only when it is showing and has the rate
 * layout's PositiveButton, so any other dialog counts as no prompt. press seeds count to 20, opens
 * the prompt, clicks one button and returns whatever activity that started. ShadowDialog.reset is
 * needed before a later openSettings, or a dialog left from an earlier open could be returned.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.Qcamera.everythings.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The rate prompt the settings screen shows once enough shots were taken, and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RateDialogTest {
    App app = (App) RuntimeEnvironment.getApplication();
    SettingsActivity settings;

    /** Opens the settings screen; returns its rate prompt, or null when none shows. */
    private Dialog openSettings() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        settings = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is not showing, or that lacks PositiveButton, is treated as no prompt.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.PositiveButton) != null ? dialog : null;
    }

    private Intent press(int button) {
        // 20 shots is enough for the prompt to show when no other key holds it back.
        app.prefs.put("count", 20);
        Dialog dialog = openSettings();
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void showsOnceTheShotCountReachesItsThreshold() {
        TestDevice.setUp(true);
        app.prefs.put("count", 18);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Starting from 18, the first countShutter brings the count to 19, which is still below
        // the threshold, so no prompt shows.
        camera.countShutter();
        assertNull(openSettings());
        ShadowDialog.reset();
        // The second shutter brings the count to 20, and the prompt now shows and cannot be
        // cancelled by back or an outside touch.
        camera.countShutter();
        assertEquals(20, app.prefs.get("count", 0));
        Dialog dialog = openSettings();
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void rateOpensTheStorePageAndStopsThePrompt() {
        Intent intent = press(R.id.PositiveButton);
        assertEquals("com.android.vending", intent.getPackage());
        // The store page is opened for this app's own package id, and isEvaluate is set so the
        // prompt never returns.
        assertTrue(intent.getDataString().endsWith("?id=" + app.getPackageName()));
        assertTrue(app.prefs.get("isEvaluate", false));
        assertNull(openSettings());
    }

    @Test
    public void denyStopsThePrompt() {
        // Deny starts nothing but still sets isEvaluate.
        assertNull(press(R.id.NegativeButton));
        assertTrue(app.prefs.get("isEvaluate", false));
        ShadowDialog.reset();
        assertNull(openSettings());
    }

    @Test
    public void laterStartsTheCountAgain() {
        long before = System.currentTimeMillis();
        assertNull(press(R.id.NeutralButton));
        // Later resets count to 0 and stamps lastEvaluateDate with the current time without
        // setting isEvaluate. The zero count alone keeps the next open quiet.
        assertEquals(0, app.prefs.get("count", -1));
        assertTrue(app.prefs.get("lastEvaluateDate", 0L) >= before);
        assertFalse(app.prefs.get("isEvaluate", false));
        ShadowDialog.reset();
        assertNull(openSettings());
    }

    @Test
    public void reportSendsFeedbackMailAndStopsThePrompt() {
        Intent intent = press(R.id.ReportButton);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The feedback subject is tagged with the app name in square brackets.
        assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[" + app.getString(R.string.app_name) + "]"));
        assertTrue(app.prefs.get("isEvaluate", false));
    }

    @Test
    public void aRecordedCrashOrAFutureLaterDateHoldsThePromptBack() {
        app.prefs.put("count", 20);
        // A recorded crash keeps the prompt back even at 20 shots.
        app.prefs.put("uncaughtException", 1);
        assertNull(openSettings());
        app.prefs.put("uncaughtException", 0);
        // A lastEvaluateDate two days ahead (172,800,000 ms) also keeps it back once the crash
        // count is 0.
        app.prefs.put("lastEvaluateDate", System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000L);
        assertNull(openSettings());
    }
}
