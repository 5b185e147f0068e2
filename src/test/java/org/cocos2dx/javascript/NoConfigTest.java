/*
 * Checks a start with no usable config: the config URL points at a local port and the demo config
 * is marked damaged. initPritatixSdk must then show an AlertDialog titled "Abnormal game package"
 * with a Confirm button instead of the privacy dialog. It must also log a false init result under
 * the bridge's tag and send no request under /demo/.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Issue 2, no valid config: nothing answers at sdkConfigUrl and the default config is damaged. */
@RunWith(RobolectricTestRunner.class)
public class NoConfigTest {

    @Test
    public void initReportsFalseAndShowsThePackageAbnormalDialog() {
        GameHost host = GameHost.start();
        try {
            host.exec("setting sdkConfigUrl http://127.0.0.1:18799");
            host.exec("setting demo damaged");
            String init = host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            assertTrue(init, init.contains("window dialog android.app.AlertDialog")
                    && init.contains("alertTitle \"Abnormal game package\"") && init.contains("button1 \"Confirm\""));
            // No setMedia and no agreement checkbox in the transcript show that the privacy dialog
            // never opened and that the game was never given a media value.
            assertTrue(init, !init.contains("setMedia") && !init.contains("iv_agreement_btn"));
            boolean reportedFalse = false;
            // A single log line with exactly this text is enough; the |= keeps a match found
            // earlier from being reset by later lines.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosBridge.LogTag)) {
                reportedFalse |= item.msg.equals("initSDK result: false");
            }
            assertTrue(reportedFalse);
            assertTrue(host.server().requests("/demo/").isEmpty());
        } finally {
            // Closing in finally shuts the host down even when an assertion above fails.
            host.close();
        }
    }
}
