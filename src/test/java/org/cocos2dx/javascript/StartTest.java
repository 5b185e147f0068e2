/*
 * Walks the normal first start. Init shows the privacy dialog with the agreement box unticked.
 * Confirm is refused with a toast until the box is ticked, and then the game gets setMedia with
 * demo_media. The test then checks what the fetched config left behind: a GET to /demo/v1,
 * sdkconfig.txt saved under the app's files directory, "server" as the recorded config source, and
 * the first-policy flag set. Device info must report game demo and language en.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritatix.sdk.SdkConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start through the GameHost harness. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initFetchesConfigAndConfirmingPrivacySetsMedia() {
        GameHost host = GameHost.start();
        try {
            String init = host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            assertTrue(init, init.contains("iv_agreement_btn [ic_sea_agreement_unchoose_round]"));
            assertTrue(init, init.contains("TextView protocol_text \"User Agreement\""));
            // confirm counts only once the agreement box is ticked
            String early = host.exec("click btn_right");
            // Only the start of the toast text is matched, so its exact ending may change without
            // breaking this check.
            assertTrue(early, early.contains("toast \"Please read and agree") && !early.contains("setMedia"));
            host.exec("click iv_agreement_btn");
            String confirm = host.exec("click btn_right");
            assertTrue(confirm, confirm.contains("JS setMedia {\"value\":\"demo_media\"}"));
            assertTrue(confirm, confirm.contains("window activity"));
            // get(0) throws when no request was recorded, so this line also requires that the
            // config was fetched at all.
            assertEquals("GET", host.server().requests("/demo/v1").get(0).method);
            assertTrue(new File(host.activity().getFilesDir(), "pritatixSdk/sdkconfig.txt").isFile());
            assertEquals("server", SdkConfigManager.getInstanse().getResValue(host.activity(), "configSource"));
            assertTrue(SdkConfigManager.getInstanse().isSeaFirstPolicyExist(host.activity()));
            String info = host.exec("js pritatixGetDeviceInfo {}");
            assertTrue(info, info.contains("JS pritatixGetDeviceInfo {\"game\":\"demo\"") && info.contains("\"language\":\"en\""));
        } finally {
            host.close();
        }
    }
}
