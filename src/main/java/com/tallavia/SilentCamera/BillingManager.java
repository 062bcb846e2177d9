/*
 * Wraps the Play Billing client for one activity. The constructor opens the connection at once,
 * and if setup succeeds it reads the owned subscriptions and passes them to
 * BillingListener.onPurchasesQueried. A failed setup or query goes to onQueryFailed instead, so
 * once setup finishes the listener hears one of the two. Purchases finished in Play's purchase
 * screen come through onPurchasesUpdated and reach the same onPurchasesQueried, so the listener
 * handles queried and new purchases the same way. destroy ends the connection that the constructor
 * opened.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Connects to Play Billing on creation and hands the owned subscriptions to the listener, or
 * reports that they could not be read. Purchases completed in a purchase flow are handed on the
 * same way. The listener decides what a purchase is worth (CameraActivity verifies it).
 */
class BillingManager implements PurchasesUpdatedListener {

    interface BillingListener {
        void onPurchasesQueried(List<Purchase> purchases);

        void onQueryFailed();
    }

    Activity activity;
    BillingListener listener;
    BillingClient billingClient;

    BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The library must have pending-purchase support enabled before it builds the client. The
        // manager itself is the listener for purchase updates.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // The connection is asynchronous: nothing is queried until onBillingSetupFinished reports
        // OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    BillingManager.this.listener.onQueryFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    void queryPurchases() {
        // Reads only subscriptions; one-time products never appear here.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // A null list counts as a failure, so the listener never receives null.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
            listener.onPurchasesQueried(result.getPurchasesList());
        } else {
            listener.onQueryFailed();
        }
    }

    /**
     * Acknowledges the purchase named by params; Play refunds a purchase left unacknowledged.
     */
    void launchPurchaseFlow(AcknowledgePurchaseParams params) {
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        });
    }

    /**
     * Opens Play's purchase screen for the subscription productId. The outcome arrives in
     * onPurchasesUpdated.
     */
    void startPurchase(String productId) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(productId)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        // The purchase screen opens over the activity given to the constructor.
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * A cancelled or failed flow changes nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            listener.onPurchasesQueried(purchases);
        }
    }

    void destroy() {
        billingClient.endConnection();
    }
}
