package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import android.view.View;

import net.aihelp.init.AIHelpSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Customer service: the AIHelp stand-in's screen for the logged-in user. A class of its own: the
 *  Google login it needs holds channel state that a second host in the same JVM would inherit. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    @Test
    public void helperShowsTheLoggedInUserInTheChosenLanguageAndTheUnreadCountReachesTheListener() {
        GameHost host = GameHost.start();
        try {
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            host.exec("jsb com/pritatix/sdk/PritatixSDK setGlobalNotificationListener");
            host.exec("js pritatixLogin {}");
            host.exec("answer -1 id=g1 name=Tom token=g1token");
            host.exec("click btn_confirm");
            AIHelpSupport.unreadMessageCount = 3;
            host.exec("sdk start Aihelp {\"lan\":\"ja\"}");
            String shown = host.exec("sdk helper 1 \"\" \"\"");
            assertTrue(shown, shown.contains("text1 \"User: LT Oversea-Demo Game-10001000 (id 10001000)\"")
                    && shown.contains("text2 \"Language: ja\""));
            assertTrue(shown, shown.contains("callback Callable.call: {\"cType\":\"AiHelpNoReadMsgCallback\",\"msgCount\":\"3\"}"));
            host.exec("click closeButton");
            // The account centre's row: a tap on its label lands on the row.
            host.exec("js pritatixAccountCenter {}");
            ArrayList<View> labels = new ArrayList<>();
            ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewsWithText(labels, "Customer Service", View.FIND_VIEWS_WITH_TEXT);
            ((View) labels.get(0).getParent()).performClick();
            String row = host.exec("wait 500");
            assertTrue(row, row.contains("title \"Customer Support\"") && row.contains("(id 10001000)"));
        } finally {
            AIHelpSupport.unreadMessageCount = 0;
            host.close();
        }
    }
}
