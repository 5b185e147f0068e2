/*
 * Tests the first-login jobs on the account channel: agreement, birth year, welcome bar, and the
 * guest's bind prompt. The static play helper, which the rules test also uses, joins and splits
 * its arguments into single script lines and runs each one on the host, "until" lines included. It
 * fails as soon as a line's output holds "! no '". Each test starts its own host and closes it in
 * finally.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.sdk.channel.pritatix.view.WelcomeBar;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.SdkServer;

/** Issue 4's jobs on the pritatix account channel: a new account's first login, the guest "go bind" prompt. */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginTest {

    /** Plays script lines (an argument may hold several, one a line); fails when an "until TEXT" waits in vain. */
    static String play(GameHost host, String... args) {
        StringBuilder all = new StringBuilder();
        // Joining then splitting treats separate arguments and one argument holding several lines
        // alike; for example, LOGIN_PLAYER01 becomes eight steps.
        for (String line : String.join("\n", args).split("\n")) {
            String out = host.exec(line);
            all.append(out);
            // Only the current line's output is checked, while the message shows everything
            // printed so far.
            assertFalse(all.toString(), out.contains("! no '"));
        }
        return all.toString();
    }

    @Test
    public void newAccountAgreesChoosesBirthYearIsWelcomedAndNextLoginShowsNeither() {
        GameHost host = GameHost.start();
        try {
            // the app has been started before (first-launch consent given); fresh01 is new to it
            SharedPreferencesUtil.put(host.activity(), "oversea_first_policy_tags_file",
                    "oversea_first_policy_is_dialog_exist", true);
            SdkServer server = host.server();
            // The returned sid keys the preference flags and the analytics request checked below.
            String sid = server.addAccount("fresh01", "pass1234", "fresh01@example.com");
            String login = play(host, "setting channelType 310002", "js initPritatixSdk {\"lan\":\"en\"}",
                    "until setMedia", "js pritatixLogin {}", "until et_account", "type et_account fresh01",
                    "type et_password pass1234", "click btn_login", "until protocol_text");
            // The game hears nothing of the login while the agreement is open.
            assertFalse(login, login.contains("JS pritatixLogin {"));

            // the agreement needs its box ticked
            String unticked = play(host, "click btn_right");
            assertTrue(unticked, unticked.contains("toast \"Please read and agree"));
            play(host, "click iv_agreement_btn", "click btn_right", "until tv_birth_year");
            // Both flags, keyed by the account's sid, are set only after the agreement is
            // accepted.
            assertEquals(true, SharedPreferencesUtil.get(host.activity(), "policy_exist_type_" + sid, false));
            assertEquals(true, SharedPreferencesUtil.get(host.activity(), "oversea_first_policy_tags_file",
                    "policyReport_" + sid, false));
            boolean reported = false;
            for (SdkServer.Request r : server.requests("/shushu/sdk")) {
                // ORs over every SDK request, so one matching report is enough.
                reported |= r.params.toString().contains("同意相关政策") && r.params.toString().contains(sid);
            }
            assertTrue(reported);

            // the year picker under the year: 1990
            host.exec("click tv_birth_year");
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The year is set on the popup's DatePicker directly, then the popup is dismissed
            // before confirming.
            DatePicker picker = (DatePicker) popup.getContentView().findViewById(
                    ResUtil.getResId(host.activity(), "id", "dp_year_choose_date_picker"));
            picker.updateDate(1990, 0, 1);
            popup.dismiss();
            String done = play(host, "click btn_confirm", "until JS pritatixLogin {");
            assertTrue(done, done.contains("\"userName\":\"fresh01\""));
            assertEquals("1990", server.birthOf("fresh01"));
            WelcomeBar bar = null;
            // Keeps the last shown WelcomeBar among all dialogs.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                bar = d instanceof WelcomeBar ? (WelcomeBar) d : bar;
            }
            TextView welcome = bar.findViewById(ResUtil.getResId(host.activity(), "id", "welcome_text"));
            assertEquals("Welcome, fresh01", welcome.getText().toString());

            String again = play(host, "js pritatixLogin {}", "until JS pritatixLogin {");
            assertFalse(again, again.contains("protocol_text") || again.contains("tv_birth_year"));
            // The second login shows neither dialog and sends no second birth-year report, so
            // exactly one exists.
            assertEquals(1, server.requests("/login/addBirth.do").size());
        } finally {
            host.close();
        }
    }

    @Test
    public void guestIsOfferedBindingAndClosingThePromptStillEndsTheLogin() {
        GameHost host = GameHost.start();
        try {
            // the birth year is asked only in Thai: no birth-year dialog
            play(host, "setting channelType 310002", "config plug birthyear {\"language\":\"th\"}",
                    "js initPritatixSdk {\"lan\":\"en\"}", "until btn_right", "click iv_agreement_btn",
                    "click btn_right", "until setMedia", "js pritatixLogin {}", "until btn_guest");
            String prompt = play(host, "click btn_guest", "until pritatix_tip_right");
            // this session's first-launch consent stands for the guest's agreement: no agreement dialog
            assertFalse(prompt, prompt.contains("protocol_text") || prompt.contains("tv_birth_year"));
            assertFalse(prompt, prompt.contains("JS pritatixLogin {"));

            // The left button closes the prompt, and the login still reaches the game as a guest.
            String next = play(host, "click pritatix_tip_left", "until JS pritatixLogin {");
            assertTrue(next, next.contains("\"isGuest\":\"1\""));
            // every guest login prompts again; the system Back closes it as well
            String back = play(host, "wait 1000", "js pritatixLogin {}", "until pritatix_tip_right", "back",
                    "until JS pritatixLogin {");
            assertTrue(back, back.contains("\"isGuest\":\"1\""));
        } finally {
            host.close();
        }
    }
}
