/*
 * Checks two rules behind the after-login chain, playing scripts through `AfterLoginTest.play` on
 * a host each test starts and closes in finally. Both tests first store preference flags so that
 * neither the first-launch policy nor player01's agreement is asked. One shows that stored flags
 * and a recorded birth year skip dialogs. The other stops the stub server so the birth-year report
 * fails, then checks that the report is queued in preferences and resent on the next login to a
 * new server.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AfterLoginTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritatix.sdk.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import stubs.server.SdkServer;

/** The rules under the after-login chain: dialogs skipped by stored flags, the addBirth retry queue. */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginRulesTest {

    /**
     * One string of newline-separated lines, which play splits into its eight steps; channelType
     * 310002 brings up the account/password form.
     */
    private static final String LOGIN_PLAYER01 = "setting channelType 310002\njs initPritatixSdk {\"lan\":\"en\"}\n"
            + "until setMedia\njs pritatixLogin {}\nuntil et_account\ntype et_account player01\n"
            + "type et_password pass1234\nclick btn_login";

    @Test
    public void storedFlagsAndARecordedBirthYearSkipTheDialogs() {
        GameHost host = GameHost.start();
        try {
            // Marks first-launch consent as already given, so init shows no policy dialog.
            SharedPreferencesUtil.put(host.activity(), "oversea_first_policy_tags_file",
                    "oversea_first_policy_is_dialog_exist", true);
            // player01's agreement was reported before: no agreement dialog, only the birth year
            SharedPreferencesUtil.put(host.activity(), "oversea_first_policy_tags_file", "policyReport_10000001", true);
            String first = play(host, LOGIN_PLAYER01, "until tv_birth_year");
            assertFalse(first, first.contains("protocol_text"));
            // backing out of the birth year still ends the login, reports nothing, and is not asked again
            play(host, "back", "until JS pritatixLogin {");
            // Backing out sends no birth year to the server.
            assertNull(host.server().birthOf("player01"));
            // (the SDK drops a login call less than 1 s after the one before)
            String again = play(host, "wait 1000", "js pritatixLogin {}", "until JS pritatixLogin {");
            assertFalse(again, again.contains("tv_birth_year"));

            // vnreal01 has a birth year on record (cmtBirth "1"): its own agreement, then no birth-year dialog
            String other = play(host, "sdk logout", "wait 1000", "js pritatixLogin {}", "until et_account",
                    "type et_account vnreal01", "type et_password pass1234", "click btn_login", "until protocol_text",
                    "click iv_agreement_btn", "click btn_right", "until JS pritatixLogin {");
            // vnreal01 is still asked for its own agreement but never for a birth year.
            assertFalse(other, other.contains("tv_birth_year"));
            assertTrue(other, other.contains("\"userName\":\"vnreal01\""));
        } finally {
            host.close();
        }
    }

    @Test
    public void aFailedAddBirthReportIsQueuedAndResentAtTheNextLogin() {
        GameHost host = GameHost.start();
        try {
            SharedPreferencesUtil.put(host.activity(), "oversea_first_policy_tags_file",
                    "oversea_first_policy_is_dialog_exist", true);
            SharedPreferencesUtil.put(host.activity(), "oversea_first_policy_tags_file", "policyReport_10000001", true);
            play(host, LOGIN_PLAYER01, "until tv_birth_year");
            // With the server down, the birth-year report sent on confirm fails.
            host.server().stop();
            // The failed report does not block the login; the game is still told of it.
            String offline = play(host, "click btn_confirm", "until JS pritatixLogin {", "wait 1000");
            assertTrue(offline, offline.contains("\"userName\":\"player01\""));
            // The failed report is kept under fail_report_data in the birth-year preferences file.
            String queued = (String) SharedPreferencesUtil.get(host.activity(), "oversea_birth_year_choose_file",
                    "fail_report_data", "");
            assertTrue(queued, queued.contains("player01"));

            // A new stub server on the default port takes the stopped one's place.
            SdkServer server = SdkServer.start(SdkServer.DEFAULT_PORT);
            play(host, "sdk logout", "wait 1000", "js pritatixLogin {}", "until et_account", "type et_account player01",
                    "type et_password pass1234", "click btn_login", "until JS pritatixLogin {", "wait 1000");
            // The picker was never moved, so the year sent is the current one, and it arrives
            // through the resend at this login.
            assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), server.birthOf("player01"));
            // The "x" default tells a missing key apart from an empty one; once resent, the queue
            // is emptied to "".
            assertEquals("", SharedPreferencesUtil.get(host.activity(), "oversea_birth_year_choose_file",
                    "fail_report_data", "x"));
        } finally {
            host.close();
        }
    }
}
