/*
 * Drives the account screens end to end through a `GameHost` script interpreter under Robolectric
 * with native graphics, so drawn pixels are real. Each test first plays one of the two canned
 * login scripts, then opens a screen and asserts on the printed view tree, toasts, clipboard or
 * stub server records. The `play` helper runs script lines, waits itself on "until" lines and
 * counts coloured pixels of the topmost showing dialog. One host per test lives in the `host`
 * field: it is started lazily by `play` and closed by `closeHost` after each test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite;
import com.pritatix.sdk.channel.pritatix.view.OverseaAccountDialogManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
 * Issue 6: the account screens (account centre, bind page, switch page, privacy management, their tips,
 * grey mode), opened by the game after a login, through GameHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {

    /** Init, tick and confirm the first-launch policy, Google login (the shipped channelType 310001), birth year. */
    private static final String[] GOOGLE_LOGIN = {"js initPritatixSdk {\"lan\":\"en\"}", "until iv_agreement_btn",
            "click iv_agreement_btn", "click btn_right", "until setMedia", "js pritatixLogin {}", "until SIGN_IN",
            "answer OK id=gp-100 token=gp-100.tok name=Ann", "until btn_confirm", "click btn_confirm",
            "until JS pritatixLogin {"};
    /** The same on channelType 310002 with the account dialog's guest login ("Next Time" to the bind tip). */
    private static final String[] GUEST_LOGIN = {"setting channelType 310002", "js initPritatixSdk {\"lan\":\"en\"}",
            "until iv_agreement_btn", "click iv_agreement_btn", "click btn_right", "until setMedia",
            "js pritatixLogin {}", "until btn_guest", "click btn_guest", "until btn_confirm", "click btn_confirm",
            "until pritatix_tip_left", "click pritatix_tip_left", "until JS pritatixLogin {"};
    /**
     * Captures the quoted text of every item_name TextView in printed order, so the collected list
     * gives the rows top to bottom.
     */
    private static final Pattern ROW = Pattern.compile("TextView item_name \"([^\"]*)\"");

    /**
     * Stays null until the first play call starts it; all later calls in the same test reuse it,
     * so screens opened after a login see that login.
     */
    private GameHost host;

    @After
    public void closeHost() {
        // Null when a test never called play, so there is nothing to close.
        if (host != null) {
            host.exec("wait 500");
            host.close();
        }
    }

    /**
     * Plays script lines on this test's host (started on first use) and returns what they printed. "until TEXT"
     * waits (up to 10 s) until what the previous steps printed holds TEXT; "pixels" prints "coloured N", the number
     * of coloured pixels of the top panel.
     */
    private String play(String... lines) throws Exception {
        if (host == null) {
            host = GameHost.start();
        }
        StringBuilder out = new StringBuilder();
        // Holds only the most recent ordinary step's output plus any waits since, so an "until"
        // matches text printed after the previous step, not anything earlier in the test.
        String last = "";
        for (String line : lines) {
            if (line.startsWith("until ")) {
                // Polls at most 20 times at 500 ms each, which is the 10 s limit, and stops as
                // soon as the text appears; substring(6) strips "until ".
                for (int i = 0; i < 20 && !last.contains(line.substring(6)); i++) {
                    last += host.exec("wait 500");
                }
                // The failure message carries everything printed so far, which shows where the
                // flow stalled.
                assertTrue(out + last, last.contains(line.substring(6)));
                out.append(last);
                // Resetting after a match means a following "until" needs fresh output to pass.
                last = "";
                continue;
            }
            if (line.equals("pixels")) {
                Dialog top = null;
                // The loop leaves top as the last still-showing dialog in Robolectric's shown
                // list, taken as the panel on top.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    top = d.isShowing() ? d : top;
                }
                View root = top.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                // Drawing the decor view into an ARGB bitmap yields real pixel values only because
                // the class runs with native graphics mode.
                root.draw(new Canvas(bitmap));
                int[] px = new int[root.getWidth() * root.getHeight()];
                bitmap.getPixels(px, 0, root.getWidth(), 0, 0, root.getWidth(), root.getHeight());
                // A pixel counts as coloured when |r−g|+|g−b| exceeds 24; any grey has r=g=b and
                // scores 0. For example (255,0,0) scores 255 and counts, while (120,128,124)
                // scores 8+4=12 and does not.
                last += "coloured " + IntStream.of(px).filter(c -> Math.abs(Color.red(c) - Color.green(c))
                        + Math.abs(Color.green(c) - Color.blue(c)) > 24).count() + "\n";
                continue;
            }
            // The previous step's output is moved into out before the next exec replaces last.
            out.append(last);
            last = host.exec(line);
        }
        return out.append(last).toString();
    }

    @Test
    public void accountCentreShowsTheUserAndEachRowActs() throws Exception {
        play(GOOGLE_LOGIN);
        // Opening the centre and counting pixels in one call puts both outputs into the same
        // string.
        String centre = play("js pritatixAccountCenter {}", "pixels");
        assertTrue(centre, centre.contains("TextView title_text \"Account Center\""));
        assertTrue(centre, centre.contains("ImageView channel_icon [user_android_square]"));
        assertTrue(centre, centre.contains("TextView username_text \"Ann\""));
        // The ID row must show the session id that the stub server gave the logged-in account.
        assertTrue(centre, centre.contains("TextView userid_text \"ID: " + host.server().sidOf("gp_gp-100") + "\""));
        assertTrue(centre, centre.contains("TextView tv_version \"1.0.0\""));
        // With the full plug set the centre has exactly these six rows, in this order.
        assertEquals("[Switch Account, Bind Account, Customer Service, Privacy Settings, Unbind Account, Delete Account]",
                ROW.matcher(centre).results().map(r -> r.group(1)).toList().toString());
        // Without the gray setting the panel keeps some colour; compare grayConfigGreysThePanels.
        assertFalse(centre, centre.contains("coloured 0\n"));

        String bind = play("click Bind Account");
        assertTrue(bind, bind.contains("TextView title_text \"Bind Account\""));
        // Back returns to the centre, so the bind page opens on top of it.
        assertTrue(play("back").contains("TextView title_text \"Account Center\""));
        String change = play("click Switch Account");
        assertTrue(change, change.contains("TextView title_text \"Switch Account\""));
        // The switch page's own back button returns to the centre, just as the system back does.
        assertTrue(play("click pritatix_panel_back").contains("TextView title_text \"Account Center\""));
        // Each of these three rows opens the customer support screen here, and back returns to the
        // centre each time.
        for (String row : new String[]{"Customer Service", "Unbind Account", "Delete Account"}) {
            String aihelp = play("click " + row);
            assertTrue(row + aihelp, aihelp.contains("TextView title \"Customer Support\""));
            assertTrue(row, play("back").contains("TextView title_text \"Account Center\""));
        }
        String privacy = play("click Privacy Settings");
        assertTrue(privacy, privacy.contains("Button btn_left \"Withdraw Consent\""));
        assertTrue(play("click Back").contains("TextView title_text \"Account Center\""));
        String closed = play("click iv_ltsea_user_center_cancel");
        // Closing the centre hands the window back to the game's activity.
        assertTrue(closed, closed.contains("window activity org.cocos2dx.javascript.AppActivity"));
    }

    /** Without AIHelp in the plugs a guest's centre has no customer service row; the e-mail tip and the
     *  unbound guest's switch warning show their texts and both buttons act. */
    @Test
    public void withoutAihelpAGuestGetsTheEmailTipAndIsWarnedBeforeSwitching() throws Exception {
        // Must come before the login script so the plug list is in place when the SDK starts.
        play("setting plugs AppsflyerLog,CloudTranslation");
        play(GUEST_LOGIN);
        String guest = play("js pritatixAccountCenter {}");
        // Without the customer support plug, that row disappears and the other five keep their
        // order.
        assertEquals("[Switch Account, Bind Account, Privacy Settings, Unbind Account, Delete Account]",
                ROW.matcher(guest).results().map(r -> r.group(1)).toList().toString());
        assertTrue(guest, guest.contains("ImageView channel_icon [guest]"));
        assertTrue(guest, guest.contains("TextView username_text \"Guest\""));

        // In this setup both rows show the same e-mail tip instead of the support screen.
        for (String row : new String[]{"Unbind Account", "Delete Account"}) {
            String tip = play("click " + row);
            assertTrue(tip, tip.contains("TextView pritatix_tip_title \"Reminder\""));
            assertTrue(tip, tip.contains("pritatix_tip_message \"Please contact us by email: service@support.example\""));
            assertTrue(tip, tip.contains("TextView pritatix_tip_content \"service@support.example\""));
            String copied = play("click Copy Email");
            // Copying shows a toast and leaves the tip open, which "(unchanged)" confirms.
            assertTrue(copied, copied.contains("toast \"Email address copied\"") && copied.contains("(unchanged)"));
            ClipboardManager clipboard = (ClipboardManager) host.activity().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("service@support.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            // Clearing the clipboard makes the second pass prove that its own copy happened.
            clipboard.clearPrimaryClip();
            assertTrue(play("click OK").contains("TextView title_text \"Account Center\""));
        }

        play("click Switch Account");
        // An unbound guest who picks a channel is warned before leaving the guest account.
        String warn = play("click Google");
        assertTrue(warn, warn.contains("pritatix_tip_message \"Your guest account is not bound. If you switch now"));
        // Cancel keeps the switch page open.
        assertTrue(play("click Cancel").contains("TextView title_text \"Switch Account\""));
        play("click Google");
        // Choosing to switch anyway starts the channel's stub sign-in.
        String switching = play("click Switch Anyway");
        assertTrue(switching, switching.contains("started stub.google.SIGN_IN"));
    }

    /** Bind mode marks each configured channel bound or not; unbound binds, bound only toasts. */
    @Test
    public void bindPageShowsEachChannelsStateAndBindsAnUnboundOne() throws Exception {
        play(GOOGLE_LOGIN);
        String page = play("js pritatixShowBindAccountPage {}");
        // A "_bind" icon marks a bound channel: the login channel is bound, the other configured
        // channel is not, and an unconfigured one is not listed.
        assertTrue(page, page.contains("ImageView item_icon [uesr_android_round_bind]\n    TextView item_name \"Google\""));
        assertTrue(page, page.contains("ImageView item_icon [uesr_fb_round]\n    TextView item_name \"Facebook\""));
        assertFalse(page, page.contains("Twitter"));
        assertTrue(play("click Google").contains("toast \"This account is already bound to Googleplay.\""));

        String signIn = play("click Facebook");
        assertTrue(signIn, signIn.contains("started stub.facebook.LOGIN"));
        // The answer line supplies the stub sign-in result, after which the SDK asks for
        // confirmation before binding.
        String remind = play("answer OK id=fb-100 token=fb-100.tok name=AnnFB", "until pritatix_tip_message");
        assertTrue(remind, remind.contains("pritatix_tip_message \"Bind this account to your current account?\""));
        play("click OK", "until toast \"Account bound successfully.\"");
        // The binding is checked on the stub server, not only through the toast.
        assertEquals("1,2", host.server().bindOf("gp_gp-100"));

        // Reopening the page rebuilds it, so the newly bound channel now shows its bound icon and
        // only toasts when tapped.
        page = play("js pritatixShowBindAccountPage {}");
        assertTrue(page, page.contains("ImageView item_icon [uesr_fb_round_bind]\n    TextView item_name \"Facebook\""));
        assertTrue(play("click Facebook").contains("toast \"This account is already bound to Facebook.\""));
    }

    /** Two rows tapped one right after the other: each acts once, on its own channel. */
    @Test
    public void twoRowsTappedAtOnceEachActOnce() throws Exception {
        play(GOOGLE_LOGIN);
        play("js pritatixShowBindAccountPage {}");
        // Same choice of top dialog as play's "pixels" step.
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            top = d.isShowing() ? d : top;
        }
        // Each click goes to the row (the parent of its name text) directly, one straight after
        // the other, with no wait in between.
        for (String row : new String[]{"Google", "Facebook"}) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case;
            // the first match is used.
            top.getWindow().getDecorView().findViewsWithText(found, row, View.FIND_VIEWS_WITH_TEXT);
            ((View) found.get(0).getParent()).performClick();
        }
        // One wait lets both taps play out.
        String out = play("wait 1000");
        assertTrue(out, out.contains("toast \"This account is already bound to Googleplay.\""));
        // Splitting with limit −1 keeps trailing empty parts, so parts minus one is the count. For
        // example "a X b X" splits into 3 parts, giving 2. Exactly one sign-in must start.
        assertEquals(out, 1, out.split("started stub.facebook.LOGIN", -1).length - 1);
    }

    /** A new Activity (the first one destroyed) gets the account centre built on it, not the old one's. */
    @Test
    public void accountCentreIsBuiltOnTheActivityThatShowsIt() throws Exception {
        play(GOOGLE_LOGIN);
        org.robolectric.android.controller.ActivityController<android.app.Activity> first =
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        OverseaAccountDialogManager.getInstanse().showAccountCenterDialog(first.get());
        // The first activity is fully torn down after it has shown the centre.
        first.pause().stop().destroy();
        android.app.Activity second = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        OverseaAccountDialogManager.getInstanse().showAccountCenterDialog(second);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The dialog's context wraps a base context, and that base must be the second activity.
        assertEquals(second, ((android.content.ContextWrapper) shown.getContext()).getBaseContext());
    }

    @Test
    public void switchPageLogsInWithTheChosenChannel() throws Exception {
        play(GOOGLE_LOGIN);
        String page = play("sdk showSwitchAccountPage");
        assertTrue(page, page.contains("TextView title_text \"Switch Account\""));
        assertTrue(page, page.contains("ImageView item_icon [uesr_android_round]\n    TextView item_name \"Google\""));
        assertTrue(page, page.contains("ImageView item_icon [uesr_fb_round]\n    TextView item_name \"Facebook\""));
        // Picking a channel on the switch page starts that channel's stub sign-in.
        String signIn = play("click Google");
        assertTrue(signIn, signIn.contains("started stub.google.SIGN_IN"));
        // Bob is new: he accepts the policy and picks a birth year before the game hears of the login.
        String bob = play("answer OK id=gp-200 token=gp-200.tok name=Bob", "until iv_agreement_btn",
                "click iv_agreement_btn", "click btn_right", "until btn_confirm", "click btn_confirm",
                "until JS pritatixLogin {");
        // The game receives the new account's server-assigned id as userId.
        assertTrue(bob, bob.contains("\"userId\":\"" + host.server().sidOf("gp_gp-200") + "\""));
    }

    @Test
    public void privacyManagementOpensBothPoliciesAndWithdrawingConsentEndsTheApp() throws Exception {
        play(GOOGLE_LOGIN);
        play("js pritatixAccountCenter {}", "click Privacy Settings");
        String agreement = play("click User Agreement");
        // The local policy page path uses "en", the language passed to init.
        assertTrue(agreement, agreement.contains("WebView pritatix_web_view file:///android_asset/html/localProtocols"
                + "/en/agreement.html"));
        play("back");
        String policy = play("click Privacy Policy");
        assertTrue(policy, policy.contains("WebView pritatix_web_view file:///android_asset/html/localProtocols"
                + "/en/privacy.html"));
        play("back");

        String confirm = play("click Withdraw Consent");
        assertTrue(confirm, confirm.contains("pritatix_tip_message \"Are you sure you want to withdraw your consent?"));
        // Back on the confirmation returns to the privacy page, which still offers withdrawal.
        assertTrue(play("click Back").contains("Button btn_left \"Withdraw Consent\""));
        play("click Withdraw Consent");
        // Confirming ends the app, and the host reports the System.exit call.
        play("click OK", "until the app called System.exit: it has ended");
        // Withdrawing consent leaves no logged-in user.
        assertNull(PritatixUserManagerLite.getInstance().getLoginUser());
        // Exactly one SDK analytics request carries the withdrawal event text.
        assertEquals(1, host.server().requests("/shushu/sdk").stream()
                .filter(r -> r.toString().contains("取消授权并退出")).count());
    }

    /** The channel config's pritatix gray "2" greys the panels (their frame is a SupportGrayFrameLayout). */
    @Test
    public void grayConfigGreysThePanels() throws Exception {
        // Set before the login so the panels are built greyed.
        play("config channel pritatix {\"gray\":\"2\"}");
        play(GOOGLE_LOGIN);
        String centre = play("js pritatixAccountCenter {}", "pixels");
        // "coloured 0" means every pixel of the panel stays within the grey threshold.
        assertTrue(centre, centre.contains("TextView title_text \"Account Center\"") && centre.contains("coloured 0\n"));
    }
}
