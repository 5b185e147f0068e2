package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * connect: no user, or a bind list holding the channel's type, switches (answers 1); otherwise it binds
 * (answers 2). A switch to an account with its own user asks first. disconnect answers 0.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelConnectTest {

    @Test
    public void connectSwitchesToABoundChannelOrBindsAnotherAndDisconnectAnswersZero() {
        GameHost host = GameHost.start();
        try {
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            host.exec("sdk connect Googleplay");
            String out = host.exec("answer OK id=gp-100 token=gp-100.tok name=Ann") + host.exec("click btn_confirm");
            assertTrue(out, out.contains("callback Callable.call: 1"));
            assertEquals("gp_gp-100", PritatixUserManagerLite.getInstance().getLoginUser().getUsername());

            host.exec("sdk connect Googleplay");
            out = host.exec("answer OK id=gp-linked-001 token=gp-linked-001 name=Bea");
            assertTrue(out, out.contains("Do you want to switch to another account?"));
            assertFalse(out, out.contains("callback Callable"));
            out = host.exec("click pritatix_tip_left");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            host.exec("click btn_confirm");
            // the chosen user's own privacy consent follows the prompt
            assertTrue(out, out.contains("callback Callable.call: 1") && out.contains("iv_agreement_btn"));
            assertEquals("gplinked01", PritatixUserManagerLite.getInstance().getLoginUser().getUsername());

            host.exec("sdk connect Facebook");
            host.exec("answer OK id=fb-1 token=fb-1 name=Cy");
            out = host.exec("click pritatix_tip_left");
            assertTrue(out, out.contains("callback Callable.call: 2"));
            assertEquals("1,2", host.server().bindOf("gplinked01"));

            out = host.exec("sdk disconnect Facebook");
            assertTrue(out, out.contains("callback Callable.call: 0"));
        } finally {
            host.close();
        }
    }
}
