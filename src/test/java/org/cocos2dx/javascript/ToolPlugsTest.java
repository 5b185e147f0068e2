/*
 * Exercises the SDK's tool plugs after a normal start. Each test calls init, which starts a fresh
 * GameHost, runs any config lines first, then inits the SDK and accepts the privacy dialog;
 * tearDown closes that host after every test. Most results are read from the exec transcript. For
 * the oversized translation, the result comes from a callback list passed to PritatixSDK directly.
 * Requests recorded by the harness server show which plugs reached the network and which were
 * stopped by their switches.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.pritatix.sdk.PritatixSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 8's tool plugs through the GameHost harness: License/Privacy pages, translation, community, IP
 *  region and the config switches (customer service and expansion files have their own classes). */
@RunWith(RobolectricTestRunner.class)
public class ToolPlugsTest {

    /**
     * Set by init in each test and closed by tearDown; JUnit creates a new instance for every test
     * method, so no host carries over between tests.
     */
    private GameHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the host, runs the lines that must come before init (config), inits, accepts privacy. */
    private void init(String... before) {
        host = GameHost.start();
        // These lines run in order before initPritatixSdk, so config plugs given here are already
        // set when init runs.
        for (String line : before) {
            host.exec(line);
        }
        host.exec("js initPritatixSdk {\"lan\":\"en\"}");
        // The box is ticked before confirming because btn_right alone only shows a toast.
        host.exec("click iv_agreement_btn");
        host.exec("click btn_right");
    }

    @Test
    public void licenseAndPrivacyOpenTheirPagesInSdkActivity() {
        init();
        String license = host.exec("js showLicense {}");
        assertTrue(license, license.contains("started com.pritatix.sdk.activity.SdkActivity")
                && license.contains("WebView pritatix_web_view file:///android_asset/html/localProtocols/en/agreement.html"));
        host.exec("back");
        String privacy = host.exec("js showPrivacy {}");
        assertTrue(privacy, privacy.contains("WebView pritatix_web_view file:///android_asset/html/localProtocols/en/privacy.html"));
    }

    @Test
    public void translationAnswersWithTheServersTextAndPassesItsErrorStatusesThrough() {
        init();
        // Status 1 with "[ja] hello" shows the content came back from the server's answer, tagged
        // with the target language.
        String ok = host.exec("sdk start CloudTranslation {\"content\":\"hello\",\"targetLanguage\":\"ja\",\"sid\":\"10001000\"}");
        assertTrue(ok, ok.contains("\"content\":\"[ja] hello\"") && ok.contains("\"status\":\"1\""));
        // Empty content is refused with status 2 before any request is sent, so only the first
        // call reaches /translate and the count below stays 1.
        String empty = host.exec("sdk start CloudTranslation {\"content\":\"\",\"targetLanguage\":\"ja\",\"sid\":\"10001000\"}");
        assertTrue(empty, empty.contains("\"message\":\"content为空！\",\"status\":\"2\""));
        assertEquals(1, host.server().requests("/translate").size());
        // Over 5000 characters the server answers 40002, which the game gets as it is.
        List<Object> got = new CopyOnWriteArrayList<>();
        // new char[5001] holds 5001 NUL characters; replacing each with 'x' gives 5001 x's, one
        // over the 5000-character limit the server enforces.
        PritatixSDK.getInstance().start("CloudTranslation", "{\"content\":\"" + new String(new char[5001]).replace('\0', 'x')
                + "\",\"targetLanguage\":\"ja\",\"sid\":\"10001000\"}", got::add);
        // The wait gives the asynchronous request time to answer before got is read;
        // String.valueOf prints the list, so the last callback value ends just before the closing
        // bracket.
        host.exec("wait 300");
        assertTrue(String.valueOf(got), String.valueOf(got).endsWith("\"status\":\"40002\"}]"));
    }

    @Test
    public void configTurnsTranslationCommunityIpRegionAndCustomerServiceOff() {
        // Status 0 turns off cloudTrans, community and ipanalyze, and an empty aihelp config turns
        // off customer service; all four are applied before init.
        init("config plug cloudTrans {\"status\":\"0\"}", "config plug community {\"status\":\"0\"}",
                "config plug ipanalyze {\"status\":\"0\"}", "config plug aihelp {}");
        String trans = host.exec("sdk start CloudTranslation {\"content\":\"hello\",\"targetLanguage\":\"ja\",\"sid\":\"1\"}");
        // Status 30 is the answer each switched-off plug gives here: translation, community and IP
        // region alike.
        assertTrue(trans, trans.contains("\"status\":\"30\""));
        assertTrue(host.exec("sdk start Community {\"method\":\"discord\"}").contains("\"status\":\"30\""));
        assertTrue(host.exec("sdk start IPAnalyze {}").contains("\"status\":\"30\""));
        String helper = host.exec("sdk helper 1 \"\" \"\"");
        // A toast and no "Customer Support" page show that the helper refused to open.
        assertTrue(helper, helper.contains("toast \"") && !helper.contains("Customer Support"));
        // Empty request lists show that the switches stopped translation and IP region before any
        // network call.
        assertTrue(host.server().requests("/translate").isEmpty() && host.server().requests("/ipRegion").isEmpty());
    }

    @Test
    public void communityPageLinksAreHiddenSoOpeningThemFails() {
        init();
        // As on a device: an empty link opens no app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String discord = host.exec("sdk start Community {\"method\":\"discord\"}");
        // Discord fails with status -1 and an error text in data, while Facebook fails with status
        // 4, so the two methods report a failed open differently.
        assertTrue(discord, discord.contains("{\"result\":{\"data\":\"跳转Discord异常1\"},\"method\":\"discord\",\"status\":\"-1\"}"));
        String facebook = host.exec("sdk start Community {\"method\":\"facebook\"}");
        assertTrue(facebook, facebook.contains("\"method\":\"facebook\",\"status\":\"4\""));
    }

    /** When the page opens, the game is told so. */
    @Test
    public void communityAnswersWhenItsPageOpens() {
        init();
        String discord = host.exec("sdk start Community {\"method\":\"discord\"}");
        assertTrue(discord, discord.contains("started android.intent.action.VIEW")
                && discord.contains("{\"result\":{},\"method\":\"discord\",\"status\":\"1\"}"));
        // Installing a package named com.facebook.katana makes the Facebook app look present, so
        // the Facebook method opens its page and answers status 1.
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebookApp);
        String facebook = host.exec("sdk start Community {\"method\":\"facebook\"}");
        assertTrue(facebook, facebook.contains("{\"result\":{},\"method\":\"facebook\",\"status\":\"1\"}"));
    }

    @Test
    public void ipRegionIsTheOneTheServerComputedForThisClient() {
        init();
        String out = host.exec("sdk start IPAnalyze {}");
        assertTrue(out, out.contains("\"ip\":\"127.0.0.1\"") && out.contains("\"country\":\"LOCAL\"")
                && out.contains("\"message\":\"success\",\"status\":\"1\""));
    }
}
