// Stand-in for Google Play Billing (1.x API), not the library: only what PurchaseManager calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The BillingClient stub ignores skuType; Play Billing uses it to query in-app or subscription
 * products.
 */
public class SkuDetailsParams {
    List<String> skusList;
    String skuType;

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
