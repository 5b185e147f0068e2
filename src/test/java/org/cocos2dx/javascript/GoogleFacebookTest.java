/*
 * Drives a scripted game host through SDK sign-in flows on the default Google channel and on
 * Facebook, then checks what the host printed and what the stub server received. Each test builds
 * a script from the shared INIT prefix and adds sdk, js, answer and click lines. run starts one
 * host for the test on its first call and joins the output of every line, and close shuts that
 * host down afterwards. Assertions also read back server records (sidOf, bindOf, requests by path)
 * and the lite user manager's current login, which confirms the outcome beyond the printed
 * callbacks.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SdkServer;

/**
 * Issue 5's jobs on the Google channel (channelType 310001, the default) and on Facebook: login with server
 * verification, guest fallback, bind, connect (switch or bind) and disconnect, WeChat login and role reports.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFacebookTest {

    /**
     * Each line runs as its own host command; the "until" lines wait for the named output, so the
     * clicks only land once the policy dialog is on screen.
     */
    public static final String INIT = "js initPritatixSdk {\"lan\":\"en\"}\nuntil btn_right\nclick iv_agreement_btn\nclick btn_right\nuntil setMedia";

    /**
     * Created by the first run call and kept for later calls in the same test, so the login user
     * and server records carry over between steps.
     */
    private GameHost host;

    @After
    public void close() {
        // Every test calls run before it ends, so a host exists here; closing it gives the next
        // test a fresh host.
        host.close();
    }

    /** Runs the script lines (a new host first when none runs); returns what they printed. */
    private String run(String lines) {
        // The host starts lazily, so the first script of a test may begin with lines such as
        // "setting channelType" that must come before init.
        if (host == null) {
            host = GameHost.start();
        }
        StringBuilder out = new StringBuilder();
        // Lines are split on \n and executed in order, and their outputs are appended, so an
        // assertion can look for text printed by any step of the script.
        for (String line : lines.split("\n")) {
            out.append(host.exec(line));
        }
        return out.toString();
    }

    @Test
    public void googleSignInLogsInTheUserTheServerVerified() {
        // On the default channel pritatixLogin starts the Google sign-in activity; the assertion
        // pins its request code to #2.
        String out = run(INIT + "\njs pritatixLogin {}");
        assertTrue(out, out.contains("started stub.google.SIGN_IN for result #2"));
        // "answer" completes the pending sign-in with this identity; the stub server files the
        // account under "gp_" plus the id, so sidOf gives the sid the login callback must carry as
        // userId.
        out = run("answer OK id=gp-100 token=gp-100.tok name=Ann\nclick btn_confirm");
        String sid = host.server().sidOf("gp_gp-100");
        assertTrue(out, out.contains("JS pritatixLogin {\"status\":\"1\"") && out.contains("\"userId\":\"" + sid + "\""));
        // The sign-in token reaches the Google verify endpoint unchanged as its token parameter.
        assertEquals("gp-100.tok", host.server().requests("/login/phoneLoginVerify/googleplayVerifySession.do").get(0).param("token"));
    }

    @Test
    public void facebookSignInLogsInTheVerifiedUserAndACancelledSwitchKeepsIt() {
        // With this channelType set before init, the same login call starts the Facebook sign-in
        // instead, under request code #64206.
        String out = run("setting channelType 310012\n" + INIT + "\njs pritatixLogin {}");
        assertTrue(out, out.contains("started stub.facebook.LOGIN for result #64206"));
        out = run("answer OK id=fb-100 token=fb-100.tok name=Ann\nclick btn_confirm");
        String sid = host.server().sidOf("fb_fb-100");
        assertTrue(out, out.contains("JS pritatixLogin {\"status\":\"1\"") && out.contains("\"userId\":\"" + sid + "\"")
                && out.contains("\"bind\":\"2\""));
        assertEquals("fb-100.tok", host.server().requests("/login/phoneLoginVerify/facebookVerifySession.do").get(0).param("token"));
        // A cancelled switch only shows a toast: there is no new login callback and no guest login
        // request, so the Facebook user stays logged in.
        out = run("sdk switchAccount\nanswer CANCELED");
        assertTrue(out, out.contains("toast \"Login cancelled.\"") && !out.contains("JS pritatixLogin"));
        assertTrue(host.server().requests("/login/guestLogin.do").isEmpty());
    }

    @Test
    public void cancelledSignInFallsBackToAGuestWhoBindsAFreeGoogleAccountOnly() {
        String out = run(INIT + "\njs pritatixLogin {}\nanswer CANCELED");
        assertTrue(out, out.contains("toast \"Login failed. Logging in as a guest.\""));
        out = run("click btn_confirm\nclick pritatix_tip_left");
        assertTrue(out, out.contains("JS pritatixLogin {\"status\":\"1\"") && out.contains("\"isGuest\":\"1\""));
        // The (?s) flag lets .* span lines, so the whole output collapses to the guest's numeric
        // userId for the bind check below.
        String sid = out.replaceAll("(?s).*\"userId\":\"(\\d+)\".*", "$1");

        // the bind page's Google row: PritatixSDK.getInstance("Googleplay").bindAccount(...)
        out = run("jsb com/pritatix/sdk/PritatixSDK getInstance Googleplay\nsdk bindAccount\n"
                + "answer OK id=gp-linked-001 token=gp-linked-001 name=Bea");
        assertTrue(out, out.contains("This account is already bound."));
        SdkServer server = host.server();
        assertTrue(server.requests("/login/checkBind.do").size() == 1 && server.requests("/login/bind.do").isEmpty());

        // Dismissing the tip and binding the free account gp-100 brings up a confirmation prompt
        // before anything is bound.
        out = run("click pritatix_tip_left\nsdk bindAccount\nanswer OK id=gp-100 token=gp-100.tok name=Ann");
        assertTrue(out, out.contains("Bind this account to your current account?"));
        out = run("click pritatix_tip_left");
        // The bind keeps the guest's own userId; the server then records the bind list "1" for
        // that sid.
        assertTrue(out, out.contains("JS overseasUserBindCallback {\"status\":\"1\"") && out.contains("\"userId\":\"" + sid + "\"")
                && out.contains("\"bind\":\"1\""));
        assertEquals("1", server.bindOf(sid));
    }

    @Test
    public void connectSwitchesToABoundChannelOrBindsAnotherAndDisconnectAnswersZero() {
        // nobody logged in: switch (sign in), answers 1
        String out = run(INIT + "\nsdk connect Googleplay\nanswer OK id=gp-100 token=gp-100.tok name=Ann\nclick btn_confirm");
        // Connect without a logged-in user signs in and answers 1 through the Callable; the login
        // user becomes gp_gp-100.
        assertTrue(out, out.contains("callback Callable.call: 1"));
        assertEquals("gp_gp-100", PritatixUserManagerLite.getInstance().getLoginUser().getUsername());

        // Google is in the user's bind list: switch; an account with its own user asks first
        out = run("sdk connect Googleplay\nanswer OK id=gp-linked-001 token=gp-linked-001 name=Bea");
        // gp-linked-001 belongs to another user, so a switch prompt appears and the Callable waits
        // until the player accepts.
        assertTrue(out, out.contains("Do you want to switch to another account?") && !out.contains("callback Callable"));
        out = run("click pritatix_tip_left");
        // the chosen user's own privacy consent follows the prompt
        assertTrue(out, out.contains("callback Callable.call: 1") && out.contains("iv_agreement_btn"));
        // After the new user's policy is accepted and the login confirmed, the current user
        // becomes gplinked01.
        run("click iv_agreement_btn\nclick btn_right\nclick btn_confirm");
        assertEquals("gplinked01", PritatixUserManagerLite.getInstance().getLoginUser().getUsername());

        // Facebook is not in it: bind, answers 2
        out = run("sdk connect Facebook\nanswer OK id=fb-1 token=fb-1 name=Cy\nclick pritatix_tip_left");
        assertTrue(out, out.contains("callback Callable.call: 2"));
        // Binding Facebook extends the server's bind list for gplinked01 to "1,2".
        assertEquals("1,2", host.server().bindOf("gplinked01"));

        out = run("sdk disconnect Facebook");
        assertTrue(out, out.contains("callback Callable.call: 0"));
    }

    /** A login the game asks for before init ends is made once init ends, though that is within a second. */
    @Test
    public void aLoginAskedBeforeInitEndsIsMadeWhenItEnds() {
        // The script stops before btn_right, so init has not finished when the login below is
        // requested.
        run("js initPritatixSdk {\"lan\":\"en\"}\nuntil btn_right\nclick iv_agreement_btn");
        com.pritatix.sdk.PritatixSDK.getInstance().login(null);
        String out = run("click btn_right");
        // split with limit -1 keeps trailing empty parts, so length minus one counts every
        // occurrence; exactly one sign-in start means the early request is neither lost nor run
        // twice.
        assertEquals(out, 1, out.split("started stub.google.SIGN_IN", -1).length - 1);
    }

    /** The bind list is a list of types: "12" holds no Google (1), so connecting Google binds it. */
    @Test
    public void connectReadsTheBindListAsTypes() {
        run(INIT + "\njs pritatixLogin {}\nanswer OK id=gp-100 token=gp-100.tok name=Ann\nclick btn_confirm");
        // The bind list is overwritten on the live login user, so connect reads "12" without any
        // server round trip.
        PritatixUserManagerLite.getInstance().getLoginUser().setBind("12");
        String out = run("sdk connect Googleplay\nanswer OK id=gp-300 token=gp-300.tok name=Dee");
        assertTrue(out, out.contains("Bind this account to your current account?"));
    }

    @Test
    public void weChatLoginFailsToTheGameAndRoleReportsReachTheServer() {
        String out = run(INIT + "\nsdk wxLogin");
        // WeChat login answers the game with status 2 and shows no progress dialog.
        assertTrue(out, out.contains("callback IPritaTixCallback.loginCallBack: {\"status\":\"2\",\"memo\":\"Login failed\""));
        assertFalse(out, out.contains("window dialog android.app.ProgressDialog"));
        run("sdk levelUpReport {\"roleId\":\"r1\",\"level\":\"5\"}");
        // The level-up report arrives at roleReport.do with type levelUp and the game's JSON
        // passed through verbatim as data.
        SdkServer.Request report = host.server().requests("/log/roleReport.do").get(0);
        assertEquals("levelUp", report.param("type"));
        assertEquals("{\"roleId\":\"r1\",\"level\":\"5\"}", report.param("data"));
    }
}
