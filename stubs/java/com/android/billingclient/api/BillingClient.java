// Stand-in for Google Play Billing Library `com.android.billingclient.api.BillingClient`
// (3.x-5.x API: SkuDetails, synchronous queryPurchases). It talks to no store:
// - product details come from a catalog file, path from system property "billing.catalog"
//   (default "stubs/billing/catalog.json"): {"<productId>":{"price":..,"title":..,...},...};
// - every purchase answers unpaid: launchBillingFlow returns OK, then onPurchasesUpdated
//   (USER_CANCELED, null) arrives on the main thread. Only test code may set testPaid, which makes
//   a purchase succeed with a Purchase that is then owned until consumed;
// - queryPurchases returns the owned purchases (a static list that only tests may fill);
//   consumeAsync removes one.
// Every answer is delivered on the main thread, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {

    private static final String TAG = "BillingStub";

    /** Test code only: true makes every purchase flow succeed. */
    public static boolean testPaid = false;

    /** Purchases the user owns (not yet consumed). */
    public static final List<Purchase> ownedPurchases = Collections.synchronizedList(new ArrayList<Purchase>());

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener and without enablePendingPurchases, unlike the library,
         * whose build throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Always reports OK on the next main-looper turn and never calls onBillingServiceDisconnected,
     * whereas the library binds to the Play Store service and can fail or disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        JSONObject catalog = loadCatalog();
        for (String sku : params.skuList) {
            JSONObject item = catalog.optJSONObject(sku);
            if (item == null) {
                continue;
            }
            try {
                JSONObject json = new JSONObject(item.toString());
                json.put("productId", sku);
                json.put("type", params.skuType);
                details.add(new SkuDetails(json.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * Returns OK whether or not the client is ready; the library answers SERVICE_DISCONNECTED when
     * it is not connected.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        final String accountId = params.obfuscatedAccountId;
        Log.i(TAG, "purchase flow for " + sku + (testPaid ? " (test: paid)" : " (unpaid)"));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!testPaid) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                    return;
                }
                synchronized (ownedPurchases) {
                    for (Purchase owned : ownedPurchases) {
                        if (sku.equals(owned.getProductId())) {
                            listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned"), null);
                            return;
                        }
                    }
                }
                Purchase purchase = newPurchase(sku, accountId);
                ownedPurchases.add(purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * skuType is ignored and every owned purchase comes back, whereas the library returns only
     * purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases;
        synchronized (ownedPurchases) {
            purchases = new ArrayList<>(ownedPurchases);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), purchases);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        boolean removed = false;
        synchronized (ownedPurchases) {
            Iterator<Purchase> it = ownedPurchases.iterator();
            while (it.hasNext()) {
                if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                    it.remove();
                    removed = true;
                }
            }
        }
        final int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result(code, ""), params.purchaseToken);
            }
        });
    }

    private Purchase newPurchase(String sku, String accountId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.STUB-" + UUID.randomUUID());
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 1);
            json.put("purchaseToken", "stub-token-" + UUID.randomUUID());
            json.put("obfuscatedAccountId", accountId);
            json.put("acknowledged", false);
            // Base64 text like the store's signatures, with the '+', '/' and '=' that a form must URL-encode.
            return new Purchase(json.toString(), "c3R1Yi1zaWduYXR1cmU+/w==");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject loadCatalog() {
        File file = new File(System.getProperty("billing.catalog", "stubs/billing/catalog.json"));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "no product catalog at " + file.getAbsolutePath() + ": " + e);
            return new JSONObject();
        }
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }
}
