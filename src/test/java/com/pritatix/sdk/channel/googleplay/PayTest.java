/*
 * Runs the Google Play pay path end to end: a GameHost script logs in with Google, JS calls reqPay
 * or reqProductInfo, and the test checks the printed output, the test server's orders and its
 * request log. BillingClient's static testPaid and ownedPurchases fields decide whether a purchase
 * succeeds and what is already owned at login. tearDown resets them because statics outlive a
 * single test in the JVM. Two tests skip the login: one calls ChargeLogReportUtils directly
 * against the server, and the other drives BillingManager on a plain activity, stepping the main
 * looper by hand to watch its one-pending-purchase rule.
 */
package com.pritatix.sdk.channel.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.ChargeLogReportUtils;
import com.pritatix.sdk.util.MD5Util;

import org.cocos2dx.javascript.CocosBridge;
import org.cocos2dx.javascript.GameHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.SdkServer;

/**
 * Issue 7 (pay) through GameHost: pay, recharge banned, product prices, out-of-app purchases, order status; then, with
 * the store stand-in set to paid (tests only), the verified purchase, ".rew" routing, the signature fields and the
 * charge-log retry; the pending-purchase guard of BillingManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Set by each test that starts a host; the BillingManager test never sets it, hence the null
     * check in tearDown.
     */
    private GameHost host;

    @After
    public void tearDown() {
        // Reset before the host closes so a paid flag or a leftover owned purchase cannot leak
        // into the next test.
        BillingClient.testPaid = false;
        BillingClient.ownedPurchases.clear();
        if (host != null) {
            host.close();
        }
    }

    /** Starts the app, accepts the policy and logs in with Google as user `id`; returns what the login printed. */
    private String loginWithGoogle(String id) throws Exception {
        host = GameHost.start();
        host.exec("js initPritatixSdk {\"lan\":\"en\"}");
        host.exec("click iv_agreement_btn");
        host.exec("click btn_right");
        host.exec("js pritatixLogin {}");
        // The answer uses the token id.tok, the form the server accepts for that id. The output of
        // the btn_confirm click is joined to it so the login callback is found whichever step
        // prints it.
        String out = host.exec("answer OK id=" + id + " token=" + id + ".tok name=Ann") + host.exec("click btn_confirm");
        assertTrue(out, out.contains("JS pritatixLogin {\"status\":\"1\""));
        return out;
    }

    @Test
    public void payIsCancelledInTheStoreJsGetsTheFailureAndTheChargeLogReachesTheServer() throws Exception {
        loginWithGoogle("gp-100");
        // The server keys the session by the channel username, which is gp_ followed by the Google
        // id.
        String sid = host.server().sidOf("gp_gp-100");
        String pay = host.exec("js reqPay {\"productId\":\"gem_60\",\"sid\":\"" + sid + "\",\"gameOrder\":\"G-1\"}");
        // With testPaid false the store cancels. JS gets status 2 with a memo built from the
        // failure text, response code 1 and the store's message.
        assertTrue(pay, pay.contains("JS pritatixPayCb {\"productId\":\"gem_60\",\"memo\":\"Payment failed.:1:User canceled\",\"status\":\"2\"}"));
        // The order exists on the server but stays unpaid.
        assertEquals("false", host.server().order("G-1").get("paid"));
        // each step's charge log reaches the server once: accepted, so not sent again
        List<String> actions = new ArrayList<>();
        for (SdkServer.Request r : host.server().requests("/log/chargeLogReport.do")) {
            actions.add(new JSONObject(r.param("params")).getString("action"));
        }
        // Sorted because the two logs need not arrive in a fixed order. Exactly one entry per
        // action also shows that neither was resent.
        Collections.sort(actions);
        assertEquals(Arrays.asList("PurchasesUpdated", "doChannelPay"), actions);
        // order status: what the server holds for the game's order
        String status = host.exec("sdk getPayOrderStatus G-1");
        assertTrue(status, status.contains("{\"status\":\"10019\",\"memo\":\"not paid\",\"gameOrder\":\"G-1\""));
        // an order JSON without a product is refused with the pay-failure text; no order is created
        String bad = host.exec("js reqPay {\"sid\":\"" + sid + "\",\"gameOrder\":\"G-2\"}");
        // The callback still carries productId, as an empty string, together with the bare failure
        // text.
        assertTrue(bad, bad.contains("JS pritatixPayCb {\"productId\":\"\",\"memo\":\"Payment failed.\",\"status\":\"2\"}"));
        assertNull(host.server().order("G-2"));
    }

    @Test
    public void aRechargeBannedAccountGetsTheBannedDialogWhoseContactButtonOpensCustomerService() throws Exception {
        loginWithGoogle("gp-200");
        String sid = host.server().sidOf("gp_gp-200");
        // The ban is set on the logged-in session's sid, so reqPay must stop before creating an
        // order, as the null order check shows.
        host.server().setRechargeBanned(sid, true);
        String pay = host.exec("js reqPay {\"productId\":\"gem_60\",\"sid\":\"" + sid + "\",\"gameOrder\":\"G-3\"}");
        assertTrue(pay, pay.contains("pritatix_tip_message \"A purchase on this account was refunded. Please contact customer service to settle it.\""));
        assertNull(host.server().order("G-3"));
        // The contact button opens a second dialog, whose text is then searched for in the latest
        // dialog's view tree.
        host.exec("click Customer Service");
        ArrayList<View> support = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(support, "Customer Support", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, support.size());
    }

    @Test
    public void productPricesComeFromTheStoreCatalogAndAnUnknownIdIsLeftOut() throws Exception {
        loginWithGoogle("gp-300");
        String out = host.exec("js reqProductInfo {\"productInfo\":[\"gem_60\",\"gem_300\",\"no_such_item\"]}");
        assertTrue(out, out.contains("JS reqProductInfo "));
        // The callback's JSON is taken from after its prefix up to the end of that line. Only two
        // entries come back because no_such_item is dropped rather than given an empty price.
        JSONArray products = new JSONObject(out.split("JS reqProductInfo ")[1].split("\n")[0]).getJSONArray("productInfo");
        assertEquals(2, products.length());
        assertEquals("gem_60 $0.99", products.getJSONObject(0).getString("productId") + " " + products.getJSONObject(0).getString("price"));
        assertEquals("gem_300 $4.99", products.getJSONObject(1).getString("productId") + " " + products.getJSONObject(1).getString("price"));
    }

    @Test
    public void anUnconsumedRewPurchaseFoundAfterLoginIsNotifiedToJs() throws Exception {
        // Added before login because the owned purchases are found during the login. Only the
        // product id ending in .rew should be announced to JS.
        BillingClient.ownedPurchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"monthly_card.rew\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}", "s1"));
        BillingClient.ownedPurchases.add(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"gem_60\",\"purchaseState\":1,\"purchaseToken\":\"t2\"}", "s2"));
        String login = loginWithGoogle("gp-400");
        assertTrue(login, login.contains("JS outAppPayNotify {\"productId\":\"monthly_card.rew\"}"));
        assertFalse(login, login.contains("JS outAppPayNotify {\"productId\":\"gem_60\"}"));
    }

    @Test
    public void aPaidPurchaseIsVerifiedOnTheServerWithTheSignatureFieldsAndJsGetsTheSuccess() throws Exception {
        loginWithGoogle("gp-500");
        String sid = host.server().sidOf("gp_gp-500");
        // Set after login so that only this purchase succeeds.
        BillingClient.testPaid = true;
        String pay = host.exec("js reqPay {\"productId\":\"gem_300\",\"sid\":\"" + sid + "\",\"gameOrder\":\"G-5\"}");
        assertTrue(pay, pay.contains("JS pritatixPayCb {\"productId\":\"gem_300\",\"memo\":\"pay success\",\"status\":\"1\"}"));
        assertEquals("true", host.server().order("G-5").get("paid"));
        // The verified purchase is consumed, leaving nothing owned.
        assertTrue("consumed", BillingClient.ownedPurchases.isEmpty());
        // data=<purchase JSON>&sign=<URL-encoded signature>&developerPayload=<order no>&token=md5(payload+signature+G_1)
        String body = host.server().requests("/pay/googleplayNotifyBack.do").get(0).body;
        // The whole body must match, so the order data, sign, developerPayload, token is part of
        // what is checked.
        Matcher m = Pattern.compile("data=(\\{.*\\})&sign=(.*)&developerPayload=(.*)&token=(.*)").matcher(body);
        assertTrue(body, m.matches());
        assertEquals("gem_300", new JSONObject(m.group(1)).getString("productId"));
        assertEquals("c3R1Yi1zaWduYXR1cmU%2B%2Fw%3D%3D", m.group(2));
        // The expected token is recomputed from the decoded signature, not the URL-encoded form in
        // the body, and compared in lowercase hex.
        assertEquals(MD5Util.getMD5(m.group(3) + URLDecoder.decode(m.group(2), "UTF-8") + BaseConstantUtil.G_1).toLowerCase(), m.group(4));
        String status = host.exec("sdk getPayOrderStatus G-5");
        assertTrue(status, status.contains("{\"status\":\"1\",\"memo\":\"paid\",\"gameOrder\":\"G-5\""));
    }

    @Test
    public void aRewPurchaseIsKeptForTheGameAndVerifiedOnlyWhenTheGameRedeemsIt() throws Exception {
        loginWithGoogle("gp-600");
        String sid = host.server().sidOf("gp_gp-600");
        BillingClient.testPaid = true;
        // Buying a .rew product ends with the out-of-app notice, with no pay callback and no
        // server verification, and the purchase stays owned.
        String buy = host.exec("js reqPay {\"productId\":\"monthly_card.rew\",\"sid\":\"" + sid + "\",\"gameOrder\":\"G-6\"}");
        assertTrue(buy, buy.contains("JS outAppPayNotify {\"productId\":\"monthly_card.rew\"}"));
        assertFalse(buy, buy.contains("pritatixPayCb"));
        assertTrue(host.server().requests("/pay/googleplayNotifyBack.do").isEmpty());
        // isOutAppPay 1 redeems the owned purchase under the new order G-7. G-7 becomes paid while
        // G-6, the order that bought it, stays unpaid.
        String redeem = host.exec("js reqPay {\"productId\":\"monthly_card.rew\",\"sid\":\"" + sid + "\",\"gameOrder\":\"G-7\",\"isOutAppPay\":\"1\"}");
        assertTrue(redeem, redeem.contains("JS pritatixPayCb {\"productId\":\"monthly_card.rew\",\"memo\":\"pay success\",\"status\":\"1\"}"));
        assertEquals("true", host.server().order("G-7").get("paid"));
        assertEquals("false", host.server().order("G-6").get("paid"));
        assertTrue("consumed", BillingClient.ownedPurchases.isEmpty());
    }

    @Test
    public void aChargeLogTheServerRefusesIsSentAgainAtMostThreeTimes() {
        // No login is needed because the report goes straight to the server, carrying an order
        // number the server does not know.
        host = GameHost.start();
        Map<String, Object> params = new HashMap<>();
        params.put("pritatixNo", "PX-UNKNOWN");
        params.put("params", "{\"action\":\"doChannelPay\"}");
        // sign is the MD5 of the order number followed by G_1, in lowercase hex, the same scheme
        // as the notify token above.
        params.put("sign", MD5Util.getMD5("PX-UNKNOWN" + BaseConstantUtil.G_1).toLowerCase());
        ChargeLogReportUtils.getInstance().report(host.activity(), host.server().baseUrl() + "/log/chargeLogReport.do", params, "demo");
        // The retries come later than report's return, so 2000 ms of waiting lets them all happen
        // before counting.
        host.exec("wait 2000");
        // Four requests: the first send plus three retries, all refused.
        assertEquals(4, host.server().requests("/log/chargeLogReport.do").size());
    }

    @Test
    public void aPurchaseIsRefusedWhileAnotherIsPendingAndAllowedOnceItEnds() {
        // A bare activity, so BillingManager runs here without the game or the login.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> updates = new ArrayList<>();
        BillingManager manager = new BillingManager(activity, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
            }

            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases, String developerPayload) {
                updates.add(result.getResponseCode() + ":" + developerPayload);
            }

            @Override
            public boolean onPurchasesOutApp(Purchase purchase) {
                return false;
            }

            @Override
            public void onConsumeFinished(String purchaseToken, int responseCode) {
            }
        });
        // Lets the billing client finish its setup before any purchase starts.
        shadowOf(Looper.getMainLooper()).idle();
        manager.initiatePurchaseFlow("gem_60", "inapp", "u1", "order-1");
        // Started before the looper runs, while order-1 is still pending, so this purchase is
        // refused synchronously with code 4 and a null payload.
        manager.initiatePurchaseFlow("gem_300", "inapp", "u1", "order-2");
        // refused at once with ITEM_UNAVAILABLE while order-1 is pending
        assertEquals(Arrays.asList("4:null"), updates);
        // Running the looper ends order-1 with code 1, the cancel result, because testPaid is
        // false in this test.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("4:null", "1:order-1"), updates);
        // an unknown product ends its own pending state too, so the next purchase starts
        manager.initiatePurchaseFlow("no_such_item", "inapp", "u1", "order-3");
        shadowOf(Looper.getMainLooper()).idle();
        manager.initiatePurchaseFlow("gem_300", "inapp", "u1", "order-4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("4:null", "1:order-1", "4:null", "1:order-4"), updates);
    }
}
