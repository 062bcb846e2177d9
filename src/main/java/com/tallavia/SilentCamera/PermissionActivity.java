/*
 * Requests camera and storage access together and leaves as soon as both are granted, whether they
 * were already held at start or granted in the system dialog. requestMissing runs on creation and
 * from the button. onRequestPermissionsResult checks both permissions again rather than reading
 * the results array, so a partial grant keeps this screen up.
 */
package com.tallavia.SilentCamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Qcamera.everythings.camera.R;

/**
 * Asks for the camera and storage permissions that CameraActivity and EditorActivity check.
 * Once both are held it goes back to the camera screen when it came from there ("intentFrom"),
 * and from the editor it only closes. When refused it stays, and its button asks again.
 */
public class PermissionActivity extends AppCompatActivity {

    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        findViewById(R.id.buttonRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMissing();
            }
        });

        requestMissing();
    }

    void requestMissing() {
        if (allGranted()) {
            leave();
        } else {
            // The request code is not checked when the result comes back.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
        }
    }

    boolean allGranted() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    void leave() {
        // A new camera screen is started because CameraPreview's permission dialog closed the old
        // one. A missing extra compares unequal, so this screen only finishes.
        if ("CameraActivity".equals(getIntent().getStringExtra("intentFrom"))) {
            startActivity(new Intent(this, CameraActivity.class));
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (allGranted()) {
            leave();
        }
    }
}
