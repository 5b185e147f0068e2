package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

import com.pritatix.sdk.util.AdConfigUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.server.SdkServer;

/**
 * Issue 10's game-side calls: the SDK report switch, app version, rewarded video, languages, device helpers, and
 * their rules (analytics events: AnalyticsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    private static final String JA_KEY = "lt_android_create_account_text";

    /** Init in English with the first-launch privacy dialog confirmed. */
    private static final String[] INIT = {"js initPritatixSdk {\"lan\":\"en\"}", "click iv_agreement_btn", "click btn_right"};

    /** The ad-log codes the server stand-in received, sorted (the reports may arrive in any order). */
    private static List<String> adLogCodes(GameHost host) {
        List<String> result = new ArrayList<>();
        for (SdkServer.Request r : host.server().requests("/log/adLogReport.do")) {
            result.add(r.param("status"));
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void sdkReportSwitchTwoStopsSdkEventsButNotGameEvents() {
        GameHost host = GameHost.start();
        host.exec("config plug shushu {\"sdkReportUrl\":\"http://127.0.0.1:18765/shushu/sdk\","
                + "\"sdkAppId\":\"sdk-demo-app\",\"gameReportUrl\":\"http://127.0.0.1:18765/shushu/game\","
                + "\"gameAppId\":\"game-demo-app\",\"sdkReportSwitch\":\"2\"}");
        try {
            for (String line : INIT) {
                host.exec(line);
            }
            // login_ltsdk is sent on every login call when the switch is on
            host.exec("js pritatixLogin {}");
            host.exec("js shushuEventReport {\"eventName\":\"level_up\",\"properties\":{\"level\":3}}");
            assertEquals(0, host.server().requests("/shushu/sdk").size());
            List<SdkServer.Request> game = host.server().requests("/shushu/game");
            assertEquals(1, game.size());
            assertTrue(game.get(0).param("data").contains("\"#event_name\":\"level_up\""));
        } finally {
            host.close();
        }
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        GameHost host = GameHost.start();
        try {
            String out = host.exec("js getAppVersion {}");
            assertTrue(out, out.contains("JS getAppVersion {\"appVersion\":\"1.0.0\"}"));
        } finally {
            host.close();
        }
    }

    @Test
    public void rewardedVideoFromTheCachedAdConfigIsWatchedAndEachStatusLogged() {
        GameHost host = GameHost.start();
        try {
            SharedPreferencesUtil.put(host.activity(), "config_info",
                    "{\"status\":\"success\",\"message\":\"\",\"data\":{\"rewardVideoId\":\"reward-1\"}}");
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            String out = host.exec("js showRewardVideoAd {}");
            assertTrue(out, out.contains("JS showRewardVideoAd") && out.contains("\"status\":\"reward\""));
            List<SdkServer.Request> logs = host.server().requests("/log/adLogReport.do");
            // START 1, SHOW 2, GAMEREWARD 4, CLOSE 5, LOAD 8, LOADSUCCESS 9, SDKREWARD 10 as AdConfigUtil codes them
            assertEquals(Arrays.asList("1", "10", "2", "4", "5", "8", "9"), adLogCodes(host));
            for (SdkServer.Request r : logs) {
                assertEquals("demo", r.param("game"));
                assertEquals("1".equals(r.param("status")) ? null : "reward-1", r.param("adId"));
            }
        } finally {
            host.close();
        }
    }

    @Test
    public void withoutAUsableCachedAdConfigJsIsToldError() {
        GameHost host = GameHost.start();
        try {
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            // the ad-config URL is hidden: nothing cached, no config
            String out = host.exec("js showRewardVideoAd {}");
            assertTrue(out, out.contains("\"status\":\"error\"") && out.contains("no ad config"));
            assertEquals(Arrays.asList("1", "6"), adLogCodes(host));
            // a cached config that names no ad unit: the ad fails to load
            host.server().clearRequests();
            SharedPreferencesUtil.put(host.activity(), "config_info", "{\"status\":\"success\",\"data\":{}}");
            out = host.exec("js showRewardVideoAd {}");
            assertTrue(out, out.contains("\"status\":\"error\""));
            assertEquals(Arrays.asList("1", "6", "8"), adLogCodes(host));
        } finally {
            host.close();
        }
    }

    @Test
    public void adStatusNumbersMapToTheLogCodes() {
        GameHost host = GameHost.start();
        try {
            // the game's numbers 1-10 (AdStatusEnum) come out as the log's codes 1-10
            for (int i = 1; i <= 10; i++) {
                Map<String, Object> log = new HashMap<>();
                log.put("adType", "rewardVideo");
                Map<String, Object> report = AdConfigUtil.getInstance().makeAdReportLog(host.activity(), i, log);
                assertEquals(String.valueOf(i), report.get("status"));
                assertEquals("demo", report.get("game"));
            }
            Map<String, Object> log = new HashMap<>();
            log.put("adType", "rewardVideo");
            assertNull(AdConfigUtil.getInstance().makeAdReportLog(host.activity(), 11, log));
            assertNull(AdConfigUtil.getInstance().makeAdReportLog(host.activity(), 1, new HashMap<String, Object>()));
        } finally {
            host.close();
        }
    }

    @Test
    public void switchingToJapaneseDownloadsItsPackAndAnUnknownCodeFails() {
        GameHost host = GameHost.start();
        try {
            for (String line : INIT) {
                host.exec(line);
            }
            String types = host.exec("sdk getLanguageTypes");
            assertTrue(types, types.contains("{\"code\":\"ja\",\"name\":\"日本語\"}") && types.contains("{\"code\":\"en\",\"name\":\"English\"}"));
            assertEquals("Create New Account", ResUtil.getLocalString(JA_KEY));
            String ja = host.exec("sdk switchLanguage ja");
            assertTrue(ja, ja.contains("\"status\":\"1\""));
            assertEquals(1, host.server().requests("/language/packs/ja_1.json").size());
            assertEquals("新しいアカウントを作成", ResUtil.getLocalString(JA_KEY));
            assertTrue(host.exec("sdk getCurrentLanguage").contains("= ja\n"));
            String xx = host.exec("sdk switchLanguage xx");
            assertTrue(xx, xx.contains("\"status\":\"0\"") && xx.contains("\"result\":\"xx\""));
            assertTrue(host.exec("sdk getCurrentLanguage").contains("= ja\n"));
            assertEquals("新しいアカウントを作成", ResUtil.getLocalString(JA_KEY));
        } finally {
            host.close();
        }
    }

    @Test
    public void aPackDownloadsOnlyWhenTheServersVersionIsNewer() throws Exception {
        GameHost host = GameHost.start();
        try {
            for (String line : INIT) {
                host.exec(line);
            }
            host.exec("sdk switchLanguage ja");
            host.exec("sdk switchLanguage ja");
            assertEquals(1, host.server().requests("/language/packs/ja_1.json").size());
            File versions = new File(host.activity().getFilesDir(), "language/languageConfig.json");
            assertTrue(versions.isFile());
            String local = new String(Files.readAllBytes(versions.toPath()), StandardCharsets.UTF_8);
            // local version 0 < server 1: downloaded again
            Files.write(versions.toPath(), local.replace("\"version\": \"1\"", "\"version\": \"0\"").getBytes(StandardCharsets.UTF_8));
            host.exec("sdk switchLanguage ja");
            assertEquals(2, host.server().requests("/language/packs/ja_1.json").size());
            // local version 2 > server 1: nothing downloaded; no pack of version 2, so the texts in use stay
            Files.write(versions.toPath(), local.replace("\"version\": \"1\"", "\"version\": \"2\"").getBytes(StandardCharsets.UTF_8));
            String out = host.exec("sdk switchLanguage ja");
            assertTrue(out, out.contains("\"status\":\"0\""));
            assertEquals(2, host.server().requests("/language/packs/ja_1.json").size());
            assertEquals("新しいアカウントを作成", ResUtil.getLocalString(JA_KEY));
        } finally {
            host.close();
        }
    }

    @Test
    public void deviceHelpersVibrateAndGiveAnIdFromAndroidId() {
        GameHost host = GameHost.start();
        try {
            Settings.Secure.putString(host.activity().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
            String id = host.exec("jsb org/cocos2dx/javascript/CocosUtils getDeviceId");
            assertTrue(id, id.contains("= " + UUID.nameUUIDFromBytes("a1b2c3d4e5f60789".getBytes(StandardCharsets.UTF_8))));
            Vibrator vibrator = (Vibrator) host.activity().getSystemService(Context.VIBRATOR_SERVICE);
            host.exec("jsb org/cocos2dx/javascript/CocosUtils Vibrate 100");
            assertEquals(100, shadowOf(vibrator).getMilliseconds());
            assertFalse(shadowOf(vibrator).isCancelled());
            host.exec("jsb org/cocos2dx/javascript/CocosUtils VirateCancle");
            assertTrue(shadowOf(vibrator).isCancelled());
            assertTrue(host.exec("jsb org/cocos2dx/javascript/CocosUtils getPhoneNumber").contains("  = \n"));
        } finally {
            host.close();
        }
    }
}
