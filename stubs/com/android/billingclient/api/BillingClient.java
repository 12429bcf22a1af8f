// Stand-in for Google Play Billing (1.x API), not the library: written for this project from the calls that
// PurchaseManager, AdditionFragment and FragmentThanks make. Setup succeeds, the products asked for are listed
// with their ids, a purchase flow ends unpaid (user cancelled), and no purchase is ever owned unless a test's
// own call to setTestPurchase sets one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    // Коды ответа, как в Play Billing 1.x (BillingClient.BillingResponse)
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    // Покупка, которую задал тест; без вызова теста её нет
    private static Purchase testPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Only for tests: the next purchase flow reports this purchase as bought (null: none). */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (params.skusList != null) {
            for (String sku : params.skusList) {
                details.add(new SkuDetails(sku));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(OK, details);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = testPurchase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    listener.onPurchasesUpdated(OK, Collections.singletonList(purchase));
                } else {
                    listener.onPurchasesUpdated(USER_CANCELED, null);
                }
            }
        });
        return OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        final int code;
        if (testPurchase != null && purchaseToken != null && purchaseToken.equals(testPurchase.getPurchaseToken())) {
            testPurchase = null;
            code = OK;
        } else {
            code = ITEM_NOT_OWNED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }
}
