/*
 * Shows the purchase screen and starts buying its one product through a BillingManager that lives
 * as long as the activity. The listener only decides whether the screen stays open. Reading owned
 * purchases and setting their flags happen on the camera screen, so this activity writes no
 * preferences.
 */
package com.tallavia.SilentCamera;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.Qcamera.everythings.camera.R;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Offers the premium edition and starts its purchase through BillingManager. It sets no flag
 * itself: the camera screen queries the purchases on its resume and verifies each one, which sets
 * the product's flag.
 */
public class PurchaseActivity extends AppCompatActivity {

    /**
     * Every product id. Each is also the prefs key of that product's flag.
     */
    static final String[] purchaseKeys = {"premium_edition"};

    /**
     * The product flags that make App.isPurchased() true.
     */
    static final String[] PREMIUM_FLAGS = {"premium_edition"};

    BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // The manager is created in onCreate and released in onDestroy, so the buy button and the
        // purchase query use the same instance.
        billingManager = new BillingManager(this, new BillingManager.BillingListener() {
            // A purchase owned or just made leaves nothing to offer; the camera screen verifies it.
            @Override
            public void onPurchasesQueried(List<Purchase> purchases) {
                // An empty list means nothing is owned yet, so the offer stays on screen. A failed
                // query is ignored for the same reason.
                if (purchases.size() > 0) {
                    finish();
                }
            }

            @Override
            public void onQueryFailed() {
            }
        });

        findViewById(R.id.buttonBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first product id is sold here, and it is also the flag key that the
                // camera screen sets after verifying it.
                billingManager.startPurchase(purchaseKeys[0]);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection after the activity's own teardown, so no callback
        // outlives the screen.
        billingManager.destroy();
    }
}
