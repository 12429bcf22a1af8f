/*
 * Wraps a Play Billing client for one activity. Each constructor fills the product id list, builds
 * the client with this object as purchase listener, and connects. After setup reports code 0, a
 * detail query for that list starts and onBillingReady runs; the details arrive later through
 * onSkuDetailsLoaded and are read with getPurchases or getFirstPurchase. Consume and purchase
 * calls go through runWhenConnected, and their results return through the listener. verifyPurchase
 * checks a signed string against a Base64 RSA public key.
 */
package ru.NorneNia.AutoStatic.App.support;

import android.app.Activity;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener {
    /**
     * Becomes true when setup returns 0 and false when the service disconnects; runWhenConnected
     * reads it.
     */
    private boolean connected = false;
    /**
     * Holds the latest setup response code, whether setup succeeded or not.
     */
    private int responseCode;
    private BillingClient billingClient;
    private PurchaseListener listener;
    private Activity activity;
    private List<String> skuList = new ArrayList<>();
    /**
     * Empty until the first detail response arrives, then replaced by each response's list.
     */
    private List<SkuDetails> purchases = new ArrayList<>();

    public interface PurchaseListener {
        void onBillingReady();

        void onSkuDetailsLoaded();

        void onPurchasesReceived(List<Purchase> purchases);

        void onPurchaseError(String msg, int source);
    }

    /**
     * Registers the six bonus product ids. onBillingReady runs only after a setup that returns 0,
     * so it is not called if setup fails.
     */
    public PurchaseManager(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        billingClient = builder.build();
        skuList.add("cash_bonus_01");
        skuList.add("cash_bonus_2");
        skuList.add("cash_bonus_3");
        skuList.add("cash_bonus_4");
        skuList.add("cash_bonus_5");
        skuList.add("cash_bonus_6");
        startConnection(new Runnable() {
            @Override
            public void run() {
                listener.onBillingReady();
            }
        });
    }

    /**
     * Queries a single product chosen by source: 1, 2, 10, 11 and 12 map to their own ids, and any
     * other value maps to the default id.
     */
    public PurchaseManager(Activity activity, PurchaseListener listener, int source) {
        this.activity = activity;
        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        billingClient = builder.build();
        switch (source) {
            case 1:
                skuList.add("one_pay_categories");
                break;
            case 2:
                skuList.add("one_pay_spare_part");
                break;
            case 10:
                skuList.add("one_pay_theme");
                break;
            case 11:
                skuList.add("one_pay_note");
                break;
            case 12:
                skuList.add("one_pay_image");
                break;
            default:
                skuList.add("one_pay_default");
                break;
        }
        startConnection(new Runnable() {
            @Override
            public void run() {
                listener.onBillingReady();
            }
        });
    }

    /**
     * When not connected, this starts a new connection and runs the task only once setup returns
     * 0, so a failed setup drops the task. Each reconnect also repeats the detail query.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    /**
     * Queries the in-app product type. The response list replaces purchases whatever responseCode
     * it carries, and then onSkuDetailsLoaded is called.
     */
    private void querySkuDetails(List<String> skuList) {
        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                purchases = skuDetailsList;
                listener.onSkuDetailsLoaded();
            }
        };

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList);
        builder.setType("inapp");
        billingClient.querySkuDetailsAsync(builder.build(), skuDetailsResponseListener);
    }

    /**
     * Decodes the Base64 signature and verifies it as SHA1withRSA over data's bytes in the
     * platform default charset. Bad Base64, or any of the three caught crypto exceptions, returns
     * false.
     */
    private boolean verifySignature(@NonNull PublicKey key, @NonNull String data, @Nullable String signature) {
        Signature sig;
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            return false;
        }
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes());
            return sig.verify(signatureBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ignored) {
        }
        return false;
    }

    /**
     * Expects Base64 of an X.509 encoded RSA public key. Malformed key bytes become an
     * IllegalArgumentException, which verifyPurchase catches.
     */
    @NonNull
    private PublicKey decodePublicKey(@NonNull String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * On success the steps run in this order: mark connected, start the detail query, then run
     * onConnected. Any other code leaves connected unchanged and skips both steps.
     */
    private void startConnection(final Runnable onConnected) {
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // 0 is the billing OK response code.
                if (billingResponseCode == 0) {
                    connected = true;
                    querySkuDetails(skuList);
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
                responseCode = billingResponseCode;
            }
        };
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Returns null while no product details are held.
     */
    public SkuDetails getFirstPurchase() {
        if (purchases.size() > 0) {
            return purchases.get(0);
        }
        return null;
    }

    /**
     * The billing client calls this after a purchase flow. Code 0 passes the list, which may be
     * null, to onPurchasesReceived. Other codes reach onPurchaseError with an empty message and
     * the code as source.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchaseList) {
        if (responseCode == 0) {
            listener.onPurchasesReceived(purchaseList);
        } else {
            listener.onPurchaseError("", responseCode);
        }
    }

    /**
     * Every consume result, success included, is reported through onPurchaseError with the
     * returned token as message and the response code as source. A code of 0 arriving there
     * therefore marks a successful consume.
     */
    public void consumePurchase(final String purchaseToken) {
        final ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String outToken) {
                listener.onPurchaseError(outToken, responseCode);
            }
        };
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, consumeResponseListener);
            }
        });
    }

    /**
     * Builds flow parameters from sku, type and old skus, then launches the billing UI on the
     * constructor's activity. The outcome comes back through onPurchasesUpdated.
     */
    public void launchPurchaseFlow(final String sku, final ArrayList<String> oldSkus, final String skuType) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSku(sku);
                builder.setType(skuType);
                builder.setOldSkus(oldSkus);
                BillingFlowParams billingFlowParams = builder.build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    /**
     * The key is decoded only when AppUtils.isNotNullOrEmpty accepts all three arguments, and
     * joinedKeyPart is decoded as a whole key. A rejected argument, a key that fails to decode, an
     * exception or a mismatched signature all give false, and no exception escapes.
     */
    public boolean verifyPurchase(String joinedKeyPart, String signedData, String signature) {
        boolean result = false;
        if (AppUtils.isNotNullOrEmpty(signedData) && AppUtils.isNotNullOrEmpty(joinedKeyPart) && AppUtils.isNotNullOrEmpty(signature)) {
            try {
                PublicKey key = decodePublicKey(joinedKeyPart);
                result = verifySignature(key, signedData, signature);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Returns the held list itself, not a copy. The next detail response replaces the field rather
     * than changing this list.
     */
    public List<SkuDetails> getPurchases() {
        return purchases;
    }
}
