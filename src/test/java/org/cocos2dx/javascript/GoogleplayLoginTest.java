package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google login (channelType 310001, the default): sign-in, server verification, JS pritatixLogin. */
@RunWith(RobolectricTestRunner.class)
public class GoogleplayLoginTest {

    @Test
    public void googleSignInLogsInTheUserTheServerVerified() {
        GameHost host = GameHost.start();
        try {
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            String out = host.exec("js pritatixLogin {}");
            assertTrue(out, out.contains("started stub.google.SIGN_IN for result #2"));
            host.exec("answer OK id=gp-100 token=gp-100.tok name=Ann");
            out = host.exec("click btn_confirm");
            String sid = host.server().sidOf("gp_gp-100");
            assertTrue(out, out.contains("JS pritatixLogin {\"status\":\"1\"") && out.contains("\"userId\":\"" + sid + "\""));
            assertEquals("gp-100.tok", host.server().requests("/login/phoneLoginVerify/googleplayVerifySession.do").get(0).param("token"));
        } finally {
            host.close();
        }
    }
}
