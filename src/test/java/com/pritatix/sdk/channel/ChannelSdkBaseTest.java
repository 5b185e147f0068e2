/*
 * Drives the Google Play and Facebook channels through GameHost script lines and checks each
 * Message they post to the handler set with setPritatixHandler. A handler on the main looper
 * copies every message into got. post clears that list, runs its lines and requires exactly one
 * message, so each step is checked on its own. The steps share one host and run in order, so later
 * steps depend on the channel state earlier ones leave, ending with Facebook after its connect.
 */
package com.pritatix.sdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.cocos2dx.javascript.GameHost;
import org.cocos2dx.javascript.GoogleFacebookTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages the channels post to the account service's handler: what, obj (the channel key) and data,
 * for a verified login, the verify failures (-1 auth failed, -2 cancelled, -3 bad data, server refusal) and
 * the bind check.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSdkBaseTest {

    /**
     * Filled by the handler below and read by post after the lines have run, so each message must
     * already be delivered when exec returns.
     */
    private final List<Message> got = new ArrayList<>();

    /** Runs the lines and returns the one message they posted. */
    private Message post(GameHost host, String... lines) {
        got.clear();
        for (String line : lines) {
            host.exec(line);
        }
        // Passing the list as the message shows every posted message when the count is wrong,
        // whether it is a duplicate post or none at all.
        assertEquals(String.valueOf(got), 1, got.size());
        return got.get(0);
    }

    @Test
    public void channelsPostTheirResultsWithTheChannelKey() {
        GameHost host = GameHost.start();
        try {
            // Runs before the handler is installed, so nothing the init posts lands in got.
            for (String line : GoogleFacebookTest.INIT.split("\n")) {
                host.exec(line);
            }
            ChannelSdkBase.setPritatixHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message.obtain(msg) keeps a copy, because the looper recycles the original
                    // once handleMessage returns.
                    got.add(Message.obtain(msg));
                }
            });

            Message m = post(host, "sdk switchAccount", "answer OK id=gp-100 token=gp-100.tok name=Ann");
            Bundle d = m.getData();
            assertEquals(0, m.what);
            assertEquals("Googleplay", m.obj);
            assertEquals("gp_gp-100", d.getString("username"));
            assertEquals(host.server().sidOf("gp_gp-100"), d.getString("sid"));
            assertEquals(1, d.getInt("channelType"));
            assertTrue(d.getBoolean("isRegister"));
            // Only the token's length is checked, not its value.
            assertTrue(d.getString("token").length() == 32);

            m = post(host, "sdk switchAccount", "answer CANCELED");
            assertEquals(2, m.what);
            assertEquals("Googleplay", m.obj);
            // A Google cancel gives what 2 with code -1, while the Facebook cancel below gives -2.
            assertEquals("-1", m.getData().getString("code"));

            m = post(host, "sdk switchAccount", "answer OK id=gp-7 token=.x");
            assertEquals(2, m.what);
            // A token that does not match the id is refused by the server, so the failure carries
            // the server's status and memo instead of a code.
            assertEquals("2", m.getData().getString("status"));
            assertEquals("token does not belong to this account", m.getData().getString("memo"));
            assertNull(m.getData().getString("code"));

            m = post(host, "sdk bindAccount", "answer OK id=gp-200 token=gp-200 name=Ann");
            // bindAccount does not log in. It posts what 10 with action checkBind and the raw
            // channel id, without the gp_ prefix the login username has.
            assertEquals(10, m.what);
            assertEquals("Googleplay", m.obj);
            assertEquals("checkBind", m.getData().getString("action"));
            assertEquals("gp-200", m.getData().getString("cid"));
            assertEquals(1, m.getData().getInt("channelType"));

            m = post(host, "sdk connect Facebook", "answer CANCELED");
            assertEquals(2, m.what);
            assertEquals("Facebook", m.obj);
            assertEquals("-2", m.getData().getString("code"));

            // Text that is not JSON is reported under the channel last connected, Facebook, with
            // code -3 and the raw text kept in addMessage.
            m = post(host, "sdk loginNotify not-json");
            assertEquals(2, m.what);
            assertEquals("Facebook", m.obj);
            assertEquals("-3", m.getData().getString("code"));
            assertEquals("not-json", m.getData().getString("addMessage"));
        } finally {
            host.close();
        }
    }
}
