/*
 * Checks the first-launch privacy dialog after a plain init. Each policy link starts SdkActivity
 * with the local English page in its WebView, and "back" returns to the dialog. Refusing then
 * makes the app call System.exit without setMedia. It also sends a /shushu/sdk request whose data
 * parameter carries the refusal text.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SdkServer;

/** Issue 2, first-launch privacy dialog: its links open the policy pages; refusing is reported and ends the app. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {

    @Test
    public void linksOpenPolicyPagesAndRefusingIsReportedThenEndsTheApp() {
        GameHost host = GameHost.start();
        try {
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            String agreement = host.exec("click protocol_text");
            assertTrue(agreement, agreement.contains("started com.pritatix.sdk.activity.SdkActivity")
                    && agreement.contains("WebView pritatix_web_view file:///android_asset/html/localProtocols/en/agreement.html"));
            String back = host.exec("back");
            // Going back finishes SdkActivity, and btn_left appears again, so the dialog is still
            // up for the privacy link and the refusal.
            assertTrue(back, back.contains("finished SdkActivity") && back.contains("btn_left"));
            String privacy = host.exec("click privacy_text");
            assertTrue(privacy, privacy.contains("pritatix_web_view file:///android_asset/html/localProtocols/en/privacy.html"));
            host.exec("back");

            // Clearing the recorded requests first means any report found below was sent by the
            // refusal, not by init or the page visits.
            host.server().clearRequests();
            String refuse = host.exec("click btn_left");
            assertTrue(refuse, refuse.contains("the app called System.exit") && !refuse.contains("setMedia"));
            boolean reported = false;
            // Any one /shushu/sdk request with the refusal text in its data parameter passes; the
            // failure message lists every request seen.
            for (SdkServer.Request r : host.server().requests("/shushu/sdk")) {
                reported |= r.param("data").contains("首次弹窗不同意相关政策");
            }
            assertTrue(host.server().requests("/shushu/sdk").toString(), reported);
        } finally {
            host.close();
        }
    }
}
