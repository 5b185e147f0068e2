package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A cancelled Google sign-in falls back to a guest login; the guest then binds Google (as the bind page's
 * row does): an account bound to another user is refused, a free one is bound and the game is told.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleplayGuestBindTest {

    @Test
    public void cancelledSignInFallsBackToAGuestWhoThenBindsAFreeGoogleAccount() {
        GameHost host = GameHost.start();
        try {
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            host.exec("js pritatixLogin {}");
            String out = host.exec("answer CANCELED");
            assertTrue(out, out.contains("toast \"Login failed. Logging in as a guest.\""));
            host.exec("click btn_confirm");
            out = host.exec("click pritatix_tip_left");
            assertTrue(out, out.contains("JS pritatixLogin {\"status\":\"1\"") && out.contains("\"isGuest\":\"1\""));
            String sid = out.replaceAll("(?s).*\"userId\":\"(\\d+)\".*", "$1");

            host.exec("jsb com/pritatix/sdk/PritatixSDK getInstance Googleplay");
            host.exec("sdk bindAccount");
            out = host.exec("answer OK id=gp-linked-001 token=gp-linked-001 name=Bea");
            assertTrue(out, out.contains("This account is already bound."));
            assertEquals(1, host.server().requests("/login/checkBind.do").size());
            assertTrue(host.server().requests("/login/bind.do").isEmpty());

            host.exec("click pritatix_tip_left");
            host.exec("sdk bindAccount");
            out = host.exec("answer OK id=gp-100 token=gp-100.tok name=Ann");
            assertTrue(out, out.contains("Bind your account now?"));
            out = host.exec("click pritatix_tip_left");
            assertTrue(out, out.contains("JS overseasUserBindCallback {\"status\":\"1\"") && out.contains("\"userId\":\"" + sid + "\"")
                    && out.contains("\"bind\":\"1\""));
            assertEquals("1", host.server().bindOf(sid));
        } finally {
            host.close();
        }
    }
}
