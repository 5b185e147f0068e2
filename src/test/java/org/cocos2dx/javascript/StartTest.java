package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start (issue 2's init job) through the GameHost harness. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initFetchesConfigAndConfirmingPrivacySetsMedia() {
        GameHost host = GameHost.start();
        try {
            String init = host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            assertTrue(init, init.contains("btn_right"));
            String confirm = host.exec("click btn_right");
            assertTrue(confirm, confirm.contains("JS setMedia {\"value\":\"demo_media\"}"));
            assertEquals("GET", host.server().requests("/demo/v1").get(0).method);
            assertTrue(new File(host.activity().getFilesDir(), "pritatixSdk/sdkconfig.txt").isFile());
        } finally {
            host.close();
        }
    }
}
