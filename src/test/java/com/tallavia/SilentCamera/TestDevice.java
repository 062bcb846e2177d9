/*
 * Sets up the Robolectric device shared by the tests and the start command. setUp must run before
 * an activity is built, so that Camera reports the two cameras and, if granted, the permission
 * checks pass. launchIntent finds the launcher activity through the package manager, as the device
 * would. screenshot renders a window that is already laid out into a PNG file.
 */
package com.tallavia.SilentCamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.shadows.ShadowCamera;

/** The device the tests and the start command run the app on: a back and a front camera. */
public class TestDevice {

    /**
     * setUp(true) grants all three together; setUp(false) grants none of them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Gives the device its back (id 0) and front (id 1) cameras and, when asked, the permissions. */
    static void setUp(boolean grant) {
        // Clearing first makes ids 0 and 1 the only cameras, whatever was registered before.
        ShadowCamera.clearCameraInfo();
        // Orientation is the sensor angle in degrees: 90 for the back camera and 270 for the front
        // one.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        if (grant) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
    }

    static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** The launcher's intent, aimed at the activity the manifest names for it. */
    static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // If no activity in this package matches MAIN plus LAUNCHER, info is null and the next
        // line throws NullPointerException.
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        return launch.setClassName(context, info.activityInfo.name);
    }

    /** Draws the activity's window into a PNG file and returns the bitmap. */
    static Bitmap screenshot(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be measured and laid out, as after setup and idling; a width
        // or height of 0 makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return bitmap;
    }
}
