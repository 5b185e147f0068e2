package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WeChat login (no such channel here) fails to the game and closes its progress; role reports reach the server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelReportsTest {

    @Test
    public void weChatLoginFailsToTheGameAndRoleReportsReachTheServer() {
        GameHost host = GameHost.start();
        try {
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            String out = host.exec("sdk wxLogin");
            assertTrue(out, out.contains("callback IPritaTixCallback.loginCallBack: {\"status\":\"2\",\"memo\":\"Login failed\""));
            assertFalse(out, out.contains("ProgressDialog"));
            host.exec("sdk levelUpReport {\"roleId\":\"r1\",\"level\":\"5\"}");
            stubs.server.SdkServer.Request report = host.server().requests("/log/roleReport.do").get(0);
            assertEquals("levelUp", report.param("type"));
            assertEquals("{\"roleId\":\"r1\",\"level\":\"5\"}", report.param("data"));
        } finally {
            host.close();
        }
    }
}
