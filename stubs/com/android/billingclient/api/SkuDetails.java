// Stand-in for Google Play Billing (1.x API), not the library: only what PurchaseManager, AdditionFragment and
// FragmentThanks call. The stand-in knows no prices: a product carries its id as its title and a dash as its price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "—";
    }

    public String getTitle() {
        return sku;
    }
}
