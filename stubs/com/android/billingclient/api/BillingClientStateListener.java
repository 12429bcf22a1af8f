// Stand-in for Google Play Billing (1.x API), not the library: only what PurchaseManager calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
