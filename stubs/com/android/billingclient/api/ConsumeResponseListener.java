// Stand-in for Google Play Billing (1.x API), not the library: only what PurchaseManager calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
