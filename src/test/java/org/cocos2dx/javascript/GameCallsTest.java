package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AdConfigUtil;
import com.pritatix.sdk.util.AdvertisingIdUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.LocalLanguageUtil;
import com.pritatix.sdk.util.ObjectUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.view.SelectListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.SdkServer;

/**
 * Issue 10's game-side calls: the SDK report switch, app version, rewarded video, languages, device helpers, and
 * their rules (analytics events: AnalyticsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    /**
     * A key whose English and Japanese texts differ, so ResUtil.getLocalString reveals which pack
     * is loaded at each point.
     */
    private static final String JA_KEY = "lt_android_create_account_text";

    /** Init in English with the first-launch privacy dialog confirmed. */
    private static final String[] INIT = {"js initPritatixSdk {\"lan\":\"en\"}", "click iv_agreement_btn", "click btn_right"};

    /** The ad-log codes the server stand-in received, sorted (the reports may arrive in any order). */
    private static List<String> adLogCodes(GameHost host) {
        // Reads the status parameter of every ad-log request in arrival order, so the result only
        // depends on which reports came, not when.
        List<String> result = new ArrayList<>();
        for (SdkServer.Request r : host.server().requests("/log/adLogReport.do")) {
            result.add(r.param("status"));
        }
        // The sort is on strings, so "10" falls between "1" and "2"; that is why the expected
        // lists below read 1, 10, 2 and not in numeric order.
        Collections.sort(result);
        return result;
    }

    /**
     * The plug entry is set before the init lines run, so the config fetch made during init
     * already carries sdkReportSwitch 2.
     */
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
            // The game's own event goes to the game URL with the game app id, which the switch
            // must leave alone.
            host.exec("js shushuEventReport {\"eventName\":\"level_up\",\"properties\":{\"level\":3}}");
            // The login in between would normally produce an SDK-side event, so zero requests here
            // shows the switch held for login too.
            assertEquals(0, host.server().requests("/shushu/sdk").size());
            List<SdkServer.Request> game = host.server().requests("/shushu/game");
            assertEquals(1, game.size());
            // The event is checked inside the data parameter as sent, with the name under
            // #event_name.
            assertTrue(game.get(0).param("data").contains("\"#event_name\":\"level_up\""));
        } finally {
            host.close();
        }
    }

    /**
     * The expected 1.0.0 is the versionName the test build's manifest declares; changing that
     * value changes this string.
     */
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
            // The config is cached under config_info before init, so the ad finds rewardVideoId
            // reward-1 with no config request at all.
            SharedPreferencesUtil.put(host.activity(), "config_info",
                    "{\"status\":\"success\",\"message\":\"\",\"data\":{\"rewardVideoId\":\"reward-1\"}}");
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            String out = host.exec("js showRewardVideoAd {}");
            assertTrue(out, out.contains("JS showRewardVideoAd") && out.contains("\"status\":\"reward\""));
            List<SdkServer.Request> logs = host.server().requests("/log/adLogReport.do");
            // START 1, SHOW 2, GAMEREWARD 4, CLOSE 5, LOAD 8, LOADSUCCESS 9, SDKREWARD 10 as AdConfigUtil codes them
            assertEquals(Arrays.asList("1", "10", "2", "4", "5", "8", "9"), adLogCodes(host));
            for (SdkServer.Request r : logs) {
                // Every report, whatever its code, names the game from the settings file, demo.
                assertEquals("demo", r.param("game"));
                // The START report (code 1) goes out before an ad unit is chosen and so has no
                // adId; every later report carries reward-1.
                assertEquals("1".equals(r.param("status")) ? null : "reward-1", r.param("adId"));
            }
        } finally {
            host.close();
        }
    }

    @Test
    public void withoutAUsableCachedAdConfigJsIsToldError() {
        // Two failures are checked in turn: no cached config at all, then a cached config without
        // an ad unit.
        GameHost host = GameHost.start();
        try {
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            // the ad-config URL is hidden: nothing cached, no config
            String out = host.exec("js showRewardVideoAd {}");
            // JS hears status error with the reason no ad config, and the log holds only codes 1
            // and 6.
            assertTrue(out, out.contains("\"status\":\"error\"") && out.contains("no ad config"));
            assertEquals(Arrays.asList("1", "6"), adLogCodes(host));
            // a cached config that names no ad unit: the ad fails to load
            host.server().clearRequests();
            SharedPreferencesUtil.put(host.activity(), "config_info", "{\"status\":\"success\",\"data\":{}}");
            out = host.exec("js showRewardVideoAd {}");
            assertTrue(out, out.contains("\"status\":\"error\""));
            // The empty data block gets past the config check, so a LOAD report (8) appears before
            // the failure.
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
            // 11 lies past the last status and yields null, so no report is built.
            assertNull(AdConfigUtil.getInstance().makeAdReportLog(host.activity(), 11, log));
            // A log map without adType also yields null even for a valid status.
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
            // The returned list must hold each language with its own display name, Japanese and
            // English included.
            String types = host.exec("sdk getLanguageTypes");
            assertTrue(types, types.contains("{\"code\":\"ja\",\"name\":\"日本語\"}") && types.contains("{\"code\":\"en\",\"name\":\"English\"}"));
            // Before any switch the English text is in use.
            assertEquals("Create New Account", ResUtil.getLocalString(JA_KEY));
            String ja = host.exec("sdk switchLanguage ja");
            assertTrue(ja, ja.contains("\"status\":\"1\""));
            // Exactly one pack request, for ja version 1, shows the switch downloaded the pack
            // rather than finding it already stored.
            assertEquals(1, host.server().requests("/language/packs/ja_1.json").size());
            assertEquals("新しいアカウントを作成", ResUtil.getLocalString(JA_KEY));
            // invoke prints a returned value as "  = value" followed by a newline, so matching "=
            // ja\n" requires the result to be exactly ja.
            assertTrue(host.exec("sdk getCurrentLanguage").contains("= ja\n"));
            String xx = host.exec("sdk switchLanguage xx");
            // An unknown code answers status 0 and echoes the code as result.
            assertTrue(xx, xx.contains("\"status\":\"0\"") && xx.contains("\"result\":\"xx\""));
            // The failed switch leaves both the current language and the loaded texts as they
            // were.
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
            // The second switch to ja finds the stored pack at the server's version and downloads
            // nothing more.
            host.exec("sdk switchLanguage ja");
            host.exec("sdk switchLanguage ja");
            assertEquals(1, host.server().requests("/language/packs/ja_1.json").size());
            // The local version list the SDK keeps beside the packs; editing it forces or blocks a
            // download.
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
            // Status 0: no download was made and none could be used.
            assertTrue(out, out.contains("\"status\":\"0\""));
            // The count stays at 2, so a newer local version prevents any request for the server's
            // pack.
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
            // A fixed ANDROID_ID makes the device id predictable for the assertion.
            Settings.Secure.putString(host.activity().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
            String id = host.exec("jsb org/cocos2dx/javascript/CocosUtils getDeviceId");
            // The expected id is the name-based UUID of the ANDROID_ID's UTF-8 bytes, computed
            // here rather than written out.
            assertTrue(id, id.contains("= " + UUID.nameUUIDFromBytes("a1b2c3d4e5f60789".getBytes(StandardCharsets.UTF_8))));
            Vibrator vibrator = (Vibrator) host.activity().getSystemService(Context.VIBRATOR_SERVICE);
            host.exec("jsb org/cocos2dx/javascript/CocosUtils Vibrate 100");
            // The shadow records the length of the last vibration, so 100 ms shows the argument
            // reached the Vibrator unchanged.
            assertEquals(100, shadowOf(vibrator).getMilliseconds());
            assertFalse(shadowOf(vibrator).isCancelled());
            // The method name is spelled as CocosUtils declares it; jsb looks methods up by this
            // exact name.
            host.exec("jsb org/cocos2dx/javascript/CocosUtils VirateCancle");
            assertTrue(shadowOf(vibrator).isCancelled());
            // "  = " followed directly by a newline means the method returned an empty string; a
            // null would print as null.
            assertTrue(host.exec("jsb org/cocos2dx/javascript/CocosUtils getPhoneNumber").contains("  = \n"));
        } finally {
            host.close();
        }
    }

    /** A bean with a constant that has no getter, as FacebookSocial's results are written. */
    public static class Row {
        /**
         * Static and without a getter, so the JSON built from Row must leave it out, as the
         * expected string below does.
         */
        public static final String KIND = "row";
        private String name = "a";
        private Integer level = 3;

        public String getName() {
            return name;
        }

        public Integer getLevel() {
            return level;
        }
    }

    /** Waits (up to 5 s, running the main looper) until ref holds a value. */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // 500 rounds of 10 ms make the 5 s bound; each round idles the main looper first, so
        // callbacks posted there get to run. The result is null if nothing arrived in time.
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    @Test
    public void utilHelpersKeepWhatTheyAreGiven() {
        GameHost host = GameHost.start();
        try {
            // An empty map yields an empty query string, not a lone separator.
            assertEquals("", ObjectUtil.map2HttpParams(new HashMap<String, Object>()));
            // Only getter-backed fields appear, in the order name then level, with level as a JSON
            // number.
            assertEquals("{\"name\":\"a\",\"level\":3}", ObjectUtil.getObjectToJsonString(new Row()));
            BaseUtil.configLog();
            // Debug output is on, so the error call reaches the log.
            BaseUtil.setDebug(true);
            Exception error = new IllegalStateException("lost");
            BaseUtil.logErrorMsg("GameCallsTest", "failed", error);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GameCallsTest");
            // The shadow log keeps entries per tag; the first one for this tag must be an error
            // entry.
            assertEquals(Log.ERROR, logs.get(0).type);
            // An identity check: the very exception object must reach the log, not a copy or just
            // its message.
            assertTrue(logs.get(0).throwable == error);
        } finally {
            // configLog runs again here, after setDebug(true) earlier in the test.
            BaseUtil.configLog();
            host.close();
        }
    }

    @Test
    public void deviceIdOfAnAppTargetingPWithoutPhoneStateIsFromAndroidId() {
        GameHost host = GameHost.start();
        try {
            Settings.Secure.putString(host.activity().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
            // Target SDK 28 is set on the shared ApplicationInfo, and the finally puts 34 back on
            // that same object.
            host.activity().getApplicationInfo().targetSdkVersion = 28;
            String id = host.exec("jsb org/cocos2dx/javascript/CocosUtils getDeviceId");
            assertTrue(id, id.contains("= " + UUID.nameUUIDFromBytes("a1b2c3d4e5f60789".getBytes(StandardCharsets.UTF_8))));
        } finally {
            host.activity().getApplicationInfo().targetSdkVersion = 34;
            host.close();
        }
    }

    /** An advertising-id service stand-in that answers id. */
    private static Binder idService(final String id) {
        // Answers every transaction, whatever its code or input, with a no-exception header
        // followed by the given string.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeString(id);
                return true;
            }
        };
    }

    @Test
    public void aBlankAdvertisingIdIsAskedForAgainOnANewBinding() throws Exception {
        GameHost host = GameHost.start();
        try {
            // A package named com.android.vending is installed, so the advertising-id helper finds
            // a store on the device.
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            shadowOf(host.activity().getPackageManager()).installPackage(store);
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
            ComponentName service = new ComponentName("com.google.android.gms", "AdvertisingIdService");
            String[] ids = {"", "ad-id-2"};
            for (String id : ids) {
                shadowOf(host.activity().getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, service, idService(id));
                final AtomicReference<String> got = new AtomicReference<>();
                AdvertisingIdUtil.getInstance().getGaid(host.activity(), new Callable<String>() {
                    @Override
                    public void call(String object) {
                        // String.valueOf turns a null answer into "null", so await still ends and
                        // the mismatch is reported instead of waiting out the timeout.
                        got.set(String.valueOf(object));
                    }
                });
                assertEquals(id, await(got));
            }
        } finally {
            host.close();
        }
    }

    @Test
    public void aRecycledRowShowsTheSelectionOfItsNewPosition() {
        GameHost host = GameHost.start();
        try {
            String[] names = {"r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9"};
            // Ten names with the trailing argument 0 passed to the adapter; row 0 then shows black
            // text.
            SelectListAdapter adapter = new SelectListAdapter(host.activity(), R.layout.adapt_image_text, names, null, 0);
            ListView list = new ListView(host.activity());
            View row = adapter.getView(0, null, list);
            TextView name = (TextView) row.findViewById(R.id.item_name);
            assertEquals(Color.BLACK, name.getCurrentTextColor());
            // scrolled: the first row's view now shows row 7, and later row 0 again in another view
            assertTrue(adapter.getView(7, row, list) == row);
            assertEquals("r7", name.getText().toString());
            // Reused for row 7, the same view shows 0xFF333333, so the colour is set on every
            // bind, not just when the view is inflated.
            assertEquals(0xFF333333, name.getCurrentTextColor());
            // The inner call makes a view first bound to row 8, which is then reused for row 0, so
            // the colour must change back to black.
            View back = adapter.getView(0, adapter.getView(8, null, list), list);
            assertEquals(Color.BLACK, ((TextView) back.findViewById(R.id.item_name)).getCurrentTextColor());
        } finally {
            host.close();
        }
    }

    @Test
    public void anUnreadablePackIsDeletedAndDownloadedAgain() throws Exception {
        GameHost host = GameHost.start();
        try {
            for (String line : INIT) {
                host.exec(line);
            }
            host.exec("sdk switchLanguage ja");
            File pack = new File(host.activity().getFilesDir(), "language/ja/1/ja_text.json");
            // Replaces the stored Japanese pack with an empty object, which holds none of the
            // expected texts.
            Files.write(pack.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
            // a new process: no text in memory yet
            java.lang.reflect.Field texts = LocalLanguageUtil.class.getDeclaredField("mLanguagesMaps");
            texts.setAccessible(true);
            texts.set(LocalLanguageUtil.getInstance(), null);
            String out = host.exec("sdk switchLanguage ja");
            // Reading the damaged pack fails with status 0 and deletes the file.
            assertTrue(out, out.contains("\"status\":\"0\""));
            assertFalse(pack.exists());
            out = host.exec("sdk switchLanguage ja");
            // With the pack gone, the next switch downloads it again: this is the second request
            // for ja_1.json.
            assertTrue(out, out.contains("\"status\":\"1\""));
            assertEquals(2, host.server().requests("/language/packs/ja_1.json").size());
            assertEquals("新しいアカウントを作成", ResUtil.getLocalString(JA_KEY));
        } finally {
            host.close();
        }
    }

    @Test
    public void aSwitchWhileAnotherRunsKeepsEachLanguagesOwnPack() throws Exception {
        GameHost host = GameHost.start();
        try {
            for (String line : INIT) {
                host.exec(line);
            }
            // Clears earlier requests, so the empty-list check in the loop waits for this switch's
            // config fetch and nothing else.
            host.server().clearRequests();
            final AtomicReference<String> first = new AtomicReference<>(), second = new AtomicReference<>();
            // the server stand-in answers nothing while the test holds it
            synchronized (host.server()) {
                LocalLanguageUtil.getInstance().switchLanguage(host.activity(), "ja", new Callable<String>() {
                    @Override
                    public void call(String object) {
                        first.set(object);
                    }
                });
                // Waits up to 5 s until ja's config fetch has reached the server, so the en switch
                // starts while ja's is still pending.
                for (int i = 0; i < 500 && host.server().requests("/language/languageConfig.json").isEmpty(); i++) {
                    Thread.sleep(10);
                }
                LocalLanguageUtil.getInstance().switchLanguage(host.activity(), "en", new Callable<String>() {
                    @Override
                    public void call(String object) {
                        second.set(object);
                    }
                });
            }
            // Both callbacks must fire once the server is released.
            assertTrue(await(first) != null && await(second) != null);
            host.exec("wait 500");
            // Exactly one request for ja_1.json: the en switch did not cancel or repeat ja's
            // download.
            assertEquals(1, host.server().requests("/language/packs/ja_1.json").size());
            // The version tag stored for ja is "1" (the default "0" means no entry), so ja's
            // finished download still recorded its version after en took over.
            assertEquals("1", SharedPreferencesUtil.get(host.activity(), "localization_language_tags_file", "ja", "0"));
            assertTrue(new File(host.activity().getFilesDir(), "language/ja/1/ja_text.json").isFile());
            // The switch that started last decides the current language.
            assertEquals("en", LocalLanguageUtil.getInstance().getCurrentLanguage());
        } finally {
            host.close();
        }
    }
}
