/*
 * Checks the monitor plugs through a GameHost. It covers JS event reports turned into AppsFlyer
 * events, a listener that removes itself from PlugManager during a callback, and the activation
 * report posted to the server's root path. init is shared with SocialPlugsTest. It applies the
 * settings before initPritatixSdk runs, then waits for the privacy dialog or the end of init
 * before clicking through the dialog. Events are read back from AppsFlyerLib's static loggedEvents
 * list, and server calls from the request log.
 */
package com.pritatix.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import org.cocos2dx.javascript.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.SdkServer;

/** Monitor plugs: game events to AppsFlyer, the activation report. */
@RunWith(RobolectricTestRunner.class)
public class MonitorPlugsTest {

    /** A started host with the given settings (KEY VALUE lines), init run and the privacy dialog confirmed. */
    static GameHost init(String... settings) {
        GameHost host = GameHost.start();
        for (String setting : settings) {
            host.exec("setting " + setting);
        }
        String seen = host.exec("js initPritatixSdk {\"lan\":\"en\"}");
        // on a busy machine the privacy dialog (the first init in this JVM) or the init's end come later
        for (int i = 0; i < 20 && !seen.contains("iv_agreement_btn") && !seen.contains("setMedia"); i++) {
            seen += host.exec("wait 500");
        }
        host.exec("click iv_agreement_btn");
        host.exec("click btn_right");
        return host;
    }

    @Test
    public void eventReportReachesAppsFlyerWithItsFields() {
        GameHost host = init();
        try {
            // Cleared first because the list is static and may still hold events from earlier
            // hosts.
            AppsFlyerLib.loggedEvents.clear();
            host.exec("js pritatixEventReport {\"plugName\":\"AppsflyerLog\",\"eventKey\":\"purchase\","
                    + "\"eventValue\":\"{\\\"type\\\":\\\"5\\\",\\\"price\\\":\\\"1999\\\",\\\"currency\\\":\\\"USD\\\",\\\"level\\\":\\\"3\\\"}\"}");
            assertEquals(1, AppsFlyerLib.loggedEvents.size());
            AppsFlyerLib.Event event = AppsFlyerLib.loggedEvents.get(0);
            assertEquals("purchase", event.name);
            // price 1999 becomes af_revenue 19.99, that is 1999 / 100, and currency becomes
            // af_currency, while a field such as level passes through unchanged.
            assertEquals(19.99, (Double) event.values.get("af_revenue"), 1e-9);
            assertEquals("USD", event.values.get("af_currency"));
            assertEquals("3", event.values.get("level"));
            // gameCode and channel are added by the plug; neither is part of eventValue.
            assertEquals("demo", event.values.get("gameCode"));
            assertEquals("310001", event.values.get("channel"));

            // An event without a type keeps its fields too.
            host.exec("js pritatixEventReport {\"plugName\":\"AppsflyerLog\",\"eventKey\":\"levelUp\","
                    + "\"eventValue\":\"{\\\"level\\\":\\\"4\\\"}\"}");
            assertEquals(2, AppsFlyerLib.loggedEvents.size());
            assertEquals("4", AppsFlyerLib.loggedEvents.get(1).values.get("level"));
            // The eventKey becomes only the event's name and is not copied into its values.
            assertFalse(AppsFlyerLib.loggedEvents.get(1).values.containsKey("levelUp"));

            host.exec("js pritatixEventReport {\"plugName\":\"NoSuchPlug\",\"eventKey\":\"level\",\"eventValue\":\"{}\"}");
            host.exec("js pritatixEventReport {\"plugName\":\"AppsflyerLog\",\"eventValue\":\"{}\"}");
            // An unknown plug name and a missing eventKey both log nothing, so the count stays at
            // two.
            assertEquals(2, AppsFlyerLib.loggedEvents.size());
        } finally {
            host.close();
        }
    }

    /** A listener may unregister itself while the activity's callbacks reach it. */
    @Test
    public void aListenerMayUnregisterItselfInItsCallback() {
        GameHost host = init();
        try {
            final List<String> calls = new ArrayList<>();
            PlugManager.getInstance().registerActivityActionListener(new PlugManager.IActivityActionListener() {
                public void onStart() { }
                public void onResume() { }
                public void onPause() {
                    calls.add("pause");
                    // Removing itself while PlugManager is still going through its listeners must
                    // not break that pass. The second onPause then no longer reaches it, so only
                    // one pause is recorded.
                    PlugManager.getInstance().unregisterActivityActionListener(this);
                }
                public boolean onNewIntent(android.content.Intent intent) { return false; }
                public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) { }
                public void onDestroy() { }
                public void onStop() { }
            });
            PlugManager.getInstance().onPause();
            PlugManager.getInstance().onPause();
            assertEquals(Arrays.asList("pause"), calls);
        } finally {
            host.close();
        }
    }

    /** Not on a "31" channel type; on another, the first start posts the report to the log server, the next does not. */
    @Test
    public void activationIsReportedOncePerInstall() {
        List<Integer> counts = new ArrayList<>();
        // One host per channel type, run in sequence. The second 210001 host follows the first in
        // the same JVM and must not report again.
        for (String channelType : new String[]{"310001", "210001", "210001"}) {
            GameHost host = init("channelType " + channelType);
            List<SdkServer.Request> reports = new ArrayList<>();
            for (SdkServer.Request r : host.server().requests("/")) {
                // An activation report is told apart from other root-path requests by its params=
                // form body containing createDate.
                if (r.path.equals("/") && r.body.startsWith("params=") && r.body.contains("createDate")) {
                    reports.add(r);
                }
            }
            counts.add(reports.size());
            if (reports.size() == 1) {
                String body = reports.get(0).body;
                assertTrue(body, body.contains("\"gameCode\":\"demo\"") && body.contains("\"channel\":\"210001\""));
            }
            host.close();
        }
        // 0 for 310001, a "31" type; 1 for the first 210001; 0 for the repeat.
        assertEquals(Arrays.asList(0, 1, 0), counts);
    }
}
