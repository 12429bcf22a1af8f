// Stand-in for Google Play Billing (1.x API), not the library: only what PurchaseManager calls.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * The BillingClient stub reads none of these fields, unlike Play Billing, which buys the sku set
 * here.
 */
public class BillingFlowParams {
    String sku;
    String skuType;
    ArrayList<String> oldSkus;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            params.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
