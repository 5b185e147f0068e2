/*
 * Tests login through the lite account service end to end. Scripted clicks and typing on a game
 * host drive the account dialog, guest login, registration, password recovery, activation, logout
 * and quit, and the stub server's recorded requests confirm what the SDK sent. run starts the host
 * and caches its server on the first call, then executes every line of every argument in order. It
 * fails at once when a line prints "! no '", quoting all output so far. Later tests skip the UI
 * and call PritatixSdkUserLite, PritatixUserManagerLite and PritatixServiceLite directly,
 * collecting Handler messages or callback strings to fix the message codes, stored-user rules and
 * default texts the service depends on.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.ChannelSdkBase;
import com.pritatix.sdk.channel.pritatix.PritatixSdkUserLite;
import com.pritatix.sdk.channel.pritatix.PritatixServiceLite;
import com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.overseaui.view.OverseaShowTipDialogManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.SdkServer;

/** Issue 3's jobs: login through the lite account service, from the game's JS and the player's clicks. */
@RunWith(RobolectricTestRunner.class)
public class LiteLoginTest {

    /** Init on the shipped (Google Play) channelType: tick and accept the first-launch policy once the config has come. */
    static final String INIT = "js initPritatixSdk {\"lan\":\"en\"}\nuntil btn_right\nclick iv_agreement_btn\nclick btn_right\nuntil setMedia";
    /** Init on a channelType that logs in through the account dialog, then open the dialog. */
    static final String DIALOG = "setting channelType 310002\n" + INIT + "\njs pritatixLogin {}\nuntil btn_guest";
    /**
     * Logs in player01 with the password the stub accepts, confirms, and waits for the game's
     * login callback; it assumes the account dialog is already open, as DIALOG leaves it.
     */
    static final String PLAYER01 = "type et_account player01\ntype et_password pass1234\nclick btn_login\n"
            + "until btn_confirm\nclick btn_confirm\nuntil JS pritatixLogin {";

    /**
     * Both fields are set together by the first run call and stay valid until close.
     */
    private GameHost host;
    private SdkServer server;

    @After
    public void close() {
        host.close();
    }

    /** Plays script lines (an argument may hold several, one a line) and returns what they printed; the first starts the app. */
    private String run(String... args) {
        if (host == null) {
            // The server is cached here so later assertions can read its requests without going
            // through the host.
            host = GameHost.start();
            server = host.server();
        }
        StringBuilder all = new StringBuilder();
        for (String arg : args) {
            for (String line : arg.split("\n")) {
                String out = host.exec(line);
                // The check runs after each line rather than once at the end, and its message
                // includes every earlier output, so a failure shows the script up to that point.
                assertFalse(all + out, out.contains("! no '"));
                all.append(out);
            }
        }
        return all.toString();
    }

    @Test
    public void accountDialogRefusesAnEmptyFormAndAWrongPasswordAndLogsIn() throws Exception {
        String shown = run(DIALOG);
        assertTrue(shown, shown.contains("JS pritatixGetDeviceInfo {\"game\":\"demo\""));
        // An empty form only shows a toast; no request reaches login.do.
        String empty = run("click btn_login");
        assertTrue(empty, empty.contains("toast \"Please enter account and password\""));
        assertEquals(0, server.requests("/login/login.do").size());
        // A wrong password sends pritatixLoginErr with the server's status and memo to the game
        // and repeats the memo as a toast.
        String wrong = run("type et_account player01\ntype et_password wrong\nclick btn_login\nuntil pritatixLoginErr");
        assertTrue(wrong, wrong.contains("JS pritatixLoginErr {\"status\":\"10001\",\"memo\":\"wrong password\""));
        assertTrue(wrong, wrong.contains("toast \"wrong password\""));
        String ok = run(PLAYER01);
        // The fields must appear in this order; the token only has to be a run of word characters
        // because the server generates it.
        assertTrue(ok, Pattern.compile("JS pritatixLogin \\{\"status\":\"1\",.*\"userId\":\"10000001\",.*"
                + "\"userName\":\"player01\",.*\"token\":\"\\w+\".*\"isGuest\":\"0\"").matcher(ok).find());
        // None of the earlier steps produced a successful login callback; only PLAYER01 did.
        assertFalse(wrong, (shown + empty + wrong).contains("JS pritatixLogin {"));
    }

    @Test
    public void autoLoginUsesTheStoredUserAndAFailedOneOffersAGuestLogin() throws Exception {
        // This first login stores player01, so the next pritatixLogin can log in automatically.
        run(DIALOG, PLAYER01, "wait 1000");
        // The stored user logs in without the dialog; autoLogin.do receives its username.
        String auto = run("js pritatixLogin {}\nuntil JS pritatixLogin {");
        assertTrue(auto, auto.contains("\"userName\":\"player01\"") && !auto.contains("btn_guest"));
        assertEquals("player01", server.requests("/login/autoLogin.do").get(0).param("username"));
        // The server forgets its logins (tokens): the stored user fails and the player is offered a guest login.
        server.reset();
        // The failed automatic login shows a tip offering a guest login and sends the game no
        // login callback.
        String failed = run("wait 1000\njs pritatixLogin {}\nuntil pritatix_tip_left");
        assertTrue(failed, failed.contains("\"Automatic login failed. Please log in again.\""));
        assertFalse(failed, failed.contains("JS pritatixLogin {"));
        // Accepting the tip makes exactly one guest login request.
        run("click pritatix_tip_left\nuntil protocol_text");
        assertEquals(1, server.requests("/login/guestLogin.do").size());
        // the failed user is not picked again: the stored user is now the guest
        assertTrue(PritatixUserManagerLite.getInstance().getAutoLoginUser(host.activity()).getUsername().startsWith("guest"));
    }

    @Test
    public void guestLoginFromTheDialogGivesTheDeviceTheSameGuestAgain() throws Exception {
        // The first guest login confirms, then accepts the tip; the second, after logout, only
        // accepts the tip.
        String first = run(DIALOG, "click btn_guest\nuntil btn_confirm\nclick btn_confirm\nuntil pritatix_tip_left",
                "click pritatix_tip_left\nuntil JS pritatixLogin {");
        String again = run("sdk logout\njs pritatixLogin {}\nuntil btn_guest\nclick btn_guest\nuntil pritatix_tip_left",
                "click pritatix_tip_left\nuntil JS pritatixLogin {");
        // One matcher over both outputs finds the two guest callbacks in turn, so group(1) first
        // holds the first userId and then the second.
        Matcher guest = Pattern.compile("JS pritatixLogin \\{.*\"userId\":\"(\\d+)\".*\"isGuest\":\"1\"").matcher(first + again);
        assertTrue(first, guest.find());
        String id = guest.group(1);
        assertTrue(again, guest.find() && id.equals(guest.group(1)));
        List<SdkServer.Request> requests = server.requests("/login/guestLogin.do");
        // Both guest logins sent the same deviceId, which is why the server answered with the same
        // guest.
        assertEquals(requests.get(0).param("deviceId"), requests.get(1).param("deviceId"));
    }

    @Test
    public void noFeelingGuestLoginOnGooglePlayNeedsNoScreen() throws Exception {
        // The gplogin config is plugged in before init; after that, login needs only the
        // btn_confirm click.
        String out = run("config plug gplogin {\"gp\":\"2\"}", INIT, "js pritatixLogin {}\nuntil btn_confirm",
                "click btn_confirm\nuntil JS pritatixLogin {");
        assertTrue(out, out.contains("\"isGuest\":\"1\""));
        // Neither the guest button nor the tip dialog was shown on the way.
        assertFalse(out, out.contains("btn_guest") || out.contains("pritatix_tip_left"));
    }

    @Test
    public void registerAndFindPasswordFormsGetTheServersAnswer() throws Exception {
        // Registration ends when SdkFragmentActivity finishes; the server's answer shows as the
        // "register success" toast.
        String register = run(DIALOG, "click tv_register\nuntil btn_submit\ntype et_account newplayer",
                "type et_password secret9\ntype et_email new@example.com\nclick btn_submit\nuntil finished SdkFragmentActivity");
        assertTrue(register, register.contains("toast \"register success\""));
        // A wrong e-mail is refused first, then the registered one gets the reset message naming
        // that address.
        String find = run("click tv_find_pwd\nuntil btn_submit\ntype et_account newplayer",
                "type et_email old@example.com\nclick btn_submit\nuntil does not match",
                "type et_email new@example.com\nclick btn_submit\nuntil has been sent");
        assertTrue(find, find.contains("tv_result \"a password reset e-mail has been sent to new@example.com\""));
        // back returns to the account dialog, where the new account logs in with its password.
        String login = run("back\nuntil btn_guest\ntype et_account newplayer\ntype et_password secret9\nclick btn_login",
                "until btn_confirm\nclick btn_confirm\nuntil JS pritatixLogin {");
        assertTrue(login, login.contains("\"userName\":\"newplayer\""));
    }

    /** Without a channel that logs in through the account service, register and find password do nothing. */
    @Test
    public void registerAndFindPasswordWithoutTheAccountServiceDoNothing() {
        // With the channels setting limited to pritatix, register and findPwd print no exception
        // and open no SdkFragmentActivity.
        String out = run("setting channels pritatix", INIT, "sdk register\nsdk findPwd");
        assertFalse(out, out.contains("Exception") || out.contains("SdkFragmentActivity"));
    }

    @Test
    public void logoutAndQuitReachTheGame() throws Exception {
        run(DIALOG, PLAYER01);
        // Logout sends pritatixLogout to the game and clears the current user in the lite user
        // manager.
        String logout = run("sdk logout");
        assertTrue(logout, logout.contains("JS pritatixLogout"));
        assertNull(PritatixUserManagerLite.getInstance().getLoginUser());
        // the stored user is gone: the next login shows the account dialog
        run("wait 1000\njs pritatixLogin {}\nuntil btn_guest");
        // quit also sends pritatixLogout, with {} as its argument, and finishes AppActivity.
        String quit = run("sdk quit");
        assertTrue(quit, quit.contains("JS pritatixLogout {}") && quit.contains("finished AppActivity"));
    }

    @Test
    public void stoppedAndRegionBlockedAccountsGetTheirTips() throws Exception {
        // stopped01 gets the blocked-purchase tip instead of a login.
        String stopped = run(DIALOG, "type et_account stopped01\ntype et_password pass1234\nclick btn_login",
                "until pritatix_tip_message");
        assertTrue(stopped, stopped.contains("pritatix_tip_message \"This account cannot log in because a purchase"));
        // pritatix_tip_right dismisses that tip and returns to the dialog, where region01 gets the
        // region tip; neither account reaches a login callback.
        String region = run("click pritatix_tip_right\nuntil btn_guest\ntype et_account region01\nclick btn_login",
                "until pritatix_tip_message");
        assertTrue(region, region.contains("pritatix_tip_message \"This game is not available in your region.\""));
        assertFalse(stopped + region, (stopped + region).contains("JS pritatixLogin"));
    }

    @Test
    public void statusNineOpensActivationAndTheServersCodeLogsIn() throws Exception {
        // newbie01's login leads to the activation form after the confirm click.
        run(DIALOG, "type et_account newbie01\ntype et_password pass1234\nclick btn_login\nuntil btn_confirm",
                "click btn_confirm\nuntil pritatix_activate_confirm");
        // An empty code only shows a toast.
        String empty = run("click pritatix_activate_confirm");
        assertTrue(empty, empty.contains("toast \"Please enter the activation code\""));
        String wrong = run("type pritatix_activate_code NOPE\nclick pritatix_activate_confirm\nuntil invalid activation code");
        assertFalse(wrong, wrong.contains("JS pritatixLogin"));
        // Both the refused and the accepted code reached activateGame.do; the second request
        // carries newbie01 and its sid, and the login callback ends with token and timestamp.
        String ok = run("type pritatix_activate_code ACT-1234\nclick pritatix_activate_confirm\nuntil JS pritatixLogin {");
        List<SdkServer.Request> activate = server.requests("/terrace/game_service/activateGame.do");
        assertEquals(2, activate.size());
        assertEquals("newbie01", activate.get(1).param("username"));
        assertEquals("10000003", activate.get(1).param("sid"));
        assertTrue(ok, Pattern.compile("JS pritatixLogin \\{\"status\":\"1\",.*\"userId\":\"10000003\",.*"
                + "\"token\":\"\\w+\",\"timestamp\":\"\\d+\"").matcher(ok).find());
    }

    @Test
    public void accountServerAnswersBecomeTheMessagesTheServiceReads() throws Exception {
        // INIT runs only to start and initialise the host; the logins below bypass the UI.
        run(INIT);
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Records each message as its what code followed by its data bundle, so one string per
        // message can be matched by pattern.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what + " " + msg.getData());
            }
        };
        // Each entry is "username password [token]"; only the last has a third field, so only it
        // sets a token ("stale") and passes true as the last argument.
        for (String login : new String[]{"player01 pass1234", "player01 wrong", "nobody pass1234", "region01 pass1234",
                "stopped01 pass1234", "newbie01 pass1234", "player01 - stale"}) {
            String[] p = login.split(" ");
            UserBean user = new UserBean();
            user.setUsername(p[0]);
            user.setUserpwd(p[1]);
            user.setToken(p.length > 2 ? p[2] : null);
            PritatixSdkUserLite.doSdkLogin(host.activity(), user, handler, p.length > 2);
        }
        // Two guest logins, each with fresh register info, add to the seven logins above, so nine
        // messages are expected.
        for (int i = 0; i < 2; i++) {
            PritatixSdkUserLite.guestLogin(host.activity(),
                    PritatixUserManagerLite.getInstance().createRegisterInfo(host.activity()), handler, false);
        }
        // Polls at most 20 times at 250 ms, about 5 seconds, until all nine messages have come.
        for (int i = 0; i < 20 && got.size() < 9; i++) {
            run("wait 250");
        }
        String all = String.join("\n", got);
        assertEquals(all, 9, got.size());
        // Each pattern must match one whole line; the alternatives joined by | accept the two
        // bundle keys in either order.
        for (String expected : new String[]{"0 .*username=player01.*", "2 .*memo=wrong password.*", "2 .*status=10001.*",
                "2 .*memo=account nobody does not exist.*", "15 .*userId=10000004.*", "15 .*isGuest=0.*", "16 .*",
                "0 .*status=9.*", "0 .*username=newbie01.*", "10 .*action=guestLogin.*", "0 .*isRegister=true.*priority=0.*|"
                + "0 .*priority=0.*isRegister=true.*", "0 .*sid=10001000.*isRegister=false.*|0 .*isRegister=false.*sid=10001000.*"}) {
            assertTrue(expected + " in\n" + all, Pattern.compile("^" + expected + "$", Pattern.MULTILINE).matcher(all).find());
        }
        // no answer at all (the server is gone): a failure with the network text
        got.clear();
        // With the server stopped, a login gets exactly one message: what 2, carrying the network
        // error text.
        server.stop();
        PritatixSdkUserLite.doSdkLogin(host.activity(), new UserBean(), handler, false);
        run("wait 500");
        assertTrue(got.toString(), got.size() == 1 && got.get(0).startsWith("2 ") && got.get(0).contains(SdkConstant.LT_NETWORK_ABNORMAL_MSG));
    }

    @Test
    public void storedUsersKeepTheAutoLoginUserAndTheDeviceGuest() throws Exception {
        run(INIT);
        PritatixUserManagerLite users = PritatixUserManagerLite.getInstance();
        Activity a = host.activity();
        // The guest keeps a token, so it is stored; the pending user saved next has none.
        UserBean guest = users.createRegisterInfo(a);
        guest.setUsername("guest1");
        guest.setToken("t1");
        users.saveNewUser(a, guest);
        UserBean pending = new UserBean();
        pending.setUsername("newbie01");
        users.saveNewUser(a, pending);
        // a login without token (waiting for activation) is current but not stored for auto-login
        assertEquals("newbie01", users.getLoginUser().getUsername());
        assertEquals("guest1", users.getAutoLoginUser(a).getUsername());
        assertTrue(users.isGuestUser("guest1") && !users.isGuestUser("newbie01"));
        // logout forgets the auto-login user, not the device's guest
        users.userLogout(a);
        assertNull(users.getLoginUser());
        assertNull(users.getAutoLoginUser(a));
        assertEquals("guest1", users.loadGuestUser(a).getUsername());
        // a deleted guest is not found again: the next guest login asks for a new account
        Handler ignore = new Handler(Looper.getMainLooper());
        PritatixSdkUserLite.guestLogin(a, users.createRegisterInfo(a), ignore, false);
        // After deleteGuestUser, loadGuestUser finds nothing, so the second guest login sends a
        // different deviceId from the first.
        users.deleteGuestUser();
        assertNull(users.loadGuestUser(a));
        PritatixSdkUserLite.guestLogin(a, users.createRegisterInfo(a), ignore, false);
        // The pause lets both guest login requests reach the server before they are compared.
        run("wait 500");
        List<SdkServer.Request> requests = server.requests("/login/guestLogin.do");
        assertFalse(requests.get(0).param("deviceId").equals(requests.get(1).param("deviceId")));
    }

    @Test
    public void serviceMessagesReachTheGameCallbacksWithTheirDefaults() throws Exception {
        run(INIT);
        List<String> calls = new ArrayList<>();
        // A separate service instance reports each callback into calls as "kind json"; it gets an
        // empty channel map before any message is sent.
        PritatixServiceLite lite = new PritatixServiceLite();
        lite.init(host.activity(), new IPritaTixCallback() {
            public void loginCallBack(String json) {
                calls.add("login " + json);
            }

            public void loginOutCallBack(String json) {
                calls.add("logout " + json);
            }

            public void payCallBack(String json) {
                calls.add("pay " + json);
            }

            public void quitCallBack(String json) {
                calls.add("quit " + json);
            }
        }, null);
        lite.setChannelMap(new HashMap<String, ChannelSdkBase>());
        // Message 2 carries a code and a memo from the server; the assertions expect the region
        // toast and a login failure with status 2 and that memo.
        Message mainland = lite.getHandler().obtainMessage(2);
        mainland.getData().putString("code", "70024");
        mainland.getData().putString("memo", "from the server");
        mainland.sendToTarget();
        // Messages 7 and 8 carry no data, so their logout and quit callbacks use the default texts
        // "Logged out." and "Exited.".
        lite.getHandler().sendEmptyMessage(7);
        lite.getHandler().sendEmptyMessage(8);
        // The short wait lets the main looper deliver all three messages before calls is read in
        // the order they were sent.
        String out = run("wait 100");
        assertTrue(out, out.contains("toast \"This game is not available in your region.\""));
        assertTrue(calls.get(0), calls.get(0).startsWith("login {\"status\":\"2\",\"memo\":\"from the server\""));
        assertTrue(calls.get(1), calls.get(1).startsWith("logout {\"status\":\"1\",\"memo\":\"Logged out.\""));
        assertTrue(calls.get(2), calls.get(2).startsWith("quit {\"status\":\"3\",\"memo\":\"Exited.\""));
    }
}
