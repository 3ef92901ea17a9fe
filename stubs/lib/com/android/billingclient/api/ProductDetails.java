// Stand-in for com.android.billingclient.api.ProductDetails (Play Billing; see BillingClient). The
// store's catalogue: the token products that the backend stand-in names (stubs/server/data/backend.json),
// each with a fixed price that grows with the amount.
package com.android.billingclient.api;

import java.util.Map;

public final class ProductDetails {

    private static final Map<String, Long> PRICE_MICROS = Map.of(
            "coins_change", 990_000L,
            "coins_handful", 2_490_000L,
            "coins_wallet", 5_990_000L,
            "coins_pile", 12_990_000L,
            "coins_bag", 29_990_000L,
            "coins_briefcase", 64_990_000L);

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    static boolean sells(String productId) {
        return PRICE_MICROS.containsKey(productId);
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails(productId) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;

        OneTimePurchaseOfferDetails(String productId) {
            priceAmountMicros = PRICE_MICROS.get(productId);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            // Always USD here, whereas Play Billing gives the currency of the user's store
            // country.
            return "USD";
        }
    }
}
