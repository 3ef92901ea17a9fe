// Stand-in for com.android.billingclient.api.BillingClient (Play Billing 7.1.1; the Play Store service
// it talks to is not on this host). It answers as a store where this user has paid for nothing: it
// connects, gives details for the products of its catalogue (ProductDetails) and none for an id it
// doesn't sell, and a purchase flow ends USER_CANCELED.
// Test hook (not in the real API): testPurchase(productId) makes the store hold a bought, unconsumed
// purchase of that product; queryPurchasesAsync lists it, the next purchase flow of that product ends
// OK with it, and consumeAsync removes it. Its token is "test-purchase:<productId>:<uuid>".
// holdsPurchase is the store's side of the backend stand-in's purchase check (the real server asks
// the Play Developer API): true only for a token the store holds, bought, for that product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the user has bought productId (see the note at the top). */
    public static Purchase testPurchase(String productId) {
        Purchase purchase = new Purchase(productId, "test-purchase:" + productId + ":" + UUID.randomUUID());
        owned.add(purchase);
        return purchase;
    }

    /** The backend stand-in's purchase check (see the note at the top). */
    public static boolean holdsPurchase(String productId, String purchaseToken) {
        synchronized (owned) {
            return owned.stream().anyMatch(p -> p.getPurchaseToken().equals(purchaseToken) && p.getProducts().contains(productId));
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready is true as soon as this is called, whereas Play Billing reports ready only once
        // the service has connected.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (ProductDetails.sells(product.productId)) details.add(new ProductDetails(product.productId, product.productType));
        }
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        List<Purchase> bought = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getProducts().contains(productId)) bought.add(purchase);
            }
        }
        if (bought.isEmpty()) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        }
        // Answers OK even when not connected, whereas Play Billing returns SERVICE_DISCONNECTED
        // while the client isn't ready.
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = ProductType.INAPP.equals(params.productType) ? new ArrayList<>(owned) : new ArrayList<>();
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed;
        synchronized (owned) {
            consumed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        int code = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with no listener and no pending-purchase setting, whereas Play Billing's build
         * throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }
}
