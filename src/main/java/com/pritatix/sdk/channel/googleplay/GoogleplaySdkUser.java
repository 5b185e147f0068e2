/*
 * Connects the SDK's channel layer to Google Sign-In for login and Google Play Billing for in-app
 * purchases, then reports results to the game server and the game. Login starts an external
 * sign-in activity, handles the result in onActivityResult and sends the ID token to the server to
 * be verified. A payment first creates a server order, then doChannelPay opens the billing flow.
 * Purchase updates come back through the BillingManager listener, which notifies the server,
 * consumes the purchase and closes a loading overlay guarded by two countdown timers. Reward
 * products bought outside the app are cached in SharedPreferences and sent to the server later
 * through outAppPayNotify2Server.
 */
package com.pritatix.sdk.channel.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.ChannelSdkBase;
import com.pritatix.sdk.overseaui.view.OverseaCommonDialog;
import com.pritatix.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ChargeLogReportUtils;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Call init before onStart, doSdkLogin or doSdkLogout, because init creates mGoogleApiClient. The
 * billing manager exists only after initSuccessCallback or changeContext has run.
 */
public class GoogleplaySdkUser extends ChannelSdkBase {

    /**
     * Request code passed to startActivityForResult in doSdkLogin. onActivityResult handles a
     * sign-in result only when the request code matches it.
     */
    private static int RC_SIGN_IN = 2;

    private static final String LOGIN_VERIFY_API = "googleplayLoginVerify";
    private GoogleApiClient mGoogleApiClient;
    private BillingManager billingManager;
    /**
     * Static, so every instance shares one value. setLoginType writes it and isFastLogin reads it.
     */
    private static boolean isFast = true;
    /**
     * Set true when either timer runs out and false when a purchase update arrives. closeLoading
     * uses it to choose between showing and closing the no-response dialog.
     */
    private volatile boolean isNoRes = false;
    /**
     * Holds the activity given to the constructor and serves as the SharedPreferences context for
     * the out-of-app order cache. changeContext does not replace it.
     */
    private Context mCtx;


    public GoogleplaySdkUser(Activity activity, String channel) {
        super(activity, channel);
        this.mCtx = activity;
    }

    private Callable<Boolean> mInitCallback;

    @Override
    public void changeContext(Activity activity) {
        super.changeContext(activity);
        // Builds a new BillingManager bound to the newly supplied activity, so later billing calls
        // use that activity.
        initBillingService();
    }

    @Override
    public void initSuccessCallback() {
        super.initSuccessCallback();
        initBillingService();
    }

    private void initBillingService() {
        // The listener below holds all purchase-result handling. billingManager must be assigned
        // here before onLoginSuccess, getChannelExtInfo or doChannelPay use it.
        this.billingManager = new BillingManager(mActivity, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
            }

            // 上报消费结果
            @Override
            public void onConsumeFinished(String purchaseToken, int result) {
                // Only the result code is logged. The purchase token is not included in the
                // report.
                chargeReport("ConsumeFinished", "resultCode:" + result, null);
            }

            /**
             * 检测补发的订单中是否是积分商品，是的话记录到本地缓存并通知游戏
             * @return 积分商品，true
             */
            @Override
            public boolean onPurchasesOutApp(Purchase purchase) {
                if (purchase != null) {
                    try {
                        // The raw purchase JSON is read into a plain map so that productId can be
                        // pulled out without the Purchase accessors.
                        Map<String, String> orderMap = new Gson().fromJson(purchase.getOriginalJson(), Map.class);
                        if (orderMap != null && orderMap.size() > 0) {
                            String productId = orderMap.get("productId");
                            // A product ID with no dot cannot end in ".rew", so it is handled as
                            // an ordinary purchase.
                            if (!productId.contains(".")) {
                                return false;
                            }
                            // The suffix keeps the dot. For example, "gem.pack.rew" gives ".rew"
                            // and matches, while "gem.pack" gives ".pack" and returns false.
                            String index = productId.substring(productId.lastIndexOf("."));
                            if (index != null && index.length() > 1 && index.equals(".rew")) {
                                BaseUtil.logErrorMsg(ConstantUtil.TAG, "=========================>>>检测到有积分商品： " + purchase.getOriginalJson());
                                // Caches the whole Purchase under a key made from the product ID.
                                // outAppPayNotify2Server reads it back under the same key, so a
                                // second reward purchase of the same product overwrites the first.
                                SharedPreferencesUtil.put(mCtx, "google_outapp_order_" + productId, new Gson().toJson(purchase));
                                // Only the game is told here. The server is notified, and the
                                // purchase consumed, when outAppPayNotify2Server is called later.
                                outAppPayNotifyGame(productId, purchase.getOrderId());
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }

            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList, String developerPayload) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, " result = " + result.getResponseCode() + ":" + result.getDebugMessage() + " -developerPayload:" + developerPayload);
                chargeReport("PurchasesUpdated", "responseCode:" + result.getResponseCode(), result);
                // Any update counts as a response, so the flag is cleared. Passing false to
                // closeLoading stops both timers and closes a no-response dialog that is showing.
                isNoRes = false;
                closeLoading(isNoRes);
                // Response code 0 is OK in Play Billing. Any other code goes to the failure branch
                // below.
                if (result.getResponseCode() == 0) {
                    try {
                        if (purchaseList == null) {
                            // A success with no purchase list is treated as a sign that a purchase
                            // may have been made outside the app, so the outside-app check runs
                            // instead.
                            billingManager.checkOutAppPurchase();
                            return;
                        }
                        for (Purchase purchase : purchaseList) {
                            // When a purchase is a cached reward product, the method returns at
                            // once. Purchases later in the list are not processed in this call and
                            // are left to the cached-order path.
                            if (this.onPurchasesOutApp(purchase)) {
                                return;
                            }
                            String signedData = purchase.getSignature();
                            String data = purchase.getOriginalJson();
                            int pState = purchase.getPurchaseState();
                            // State 1 is PURCHASED. Pending or unknown states are reported to the
                            // game as failures, with the state number appended.
                            if (pState == 1) {
                                // The token is the lowercase MD5 of developerPayload, then the
                                // signature, then the constant, joined in that order. The server
                                // must rebuild it the same way.
                                String newSign = MD5Util.getMD5(developerPayload + signedData + BaseConstantUtil.G_1).toLowerCase();
                                // The Base64 signature can hold "+", "/" and "=", so it is
                                // URL-encoded before it goes into the form-style params string.
                                String sign = URLEncoder.encode(signedData, "UTF-8");
                                String purchaseData = String.format("{\"purchaseData\":%s,\"dataSignature\":\"%s\"}", data, sign);
                                String params = "data=" + data + "&sign=" + sign + "&developerPayload=" + developerPayload + "&token=" + newSign;
                                // Sends the form params together with a JSON copy that wraps the
                                // raw purchase data and the encoded signature.
                                payNotify2Server(params, purchaseData, 5, null);
                            } else {
                                payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg") + ":" + purchase.getPurchaseState());
                            }
                            // Both branches consume the purchase, whether it succeeded or not, so
                            // the product can be bought again.
                            billingManager.consumeAsync(purchase.getPurchaseToken());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BaseUtil.logErrorMsg(ConstantUtil.TAG, result.getResponseCode() + "exception happened :" + e.getMessage());
                        chargeReport("PurchasesUpdatedException", result.getResponseCode() + "," + e.getMessage(), null);
                        payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg") + ":" + e.getMessage());
                    }
                } else {
                    try {
                        String message = ResUtil.getLocalString("lt_android_pay_fail_msg") + ":" + result.getResponseCode() + ":" + result.getDebugMessage();
                        // Code 7 means the item is already owned. All "inapp" purchases are
                        // consumed so that a later attempt is not blocked, and the game still gets
                        // a failure for this one.
                        if (result.getResponseCode() == 7) {
                            billingManager.consumeAllPurchases("inapp");
                        }
                        // The user sees the failure text in a toast, and the same text goes to the
                        // game through payFailNotify.
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                        payFailNotify(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        BaseUtil.logErrorMsg(ConstantUtil.TAG, result.getResponseCode() + " exception happened :" + e.getMessage());
                        chargeReport("PurchasesUpdatedException", result.getResponseCode() + ":" + e.getMessage(), null);
                        payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg") + ":" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Static setter, so it changes the login mode for every instance, including ones created
     * later.
     */
    public static void setLoginType(boolean isFastLogin){
        isFast = isFastLogin;
    }

    @Override
    public boolean isFastLogin() {
        return isFast;
    }

    @Override
    public void init(Callable<Boolean> initCallback) {

        this.mInitCallback = initCallback;

        mResponseType = 1;
        mPayNotifyType = 1;
        mChannelType = 1;

        // A URL configured for "googleplayLoginVerify" takes priority. The fixed paths below are
        // used only when no verify URL or pay-notify URL is set.
        if(SdkConfigManager.getInstanse().getUrlApi(LOGIN_VERIFY_API)!=null){
            mLoginVerifyUrl = SdkConfigManager.getInstanse().getUrlApi(LOGIN_VERIFY_API);
        }
        if (TextUtils.isEmpty(mLoginVerifyUrl)) {
            mLoginVerifyUrl = "/login/phoneLoginVerify/googleplayVerifySession.do";
        }
        if (TextUtils.isEmpty(mPayNotifyUrl)) {
            mPayNotifyUrl = "/pay/googleplayNotifyBack.do";
        }

        // The server client ID comes from the app's string resources. Requesting an ID token for
        // it lets the server check the token that handleSignInResult sends.
        String serverClientId = ResUtil.getString(mActivity, "google_sign_client_id");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Each timer is created only once. A repeated init keeps an existing timer, while
        // onDestroy clears them so a later init builds new ones.
        if(mWaitCountDownTimer == null){
            // Runs for 90 seconds after a billing flow starts, ticking once a second. When it
            // finishes with no purchase update, closeLoading(true) opens the no-response dialog.
            mWaitCountDownTimer = new CountDownTimer(1000 * 90, 1000) {
                @Override
                public void onFinish() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "WaitCountDownTimer onFinish ");
                    isNoRes = true;
                    closeLoading(isNoRes);

                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Once the activity is gone, the timer cancels itself and is dropped, so
                    // onFinish cannot show a dialog with a null activity.
                    if (mActivity == null && mWaitCountDownTimer != null) {
                        mWaitCountDownTimer.cancel();
                        mWaitCountDownTimer = null;
                    }
                }
            };
        }

        if(mRetryCountDownTimer == null){
            // Runs for 15 seconds, started from the dialog's retry button, and ends in the same
            // no-response handling as the wait timer.
            mRetryCountDownTimer = new CountDownTimer(1000 * 15, 1000) {
                @Override
                public void onFinish() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "RetryCountDownTimer onFinish");
                    isNoRes = true;
                    closeLoading(isNoRes);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (mActivity == null && mRetryCountDownTimer != null) {
                        mRetryCountDownTimer.cancel();
                        mRetryCountDownTimer = null;
                    }
                }
            };
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects the sign-in client each time the host starts. onStop disconnects it again.
        mGoogleApiClient.connect();
    }

    /**
     * 重载：登录成功，检测补发
     */
    @Override
    public void onLoginSuccess(Bundle userInfo) {
        // After each successful login, looks for purchases made outside the app so that cached
        // reward orders can be detected.
        this.billingManager.checkOutAppPurchase();
    }

    /**
     * 重载：将本地缓存的补发订单通知服务器
     */
    @Override
    public void outAppPayNotify2Server(String productId, String orderId) {
        try {
            // Reads the Purchase that onPurchasesOutApp cached under the same product key. When
            // nothing is stored, the default comes back and Gson produces null, which goes to the
            // failure path.
            String purchaseData = (String)SharedPreferencesUtil.get(mCtx,"google_outapp_order_" + productId, "");
            Purchase purchase = new Gson().fromJson(purchaseData, Purchase.class);
            if(purchase == null){
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "purchase == null-0330");
                payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg") + ":" + "purchase data null");
                return;
            }
            String signedData = purchase.getSignature();
            String data = purchase.getOriginalJson();
            int pState = purchase.getPurchaseState();
            if (pState == 1) {
                // Same signing scheme as onPurchasesUpdated, but the game's orderId takes the
                // place of the billing developerPayload, both in the token and in the
                // developerPayload parameter.
                String newSign = MD5Util.getMD5(orderId + signedData + BaseConstantUtil.G_1).toLowerCase();
                String sign = URLEncoder.encode(signedData, "UTF-8");
                String purchaseDataStr = String.format("{\"purchaseData\":%s,\"dataSignature\":\"%s\"}", data, sign);
                String params = "data=" + data + "&sign=" + sign + "&developerPayload=" + orderId + "&token=" + newSign;
                payNotify2Server(params, purchaseDataStr, 5, null);
            } else {
                payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg") + ":" + purchase.getPurchaseState());
            }
            billingManager.consumeAsync(purchase.getPurchaseToken());// 消费本地缓存的积分商品订单
            // Clears the cache entry after consuming, so a repeat call for the same product
            // reports "purchase data null" instead of notifying twice.
            SharedPreferencesUtil.put(mCtx,"google_outapp_order_" + productId,"");
        } catch (Exception e) {
            e.printStackTrace();
            payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg") + ":" + e.getMessage());
        }
    }

    private CountDownTimer mWaitCountDownTimer;
    private CountDownTimer mRetryCountDownTimer;
    /**
     * The wait tag selects the 90-second timer. Any other tag, including the retry tag, starts the
     * 15-second timer.
     */
    private final String mTagWait = "1";
    private final String mTagRetry = "2";
    /**
     * True while the progress overlay and a timer are active. closeLoading cancels the timers only
     * when this flag is set.
     */
    private volatile boolean mIsShowedLoading = false;
    /**
     * Shows the progress overlay and starts the timer chosen by the tag. Each path should end in
     * closeLoading, either from a purchase update or from a timer finishing.
     */
    private void showLoading(String tag){
        mIsShowedLoading = true;
        ProgressUtil.showTip(mActivity,null);
        // 按标记启动等待计时器或重试计时器
        if (tag.equals(mTagWait)) {
            if(mWaitCountDownTimer != null){
                mWaitCountDownTimer.start();
            }
        } else {
            if(mRetryCountDownTimer != null)
                mRetryCountDownTimer.start();
        }
    }


    private OverseaCommonDialog mPayNoResponseTipDialog;
    /**
     * Always dismisses the progress overlay. The argument then decides whether the no-response
     * dialog opens (true, after a timeout) or closes (false, after a real response).
     */
    private void closeLoading(boolean isNoRes) {
        ProgressUtil.dismiss();
        if(mIsShowedLoading){
            if(mWaitCountDownTimer != null)
                mWaitCountDownTimer.cancel();
            if(mRetryCountDownTimer != null)
                mRetryCountDownTimer.cancel();
            mIsShowedLoading = false;
        }
        if (isNoRes) {
            showTipsDialog();
        }else{
            closeTipsDialog();
        }
    }

    private void closeTipsDialog(){
        // The dialog reference stays set after back() is called, so calling this again calls
        // back() on the same dialog.
        if(mPayNoResponseTipDialog != null)
            mPayNoResponseTipDialog.back();
    }

    /**
     * Each call builds a new dialog and replaces the stored reference. Every button reports its
     * choice through chargeReport before it acts.
     */
    private void showTipsDialog() {
        mPayNoResponseTipDialog = OverseaShowTipDialogManager.getInstanse().showGpPayNoResponseTipDialog(mActivity, new OverseaShowTipDialogManager.DAddTextClickListener() {
            @Override
            public boolean left() {
                chargeReport("noResponse", "finish", null);
                // Finishing reports a failure to the game with the localized "finished" message.
                payFailNotify(ResUtil.getLocalString("lt_pay_common_finished"));
                return false;
            }
            @Override
            public boolean right() {
                chargeReport("noResponse", "retry", null);
                // Retry only restarts the overlay with the 15-second timer. It does not restart
                // the purchase.
                showLoading(mTagRetry);
                return false;
            }
            @Override
            public boolean onClickContent() {
                chargeReport("noResponse", "helper", null);
                PritatixSDK.getInstance().helper(null, null, null, null);
                return false;
            }
        });
    }

    /**
     * Expects JSON such as {"productInfo":["a","b"]} and always answers the callable with JSON
     * holding code, msg and productInfo. Code "0" carries the Play SKU JSON objects, -98 means an
     * empty result, -99 means a parse error, and any other code is the billing response code.
     */
    @Override
    public void getChannelExtInfo(String sdkProductInfo, final Callable<String> callable) {
        try {
            JSONObject dataJSONObject = new JSONObject(sdkProductInfo);
            JSONArray productInfo = dataJSONObject.getJSONArray("productInfo");
            List<String> productCodeList = new ArrayList<>();
            for (int i = 0; i < productInfo.length(); i++) {
                // optString never throws, so a non-string element is turned into text instead of
                // aborting the query.
                String productCode = productInfo.optString(i);
                productCodeList.add(productCode);
            }
            billingManager.querySkuDetailsAsync("inapp", productCodeList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() != 0) {
                        if (callable != null) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("code", "" + billingResult.getResponseCode());
                            // Adds the readable text from getGoogleErrMsg to Play's debug message.
                            map.put("msg", billingResult.getDebugMessage() + ". " + getGoogleErrMsg(billingResult.getResponseCode()));
                            map.put("productInfo", new ArrayList<>());
                            callable.call(JsonUtil.getInstance().toJson(map));
                        }
                    } else {
                        if(skuDetailsList != null && !skuDetailsList.isEmpty()){
                            // The array is put together from each SKU's original JSON, so Play's
                            // fields reach the caller unchanged instead of being re-serialized.
                            StringBuilder skuJsons = new StringBuilder();
                            skuJsons.append("[");
                            for (SkuDetails skuDetails : skuDetailsList) {
                                skuJsons.append(skuDetails.getOriginalJson()).append(",");
                            }
                            // Removes the trailing comma left by the loop. For two SKUs, "[a,b,"
                            // becomes "[a,b" before the closing bracket.
                            char t = skuJsons.charAt(skuJsons.length()-1);
                            if(t == ','){
                                skuJsons = skuJsons.deleteCharAt(skuJsons.length()-1);
                            }
                            skuJsons.append("]");
                            if (callable != null) {
                                // Builds the success response by hand so that the SKU array stays
                                // raw JSON and is not quoted as a string.
                                String resp = String.format("{\"%s\":%s,\"%s\":%s,\"%s\":%s}", "code", "\"0\"", "msg", "\"success\"", "productInfo",skuJsons.toString());
                                callable.call(resp);
                            }
                        }else{
                            if (callable != null) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("code", "-98");
                                map.put("msg", "skuDetailsList is null or empty:" + skuDetailsList);
                                map.put("productInfo", new ArrayList<>());
                                callable.call(JsonUtil.getInstance().toJson(map));
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callable != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("code", "-99");
                map.put("msg", "exception happened " + e.getMessage());
                map.put("productInfo", new ArrayList<>());
                callable.call(JsonUtil.getInstance().toJson(map));
            }
        }
    }

    @Override
    public void doSdkPay(Map extras) {
        // String.valueOf turns a missing key into the text "null" instead of throwing.
        final String productId = String.valueOf(extras.get("productId"));
        final String userId = String.valueOf(extras.get("sid"));
        // Unlike the cpOrderId overload, this one puts no status check and no isOutAppPay flag
        // into the bundle it passes on.
        generateOrder(payFormat(extras), new IChannelPayData() {
            @Override
            public Bundle onGenerateOrder(Map<String, String> result) {
                Bundle extras = new Bundle();
                extras.putString("productId", productId);
                extras.putString("userId", userId);
                return extras;
            }
        });
    }

    @Override
    public void doSdkBindAccount(final IPritaTixCallback callback) {
        // Signs out first, then sets mAction to 1, so handleSignInResult sends a checkBind message
        // instead of verifying a login.
        doSdkLogout(callback);
        mAction = 1;
        doSdkLogin(callback);
    }


    @Override
    public void doSdkPay(String cpOrderId, final IPritaTixCallback callback) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用sdk的pay接口");
        mIPritaTixCallback = callback;
        // Builds the pay parameters from the game's order ID. When it returns null, the game gets
        // a pay failure and no order is created.
        final Map payMap = getPayForeignParams(cpOrderId);
        if (payMap == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "充值失败，参数错误解析失败");
            payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg"));
            return;
        }

        final String productId = String.valueOf(payMap.get("productId"));
        final String userId = String.valueOf(payMap.get("sid"));

        generateOrder(payFormat(payMap), new IChannelPayData() {
            @Override
            public Bundle onGenerateOrder(Map<String, String> result) {

                String status = result.get("status");
                // A server status of "10003" opens the dialog from showBanRecharge, and no bundle
                // is returned for this order. Its left button opens the helper with "1".
                if(!PreCheck.isAnyBlank(status) && status.equals("10003")){
                    OverseaShowTipDialogManager.getInstanse().showBanRecharge(mActivity, new OverseaShowTipDialogManager.DClickListener() {
                        @Override
                        public boolean left() {
                            PritatixSDK.getInstance().helper("1","","",null);
                            return false;
                        }
                        @Override
                        public boolean right() {
                            return false;
                        }
                    });
                    return null;
                }

                Bundle extras = new Bundle();
                extras.putString("productId", productId);
                extras.putString("userId", userId);
                // Passes on the isOutAppPay value from the pay parameters, cast to String.
                extras.putString("isOutAppPay", (String) payMap.get("isOutAppPay"));
                return extras;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Removes the wait overlay shown by doSdkLogin before the sign-in result is processed.
            ProgressUtil.dismiss();
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only when connected, pairing with the connect call in onStart.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing manager and cancels and clears both timers, so none of them can
        // fire after the host is destroyed.
        if (this.billingManager != null) {
            this.billingManager.onDestroy();
        }
        if(mWaitCountDownTimer != null){
            mWaitCountDownTimer.cancel();
            mWaitCountDownTimer = null;
        }
        if(mRetryCountDownTimer != null){
            mRetryCountDownTimer.cancel();
            mRetryCountDownTimer = null;
        }
    }

    @Override
    public void doSdkLogin(final IPritaTixCallback callback) {
        // A null callback keeps the one stored earlier, so results still reach the last caller.
        if (callback != null) {
            this.mIPritaTixCallback = callback;
        }
        // 调起gp界面进行登录
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        // This overlay stays up until onActivityResult dismisses it for the matching request code.
        ProgressUtil.showTip(mActivity,ResUtil.getLocalString("lt_android_wait_login_msg"));
        // 登录结果在 onActivityResult 中处理，拿到的 id token 交给服务端校验
    }

    @Override
    public void doSdkQuit(IPritaTixCallback callback) {
        mIPritaTixCallback = callback;
        // The quit request goes through the handler as a MSG_QUIT message instead of being handled
        // here.
        Message msg = obtainMessage();
        msg.what = BaseConstantUtil.MSG_QUIT;
        msg.sendToTarget();
    }

    /**
     * 处理登录返回的数据
     *
     * @param result 返回结果
     */
    private void handleSignInResult(GoogleSignInResult result) {
        // A failed, cancelled or null result is reported as an auth failure. A success whose
        // account is null does nothing.
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {

                String cid = acct.getId();
                String idToken = acct.getIdToken();
                // The Google account ID becomes the channel user ID, and the ID token is stored as
                // the user's token.
                mLoginUser = new UserBean();
                mLoginUser.setCid(cid);
                mLoginUser.setToken(idToken);
                mLoginUser.setChannelType(mChannelType);
                mLoginUser.setNickName(acct.getDisplayName());

                // In bind mode, only the account ID and channel type are sent on as a checkBind
                // action, and the server login check is skipped.
                if(mAction == 1){
                    Message message = obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "checkBind");
                    bundle.putString("cid", cid);
                    bundle.putInt("channelType", mChannelType);
                    message.what = BaseConstantUtil.MSG_ACTION;
                    message.setData(bundle);
                    message.sendToTarget();
                }else{
                    Map<String, Object> newParams = getVerifyParams();
                    // The ID token and the area from PhoneUtil are added to the shared verify
                    // parameters before they are formatted and sent.
                    newParams.put("token", idToken);
                    newParams.put("area", PhoneUtil.mArea);
                    loginVerify(loginFormat(newParams), new IChannelLoginData() {
                        @Override
                        public Bundle onLoginVerify(Map<String, String> result) {
                            Bundle data = new Bundle();
                            data.putString("username", result.get("username"));
                            // A non-empty cookie in the server result is copied into the result
                            // map under "token". The bundle built here does not carry it.
                            if(!TextUtils.isEmpty(result.get("cookie")) ){
                                result.put("token",result.get("cookie"));
                            }
                            data.putString("sid", result.get("sid"));
                            data.putString("bind", result.get("bind"));
                            data.putInt("channelType", mChannelType);
                            return data;
                        }
                    });
                }
            }
        } else {// 谷歌授权失败
            loginFailNotify(BaseConstantUtil.STATUS_LOGIN_AUTH_FAIL, ResUtil.getLocalString("lt_android_login_auth_fail_msg"), ResUtil.getLocalString("lt_android_login_auth_fail_msg"));
        }
    }

    @Override
    public void doSdkSwitchAccount(final IPritaTixCallback callback) {
        // Signs out, sets mAction to 0 so that the next sign-in result goes through normal login
        // verification, then starts sign-in again.
        doSdkLogout(callback);
        mAction = 0;
        doSdkLogin(callback);
    }

    @Override
    public void doSdkLogout(final IPritaTixCallback callback) {

        if (callback != null) {
            this.mIPritaTixCallback = callback;
        }
        // Sign-out needs a connected client, so a one-time listener is registered and then connect
        // is called. The listener removes itself both when connected and when suspended.
        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                mGoogleApiClient.unregisterConnectionCallbacks(this);
                if (mGoogleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // The cached login user is cleared only once Play services confirms
                            // the sign-out.
                            mLoginUser = null;
                        }
                    });
                    // Disconnects right after the sign-out request, without waiting for its
                    // result.
                    mGoogleApiClient.disconnect();
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                mGoogleApiClient.unregisterConnectionCallbacks(this);
            }
        });
        mGoogleApiClient.connect();
    }

    @Override
    public void doChannelPay(Bundle params) {
        chargeReport("doChannelPay", "googlePlay", null);
        try {
            String productId = params.getString("productId");
            String userId = params.getString("userId");
            String pritatixNo = params.getString("pritatixNo");
            // The user ID and pritatixNo go to the billing flow with the product ID. Results come
            // back through onPurchasesUpdated.
            billingManager.initiatePurchaseFlow(productId, "inapp", userId, pritatixNo);
            // The overlay and the 90-second timer start only after the flow has started without
            // throwing. When it throws, the game gets a failure instead.
            showLoading(mTagWait);
        } catch (Exception e) {
            chargeReport("doChannelPayException", e.getMessage(), null);
            Toast.makeText(mActivity, ResUtil.getLocalString("lt_android_pay_error_msg") + "-" + e.getMessage(), Toast.LENGTH_SHORT).show();
            payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg"));
            e.printStackTrace();
        }
    }

    /**
     * GP商品信息返回的错误码提示信息
     */
    private String getGoogleErrMsg(int code) {
        // Maps Play Billing response codes to readable English text. Any unlisted code gives
        // "unknown error".
        switch (code) {
            case -1:
                return "Play Store service is not connected now - potentially transient state.";
            case 1:
                return "User pressed back or canceled a dialog.";
            case 2:
                return "Network connection is down.";
            case 3:
                return "Billing API version is not supported for the type requested.";
            case 4:
                return "Requested product is not available for purchase.";
            case 5:
                return "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest.";
            case 6:
                return "Fatal error during the API action.";
            case 7:
                return "Failure to purchase since item is already owned.";
            case 8:
                return "Failure to consume since item is not owned.";
            case -3:
                return "The request has reached the maximum timeout before Google Play responds.";
            case -2:
                return "Requested feature is not supported by Play Store on the current device.";
            default:
                return "unknown error";
        }
    }

    /**
     * Sends a billing event log to the pay server. Nothing is sent when mPritatixNo is blank or
     * cannot be decrypted into the expected form, and any exception is only printed.
     */
    private void chargeReport(String action, String msg, BillingResult result) {
        try {
            if(PreCheck.isAnyBlank(mPritatixNo)){
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "pritatixNo为空 ！");
                return;
            }

            String decryPritatixNo = DesUtil.decrypt(mPritatixNo);
            // The decrypted value must contain "%". Only the part before the first "%" is used, so
            // "123%xyz" gives "123".
            if(PreCheck.isAnyBlank(decryPritatixNo) || !decryPritatixNo.contains("%")){
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "pritatixNo格式不正确 ！");
                return;
            }

            String url = SdkConfigManager.getInstanse().getPayUrl()+ "/log/chargeLogReport.do";
            String pritatixNo = decryPritatixNo.substring(0, decryPritatixNo.indexOf("%"));
            // The signature is the lowercase MD5 of the order prefix followed by the constant.
            String newSign = MD5Util.getMD5(pritatixNo + BaseConstantUtil.G_1).toLowerCase();

            Map<String, Object> param = new HashMap<>();
            Map<String, Object> logMap = new HashMap<>();
            logMap.put("action", action);
            logMap.put("msg", msg);
            logMap.put("productId", mProductId);
            logMap.put("game", mGame);
            // Google error fields are added only when a result is passed and its code is not 0
            // (OK). Successful and result-less events log just the action and message.
            if(result != null && !PreCheck.isAnyBlank(result.getResponseCode()+"") && result.getResponseCode() != 0){
                logMap.put("googleErrorMsg", result.getResponseCode()+":"+result.getDebugMessage());
                logMap.put("errorMsg",getGoogleErrMsg(result.getResponseCode()));
            }
            param.put("pritatixNo", pritatixNo);
            param.put("params", JsonUtil.getInstance().toJson(logMap));
            param.put("sign", newSign);

            ChargeLogReportUtils.getInstance().report(mActivity, url, param, mGame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
