// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient). There is no
// Play Store here, so it answers unpaid: it owns no purchases and every purchase flow ends as
// cancelled by the user. Only a test's own call to addTestPurchase puts a purchase in its store;
// acknowledging marks that purchase acknowledged. The connection and a purchase flow report on
// the main thread, as the real client does. Only the members the project calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();

    /**
     * For tests only: the store owns this purchase of the given type from now on.
     */
    public static void addTestPurchase(String skuType, Purchase purchase) {
        if (!ownedPurchases.containsKey(skuType)) {
            ownedPurchases.put(skuType, new ArrayList<Purchase>());
        }
        ownedPurchases.get(skuType).add(purchase);
    }

    /**
     * For tests only: the store owns nothing again.
     */
    public static void clearTestPurchases() {
        ownedPurchases.clear();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting = false;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the library's client keeps it to reach the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, whereas the library's build throws IllegalArgumentException unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A null listener is accepted here, while the library's build throws
         * IllegalArgumentException for it.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // endConnection before this runs cancels the setup.
                if (connecting) {
                    ready = true;
                    stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
                }
            }
        });
    }

    public void endConnection() {
        connecting = false;
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        if (ownedPurchases.containsKey(skuType)) {
            purchases.addAll(ownedPurchases.get(skuType));
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            responseCode = BillingResponseCode.ITEM_NOT_OWNED;
            for (List<Purchase> purchases : ownedPurchases.values()) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.acknowledged = true;
                        responseCode = BillingResponseCode.OK;
                    }
                }
            }
        }
        // Answers on the caller's thread before acknowledgePurchase returns, whereas the library
        // answers later, once the Play service replies.
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(responseCode));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}
