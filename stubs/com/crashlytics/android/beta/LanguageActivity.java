package com.crashlytics.android.beta;

import android.app.Activity;

/**
 * Stand-in for Crashlytics Beta's LanguageActivity.b(Activity). Its one call site (the first line
 * of CameraActivity.onCreate, result unused, nothing read back) tells nothing of what it does, so
 * it does nothing.
 */
public final class LanguageActivity {
    private LanguageActivity() {
    }

    public static void b(Activity activity) {
    }
}
