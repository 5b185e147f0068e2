/*
 * Wraps the Google Play BillingClient for SKU lookups, purchases and consumption, and reports
 * every outcome to one BillingUpdatesListener. The constructor builds the client with this class
 * as the purchase listener and connects. Each request goes through executeServiceRequest, which
 * runs it at once when connected and otherwise reconnects first. A request is dropped if that
 * setup is not OK. A purchase passes from initiatePurchaseFlow through querySkuDetailsAsync to
 * launchBillingFlow, and the library then calls onPurchasesUpdated. The stored developerPayload
 * marks one purchase in flight, blocking others until a failure or that callback clears it.
 */
package com.pritatix.sdk.channel.googleplay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.PreCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles Google Play Billing library operations.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final BillingUpdatesListener mBillingUpdatesListener;

    private final Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * True only after an OK setup and false after a disconnect; executeServiceRequest uses it to
     * choose between running directly and reconnecting.
     */
    private boolean isServiceConnected;
    /**
     * Payload of the purchase in progress. While it is non-blank, new purchase requests are
     * rejected.
     */
    private String developerPayload;

    /**
     * Creates a new instance and establishes a connection to Google Play.
     *
     * @param activity        The Activity. This is required so billing flow dialogs can be displayed to the
     *                        user.
     * @param updatesListener The listener for billing notifications.
     */
    BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // The billing library requires pending purchases to be enabled before build. Registering
        // this as the listener routes all purchase results to onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        // The listener hears onBillingClientSetupFinished only if this first connection attempt
        // succeeds.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    private static final String TAG = "BillingManager";

    /**
     * Interface to the updates listener
     */
    public interface BillingUpdatesListener {
        /**
         * Started successfully
         */
        void onBillingClientSetupFinished();

        /**
         * Result of a purchase
         *
         * @param billingResult BillingResult
         * @param purchases     Purchase List
         * @param developerPayload  Payload of the purchase
         */
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases,String developerPayload);
        /**
         * Query the tradable orders outside the app.
         */
        boolean onPurchasesOutApp(Purchase purchase);

        /**
         * The result of consuming a purchase
         *
         * @param purchaseToken Purchase token
         * @param responseCode        responseCode
         */
        void onConsumeFinished(String purchaseToken, int responseCode);
    }

    /**
     * Query the sku details
     */
    void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                              final SkuDetailsResponseListener listener) {
        // The query waits for a live connection, and the caller's listener receives the library's
        // result unchanged.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                skuDetailsParams.setSkuList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(result, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * Check the salable products outside the App.
     */
    void checkOutAppPurchase() {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    BaseUtil.logErrorMsg(TAG, "Billing client was null ");
                    return;
                }

                // Only in-app items are checked. Each owned purchase is handed to the listener,
                // whose boolean return is not used here.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    BaseUtil.logErrorMsg(TAG, "result code (" + result.getResponseCode() + ") was bad - quitting");
                    return;
                }

                if (result.getPurchasesList() != null && !result.getPurchasesList().isEmpty()) {
                    for (Purchase purchase : result.getPurchasesList()) {
                        mBillingUpdatesListener.onPurchasesOutApp(purchase);
                    }
                } else {
                    BaseUtil.logErrorMsg(TAG, "result [ getPurchasesList() == null ]!!! or [ getPurchasesList() isEmpty ]");
                }
            }
        });
    }

    /**
     * Consumption purchase
     */
    void consumeAllPurchases(final String skuType) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    BaseUtil.logErrorMsg(TAG, "Billing client was null");
                    return;
                }

                // For example, with two owned purchases of skuType, two consumeAsync calls follow,
                // and the listener gets two onConsumeFinished callbacks.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    BaseUtil.logErrorMsg(TAG, "result code (" + result.getResponseCode() + ") was bad - quitting");
                    return;
                }

                if (result.getPurchasesList() != null && !result.getPurchasesList().isEmpty()) {
                    for (Purchase purchase : result.getPurchasesList()) {
                        // Each consume is its own asynchronous request, reported separately by
                        // token and response code.
                        consumeAsync(purchase.getPurchaseToken());
                    }
                } else {
                    BaseUtil.logErrorMsg(TAG, "result [ getPurchasesList() == null ]!!! or [ getPurchasesList() isEmpty ]");
                }
            }
        });
    }

    /**
     * Consumption purchase
     *
     * @param purchaseToken Purchase Token
     */
    void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            }
        });
    }

    /**
     * Starts a purchase; rejected while another purchase is pending.
     *
     * @param skuId        Sku
     * @param itemType     ProductType
     * @param userId       User id
     * @param developerPayload Payload
     */
    void initiatePurchaseFlow(final String skuId, final String itemType, final String userId,String developerPayload) {
        // Guards against overlapping purchases: a second call while a payload is stored is
        // answered at once with ITEM_UNAVAILABLE, null purchases and a null payload, and the first
        // purchase keeps its payload.
        if (PreCheck.isNoneBlank(this.developerPayload)) {
            BillingResult billingResultPending = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                    .build();
            mBillingUpdatesListener.onPurchasesUpdated(billingResultPending,null,null);
            return;
        }
        // Stored before the asynchronous query, so a call made while the SKU lookup is still
        // running is also rejected.
        this.developerPayload =developerPayload;
        List<String> skuList=new ArrayList<>();
        skuList.add(skuId);
        querySkuDetailsAsync(itemType, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // On a failed lookup or no matching SKU, the payload is cleared so the next
                // purchase is allowed.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mBillingUpdatesListener.onPurchasesUpdated(billingResult,null,null);
                    BillingManager.this.developerPayload=null;
                }
                else if (skuDetailsList == null || skuDetailsList.size() < 1) {
                    BillingResult billingResultTemp = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                            .build();
                    mBillingUpdatesListener.onPurchasesUpdated(billingResultTemp,null,null);
                    BillingManager.this.developerPayload=null;
                } else {
                    // Only the first SkuDetails is used. The payload stays set until the library
                    // reports the purchase through onPurchasesUpdated.
                    initiatePurchaseFlow(skuDetailsList.get(0),userId);
                }
            }
        });
    }
    /**
     * Clear the resource
     */
    void onDestroy() {
        // The client is ended and released only when it is ready; otherwise the reference is kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Any purchases update forwards the current payload and then clears it, releasing the
        // guard in initiatePurchaseFlow.
        mBillingUpdatesListener.onPurchasesUpdated(result, purchases,developerPayload);
        developerPayload =null;
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // On any other code the flag is unchanged and executeOnSuccess is not run, so the
                // pending request is lost.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request through executeServiceRequest will start a new connection.
                isServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private void initiatePurchaseFlow(final SkuDetails skuDetails,final String userId) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The caller's userId is attached as the account id on the billing flow.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(userId)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            }
        });
    }
}
