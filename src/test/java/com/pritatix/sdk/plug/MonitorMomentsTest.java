package com.pritatix.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.MonitorPlug;

import org.cocos2dx.javascript.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Login and pay moments reach every monitor plug. Its own class: the login needs the SDK's
 * first init in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorMomentsTest {

    /** A second monitor plug, loaded by name from the `plugs` setting, that records what reaches it. */
    public static class Recorder extends MonitorPlug {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void login(String params) {
            calls.add("login " + params);
        }

        @Override
        public void pay(String params) {
            calls.add("pay " + params);
        }
    }

    @Test
    public void loginAndPayReachEveryMonitorPlugAndGetDataGivesTheUid() {
        GameHost host = GameHost.start();
        try {
            host.exec("setting plugs AppsflyerLog,MonitorMomentsTest$Recorder");
            host.exec("setting channelType 210001"); // the first login opens the account dialog, not Google sign-in
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("until iv_agreement_btn"); // a busy machine: the config and privacy dialog come later
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            host.exec("js pritatixLogin {}");
            host.exec("type et_account vnreal01"); // a seed account with its year of birth recorded
            host.exec("type et_password pass1234");
            host.exec("click btn_login");
            assertEquals(Recorder.calls.toString(), 1, Recorder.calls.size());
            assertTrue(Recorder.calls.get(0), Recorder.calls.get(0).startsWith("login {") && Recorder.calls.get(0).contains("10000006"));

            BillingClient.testPaid = true;
            String pay = host.exec("js reqPay {\"productId\":\"gem_60\",\"gameOrder\":\"order-1\",\"sid\":\"10000006\"}");
            assertEquals(pay + Recorder.calls, 2, Recorder.calls.size());
            assertTrue(Recorder.calls.get(1), Recorder.calls.get(1).startsWith("pay {"));

            final String[] uid = new String[1];
            PlugManager.getInstance().getMonitorPlug("AppsflyerLog").getData("", new Callable<String>() {
                @Override
                public void call(String result) {
                    uid[0] = result;
                }
            });
            assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(host.activity()), uid[0]);
        } finally {
            BillingClient.testPaid = false;
            host.close();
        }
    }
}
