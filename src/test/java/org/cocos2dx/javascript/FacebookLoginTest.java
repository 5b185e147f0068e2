package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Facebook login (channelType 310012): sign-in, server verification, JS pritatixLogin; a cancel keeps the user. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Test
    public void facebookLoginLogsInTheVerifiedUserAndACancelledSwitchKeepsIt() {
        GameHost host = GameHost.start();
        try {
            host.exec("setting channelType 310012");
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            String out = host.exec("js pritatixLogin {}");
            assertTrue(out, out.contains("started stub.facebook.LOGIN for result #64206"));
            host.exec("answer OK id=fb-100 token=fb-100.tok name=Ann");
            out = host.exec("click btn_confirm");
            String sid = host.server().sidOf("fb_fb-100");
            assertTrue(out, out.contains("JS pritatixLogin {\"status\":\"1\"") && out.contains("\"userId\":\"" + sid + "\"")
                    && out.contains("\"bind\":\"2\""));
            assertEquals("fb-100.tok", host.server().requests("/login/phoneLoginVerify/facebookVerifySession.do").get(0).param("token"));

            host.exec("sdk switchAccount");
            out = host.exec("answer CANCELED");
            assertTrue(out, out.contains("toast \"Login cancelled.\"") && !out.contains("JS pritatixLogin"));
            assertTrue(host.server().requests("/login/guestLogin.do").isEmpty());
        } finally {
            host.close();
        }
    }
}
