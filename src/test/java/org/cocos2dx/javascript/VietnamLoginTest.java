/*
 * Drives the Vietnam login with the Gzone real-name check. Each test sends script lines to
 * AfterLoginTest.play and asserts on the transcript it returns. The LOGIN script ends with "type
 * et_account ", so each test appends the account name. player01 is not real-named and gets the
 * birthday form, while vnreal01 is real-named and logs straight in. Request records on the harness
 * server show what reached the gzone realName and report endpoints.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AfterLoginTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4's Vietnam build: the Gzone real-name check after login and its register form. */
@RunWith(RobolectricTestRunner.class)
public class VietnamLoginTest {

    /** Vietnam build with the real-name check on, no birth-year dialog; first launch, then the account login. */
    private static final String LOGIN = "setting channelType 310002\nsetting seaChannelTag vn\n"
            + "config plug gzoneCheck {\"open\":\"1\",\"secret\":\"gzone-demo-secret\",\"appKey\":\"gzone-demo-app\","
            + "\"realNameUrl\":\"http://127.0.0.1:18765/gzone/realName\","
            + "\"reportUrl\":\"http://127.0.0.1:18765/gzone/report\"}\nconfig plug birthyear {\"language\":\"th\"}\n"
            + "js initPritatixSdk {\"lan\":\"en\"}\nuntil btn_right\nclick iv_agreement_btn\nclick btn_right\n"
            + "until setMedia\n"
            + "js pritatixLogin {}\nuntil et_account\ntype et_password pass1234\ntype et_account ";

    @Test
    public void notRealNamedUserGetsTheRegisterFormWhoseAgeCheckDecidesTheLogin() {
        GameHost host = GameHost.start();
        try {
            play(host, LOGIN + "player01", "click btn_login", "until pritatix_gzone_birthday");
            // The realName request carries the configured appKey in its App header.
            assertEquals("gzone-demo-app", host.server().requests("/gzone/realName").get(0).headers.get("App"));

            // Confirming with no birthday only shows a toast: no JS callback and no report request
            // follow.
            String empty = play(host, "click pritatix_gzone_confirm");
            assertTrue(empty, empty.contains("toast \"Please enter your birthday\"") && !empty.contains("JS "));
            assertTrue(host.server().requests("/gzone/report").isEmpty());

            // A 2015 birthday fails the age check, so the game gets pritatixLoginErr with status 2
            // and never a pritatixLogin success.
            String minor = play(host, "type pritatix_gzone_birthday 2015-01-01", "click pritatix_gzone_confirm",
                    "until JS pritatixLoginErr");
            assertTrue(minor, minor.contains("\"status\":\"2\",\"memo\":\"Login failed.\"")
                    && minor.contains("toast \"Login failed.\""));
            assertFalse(minor, minor.contains("JS pritatixLogin {"));

            // The second attempt waits 1000 ms, starts a new login, and enters a 1990 birthday,
            // which passes the age check and ends in a pritatixLogin with status 1 for player01.
            String adult = play(host, "wait 1000", "js pritatixLogin {}", "until pritatix_gzone_birthday",
                    "type pritatix_gzone_birthday 1990-05-01", "click pritatix_gzone_confirm",
                    "until JS pritatixLogin {");
            assertTrue(adult, adult.contains("\"status\":\"1\"") && adult.contains("\"userName\":\"player01\""));
            // get(1) needs at least two report requests by now; the second must carry user_id
            // 10000001.
            assertTrue(host.server().requests("/gzone/report").get(1).body.contains("\"user_id\":\"10000001\""));
        } finally {
            host.close();
        }
    }

    @Test
    public void realNamedUserSkipsTheRegisterForm() {
        GameHost host = GameHost.start();
        try {
            String out = play(host, LOGIN + "vnreal01", "click btn_login", "until JS pritatixLogin {");
            assertFalse(out, out.contains("pritatix_gzone_birthday"));
            // Exactly one realName lookup and no birthday form show that a real-named account goes
            // straight to pritatixLogin.
            assertEquals(1, host.server().requests("/gzone/realName").size());
        } finally {
            host.close();
        }
    }
}
