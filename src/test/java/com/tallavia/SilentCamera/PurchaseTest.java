/*
 * Checks how the purchase query run when the camera screen resumes sets App.prefs product flags,
 * and how those flags remove the ad banners on the camera and editor screens. Purchases are fed
 * through BillingClient's test purchase list, which tearDown clears so one test's purchases never
 * reach the next. startCamera and startEditor build the activity, give it window focus and drain
 * the main looper, so work posted during resume has run before anything is asserted. Each product
 * flag is keyed by an entry of PurchaseActivity.purchaseKeys, with its expiry stored under that
 * key plus "-ExpiryTimeMillis".
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.Qcamera.everythings.camera.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The purchase query on the camera screen's resume, and the banners it hides once purchased. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseTest {
    /**
     * The first product key, used as the premium subscription in every test.
     */
    static final String PREMIUM = PurchaseActivity.purchaseKeys[0];
    App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestDevice.setUp(true);
    }

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
    }

    private CameraActivity startCamera() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void noPurchaseClearsEveryProductFlagAndRestartsTheCamera() {
        // Every flag starts true so that clearing it is observable; with no purchase returned,
        // each one must read false afterwards.
        for (String key : PurchaseActivity.purchaseKeys) app.prefs.put(key, true);
        startCamera();
        for (String key : PurchaseActivity.purchaseKeys) assertFalse(key, app.prefs.get(key, true));
        assertFalse(app.isPurchased());
        // After clearing the flags, the camera restarts itself through the application with
        // FLAG_ACTIVITY_CLEAR_TOP.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** The stored expiry is still ahead, so verifyPurchase (and its server) is never reached. */
    @Test
    public void purchaseWithExpiryAheadSetsItsFlagAndIsAcknowledged() throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"" + PREMIUM + "\",\"purchaseToken\":\"token-1\","
                + "\"packageName\":\"" + app.getPackageName() + "\",\"purchaseState\":0}", "sig");
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, purchase);
        // An expiry one day ahead (24*60*60*1000 = 86,400,000 ms) keeps the flag valid without any
        // further check.
        app.prefs.put(PREMIUM + "-ExpiryTimeMillis", System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
        assertFalse(purchase.isAcknowledged());
        startCamera();
        assertTrue(app.prefs.get(PREMIUM, false));
        assertTrue(app.isPurchased());
        assertTrue(purchase.isAcknowledged());
        // With a valid purchase no restart is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bannersShowOnlyOnUnpurchasedInstalls() throws Exception {
        File jpeg = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream os = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // One editor intent on a plain JPEG, reused for the unpurchased and purchased starts.
        Intent edit = new Intent(app, EditorActivity.class).setData(Uri.fromFile(jpeg));

        ViewGroup banner = (ViewGroup) startCamera().findViewById(R.id.linearLayoutAdView);
        // Unpurchased, the camera's banner container holds exactly one PublisherAdView, and the
        // editor creates its adView and shows it.
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof PublisherAdView);
        EditorActivity editor = startEditor(edit);
        assertTrue(editor.adView != null);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.adView).getVisibility());

        // Purchased state needs the flag, an expiry one hour ahead (3,600,000 ms) and an
        // acknowledged purchase, so the query on resume keeps the flag set.
        app.prefs.put(PREMIUM, true);
        app.prefs.put(PREMIUM + "-ExpiryTimeMillis", System.currentTimeMillis() + 60 * 60 * 1000L);
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, new Purchase("{\"productId\":\"" + PREMIUM
                + "\",\"purchaseToken\":\"token-2\",\"acknowledged\":true}", "sig"));
        banner = (ViewGroup) startCamera().findViewById(R.id.linearLayoutAdView);
        // The purchased camera adds no banner child, and the editor's ad view is GONE.
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, startEditor(edit).findViewById(R.id.adView).getVisibility());
    }

    private EditorActivity startEditor(Intent intent) {
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }
}
