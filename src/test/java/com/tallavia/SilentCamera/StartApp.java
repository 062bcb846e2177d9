/*
 * Runs the app's launch path under Robolectric. TestDevice first installs the cameras, grants the
 * permissions and resolves the launcher intent. The activity named by that intent is then built,
 * given window focus and left idle. Last, TestDevice draws its window to a PNG file.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.content.Intent;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts the app as the device would (the launcher activity from
 * the manifest, a back and a front camera, permissions granted), saves a screenshot and says
 * which screen opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        TestDevice.setUp(true);
        Intent launch = TestDevice.launchIntent();
        // The activity class comes from the resolved component name, so whichever activity the
        // manifest marks as launcher is the one started. The cast is unchecked because forName
        // returns Class<?>.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        controller.windowFocusChanged(true);
        // Runs what the main looper has queued, including work posted on gaining focus, so the
        // screenshot shows the settled screen.
        ShadowLooper.idleMainLooper();
        // Resolved against the test's working directory; if the target folder is missing, the
        // stream in screenshot throws FileNotFoundException.
        File png = new File("target/screen.png").getAbsoluteFile();
        TestDevice.screenshot(controller.get(), png);
        System.out.println("Opened " + controller.get().getClass().getSimpleName()
                + "; screenshot: " + png);
    }
}
