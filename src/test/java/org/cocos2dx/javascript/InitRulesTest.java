package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules SDK init rests on: the config token check and its fallbacks, config flags read as text, the first-launch flag. */
@RunWith(RobolectricTestRunner.class)
public class InitRulesTest {

    /** SdkConfigManager.initConfig's status (1 config in use, 2 none) once it has answered. */
    private static int initConfig(Activity activity) throws InterruptedException {
        final int[] status = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        SdkConfigManager.getInstanse().initConfig(activity, result -> {
            status[0] = result;
            done.countDown();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return status[0];
    }

    @Test
    public void configTokenIsCheckedAndFallsBackToCachedThenDefaultThenNone() throws Exception {
        GameHost host = GameHost.start();
        try {
            Activity a = host.activity();
            SdkConfigManager m = SdkConfigManager.getInstanse();
            File cached = new File(a.getFilesDir(), "pritatixSdk/sdkconfig.txt");
            m.loadLocalSdkConfig(a);
            assertEquals("default", m.getResValue(a, "configSource"));
            assertEquals(1, initConfig(a));
            assertEquals("server", m.getResValue(a, "configSource"));
            for (int i = 0; i < 100 && !cached.isFile(); i++) {
                Thread.sleep(50);
            }
            String reply = new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8);

            // the server has no config for this version: the cached reply is used, not the default
            host.exec("setting demo_version v9");
            m.loadLocalSdkConfig(a);
            assertEquals("server", m.getResValue(a, "configSource"));
            assertEquals(1, initConfig(a));
            assertFalse(host.server().requests("/demo/v9").isEmpty());

            // a cached reply whose token does not match its config is dropped for the default
            host.exec("wait 1000"); // a late reply of the fetches above must not rewrite the cache after this
            JsonObject tampered = JsonParser.parseString(reply).getAsJsonObject();
            tampered.addProperty("token", "0" + tampered.get("token").getAsString().substring(1));
            Files.write(cached.toPath(), tampered.toString().getBytes(StandardCharsets.UTF_8));
            m.loadLocalSdkConfig(a);
            assertEquals("default", m.getResValue(a, "configSource"));

            // no valid cached reply and a damaged default: no config at all
            host.exec("setting demo damaged");
            m.loadLocalSdkConfig(a);
            assertEquals(2, initConfig(a));
        } finally {
            host.close();
        }
    }

    @Test
    public void consentFlagsAreReadAsText() {
        GameHost host = GameHost.start();
        try {
            // closeRefuseBtn "1": one confirm button, no refusal; checkLang lists the current language: no box to tick
            host.exec("config plug protocolConfig {\"open\":\"2\",\"closeRefuseBtn\":\"1\",\"checkLang\":\"ko,en\"}");
            String init = host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            assertTrue(init, init.contains("Button btn_right_confirm \"OK\""));
            assertFalse(init, init.contains("btn_left") || init.contains("iv_agreement_btn"));
            String confirm = host.exec("click btn_right_confirm");
            assertTrue(confirm, confirm.contains("window activity"));
        } finally {
            host.close();
        }
    }

    @Test
    public void privacyDialogShowsOnlyUntilItWasConfirmedOnce() {
        GameHost host = GameHost.start();
        try {
            SharedPreferencesUtil.put(host.activity(), "oversea_first_policy_tags_file",
                    "oversea_first_policy_is_dialog_exist", true);
            String init = host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            assertTrue(init, init.contains("window activity"));
            assertFalse(init, init.contains("btn_right"));
        } finally {
            host.close();
        }
    }
}
